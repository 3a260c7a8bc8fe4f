/*
 * Both elements are cast to Device, so this comparator only works on lists of devices.
 */
package org.dorbezo.ismc.presentation;

import app.panel.Device;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

/** Orders devices by timestamp, latest first. */
public final class BypassComparator<T> implements Comparator<T> {

    @Override
    public final int compare(T left, T right) {
        // Passing right before left reverses the order, and compareValues puts null timestamps
        // after all others.
        return ComparisonsKt.compareValues(((Device) right).getTimestamp(), ((Device) left).getTimestamp());
    }
}
