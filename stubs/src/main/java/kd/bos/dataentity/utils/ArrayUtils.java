// Stand-in for the host platform's kd.bos.dataentity.utils.ArrayUtils: membership tests on arrays.
package kd.bos.dataentity.utils;

import java.util.Objects;

public class ArrayUtils {
    public static boolean contains(Object[] array, Object value) {
        if (array == null) {
            return false;
        }
        for (Object o : array) {
            if (Objects.equals(o, value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(int[] array, int value) {
        if (array == null) {
            return false;
        }
        for (int v : array) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
}
