package com.lanrelio.library.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ArrayUtils {

    /**
     * @return true if the collection holds at least one element.
     */
    public static boolean Any(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    /**
     * Removes the first count elements, e.g. a raw query {sql, arg1, arg2} less 1 gives its
     * selection arguments {arg1, arg2}.
     */
    public static String[] remove(String[] array, int count) {
        return Arrays.copyOfRange(array, count, array.length);
    }

    /**
     * @return true if both lists are null, or hold equal elements in the same order.
     */
    public static boolean equals(List<String> list1, List<String> list2) {
        return list1 == null ? list2 == null : list1.equals(list2);
    }

    public static String[] concatenate(String[] first, String[] second) {
        String[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
