// Stand-in for the Google Play licensing library's obfuscator (LVL AESObfuscator, here named Linker).
// Not served by any registry; only the members the project calls.
package com.google.android.vending.licensing;

public class Linker {
    public final byte[] salt;
    public final String packageName;
    public final String deviceId;

    public Linker(byte[] salt, String packageName, String deviceId) {
        this.salt = salt == null ? new byte[0] : salt.clone();
        this.packageName = packageName;
        this.deviceId = deviceId;
    }
}
