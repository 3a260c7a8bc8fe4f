/*
 * Supplies a new Calendar from Calendar.getInstance() as a zero-argument function, so a lazy
 * holder can create the calendar on its first use.
 */
package org.dorbezo.ismc.presentation.history;

import kotlin.jvm.internal.Lambda;

import java.util.Calendar;

final class CalendarProvider extends Lambda<Calendar> implements kotlin.jvm.functions.Function0<Calendar> {
    public static final CalendarProvider INSTANCE = new CalendarProvider();

    CalendarProvider() {
        super(0);
    }

    @Override
    public final Calendar invoke() {
        return Calendar.getInstance();
    }
}
