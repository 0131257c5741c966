package com.belnotor.android;

import d0.b_2;

import java.util.Comparator;
import java.util.Locale;

import l0.d_2;

/**
 * Sorts apps by label lowercased with Locale.ROOT, so the order does not depend on the device
 * locale.
 */
public final class BelnoTorPlugin$listApps$$inlined$sortedBy$1<T> implements Comparator {
    @Override
    public final int compare(Object t, Object t2) {
        String a = (String) ((b_2) t).b;
        Locale locale = Locale.ROOT;
        Comparable first = a.toLowerCase(locale);
        d_2.d("toLowerCase(...)", first);
        String second = ((String) ((b_2) t2).b).toLowerCase(locale);
        d_2.d("toLowerCase(...)", second);
        // == only checks identity; equal but distinct strings still reach compareTo, which returns
        // 0.
        return first == second ? 0 : first.compareTo(second);
    }
}
