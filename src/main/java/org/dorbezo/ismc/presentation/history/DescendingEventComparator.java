/*
 * Orders ParsedRecord values in reverse of their own compareTo order by swapping the two
 * arguments; HistoryAdapter keys its TreeSet with it.
 */
package org.dorbezo.ismc.presentation.history;

import app.panel.ParsedRecord;

import java.util.Comparator;

final class DescendingEventComparator<T> implements Comparator<ParsedRecord> {
    public static final DescendingEventComparator INSTANCE = new DescendingEventComparator<>();

    @Override
    public final int compare(ParsedRecord first, ParsedRecord second) {
        return second.compareTo(first);
    }
}
