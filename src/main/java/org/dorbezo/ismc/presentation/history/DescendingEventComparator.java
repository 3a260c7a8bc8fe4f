package org.dorbezo.ismc.presentation.history;

import app.panel.ParsedRecord;

import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;

/**
 * Reverses the natural order of ParsedRecord; records that compare equal count as one in a
 * TreeSet.
 */
final class DescendingEventComparator<T> implements Comparator<ParsedRecord> {
    public static final DescendingEventComparator INSTANCE = new DescendingEventComparator<>();

    @Override
    public final int compare(ParsedRecord d1, ParsedRecord d2) {
        Intrinsics.checkExpressionValueIsNotNull(d1, "d");
        return d2.compareTo(d1);
    }
}
