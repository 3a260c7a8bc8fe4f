/*
 * Orders panels by ascending id; for example ids 3 and 7 compare as -4, so 3 comes first.
 */
package org.dorbezo.ismc.presentation;

import java.util.Comparator;

import app.panel.Panel;

final class PanelTitleComparator implements Comparator<Panel> {
    public static final PanelTitleComparator INSTANCE = new PanelTitleComparator();

    @Override
    public final int compare(Panel first, Panel second) {
        return first.id - second.id;
    }
}
