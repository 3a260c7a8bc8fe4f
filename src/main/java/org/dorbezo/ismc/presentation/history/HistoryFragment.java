/*
 * Shows the picked panel's event history as a list grouped by day with sticky date headers,
 * filtered by alarm, arm/disarm and warning toggles. onViewCreated resolves the panel from the
 * session user and saved preferences, builds the adapter, then wires the toggles. Each filter
 * change updates activeFilters and calls refreshFilterUi, which sets up the list again and
 * requests a page of events from HistoryCache. Every loaded page passes through updateEvents,
 * which keeps events matching the active filters, sorts them newest first, inserts a header before
 * each new day and rewrites the adapter rows. Swipe-to-refresh calls fetchEventsBefore, and
 * reaching the list end loads another page through HistoryScrollListener.
 */
package org.dorbezo.ismc.presentation.history;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.client.core.ViewIds;

import app.panel.ParsedRecord;
import app.panel.Panel;
import app.panel.Site;

import app.session.SessionManager;

import core.util.callback.ResultCallback;

import kotlin.jvm.internal.Intrinsics;

import org.dorbezo.ismc.R;
import org.dorbezo.ismc.presentation.PanelPreferences;
import org.dorbezo.ismc.presentation.PanelTextFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;

public final class HistoryFragment extends Fragment {
    /**
     * Maps view ids to views found under the fragment's root view, so repeated lookups skip
     * findViewById.
     */
    private HashMap viewCache;
    /**
     * Created once on the first getCalendar call and then reused; dayKey calls setTime on it, so
     * its state changes with every key computed.
     */
    private final kotlin.Lazy lazyCalendar = kotlin.LazyKt.lazy(CalendarProvider.INSTANCE);
    private HistoryAdapter adapter;
    private Panel panel;
    /**
     * Insertion-ordered set of filter kinds, empty until onViewCreated or a toggle adds one; being
     * a set, adding a filter twice keeps one entry.
     */
    private LinkedHashSet<FilterType> activeFilters = new LinkedHashSet<>();
    /**
     * Number of events requested from HistoryCache per page.
     */
    private final int pageSize = 20;
    /**
     * Shared by the three category toggles, so a change to any of them runs the same handler.
     */
    private final CompoundButton.OnCheckedChangeListener filterListener;

