package download;

import android.content.Context;
import com.aspsine.multithreaddownload.DownloadInfo;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers for downloads: mapping a MIME type to a file extension, and building a
 * StorageFile from a DownloadInfo.
 */
public class DownloadUtils {

    /**
     * Filled lazily by getExtensionForMimeType rather than in a static initializer. Because the
     * field is public and mutable, an entry added from elsewhere before the first lookup leaves
     * the map non-empty, and the built-in table below is then never loaded.
     */
    public static final Map<String, String> MIME_TO_EXTENSION = new HashMap<>();

    /**
     * Returns the extension with its leading dot, for example "video/mp4" gives ".mp4". Returns ""
     * for an input that isNullOrEmpty rejects and for any type not in the table, so callers can
     * append the result without a null check. The table is loaded on the first call even when that
     * call passes null, because the fill comes before the input check.
     */
    public static String getExtensionForMimeType(String mimeType) {


        // fill the mime to extension map on first use
        if (MIME_TO_EXTENSION.size() == 0) {
            // This block runs only while the map is empty, so it loads once per process unless the
            // map is cleared. Keys are exact strings. If a key is put twice, HashMap.put keeps the
            // later value, so appending a duplicate here silently overrides the earlier entry.
            MIME_TO_EXTENSION.put("text/vtt", ".vtt");
            MIME_TO_EXTENSION.put("text/srt", ".srt");
            MIME_TO_EXTENSION.put("application/ttml+xml", ".ttml");
            MIME_TO_EXTENSION.put("application/x-subrip", ".srt");
            MIME_TO_EXTENSION.put("image/vnd.dvb.subtitle", ".sub");
            MIME_TO_EXTENSION.put("text/vnd.dvb.subtitle", ".sub");
            MIME_TO_EXTENSION.put("application/x-subtitle", ".srt");
            // Several distinct subtitle formats (SAMI, TMPlayer, MPL2, DKS, QTtext, LRC) are all
            // given ".srt" here. Only the file name changes; this method does not convert any
            // content.
            MIME_TO_EXTENSION.put("application/x-subtitle-sami", ".srt");
            MIME_TO_EXTENSION.put("application/x-subtitle-tmplayer", ".srt");
            MIME_TO_EXTENSION.put("application/x-subtitle-mpl2", ".srt");
            MIME_TO_EXTENSION.put("application/x-subtitle-dks", ".srt");
            MIME_TO_EXTENSION.put("application/x-subtitle-qttext", ".srt");
            MIME_TO_EXTENSION.put("application/x-subtitle-lrc", ".srt");
            MIME_TO_EXTENSION.put("application/x-subtitle-vtt", ".vtt");
            MIME_TO_EXTENSION.put("application/x-ssa", ".ssa");
            MIME_TO_EXTENSION.put("application/x-ass", ".ass");

            MIME_TO_EXTENSION.put("video/x-matroska", ".mkv");
            MIME_TO_EXTENSION.put("text/h323", ".323");

            MIME_TO_EXTENSION.put("video/3gpp2", ".3gp2");
            MIME_TO_EXTENSION.put("video/3gpp", ".3gpp");
            MIME_TO_EXTENSION.put("application/x-7z-compressed", ".7z");
            MIME_TO_EXTENSION.put("audio/audible", ".aa");
            MIME_TO_EXTENSION.put("audio/aac", ".aac");
            // ".ts" is reached from four keys: these two, plus "video/vnd.dlna.mpeg-tts" and
            // "application/octet-stream-ts" further down. Removing one of them leaves the others
            // working.
            MIME_TO_EXTENSION.put("audio/mp2t", ".ts");
            MIME_TO_EXTENSION.put("video/mp2t", ".ts");
            MIME_TO_EXTENSION.put("audio/vnd.audible.aax", ".aax");
            MIME_TO_EXTENSION.put("audio/ac3", ".ac3");
            MIME_TO_EXTENSION.put("application/msaccess.addin", ".accda");
            MIME_TO_EXTENSION.put("application/msaccess", ".accdb");
            MIME_TO_EXTENSION.put("application/msaccess.cab", ".accdc");
            MIME_TO_EXTENSION.put("application/msaccess.runtime", ".accdr");
            MIME_TO_EXTENSION.put("application/msaccess.webapplication", ".accdw");
            MIME_TO_EXTENSION.put("application/msaccess.ftemplate", ".accft");
            MIME_TO_EXTENSION.put("application/internet-property-stream", ".acx");
            MIME_TO_EXTENSION.put("application/x-bridge-url", ".adobebridge");
            MIME_TO_EXTENSION.put("audio/vnd.dlna.adts", ".adt");
            MIME_TO_EXTENSION.put("audio/aiff", ".aif");
            MIME_TO_EXTENSION.put("application/vnd.adobe.air-application-installer-package+zip", ".air");
            MIME_TO_EXTENSION.put("application/mpeg", ".amc");
            MIME_TO_EXTENSION.put("application/annodex", ".anx");
            MIME_TO_EXTENSION.put("application/vnd.android.package-archive", ".apk");
            MIME_TO_EXTENSION.put("application/xapk-package-archive", ".xapk");
            MIME_TO_EXTENSION.put("application/vnd.apkm", ".apkm");
            MIME_TO_EXTENSION.put("application/x-ms-application", ".application");
            MIME_TO_EXTENSION.put("image/x-jg", ".art");


            MIME_TO_EXTENSION.put("video/x-ms-asf", ".asf");
            MIME_TO_EXTENSION.put("text/plain", ".txt");
            MIME_TO_EXTENSION.put("application/atom+xml", ".atom");
            MIME_TO_EXTENSION.put("audio/basic", ".au");
            MIME_TO_EXTENSION.put("video/x-msvideo", ".avi");
            MIME_TO_EXTENSION.put("audio/annodex", ".axa");
            MIME_TO_EXTENSION.put("application/olescript", ".axs");
            MIME_TO_EXTENSION.put("video/annodex", ".axv");
            MIME_TO_EXTENSION.put("application/x-bcpio", ".bcpio");
            MIME_TO_EXTENSION.put("image/bmp", ".bmp");
            MIME_TO_EXTENSION.put("audio/x-caf", ".caf");
            MIME_TO_EXTENSION.put("application/vnd.ms-office.calx", ".calx");
            MIME_TO_EXTENSION.put("application/vnd.ms-pki.seccat", ".cat");
            MIME_TO_EXTENSION.put("application/x-cdf", ".cdf");

            MIME_TO_EXTENSION.put("application/x-java-applet", ".class");
            MIME_TO_EXTENSION.put("application/x-msclip", ".clp");
            MIME_TO_EXTENSION.put("image/x-cmx", ".cmx");
            MIME_TO_EXTENSION.put("image/cis-cod", ".cod");
            MIME_TO_EXTENSION.put("text/x-ms-contact", ".contact");
            MIME_TO_EXTENSION.put("application/x-cpio", ".cpio");
            MIME_TO_EXTENSION.put("application/x-mscardfile", ".crd");
            MIME_TO_EXTENSION.put("application/pkix-crl", ".crl");
            MIME_TO_EXTENSION.put("application/x-x509-ca-cert", ".crt");
            MIME_TO_EXTENSION.put("application/x-csh", ".csh");
            MIME_TO_EXTENSION.put("text/css", ".css");
            MIME_TO_EXTENSION.put("text/csv", ".csv");




            MIME_TO_EXTENSION.put("text/xml", ".xml");
            MIME_TO_EXTENSION.put("video/divx", ".divx");
            MIME_TO_EXTENSION.put("application/x-msdownload", ".dll");
            MIME_TO_EXTENSION.put("text/dlm", ".dlm");
            MIME_TO_EXTENSION.put("application/msword", ".doc");
            MIME_TO_EXTENSION.put("application/vnd.ms-word.document.macroEnabled.12", ".docm");
            MIME_TO_EXTENSION.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", ".docx");
            MIME_TO_EXTENSION.put("application/vnd.ms-word.template.macroEnabled.12", ".dotm");
            MIME_TO_EXTENSION.put("application/vnd.openxmlformats-officedocument.wordprocessingml.template", ".dotx");
            MIME_TO_EXTENSION.put("video/x-dv", ".dv");
            MIME_TO_EXTENSION.put("application/x-dvi", ".dvi");
            MIME_TO_EXTENSION.put("drawing/x-dwf", ".dwf");
            MIME_TO_EXTENSION.put("application/x-director", ".dxr");
            MIME_TO_EXTENSION.put("application/vnd.ms-fontobject", ".eot");
            MIME_TO_EXTENSION.put("application/etl", ".etl");
            MIME_TO_EXTENSION.put("text/x-setext", ".etx");
            MIME_TO_EXTENSION.put("application/envoy", ".evy");
            MIME_TO_EXTENSION.put("application/vnd.fdf", ".fdf");
            MIME_TO_EXTENSION.put("application/fractals", ".fif");
            MIME_TO_EXTENSION.put("audio/flac", ".flac");
            MIME_TO_EXTENSION.put("video/x-flv", ".flv");
            MIME_TO_EXTENSION.put("application/fsharp-script", ".fsx");
            MIME_TO_EXTENSION.put("image/gif", ".gif");
            MIME_TO_EXTENSION.put("application/gpx+xml", ".gpx");
            MIME_TO_EXTENSION.put("text/x-ms-group", ".group");
            MIME_TO_EXTENSION.put("audio/x-gsm", ".gsm");
            MIME_TO_EXTENSION.put("application/x-gtar", ".gtar");
            MIME_TO_EXTENSION.put("application/x-gzip", ".gz");
            MIME_TO_EXTENSION.put("application/x-hdf", ".hdf");
            MIME_TO_EXTENSION.put("text/x-hdml", ".hdml");
            MIME_TO_EXTENSION.put("application/x-oleobject", ".hhc");
            MIME_TO_EXTENSION.put("application/winhlp", ".hlp");
            MIME_TO_EXTENSION.put("application/mac-binhex40", ".hqx");
            MIME_TO_EXTENSION.put("application/hta", ".hta");
            MIME_TO_EXTENSION.put("text/x-component", ".htc");
            MIME_TO_EXTENSION.put("text/html", ".html");
            MIME_TO_EXTENSION.put("text/webviewhtml", ".htt");
            MIME_TO_EXTENSION.put("image/x-icon", ".ico");
            MIME_TO_EXTENSION.put("image/ief", ".ief");
            MIME_TO_EXTENSION.put("application/x-iphone", ".iii");
            MIME_TO_EXTENSION.put("application/x-internet-signup", ".ins");
            MIME_TO_EXTENSION.put("application/x-itunes-ipa", ".ipa");
            MIME_TO_EXTENSION.put("application/x-itunes-ipg", ".ipg");
            MIME_TO_EXTENSION.put("application/x-itunes-ipsw", ".ipsw");
            MIME_TO_EXTENSION.put("text/x-ms-iqy", ".iqy");
            MIME_TO_EXTENSION.put("application/x-itunes-ite", ".ite");
            MIME_TO_EXTENSION.put("application/x-itunes-itlp", ".itlp");
            MIME_TO_EXTENSION.put("application/x-itunes-itms", ".itms");
            MIME_TO_EXTENSION.put("application/x-itunes-itpc", ".itpc");
            MIME_TO_EXTENSION.put("video/x-ivf", ".ivf");
            MIME_TO_EXTENSION.put("application/java-archive", ".jar");
            MIME_TO_EXTENSION.put("application/liquidmotion", ".jck");
            MIME_TO_EXTENSION.put("image/pjpeg", ".jfif");
            MIME_TO_EXTENSION.put("application/x-java-jnlp-file", ".jnlp");
            MIME_TO_EXTENSION.put("image/jpeg", ".jpg");
            MIME_TO_EXTENSION.put("application/javascript", ".js");
            MIME_TO_EXTENSION.put("text/javascript", ".js");
            MIME_TO_EXTENSION.put("application/json", ".json");
            MIME_TO_EXTENSION.put("text/jscript", ".jsx");
            MIME_TO_EXTENSION.put("application/x-latex", ".latex");
            MIME_TO_EXTENSION.put("application/windows-library+xml", ".library-ms");
            MIME_TO_EXTENSION.put("application/x-ms-reader", ".lit");
            MIME_TO_EXTENSION.put("video/x-la-asf", ".lsf");
            // Eight different spellings all map to ".m3u8", so a playlist is named the same way
            // whichever of them a server sends. Any new alias must be added as its own key,
            // because there is no prefix or pattern matching.
            MIME_TO_EXTENSION.put("application/mpegurl", ".m3u8");
            MIME_TO_EXTENSION.put("application/x-mpegurl", ".m3u8");
            MIME_TO_EXTENSION.put("audio/mpegurl", ".m3u8");
            MIME_TO_EXTENSION.put("video/x-mpegurl", ".m3u8");
            MIME_TO_EXTENSION.put("audio/x-mpegurl", ".m3u8");
            MIME_TO_EXTENSION.put("application/vnd.apple.mpegurl", ".m3u8");
            MIME_TO_EXTENSION.put("application/octet-stream-m3u8", ".m3u8");
            MIME_TO_EXTENSION.put("application/vnd.apple.mpegurl.audio", ".m3u8");

            // Five manifest type spellings all map to ".mpd", following the same many-to-one
            // pattern as the ".m3u8" group.
            MIME_TO_EXTENSION.put("application/dash+xml", ".mpd");
            MIME_TO_EXTENSION.put("video/vnd.mpeg.dash.mpd", ".mpd");
            MIME_TO_EXTENSION.put("audio/vnd.mpeg.dash.mpd", ".mpd");
            MIME_TO_EXTENSION.put("video/vnd.3gpp.mpd", ".mpd");
            MIME_TO_EXTENSION.put("audio/vnd.3gpp.mpd", ".mpd");


            MIME_TO_EXTENSION.put("audio/m4a", ".m4a");
            MIME_TO_EXTENSION.put("audio/x-m4a", ".m4a");
            MIME_TO_EXTENSION.put("audio/m4b", ".m4b");
            MIME_TO_EXTENSION.put("audio/m4p", ".m4p");
            MIME_TO_EXTENSION.put("audio/x-m4r", ".m4r");
            MIME_TO_EXTENSION.put("video/x-m4v", ".m4v");
            MIME_TO_EXTENSION.put("video/m4v", ".m4v");
            MIME_TO_EXTENSION.put("application/x-troff-man", ".man");
            MIME_TO_EXTENSION.put("application/x-ms-manifest", ".manifest");
            MIME_TO_EXTENSION.put("application/x-msaccess", ".mdb");
            MIME_TO_EXTENSION.put("application/x-troff-me", ".me");
            MIME_TO_EXTENSION.put("message/rfc822", ".mht");
            MIME_TO_EXTENSION.put("audio/mid", ".midi");
            MIME_TO_EXTENSION.put("application/x-smaf", ".mmf");
            MIME_TO_EXTENSION.put("application/x-msmoney", ".mny");
            MIME_TO_EXTENSION.put("video/quicktime", ".mov");
            MIME_TO_EXTENSION.put("video/x-sgi-movie", ".movie");
            MIME_TO_EXTENSION.put("audio/mpeg", ".mp3");
            MIME_TO_EXTENSION.put("video/mp4", ".mp4");
            MIME_TO_EXTENSION.put("video/mpeg", ".mpeg");
            MIME_TO_EXTENSION.put("application/vnd.ms-mediapackage", ".mpf");
            MIME_TO_EXTENSION.put("application/vnd.ms-project", ".mpp");
            MIME_TO_EXTENSION.put("application/x-troff-ms", ".ms");
            MIME_TO_EXTENSION.put("application/x-msmediaview", ".mvb");
            MIME_TO_EXTENSION.put("application/x-miva-compiled", ".mvc");
            MIME_TO_EXTENSION.put("application/x-mmxp", ".mxp");
            MIME_TO_EXTENSION.put("application/x-netcdf", ".nc");
            MIME_TO_EXTENSION.put("application/oda", ".oda");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.database", ".odb");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.chart", ".odc");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.formula", ".odf");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.graphics", ".odg");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.image", ".odi");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.text-master", ".odm");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.presentation", ".odp");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.spreadsheet", ".ods");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.text", ".odt");
            MIME_TO_EXTENSION.put("audio/ogg", ".ogg");
            MIME_TO_EXTENSION.put("video/ogg", ".ogv");
            MIME_TO_EXTENSION.put("application/ogg", ".ogx");
            MIME_TO_EXTENSION.put("application/onenote", ".one");
            MIME_TO_EXTENSION.put("application/opensearchdescription+xml", ".osdx");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.graphics-template", ".otg");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.text-web", ".oth");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.presentation-template", ".otp");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.spreadsheet-template", ".ots");
            MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.text-template", ".ott");
            MIME_TO_EXTENSION.put("application/vnd.openofficeorg.extension", ".oxt");
            MIME_TO_EXTENSION.put("application/pkcs10", ".p10");
            MIME_TO_EXTENSION.put("application/x-pkcs7-certificates", ".p7b");
            MIME_TO_EXTENSION.put("application/pkcs7-mime", ".p7m");
            MIME_TO_EXTENSION.put("application/x-pkcs7-certreqresp", ".p7r");
            MIME_TO_EXTENSION.put("application/pkcs7-signature", ".p7s");
            MIME_TO_EXTENSION.put("image/x-portable-bitmap", ".pbm");
            MIME_TO_EXTENSION.put("application/x-podcast", ".pcast");
            MIME_TO_EXTENSION.put("application/pdf", ".pdf");
            MIME_TO_EXTENSION.put("application/x-pkcs12", ".pfx");
            MIME_TO_EXTENSION.put("image/x-portable-graymap", ".pgm");
            MIME_TO_EXTENSION.put("image/pict", ".pict");
            MIME_TO_EXTENSION.put("application/vnd.ms-pki.pko", ".pko");
            MIME_TO_EXTENSION.put("audio/scpls", ".pls");
            MIME_TO_EXTENSION.put("application/x-perfmon", ".pma");
            MIME_TO_EXTENSION.put("image/png", ".png");
            MIME_TO_EXTENSION.put("image/x-portable-anymap", ".pnm");
            MIME_TO_EXTENSION.put("image/x-macpaint", ".pnt");
            MIME_TO_EXTENSION.put("application/vnd.ms-powerpoint.template.macroEnabled.12", ".potm");
            MIME_TO_EXTENSION.put("application/vnd.openxmlformats-officedocument.presentationml.template", ".potx");
            MIME_TO_EXTENSION.put("application/vnd.ms-powerpoint.addin.macroEnabled.12", ".ppam");
            MIME_TO_EXTENSION.put("image/x-portable-pixmap", ".ppm");
            MIME_TO_EXTENSION.put("application/vnd.ms-powerpoint.slideshow.macroEnabled.12", ".ppsm");
            MIME_TO_EXTENSION.put("application/vnd.openxmlformats-officedocument.presentationml.slideshow", ".ppsx");
            MIME_TO_EXTENSION.put("application/vnd.ms-powerpoint", ".ppt");
            MIME_TO_EXTENSION.put("application/vnd.ms-powerpoint.presentation.macroEnabled.12", ".pptm");
            MIME_TO_EXTENSION.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", ".pptx");
            MIME_TO_EXTENSION.put("application/pics-rules", ".prf");
            MIME_TO_EXTENSION.put("application/postscript", ".ps");
            // Keys are case-sensitive. This one only matches the exact capitalization
            // "application/PowerShell"; "application/powershell" returns "".
            MIME_TO_EXTENSION.put("application/PowerShell", ".psc1");
            MIME_TO_EXTENSION.put("application/x-mspublisher", ".pub");
            MIME_TO_EXTENSION.put("text/x-html-insertion", ".qht");
            MIME_TO_EXTENSION.put("image/x-quicktime", ".qti");
            MIME_TO_EXTENSION.put("application/x-quicktimeplayer", ".qtl");
            MIME_TO_EXTENSION.put("audio/x-pn-realaudio", ".ram");
            MIME_TO_EXTENSION.put("application/x-rar-compressed", ".rar");
            MIME_TO_EXTENSION.put("image/x-cmu-raster", ".ras");
            MIME_TO_EXTENSION.put("application/rat-file", ".rat");
            MIME_TO_EXTENSION.put("image/vnd.rn-realflash", ".rf");
            MIME_TO_EXTENSION.put("image/x-rgb", ".rgb");
            MIME_TO_EXTENSION.put("application/vnd.rn-realmedia", ".rm");
            MIME_TO_EXTENSION.put("application/vnd.rn-rn_music_package", ".rmp");
            MIME_TO_EXTENSION.put("application/x-troff", ".roff");
            MIME_TO_EXTENSION.put("audio/x-pn-realaudio-plugin", ".rpm");
            MIME_TO_EXTENSION.put("text/x-ms-rqy", ".rqy");
            MIME_TO_EXTENSION.put("application/rtf", ".rtf");
            MIME_TO_EXTENSION.put("text/richtext", ".rtx");
            MIME_TO_EXTENSION.put("application/x-safari-safariextz", ".safariextz");
            MIME_TO_EXTENSION.put("application/x-msschedule", ".scd");
            MIME_TO_EXTENSION.put("text/scriptlet", ".sct");
            MIME_TO_EXTENSION.put("audio/x-sd2", ".sd2");
            MIME_TO_EXTENSION.put("application/sdp", ".sdp");
            MIME_TO_EXTENSION.put("application/windows-search-connector+xml", ".searchconnector-ms");
            MIME_TO_EXTENSION.put("application/set-payment-initiation", ".setpay");
            MIME_TO_EXTENSION.put("application/set-registration-initiation", ".setreg");
            MIME_TO_EXTENSION.put("application/x-sgimb", ".sgimb");
            MIME_TO_EXTENSION.put("text/sgml", ".sgml");
            MIME_TO_EXTENSION.put("application/x-sh", ".sh");
            MIME_TO_EXTENSION.put("application/x-shar", ".shar");
            MIME_TO_EXTENSION.put("application/x-stuffit", ".sit");
            MIME_TO_EXTENSION.put("application/vnd.ms-powerpoint.slide.macroEnabled.12", ".sldm");
            MIME_TO_EXTENSION.put("application/vnd.openxmlformats-officedocument.presentationml.slide", ".sldx");
            MIME_TO_EXTENSION.put("application/x-ms-license", ".slupkg-ms");
            MIME_TO_EXTENSION.put("audio/x-smd", ".smd");
            MIME_TO_EXTENSION.put("application/futuresplash", ".spl");
            MIME_TO_EXTENSION.put("application/x-wais-source", ".src");
            MIME_TO_EXTENSION.put("application/streamingmedia", ".ssm");
            MIME_TO_EXTENSION.put("application/vnd.ms-pki.certstore", ".sst");
            MIME_TO_EXTENSION.put("application/vnd.ms-pki.stl", ".stl");
            MIME_TO_EXTENSION.put("application/x-sv4cpio", ".sv4cpio");
            MIME_TO_EXTENSION.put("application/x-sv4crc", ".sv4crc");
            MIME_TO_EXTENSION.put("image/svg+xml", ".svg");
            MIME_TO_EXTENSION.put("application/x-shockwave-flash", ".swf");
            MIME_TO_EXTENSION.put("application/step", ".step");
            MIME_TO_EXTENSION.put("application/x-tar", ".tar");
            MIME_TO_EXTENSION.put("application/x-tcl", ".tcl");
            MIME_TO_EXTENSION.put("application/x-tex", ".tex");
            MIME_TO_EXTENSION.put("application/x-texinfo", ".texi");
            MIME_TO_EXTENSION.put("application/x-compressed", ".tgz");
            MIME_TO_EXTENSION.put("application/vnd.ms-officetheme", ".thmx");
            MIME_TO_EXTENSION.put("image/tiff", ".tiff");
            MIME_TO_EXTENSION.put("application/x-msterminal", ".trm");
            MIME_TO_EXTENSION.put("video/vnd.dlna.mpeg-tts", ".ts");
            // Matched as a literal string like every other key. Nothing here strips the "-ts"
            // suffix or falls back to a generic "application/octet-stream" entry, and the table
            // has no such entry.
            MIME_TO_EXTENSION.put("application/octet-stream-ts", ".ts");

            MIME_TO_EXTENSION.put("text/tab-separated-values", ".tsv");
            MIME_TO_EXTENSION.put("application/font-sfnt", ".ttf");
            MIME_TO_EXTENSION.put("text/iuls", ".uls");
            MIME_TO_EXTENSION.put("application/x-ustar", ".ustar");
            MIME_TO_EXTENSION.put("text/vbscript", ".vbs");
            MIME_TO_EXTENSION.put("text/x-vcard", ".vcf");
            MIME_TO_EXTENSION.put("application/vnd.ms-visio.viewer", ".vdx");
            MIME_TO_EXTENSION.put("application/vnd.visio", ".vsd");
            MIME_TO_EXTENSION.put("application/ms-vsi", ".vsi");
            MIME_TO_EXTENSION.put("application/vsix", ".vsix");
            MIME_TO_EXTENSION.put("application/x-ms-vsto", ".vsto");
            MIME_TO_EXTENSION.put("audio/wav", ".wav");
            MIME_TO_EXTENSION.put("audio/x-ms-wax", ".wax");
            MIME_TO_EXTENSION.put("image/vnd.wap.wbmp", ".wbmp");
            MIME_TO_EXTENSION.put("image/vnd.ms-photo", ".wdp");
            MIME_TO_EXTENSION.put("application/x-safari-webarchive", ".webarchive");
            MIME_TO_EXTENSION.put("video/webm", ".webm");
            MIME_TO_EXTENSION.put("audio/webm", ".webm");
            MIME_TO_EXTENSION.put("image/webp", ".webp");
            MIME_TO_EXTENSION.put("application/vnd.ms-works", ".wks");
            MIME_TO_EXTENSION.put("application/wlmoviemaker", ".wlmp");
            MIME_TO_EXTENSION.put("application/x-wlpg-detect", ".wlpginstall");
            MIME_TO_EXTENSION.put("application/x-wlpg3-detect", ".wlpginstall3");
            MIME_TO_EXTENSION.put("video/x-ms-wm", ".wm");
            MIME_TO_EXTENSION.put("audio/x-ms-wma", ".wma");
            MIME_TO_EXTENSION.put("application/x-ms-wmd", ".wmd");
            MIME_TO_EXTENSION.put("application/x-msmetafile", ".wmf");
            MIME_TO_EXTENSION.put("text/vnd.wap.wml", ".wml");
            MIME_TO_EXTENSION.put("application/vnd.wap.wmlc", ".wmlc");
            MIME_TO_EXTENSION.put("text/vnd.wap.wmlscript", ".wmls");
            MIME_TO_EXTENSION.put("application/vnd.wap.wmlscriptc", ".wmlsc");
            MIME_TO_EXTENSION.put("video/x-ms-wmp", ".wmp");
            MIME_TO_EXTENSION.put("video/x-ms-wmv", ".wmv");
            MIME_TO_EXTENSION.put("video/x-ms-wmx", ".wmx");
            MIME_TO_EXTENSION.put("application/x-ms-wmz", ".wmz");
            MIME_TO_EXTENSION.put("application/font-woff", ".woff");


            MIME_TO_EXTENSION.put("application/vnd.ms-wpl", ".wpl");
            MIME_TO_EXTENSION.put("application/x-mswrite", ".wri");
            MIME_TO_EXTENSION.put("x-world/x-vrml", ".wrl");
            MIME_TO_EXTENSION.put("video/x-ms-wvx", ".wvx");
            MIME_TO_EXTENSION.put("application/directx", ".x");
            MIME_TO_EXTENSION.put("application/xaml+xml", ".xaml");
            MIME_TO_EXTENSION.put("application/x-silverlight-app", ".xap");
            MIME_TO_EXTENSION.put("application/x-ms-xbap", ".xbap");
            MIME_TO_EXTENSION.put("image/x-xbitmap", ".xbm");
            MIME_TO_EXTENSION.put("application/xhtml+xml", ".xhtml");
            MIME_TO_EXTENSION.put("application/vnd.ms-excel", ".xls");
            MIME_TO_EXTENSION.put("application/vnd.ms-excel.addin.macroEnabled.12", ".xlam");
            MIME_TO_EXTENSION.put("application/vnd.ms-excel.sheet.binary.macroEnabled.12", ".xlsb");
            MIME_TO_EXTENSION.put("application/vnd.ms-excel.sheet.macroEnabled.12", ".xlsm");
            MIME_TO_EXTENSION.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ".xlsx");
            MIME_TO_EXTENSION.put("application/vnd.ms-excel.template.macroEnabled.12", ".xltm");
            MIME_TO_EXTENSION.put("application/vnd.openxmlformats-officedocument.spreadsheetml.template", ".xltx");
            MIME_TO_EXTENSION.put("image/x-xpixmap", ".xpm");
            MIME_TO_EXTENSION.put("application/vnd.ms-xpsdocument", ".xps");
            MIME_TO_EXTENSION.put("application/xspf+xml", ".xspf");
            MIME_TO_EXTENSION.put("image/x-xwindowdump", ".xwd");
            MIME_TO_EXTENSION.put("application/x-compress", ".z");
            MIME_TO_EXTENSION.put("application/zip", ".zip");

            MIME_TO_EXTENSION.put("application/x-bittorrent", ".torrent");

            // These aliases reuse the extensions of the canonical entries above. For example,
            // "audio/aacp" and "audio/aac" both give ".aac", and "audio/mp3", "audio/mpeg3",
            // "audio/x-mpeg" and "audio/mpeg" all give ".mp3".
            MIME_TO_EXTENSION.put("audio/aacp", ".aac");
            MIME_TO_EXTENSION.put("audio/mp4", ".m4a");
            MIME_TO_EXTENSION.put("audio/mp4a-latm", ".m4a");
            MIME_TO_EXTENSION.put("audio/mp3", ".mp3");
            MIME_TO_EXTENSION.put("audio/mpeg3", ".mp3");
            MIME_TO_EXTENSION.put("audio/x-mpeg", ".mp3");

            MIME_TO_EXTENSION.put("audio/vnd.rn-realaudio", ".ra");


            // More video aliases. The ".flv" extension alone is reached from seven different keys
            // across the table.
            MIME_TO_EXTENSION.put("video/x-ms-video", ".avi");
            MIME_TO_EXTENSION.put("video/vnd.divx", ".divx");
            MIME_TO_EXTENSION.put("video/f4v", ".f4v");
            MIME_TO_EXTENSION.put("video/x-f4v", ".f4v");
            MIME_TO_EXTENSION.put("video/flv", ".flv");
            MIME_TO_EXTENSION.put("video/flash", ".flv");
            MIME_TO_EXTENSION.put("application/flash-video", ".flv");
            MIME_TO_EXTENSION.put("video/x-ms-flv", ".flv");
            MIME_TO_EXTENSION.put("video/x-flash-video", ".flv");
            MIME_TO_EXTENSION.put("video/vnd.objectvideo", ".mp4");


            MIME_TO_EXTENSION.put("video/nsv", ".nsv"); // Nullsoft Streaming Video
            MIME_TO_EXTENSION.put("video/vnd.rn-realvideo", ".rv"); // RealVideo
            MIME_TO_EXTENSION.put("video/x-ms-wma", ".wma");
        }

        // This check comes after the fill, so even a rejected input leaves the table loaded for
        // later calls.
        if (isNullOrEmpty(mimeType)) {
            return "";
        }

        // The lookup is an exact match with no trimming, lower-casing or parameter stripping. For
        // example, "video/mp4" gives ".mp4", but "Video/MP4" or "video/mp4; codecs=avc1" fall
        // through to "". Callers must pass the bare, correctly cased type.
        if (MIME_TO_EXTENSION.containsKey(mimeType)) {
            return MIME_TO_EXTENSION.get(mimeType);
        }

        // Unknown types give "" rather than null. A file named from the result then simply has no
        // extension.
        return "";
    }

    /**
     * Returns a StorageFile built from the two values of info, or null. The result is null when
     * either value fails isNullOrEmpty, and also when anything in the try block throws, including
     * the NullPointerException raised when info itself is null. Every caller must handle a null
     * result.
     */
    public static StorageFile createStorageFile(Context context, DownloadInfo info) {
        try {
            // Both values must pass isNullOrEmpty before construction. Each getter is called
            // twice, once for the check and once for the constructor, so the values used are
            // whatever the second calls return.
            if(!DownloadUtils.isNullOrEmpty(info.ۦۗۦ()) && !DownloadUtils.isNullOrEmpty(info.ۦۘۖ())) {
                // Argument order follows the StorageFile constructor: info.ۦۗۦ() first, then
                // info.ۦۘۖ(). Swapping them would still compile, since both pass the same check.
                return new StorageFile(info.ۦۗۦ(), info.ۦۘۖ());
            }
        }
        catch (Exception ex) {
            // ignored: fall through and return null
        }
        // Reached both on a failed check and after a swallowed exception. The two cases look the
        // same to the caller, and the exception is neither logged nor rethrown.
        return null;
    }

}
