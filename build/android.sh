#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar (and the
# test-only ones to target/aar-test), puts their classes on the class path (target/classes, or
# target/test-classes for test-only ones), links their resources and src/main/res with aapt2
# against Debian's framework-res.apk into target/app.apk and the R classes, and writes the
# test_config.properties through which Robolectric finds the resources (and src/main/assets).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=src/main/AndroidManifest.xml
APP_PACKAGE=idm.clone.internet.download.manager.pro
command -v aapt2 >/dev/null || { echo "aapt2 is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW is missing: apt-get install android-framework-res" >&2; exit 1; }
mkdir -p $T/aar-x $T/res-compiled $T/generated-sources/r $T/classes $T/test-classes \
    $T/generated-test-resources/android/com/android/tools

libs=()
# Packages whose R class the code reads ids from, besides the app's and each AAR's own.
pkgs=(butterknife com.google.firebase)

unpack() { # aar, destination of its classes
    local aar=$1 dest=$2 name dir pkg z
    name=$(basename "$aar" .aar)
    dir=$T/aar-x/$name
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"; touch "$dir/.done"
    fi
    if [ -f "$dir/classes.jar" ] && [ ! -f "$dest/.unpacked-$name" ]; then
        unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
        touch "$dest/.unpacked-$name"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        z=$T/res-compiled/$name.zip
        [ -f "$z" ] || aapt2 compile --dir "$dir/res" -o "$z"
        libs+=(-R "$z")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        pkgs+=("$pkg")
    fi
}

for aar in $T/aar/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/aar-test/*.aar; do
    [ -f "$T/aar/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done

rm -f $T/res-compiled/app.zip
aapt2 compile --dir src/main/res -o $T/res-compiled/app.zip
rm -rf $T/generated-sources/r
mkdir -p $T/generated-sources/r
stable=()
[ -f build/stable-ids.txt ] && stable=(--stable-ids build/stable-ids.txt)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt2 link -o $T/app.apk -I "$FW" --manifest "$MANIFEST" "${libs[@]}" $T/res-compiled/app.zip \
    --auto-add-overlay --no-version-vectors --java $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${stable[@]}" "${assets[@]}"

top=$(pwd)
cat > $T/generated-test-resources/android/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$top/$T/app.apk
android_merged_manifest=$top/$MANIFEST
android_custom_package=$APP_PACKAGE
PROPS
