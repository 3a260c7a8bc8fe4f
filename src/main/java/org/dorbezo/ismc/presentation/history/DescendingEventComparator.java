package org.dorbezo.ismc.presentation.history;

import app.panel.ParsedRecord;

import app.collect.g;

import java.util.Comparator;

/**
 * Reverses the natural order of ParsedRecord; records that compare equal count as one in a
 * TreeSet.
 */
final class DescendingEventComparator<T> implements Comparator<ParsedRecord> {
    public static final DescendingEventComparator INSTANCE = new DescendingEventComparator<>();

    @Override
    public final int compare(ParsedRecord d1, ParsedRecord d2) {
        g.a(d1, "d");
        return d2.compareTo(d1);
    }
}
