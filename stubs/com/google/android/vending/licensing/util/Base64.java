// Stand-in for the Google Play licensing library's util.Base64 (its decode is named parse here).
package com.google.android.vending.licensing.util;

public class Base64 {
    public static byte[] parse(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
