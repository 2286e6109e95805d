// Stand-in for the in-app billing helper's Base64 codec (com.evronex.inappbilling.util): standard
// alphabet with padding and no line breaks, through java.util.Base64.
package com.evronex.inappbilling.util;

public class Base64 {
    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
