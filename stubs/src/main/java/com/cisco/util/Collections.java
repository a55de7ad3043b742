/*
 * Stand-in for the platform's com.cisco.util.Collections; hands on to java.util.Collections.
 */
package com.cisco.util;

import java.util.List;

public final class Collections {

    private Collections() {
    }

    public static <T> List<T> synchronizedList(List<T> list) {
        return java.util.Collections.synchronizedList(list);
    }
}
