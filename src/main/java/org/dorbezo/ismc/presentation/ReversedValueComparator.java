/*
 * Sorts Device elements newest first. It swaps the arguments so that compareValues yields
 * descending timestamp order. The cast rejects elements that are not Device.
 */
package org.dorbezo.ismc.presentation;

import java.util.Comparator;

import app.panel.Device;
import kotlin.comparisons.ComparisonsKt;

public final class ReversedValueComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T lhs, T rhs) {
        return ComparisonsKt.compareValues(((Device) rhs).getTimestamp(), ((Device) lhs).getTimestamp());
    }
}