    public HistoryFragment() {
        // Reads all three toggles, not only the one that changed, so activeFilters ends up
        // matching every checked state; each add or remove calls refreshFilterUi, which starts a
        // load when an adapter exists.
        this.filterListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ToggleButton button = (ToggleButton) HistoryFragment.this.findCachedView(ViewIds.filter_alarms);
                if (button.isChecked()) {
                    addFilter(FilterType.ALARM);
                } else {
                    removeFilter(FilterType.ALARM);
                }

                button = (ToggleButton) HistoryFragment.this.findCachedView(ViewIds.filter_arm_disarm);
                if (button.isChecked()) {
                    addFilter(FilterType.ARM);
                } else {
                    removeFilter(FilterType.ARM);
                }

                button = (ToggleButton) HistoryFragment.this.findCachedView(ViewIds.filter_warnings);
                if (button.isChecked()) {
                    addFilter(FilterType.WARNING);
                } else {
                    removeFilter(FilterType.WARNING);
                }

                // Any manual toggle change drops DEFAULT, so from then on only the chosen
                // categories are shown and refreshFilterUi can switch to the active filter icon.
                removeFilter(FilterType.DEFAULT);
            }
        };
    }

    /**
     * The show-filter toggle only shows or hides the row of filter buttons; it does not change
     * activeFilters.
     */
    private final void setupFilterToggles() {
        ((ToggleButton) this.findCachedView(ViewIds.is_show_filter)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LinearLayout filterButtons;
                if (isChecked) {
                    filterButtons = (LinearLayout) HistoryFragment.this.findCachedView(ViewIds.filter_buttons);
                    filterButtons.setVisibility(View.VISIBLE);
                } else {
                    filterButtons = (LinearLayout) HistoryFragment.this.findCachedView(ViewIds.filter_buttons);
                    filterButtons.setVisibility(View.GONE);
                }

            }
        });
        // The category toggles are checked before filterListener is attached, so these setChecked
        // calls do not fire it and activeFilters stays empty here.
        ToggleButton button = (ToggleButton) this.findCachedView(ViewIds.filter_alarms);
        button.setChecked(true);
        button = (ToggleButton) this.findCachedView(ViewIds.filter_arm_disarm);
        button.setChecked(true);
        button = (ToggleButton) this.findCachedView(ViewIds.filter_warnings);
        button.setChecked(true);
        ((ToggleButton) this.findCachedView(ViewIds.filter_alarms)).setOnCheckedChangeListener(this.filterListener);
        ((ToggleButton) this.findCachedView(ViewIds.filter_arm_disarm)).setOnCheckedChangeListener(this.filterListener);
        ((ToggleButton) this.findCachedView(ViewIds.filter_warnings)).setOnCheckedChangeListener(this.filterListener);
    }

    /**
     * Returns the same Calendar on every call, created through CalendarProvider the first time.
     */
    private final Calendar getCalendar() {
        kotlin.Lazy delegate = this.lazyCalendar;
        return (Calendar) delegate.getValue();
    }

    // Key that is equal for dates on the same calendar day
    private final int dayKey(Date date) {
        // Day 10 gives 10 * year.
        this.getCalendar().setTime(date);
        // The day comes from a Calendar made by Calendar.getInstance(), so it follows the device's
        // default time zone; for example, 1 and 2 March 2021 are days 60 and 61, giving 121260 and
        // 123281.
        return this.getCalendar().get(Calendar.DAY_OF_YEAR) * this.getCalendar().get(Calendar.YEAR);
    }

    /**
     * Called by HistoryScrollListener at the list end and by updateEvents when a page added no
     * rows. The callback reads activeFilters when the result arrives, not when the request starts.
     */
    final void loadEvents() {
        HistoryCache cache = HistoryCache.companion.getInstance();
        Panel panel = this.panel;
        // Without a resolved panel this throws a NullPointerException, so it may only run once
        // onViewCreated has found a panel.
        if (panel == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        cache.loadEvents(panel, this.pageSize, new ResultCallback() {
            @Override
            public void onResult(Object result) {
                onEvents((Collection) result);
            }

            public final void onEvents(Collection<ParsedRecord> events) {
                updateEvents(events, activeFilters);
            }
        });
    }

    /**
     * Gives the current time at each call, so each request asks for events before the moment it
     * was made.
     */
    private final Date receivedBefore() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTime();
    }

    /**
     * Updates the filter icon, then, when an adapter exists, sets up the list again and loads the
     * newest page with the current filters.
     */
    private final void refreshFilterUi() {
        ToggleButton showFilterButton;
        // Fewer than three filters and no DEFAULT means at least one category is off. For example,
        // {ALARM, ARM} gives the active icon, while {ALARM, ARM, WARNING} or {DEFAULT} give the
        // plain one; an empty set also gives the active icon.
        if (this.activeFilters.size() < 3 && !this.activeFilters.contains(FilterType.DEFAULT)) {
            showFilterButton = (ToggleButton) this.findCachedView(ViewIds.is_show_filter);
            showFilterButton.setBackground(androidx.core.content.ContextCompat.getDrawable(this.requireActivity(), R.drawable.filter_active));
        } else {
            showFilterButton = (ToggleButton) this.findCachedView(ViewIds.is_show_filter);
            showFilterButton.setBackground(androidx.core.content.ContextCompat.getDrawable(this.requireActivity(), R.drawable.filter));
        }

        HistoryAdapter adapter = this.adapter;
        // With no adapter, which happens when no panel was resolved, only the icon changes and
        // nothing is loaded.
        if (adapter != null) {
            // The list setup runs again on every filter change; the header decoration is added
            // once, and the scroll listener is replaced along with the layout manager it reads.
            RecyclerView eventsList = (RecyclerView) this.findCachedView(ViewIds.history_events_list);
            eventsList.setAdapter(this.adapter);
            if (eventsList.getItemDecorationCount() == 0) {
                ((RecyclerView) this.findCachedView(ViewIds.history_events_list)).addItemDecoration(new StickyHeaderDecoration(this.adapter));
            }
            LinearLayoutManager scrollStrategy = new LinearLayoutManager(this.getContext());
            eventsList = (RecyclerView) this.findCachedView(ViewIds.history_events_list);
            eventsList.setLayoutManager(scrollStrategy);
            eventsList = (RecyclerView) this.findCachedView(ViewIds.history_events_list);
            eventsList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
            eventsList.clearOnScrollListeners();
            ((RecyclerView) this.findCachedView(ViewIds.history_events_list)).addOnScrollListener(new HistoryScrollListener(scrollStrategy, scrollStrategy, this));
            // Progress is shown, swiping is disabled and the empty text is hidden until
            // updateEvents handles the result and reverses all three.
            ProgressBar progress = (ProgressBar) this.findCachedView(ViewIds.history_progress);
            progress.setVisibility(View.VISIBLE);
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) this.findCachedView(ViewIds.history_refresh_swipe);
            refreshLayout.setEnabled(false);
            TextView emptyText = (TextView) this.findCachedView(ViewIds.history_empty_text);
            emptyText.setVisibility(View.GONE);
            HistoryCache cache = HistoryCache.companion.getInstance();
            Panel panel = this.panel;
            if (panel == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            cache.loadEventsBefore(panel, this.pageSize, this.receivedBefore(), new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    onEvents((Collection) result);
                }

                public final void onEvents(Collection<ParsedRecord> events) {
                    updateEvents(events, activeFilters);
                }
            });
            ((SwipeRefreshLayout) this.findCachedView(ViewIds.history_refresh_swipe)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    Panel currentPanel = HistoryFragment.this.panel;
                    if (currentPanel != null) {
                        HistoryCache.companion.getInstance().fetchEventsBefore(currentPanel, pageSize, receivedBefore(), new ResultCallback() {
                            @Override
                            public void onResult(Object result) {
                                onEvents((Collection) result);
                            }

                            public final void onEvents(Collection<ParsedRecord> events) {
                                // Views are null-checked because findCachedView returns null once
                                // the fragment's view is gone; scrolling to position 0 brings the
                                // newest entries into view after the refresh.
                                updateEvents(events, activeFilters);
                                SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) HistoryFragment.this.findCachedView(ViewIds.history_refresh_swipe);
                                if (swipeLayout != null) {
                                    swipeLayout.setRefreshing(false);
                                }

                                RecyclerView list = (RecyclerView) HistoryFragment.this.findCachedView(ViewIds.history_events_list);
                                if (list != null) {
                                    list.scrollToPosition(0);
                                }

                            }
                        });
                    }

                }
            });
        }

    }

    /**
     * Rebuilds the adapter rows from the events of this call only, while sortedEvents keeps every
     * event received so far. Each active filter adds the events of its levels, and DEFAULT adds
     * all events. The result is sorted newest first and split by day.
     */
    private final void updateEvents(Collection<ParsedRecord> events, LinkedHashSet<FilterType> filters) {
        List<ParsedRecord> items = new ArrayList<>();
        HistoryAdapter historyAdapter = this.adapter;
        // Without an adapter the result is dropped, and the progress and swipe states are left as
        // they are.
        if (historyAdapter != null) {
            Iterator<FilterType> filterIterator = filters.iterator();

            while (filterIterator.hasNext()) {
                FilterType filter = filterIterator.next();
                ArrayList<ParsedRecord> matching;
                // ALARM takes level 1, ARM level 4 and WARNING levels 3, 5 and 6; any other level,
                // such as 2, is shown only under DEFAULT.
                switch (filter) {
                    case ALARM:
                        matching = new ArrayList<>();
                        for (ParsedRecord event : events) {
                            if (event.getLevel() == 1) {
                                matching.add(event);
                            }
                        }

                        // The later NewestFirstComparator sort over all items decides the final
                        // order, whatever order this sort leaves.
                        Collections.sort(matching, HistoryFragment.AlarmComparator.INSTANCE);
                        items.addAll(matching);
                        break;
                    case ARM:
                        matching = new ArrayList<>();
                        for (ParsedRecord event : events) {
                            if (event.getLevel() == 4) {
                                matching.add(event);
                            }
                        }

                        Collections.sort(matching, HistoryFragment.ArmComparator.INSTANCE);
                        items.addAll(matching);
                        break;
                    case WARNING:
                        matching = new ArrayList<>();
                        for (ParsedRecord event : events) {
                            if (event.getLevel() == 3 || event.getLevel() == 5 || event.getLevel() == 6) {
                                matching.add(event);
                            }
                        }

                        Collections.sort(matching, HistoryFragment.WarningComparator.INSTANCE);
                        items.addAll(matching);
                        break;
                    case DEFAULT:
                        for (ParsedRecord event : events) {
                            items.add(event);
                        }

                        Collections.sort(items, HistoryFragment.NewestFirstComparator.INSTANCE);
                }
            }

            // Sizes taken before the rows are rebuilt; the check at the end compares against them
            // to decide whether to fetch another page.
            int itemsCount = historyAdapter.getData().size();
            int eventCount = historyAdapter.getSortedEvents().size();
            Collections.sort(items, HistoryFragment.NewestFirstComparator.INSTANCE);
            Date lastHeaderDate = null;
            // A new empty list replaces the rows, so only this call's items appear afterwards.
            historyAdapter.setData(new ArrayList<>());

            for (ParsedRecord e : items) {
                // A header item starts every new day
                addHeader: {
                    // The first item always gets a header; later items get one only when their
                    // dayKey differs from that of the last header. For example, 10:00 and 08:00 on
                    // one day followed by 23:00 the day before give header, row, row, header, row.
                    if (lastHeaderDate != null) {
                        Date received = e.timestamp;
                        if (this.dayKey(received) == this.dayKey(lastHeaderDate)) {
                            break addHeader;
                        }
                    }

                    // A header item wraps the first event of its day, and both header binders read
                    // the date from that event.
                    HistoryAdapter.EventItem header = new HistoryAdapter.EventItem(e, true);
                    if (!historyAdapter.getData().contains(header)) {
                        historyAdapter.getData().add(header);
                    }

                    lastHeaderDate = e.timestamp;
                }

                ArrayList<HistoryAdapter.EventItem> data = historyAdapter.getData();
                data.add(new HistoryAdapter.EventItem(e, false));
            }

            // TreeSet drops events that compare equal under DescendingEventComparator, so its size
            // counts the distinct events seen, filtered or not.
            historyAdapter.getSortedEvents().addAll(events);
            historyAdapter.notifyDataSetChanged();
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) this.findCachedView(ViewIds.history_refresh_swipe);
            if (refreshLayout != null) {
                refreshLayout.setEnabled(true);
            }

            ProgressBar progress = (ProgressBar) this.findCachedView(ViewIds.history_progress);
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }

            TextView emptyText = (TextView) this.findCachedView(ViewIds.history_empty_text);
            if (emptyText != null) {
                // INVISIBLE hides the text but keeps its layout space.
                emptyText.setVisibility(historyAdapter.getData().size() > 0 ? View.INVISIBLE : View.VISIBLE);
            }

            // Loads again when this page added no rows and sortedEvents held fewer events than
            // this page before it grew. For example, with 0 rows and an empty set, a page of 20
            // events that all fail the filters gives 0 new rows and 0 < 20, so another page is
            // requested.
            if (historyAdapter.getData().size() - itemsCount == 0 && eventCount < events.size()) {
                this.loadEvents();
            }
        }
    }

    /**
     * Each filter change refreshes the icon and reloads the list.
     */
    private final void addFilter(FilterType filter) {
        this.activeFilters.add(filter);
        this.refreshFilterUi();
    }

    private final void removeFilter(FilterType filter) {
        this.activeFilters.remove(filter);
        this.refreshFilterUi();
    }

    /**
     * Emptied in onDestroyView so views from a destroyed layout are not returned after a new one
     * is inflated.
     */
    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }

    }

    /**
     * Returns null before the view exists or after it is destroyed. An id that findViewById cannot
     * find is stored as null, so it is looked up again on the next call.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            View root = this.getView();
            if (root == null) {
                return null;
            }

            view = root.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.history_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Order matters: the panel must be resolved before the adapter is built, and the adapter
        // must exist before any filter is added, because refreshFilterUi only loads when an
        // adapter is present.
        Intrinsics.checkParameterIsNotNull(view, "view");
        Site user = SessionManager.instance.getUser();
        if (user != null) {
            Context context = this.requireContext();
            // The picked panel id is stored per user id; if there is no user or no device with
            // that id, panel and adapter stay null and nothing is loaded.
            int pickedPanelId = new PanelPreferences(context).getPickedPanel(user.id);
            this.panel = user.findDeviceById(pickedPanelId);
        }

        Panel panel = this.panel;
        if (panel != null) {
            this.adapter = new HistoryAdapter(panel);
        }

        this.setupFilterToggles();
        Context context = this.requireContext();
        // Adding DEFAULT here triggers the first refreshFilterUi and load. Without activation,
        // nothing loads until a toggle changes.
        if (new PanelPreferences(context).hasActivation()) {
            this.addFilter(FilterType.DEFAULT);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        state.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917");
        super.onSaveInstanceState(state);
    }

    /**
     * For two level-4 records, sorts newer timestamps first, breaking ties by group and then zone
     * or user number, both descending. A pair that is not both level 4 returns 1, so callers pass
     * it only lists already filtered to level 4.
     */
    public static final class ArmComparator implements Comparator<ParsedRecord> {
        public static final HistoryFragment.ArmComparator INSTANCE = new HistoryFragment.ArmComparator();

        @Override
        public int compare(ParsedRecord one, ParsedRecord other) {
            if (one.getLevel() == 4 && other.getLevel() == 4) {
                int result = one.timestamp.compareTo(other.timestamp);
                if (result == 0) {
                    result = Integer.compare(one.getGroupNumber(), other.getGroupNumber());
                    if (result == 0) {
                        result = Integer.compare(one.getZoneOrUserNumber(), other.getZoneOrUserNumber());
                    }
                }

                // Negating the result turns the order descending: if one is at 10:00 and other at
                // 09:00, compareTo gives 1 and this returns -1, so one comes first.
                return -result;
            } else {
                return 1;
            }
        }

        private ArmComparator() {
        }
    }

    /**
     * Same ordering as ArmComparator, for records at levels 3, 5 or 6.
     */
    public static final class WarningComparator implements Comparator<ParsedRecord> {
        public static final HistoryFragment.WarningComparator INSTANCE = new HistoryFragment.WarningComparator();

        @Override
        public int compare(ParsedRecord one, ParsedRecord other) {
            if ((one.getLevel() == 3 || one.getLevel() == 5 || one.getLevel() == 6) && (other.getLevel() == 3 || other.getLevel() == 5 || other.getLevel() == 6)) {
                int result = one.timestamp.compareTo(other.timestamp);
                if (result == 0) {
                    result = Integer.compare(one.getGroupNumber(), other.getGroupNumber());
                    if (result == 0) {
                        result = Integer.compare(one.getZoneOrUserNumber(), other.getZoneOrUserNumber());
                    }
                }

                return -result;
            } else {
                return 1;
            }
        }

        private WarningComparator() {
        }
    }

    /**
     * Same ordering as ArmComparator, for level-1 records.
     */
    public static final class AlarmComparator implements Comparator<ParsedRecord> {
        public static final HistoryFragment.AlarmComparator INSTANCE = new HistoryFragment.AlarmComparator();

        @Override
        public int compare(ParsedRecord one, ParsedRecord other) {
            if (one.getLevel() == 1 && other.getLevel() == 1) {
                int result = one.timestamp.compareTo(other.timestamp);
                if (result == 0) {
                    result = Integer.compare(one.getGroupNumber(), other.getGroupNumber());
                    if (result == 0) {
                        result = Integer.compare(one.getZoneOrUserNumber(), other.getZoneOrUserNumber());
                    }
                }

                return -result;
            } else {
                return 1;
            }
        }

        private AlarmComparator() {
        }
    }

    /**
     * Sorts by timestamp, then code, then group, then zone or user number, all descending; a null
     * on either side counts as equal.
     */
    public static final class NewestFirstComparator implements Comparator<ParsedRecord> {
        public static final HistoryFragment.NewestFirstComparator INSTANCE = new HistoryFragment.NewestFirstComparator();

        @Override
        public int compare(ParsedRecord one, ParsedRecord other) {
            if (one != null && other != null) {
                int result = one.timestamp.compareTo(other.timestamp);
                if (result == 0) {
                    result = Integer.compare(one.getCode(), other.getCode());
                    if (result == 0) {
                        result = Integer.compare(one.getGroupNumber(), other.getGroupNumber());
                        if (result == 0) {
                            result = Integer.compare(one.getZoneOrUserNumber(), other.getZoneOrUserNumber());
                        }
                    }
                }

                return -result;
            } else {
                return 0;
            }
        }

        private NewestFirstComparator() {
        }
    }

    /**
     * Its rows are the data list of headers and event rows. sortedEvents collects every received
     * event for the fragment's paging check, and panel is passed to the title formatter.
     */
    public static final class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyHeaderDecoration.StickyHeaderAdapter<RecyclerView.ViewHolder> {
        /**
         * Replaced by updateEvents through setData; every bound position indexes into this list.
         */
        private ArrayList<EventItem> data;
        private final TreeSet<ParsedRecord> sortedEvents;
        private final Panel panel;

        public final ArrayList<EventItem> getData() {
            return this.data;
        }

        public final void setData(ArrayList<EventItem> data) {
            Intrinsics.checkParameterIsNotNull(data, "<set-?>");
            this.data = data;
        }

        public final TreeSet<ParsedRecord> getSortedEvents() {
            return this.sortedEvents;
        }

        /**
         * Qualifier 1 colours by level: 1 and 2 red, 4 blue-grey, others orange. Qualifier 3: level 4
         * dark blue, others green. Qualifier 2 and any other give -1, which as an ARGB int is
         * 0xFFFFFFFF, opaque white.
         */
        private final int colorFor(Context context, ParsedRecord event) {
            switch (event.getQualifier()) {
                case 1:
                    switch (event.getLevel()) {
                        case 1:
                        case 2:
                            return androidx.core.content.ContextCompat.getColor(context, R.color.red_main);
                        case 3:
                        default:
                            return androidx.core.content.ContextCompat.getColor(context, R.color.orange_main);
                        case 4:
                            return androidx.core.content.ContextCompat.getColor(context, R.color.blue_gray);
                    }
                case 2:
                default:
                    return -1;
                case 3:
                    return event.getLevel() == 4 ? androidx.core.content.ContextCompat.getColor(context, R.color.blue_dark) : androidx.core.content.ContextCompat.getColor(context, R.color.green_main);
            }
        }

        @Override
        public int getItemCount() {
            return this.data.size();
        }

        /**
         * Used by StickyHeaderDecoration to create a header view. It delegates to the two-argument
         * version, because the view type is the layout id.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
            return this.onCreateViewHolder(parent, R.layout.history_header_item);
        }

        /**
         * Shows the same date label and weekday as a header row bound in onBindViewHolder(holder, position).
         */
        @Override
        public void bindHeader(RecyclerView.ViewHolder viewHolder, int position) {
            TextView dateHeader = (TextView) viewHolder.itemView.findViewById(ViewIds.date_header);
            PanelTextFormatter formatter = PanelTextFormatter.INSTANCE;
            View itemView = viewHolder.itemView;
            Context context = itemView.getContext();
            Date received = this.data.get(position).getEvent().timestamp;
            dateHeader.setText(formatter.formatDateLabel(context, received));
            TextView dateWeek = (TextView) viewHolder.itemView.findViewById(ViewIds.date_week);
            formatter = PanelTextFormatter.INSTANCE;
            received = this.data.get(position).getEvent().timestamp;
            dateWeek.setText(formatter.formatWeekday(received));
        }

        @Override
        public boolean isHeaderPosition(int position) {
            // Throws IndexOutOfBoundsException for a position outside data.
            return this.data.get(position).isHeader();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new HistoryFragment.HistoryAdapter.ViewHolder(view);
        }

        /**
         * The view type is the layout id itself, and onCreateViewHolder() inflates it directly.
         */
        @Override
        public int getItemViewType(int position) {
            return this.data.get(position).isHeader() ? R.layout.history_header_item : R.layout.history_list_item;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (!this.isHeaderPosition(position)) {
                EventItem e = this.data.get(position);
                TextView timeView = (TextView) holder.itemView.findViewById(ViewIds.history_event_time);
                if (timeView != null) {
                    PanelTextFormatter formatter = PanelTextFormatter.INSTANCE;
                    Date received = e.getEvent().timestamp;
                    timeView.setText(formatter.formatTime(received));
                }

                TextView titleView = (TextView) holder.itemView.findViewById(ViewIds.history_event_title);
                if (titleView != null) {
                    PanelTextFormatter formatter = PanelTextFormatter.INSTANCE;
                    View itemView = holder.itemView;
                    Context context = itemView.getContext();
                    titleView.setText(formatter.eventTitle(context, this.panel, e.getEvent()));
                }

                View marker = holder.itemView.findViewById(ViewIds.history_event_marker);
                if (marker != null) {
                    View itemView = holder.itemView;
                    Context context = itemView.getContext();
                    marker.setBackgroundColor(this.colorFor(context, e.getEvent()));
                }

                // The row gets the marker's colour, and alpha 51 out of 255, about 20%, turns it
                // into a light tint. Qualifiers that give -1 produce a faint white.
                View itemView = holder.itemView;
                Context context = itemView.getContext();
                itemView.setBackgroundColor(this.colorFor(context, e.getEvent()));
                itemView = holder.itemView;
                Drawable background = itemView.getBackground();
                if (background != null) {
                    background.setAlpha(51);
                }
            } else {
                TextView dateHeader = (TextView) holder.itemView.findViewById(ViewIds.date_header);
                PanelTextFormatter formatter = PanelTextFormatter.INSTANCE;
                View itemView = holder.itemView;
                Context context = itemView.getContext();
                Date received = this.data.get(position).getEvent().timestamp;
                dateHeader.setText(formatter.formatDateLabel(context, received));
                TextView dateWeek = (TextView) holder.itemView.findViewById(ViewIds.date_week);
                formatter = PanelTextFormatter.INSTANCE;
                received = this.data.get(position).getEvent().timestamp;
                dateWeek.setText(formatter.formatWeekday(received));
            }

        }

        public HistoryAdapter(Panel panel) {
            Intrinsics.checkParameterIsNotNull(panel, "panel");
            this.panel = panel;
            this.data = new ArrayList<>();
            // Keeps events in reverse of ParsedRecord's own order, without duplicates under that
            // order.
            this.sortedEvents = new TreeSet<>(DescendingEventComparator.INSTANCE);
        }

        public static final class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * One list row: the header flag marks a date header built from the first event of its day;
         * otherwise the row shows that event.
         */
        public static final class EventItem {
            private final ParsedRecord event;
            private final boolean header;

            public final boolean isHeader() {
                return this.header;
            }

            public final ParsedRecord getEvent() {
                return this.event;
            }

            public EventItem(ParsedRecord event, boolean header) {
                Intrinsics.checkParameterIsNotNull(event, "event");
                this.event = event;
                this.header = header;
            }
        }
    }

    /**
     * DEFAULT shows every event whatever its level; the other three each select fixed levels in
     * updateEvents.
     */
    enum FilterType {
        WARNING,
        ALARM,
        ARM,
        DEFAULT
    }
}
