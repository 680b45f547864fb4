package com.vallanor.bestnasheed;

final class ObjectsUtil {

    private ObjectsUtil() {
    }

    /** True when both are null or a equals b. */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
