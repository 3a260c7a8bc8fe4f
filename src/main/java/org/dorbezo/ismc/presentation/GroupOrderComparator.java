package org.dorbezo.ismc.presentation;

import java.util.Comparator;

import app.panel.Group;

final class GroupOrderComparator<T> implements Comparator<Group> {
    public static final GroupOrderComparator INSTANCE = new GroupOrderComparator();

    GroupOrderComparator() {
    }

    /**
     * Ascending by group number. For example, numbers 3 and 1 give 2, so 1 sorts first.
     */
    @Override
    public final int compare(Group first, Group second) {
        int order = first.getGroupNumber();
        return order - second.getGroupNumber();
    }
}
