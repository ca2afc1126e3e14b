package com.product.util;

import java.io.Closeable;

/**
 * Closes a stream quietly; null is left alone.
 */
public class ReleaseObject {

    public static void release(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                System.out.println(String.format("on release error:%1$s", e.getMessage()));
            }
        }
    }
}
