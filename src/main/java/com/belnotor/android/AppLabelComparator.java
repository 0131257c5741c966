/*
 * Compares two kotlin Pair values by their second component, a String, after lowercasing both with
 * Locale.ROOT. The first component plays no part in the result.
 */
package com.belnotor.android;

import java.util.Comparator;
import java.util.Locale;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

/**
 * Sorts apps by label lowercased with Locale.ROOT, so the order does not depend on the device
 * locale.
 */
public final class AppLabelComparator<T> implements Comparator {
    @Override
    public final int compare(Object t, Object t2) {
        // Anything but a Pair whose second value is a String throws here. For example, "Zoo" and
        // "apple" become "zoo" and "apple", so compareTo is positive and "apple" sorts first.
        String a = (String) ((Pair) t).getSecond();
        Locale locale = Locale.ROOT;
        Comparable first = a.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(first, "toLowerCase(...)");
        String second = ((String) ((Pair) t2).getSecond()).toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(second, "toLowerCase(...)");
        // == only checks identity; equal but distinct strings still reach compareTo, which returns
        // 0.
        return first == second ? 0 : first.compareTo(second);
    }
}
