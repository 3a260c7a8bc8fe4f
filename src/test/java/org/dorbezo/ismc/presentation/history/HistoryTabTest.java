package org.dorbezo.ismc.presentation.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import app.panel.Group;
import app.panel.Panel;
import app.session.SessionManager;

import org.dorbezo.ismc.R;
import org.dorbezo.ismc.presentation.LoginActivity;
import org.dorbezo.ismc.presentation.MainActivity;
import org.dorbezo.ismc.presentation.PanelPreferences;
import org.dorbezo.ismc.presentation.PanelTextFormatter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import standin.CloudServer;
import testing.AppTest;

/**
 * The History tab from the app's start with saved credentials and panel 101's earlier activation,
 * against the stand-in's events (stubs/seed.json: three on 14 November 2023, then one warning a
 * day for 20 days before).
 */
public class HistoryTabTest extends AppTest {
    private MainActivity main;

    private RecyclerView openHistory() {
        main = start(1, OWNER, OWNER_PASSWORD, ACCESS_CODE, PIN).get();
        await("the panel", () -> SessionManager.instance.getUser() != null && SessionManager.instance.getUser().getActiveDevice() != null);
        return showTab(1);
    }

    private RecyclerView showTab(int position) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(position).select();
        await("the tab", () -> main.findViewById(position == 1 ? R.id.history_events_list : R.id.panel_title_spinner) != null);
        RecyclerView list = main.findViewById(R.id.history_events_list);
        if (list != null) await("the events", () -> list.getChildCount() > 0 || main.findViewById(R.id.history_empty_text).isShown());
        return list;
    }

    /** The texts of the list's rows as bound, header rows included. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(text(holder.itemView, R.id.date_header) + text(holder.itemView, R.id.history_event_title));
        }
        return rows;
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void listsEventsNewestFirstUnderStickyDayHeaders() throws Exception {
        RecyclerView list = openHistory();
        Date newest = new Date(1700001200000L);
        List<String> rows = rows(list);
        assertEquals(PanelTextFormatter.INSTANCE.formatDateLabel(main, newest), rows.get(0));
        assertEquals("Disarmed: House User 1", rows.get(1));
        assertEquals("Burglary: House Kitchen window", rows.get(2));
        assertEquals("Armed: House User 1", rows.get(3));
        assertEquals(PanelTextFormatter.INSTANCE.formatDateLabel(main, new Date(1699913600000L)), rows.get(4));
        assertEquals("Power trouble: Country house", rows.get(5));
        View first = list.getChildAt(1);
        assertEquals(PanelTextFormatter.INSTANCE.formatTime(newest), text(first, R.id.history_event_time));
        assertEquals(ContextCompat.getColor(main, R.color.blue_gray), ((ColorDrawable) first.findViewById(R.id.history_event_marker).getBackground()).getColor());
        // Scrolled past the first day's header, the header drawn over the list shows the top row's day.
        list.scrollBy(0, list.getChildAt(5).getTop());
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        Field holder = StickyHeaderDecoration.class.getDeclaredField("headerViewHolder");
        holder.setAccessible(true);
        View header = ((RecyclerView.ViewHolder) holder.get(list.getItemDecorationAt(0))).itemView;
        assertEquals(rows.get(4), text(header, R.id.date_header));
    }

    @Test
    public void filterTogglesShowAndHideTheirKinds() {
        RecyclerView list = openHistory();
        main.findViewById(R.id.is_show_filter).performClick();
        assertTrue(main.findViewById(R.id.filter_buttons).isShown());
        main.findViewById(R.id.filter_alarms).performClick();
        assertFalse(rows(list).contains("Burglary: House Kitchen window"));
        assertTrue(rows(list).contains("Armed: House User 1"));
        main.findViewById(R.id.filter_arm_disarm).performClick();
        main.findViewById(R.id.filter_warnings).performClick();
        assertTrue(main.findViewById(R.id.history_empty_text).isShown());
        main.findViewById(R.id.filter_alarms).performClick();
        assertEquals(List.of(PanelTextFormatter.INSTANCE.formatDateLabel(main, new Date(1700001200000L)), "Burglary: House Kitchen window"), rows(list));
        main.findViewById(R.id.filter_warnings).performClick();
        assertTrue(rows(list).contains("Power trouble: Country house"));
        assertFalse(rows(list).contains("Armed: House User 1"));
        // The sticky day header is drawn once, however often the filters changed.
        assertEquals(1, list.getItemDecorationCount());
    }

    @Test
    public void pullToRefreshShowsNewEvents() throws Exception {
        RecyclerView list = openHistory();
        // The garage is armed through the stand-in's command path, which records the event.
        Panel panel = SessionManager.instance.getUser().findDeviceById(PANEL_ID);
        panel.addListener(changed -> { });
        await("the panel to be ready", () -> panel.getState() == Panel.State.Ready && panel.getGroups() != null);
        Iterator<Group> groups = panel.getGroups().iterator();
        groups.next();
        Group garage = groups.next();
        garage.arm();
        await("the garage armed", () -> garage.getFlags() == 2);
        assertFalse(rows(list).contains("Armed: Garage User 1"));
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout swipe = main.findViewById(R.id.history_refresh_swipe);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        await("the refresh", () -> !swipe.isRefreshing());
        assertEquals("Armed: Garage User 1", rows(list).get(1));
    }

    @Test
    public void scrollingToTheEndLoadsTheOlderPage() {
        RecyclerView list = openHistory();
        // A page of 20 events over 18 days.
        assertEquals(38, list.getAdapter().getItemCount());
        list.scrollToPosition(37);
        await("the next page", () -> list.getAdapter().getItemCount() == 44);
        assertEquals(PanelTextFormatter.INSTANCE.formatDateLabel(main, new Date(1698272000000L)), rows(list).get(42));
    }

    @Test
    public void anotherAccountLoggedInShowsOnlyItsPanelsEvents() throws Exception {
        // guest2 owns a panel of its own, 102, with no events, and no longer shares 101.
        JSONArray panels = CloudServer.state().getJSONArray("Panels");
        panels.put(new JSONObject(panels.getJSONObject(0).toString()).put("Id", 102).put("Owner", GUEST).put("Events", new JSONArray()));
        panels.getJSONObject(0).put("Shared", new JSONArray());
        new PanelPreferences(RuntimeEnvironment.getApplication()).setActivationCode(2, 102, ACCESS_CODE);
        assertTrue(rows(openHistory()).contains("Armed: House User 1"));
        // owner1 logs out, and guest2 logs in on the login screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user_claims_login)).setText(GUEST);
        ((EditText) login.findViewById(R.id.user_claims_password)).setText(GUEST_PASSWORD);
        login.findViewById(R.id.signin_button).performClick();
        await("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        main = follow(login, MainActivity.class);
        await("guest2's panel", () -> SessionManager.instance.getUser().id == 2 && SessionManager.instance.getUser().getActiveDevice() != null);
        RecyclerView list = showTab(1);
        assertTrue(main.findViewById(R.id.history_empty_text).isShown());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void anotherPanelPickedOnThePanelTabShowsItsEventsOrTheEmptyText() {
        Panel second = registerPanel();
        new PanelPreferences(RuntimeEnvironment.getApplication()).setActivationCode(1, second.id, second.getAccount().toString());
        new PanelPreferences(RuntimeEnvironment.getApplication()).setPickedPanel(1, PANEL_ID);
        RecyclerView list = openHistory();
        assertTrue(rows(list).contains("Armed: House User 1"));
        showTab(0);
        Spinner spinner = main.findViewById(R.id.panel_title_spinner);
        for (int i = 0; i < spinner.getCount(); i++) if (((Panel) spinner.getItemAtPosition(i)).id == 102) spinner.setSelection(i);
        await("the other panel", () -> SessionManager.instance.getUser().getActiveDevice().id == 102);
        RecyclerView other = showTab(1);
        assertTrue(main.findViewById(R.id.history_empty_text).isShown());
        assertEquals(0, other.getAdapter().getItemCount());
    }
}
