package org.dorbezo.ismc.presentation.history;

import app.collect.h;

import java.util.Calendar;

/**
 * Supplies Calendar.getInstance() for the lazy calendar property, a new instance each time it is
 * called.
 */
final class CalendarProvider extends h<Calendar> implements e.q.c.a_2<Calendar> {
    public static final CalendarProvider INSTANCE = new CalendarProvider();

    CalendarProvider() {
        super(0);
    }

    @Override
    public final Calendar b() {
        return Calendar.getInstance();
    }
}
