/*
 * Shows the signed-in user's current panel in a pager of groups, with a title spinner when the
 * user has more than one device. onStart binds the pager, subscribes to the session manager and
 * handles the current session state at once. A connected session picks a panel from the panel_id
 * argument, then the last picked panel in preferences, then the user's default, and setPanel loads
 * that panel's stored access code, login and picked group. Unknown or expired sessions log in
 * again with stored credentials, and sessions that need a refresh are cleared and either log in
 * again or return to the login screen. Views are found through a cache that onDestroyView empties,
 * and onStop unsubscribes, releases the pager and forgets the panel.
 */
package org.dorbezo.ismc.presentation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.dorbezo.ismc.R;

import app.client.core.ViewIds;
import app.session.SessionManager;
import app.panel.AccessCode;
import app.panel.Group;
import app.panel.Panel;
import app.panel.Site;
import app.remote.task.LoginTask;

public final class PanelFragment extends Fragment implements SessionManager.Listener, PanelStateView.PanelStateListener {
    /**
     * Static factory for new instances; the constructor is private, so this field is the only
     * instance.
     */
    public static final PanelFragmentFactory Companion = new PanelFragmentFactory();
    /**
     * Maps a boxed view id to the view found under the root, null results included; findCachedView
     * creates it on first use.
     */
    private HashMap viewCache;
    /**
     * Panel last applied by setPanel; null before the first connected state and after onStop.
     */
    private Panel currentPanel;

    public static final class PanelFragmentFactory {
        private PanelFragmentFactory() {
        }

        /**
         * Only a non-empty all-digit id becomes the "panel_id" argument. For example, "12" stores
         * 12, while null, "" or "a1" give a fragment with no arguments, and onStateChanged then
         * falls back to the picked or default panel. A digit string beyond the int range makes
         * Integer.valueOf throw NumberFormatException.
         */
        public final PanelFragment newInstance(String panelId) {
            PanelFragment fragment = new PanelFragment();
            if (panelId != null && !panelId.isEmpty() && TextUtils.isDigitsOnly(panelId)) {
                Bundle bundle = new Bundle();
                bundle.putInt("panel_id", Integer.valueOf(panelId).intValue());
                fragment.setArguments(bundle);
            }
            return fragment;
        }
    }

    /**
     * Does nothing when state is null or equals the current panel. Otherwise, with a signed-in
     * user, it loads the stored credentials, records the panel as picked and active, selects a
     * group, pushes the panel to the pager and only then stores it as currentPanel.
     */
    final void setPanel(Panel state) {
        if (!Objects.equals(this.currentPanel, state)) {
            if (state != null) {
                // Group id to select; it stays 0 without a signed-in user unless a "SourceId"
                // argument is present.
                int outputId = 0;
                Site user = SessionManager.instance.getUser();
                if (user != null) {
                    Context context = requireContext();
                    PanelPreferences preferences = new PanelPreferences(context);
                    String code = preferences.getActivationCode(user.id, state.id);
                    Panel panel = state;
                    // A stored code becomes the account only when AccessCode.isValid accepts it;
                    // otherwise the account is set to null.
                    panel.setAccount(AccessCode.isValid(code) ? new AccessCode(code) : null);
                    panel.setLogin(preferences.getUserCode(user.id, state.id));
                    // Recording the pick lets the next connected state reopen this panel through
                    // getPickedPanel.
                    preferences.setPickedPanel(user.id, state.id);
                    user.setActiveDevice(state);
                    outputId = preferences.getPickedGroup(user.id, state.id);
                }
                Bundle arguments = getArguments();
                // A "SourceId" argument overrides the stored group. Unlike panel_id it is never
                // removed, so it wins on every setPanel call.
                if (arguments != null && arguments.containsKey("SourceId")) {
                    outputId = arguments.getInt("SourceId");
                }
                state.selectGroup(outputId);
                // Before the view exists, findCachedView returns null, so only currentPanel is
                // set; onStart later hands currentPanel to the pager.
                PanelStateView panelStateView = (PanelStateView) findCachedView(ViewIds.panel_group_pager);
                if (panelStateView != null) {
                    panelStateView.setPanel(state);
                }
                this.currentPanel = state;
            }
        }
    }

    /**
     * Both row kinds use the same layout and fall back to an empty title when the item or its name
     * is null. The closed row shows the drop-down arrow and the open list rows hide it.
     */
    private final ArrayAdapter<Panel> createTitleAdapter() {
        return new ArrayAdapter<Panel>(requireContext(), R.layout.main_title_item, new ArrayList<Panel>()) {
            @Override
            public View getDropDownView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = LayoutInflater.from(getContext())
                            .inflate(R.layout.main_title_item, parent, false);
                }
                TextView titleText = (TextView) view.findViewById(ViewIds.titleText);
                Panel item = getItem(position);
                String title;
                if (item == null || (title = item.getName()) == null) {
                    title = "";
                }
                titleText.setText(title);
                ImageView arrow = (ImageView) view.findViewById(ViewIds.titleDropDownArrow);
                // Rows in the open list hide the drop-down arrow.
                arrow.setVisibility(View.INVISIBLE);
                return view;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = LayoutInflater.from(getContext())
                            .inflate(R.layout.main_title_item, parent, false);
                }
                TextView titleText = (TextView) view.findViewById(ViewIds.titleText);
                Panel item = getItem(position);
                String title;
                if (item == null || (title = item.getName()) == null) {
                    title = "";
                }
                titleText.setText(title);
                ImageView arrow = (ImageView) view.findViewById(ViewIds.titleDropDownArrow);
                arrow.setVisibility(View.VISIBLE);
                return view;
            }
        };
    }

    /**
     * With several devices, the devices fill a spinner sorted by id that replaces the title image;
     * with one device, the image shows and the spinner is hidden. Without a signed-in user, both
     * views keep their state.
     */
    private final void bindPanelTitle() {
        Site user = SessionManager.instance.getUser();
        if (user != null) {
            if (user.hasMultipleDevices()) {
                ArrayAdapter titleAdapter = createTitleAdapter();
                int size = user.getDevices().size();
                for (int i = 0; i < size; i++) {
                    titleAdapter.add(user.getDevices().getByIndex(i));
                }
                // Sorting comes before the selection, so getPosition finds the active device at
                // its sorted index.
                titleAdapter.sort(PanelTitleComparator.INSTANCE);
                Spinner spinner = (Spinner) findCachedView(ViewIds.panel_title_spinner);
                spinner.setAdapter(titleAdapter);
                spinner.setSelected(false);
                ((Spinner) findCachedView(ViewIds.panel_title_spinner)).setSelection(titleAdapter.getPosition(user.getActiveDevice()), true);
                // A later pick passes that device to setPanel and clears the cached history
                // events.
                spinner.setOnItemSelectedListener(new PanelTitleSelectListener(titleAdapter, this));
                spinner.setVisibility(View.VISIBLE);
                ImageView imageView = (ImageView) findCachedView(ViewIds.panel_title_image);
                imageView.setVisibility(View.GONE);
                return;
            }
            Spinner spinner = (Spinner) findCachedView(ViewIds.panel_title_spinner);
            spinner.setVisibility(View.GONE);
            ImageView imageView = (ImageView) findCachedView(ViewIds.panel_title_image);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment's container adds the view itself.
        return inflater.inflate(R.layout.main_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Once the view exists, the dot tabs are tied to the group pager; the true flag makes them
        // follow adapter changes.
        super.onViewCreated(view, savedInstanceState);
        ((TabLayout) findCachedView(ViewIds.panel_group_pager_dots)).setupWithViewPager((PanelStateView) findCachedView(ViewIds.panel_group_pager), true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The pager is bound before the session state is handled, so setPanel can reach a ready
        // pager.
        PanelStateView panelStateView = (PanelStateView) findCachedView(ViewIds.panel_group_pager);
        FragmentManager childFragmentManager = getChildFragmentManager();
        panelStateView.bind(this, childFragmentManager);
        SessionManager.instance.addListener(this);
        // Handles the state the session is already in. The following line gives currentPanel to
        // the pager directly, because setPanel skips the pager when the panel has not changed.
        onStateChanged(SessionManager.instance);
        ((PanelStateView) findCachedView(ViewIds.panel_group_pager)).setPanel(this.currentPanel);
    }

    @Override
    public void onStop() {
        // Unsubscribing first keeps session changes from reaching this fragment while the pager is
        // released.
        SessionManager.instance.removeListener(this);
        ((PanelStateView) findCachedView(ViewIds.panel_group_pager)).release();
        setPanel(null);
        // setPanel(null) leaves currentPanel untouched, so it is cleared here; the next onStart
        // then sees any panel as a change and reloads its preferences.
        this.currentPanel = null;
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views of the destroyed hierarchy must not be returned once the view is recreated.
        clearViewCache();
    }

    @Override
    public void onStateChanged(SessionManager session) {
        switch (session.getState()) {
            case Unknown:
            // Starts a login with the stored login and password, passing null as the first
            // argument.
            case Expired: {
                Context context = requireContext();
                PanelPreferences preferences = new PanelPreferences(context);
                LoginTask.launcher.start(null, preferences.getLogin(), preferences.getPassword());
                return;
            }
            case Connected: {
                Site user = SessionManager.instance.getUser();
                if (user != null) {
                    // Stays 0 when no panel_id argument was given.
                    int deviceId = 0;
                    if (getArguments() != null) {
                        Bundle arguments = getArguments();
                        if (arguments.containsKey("panel_id")) {
                            deviceId = arguments.getInt("panel_id");
                            // Removing the argument after the first read lets later connected
                            // states use the picked panel instead of forcing the launch panel
                            // again.
                            arguments.remove("panel_id");
                        }
                    }
                    Panel current = user.findDeviceById(deviceId);
                    if (current == null) {
                        Context context = requireContext();
                        current = user.findDeviceById(new PanelPreferences(context).getPickedPanel(user.id));
                        if (current == null) {
                            current = user.getDefaultDevice();
                        }
                    }
                    setPanel(current);
                    // Runs after setPanel, so the spinner selects the device that setPanel just
                    // made active.
                    bindPanelTitle();
                    return;
                }
                return;
            }
            case RefreshRequired:
            // After clearing the session, the login screen opens if the password is not kept or
            // the stored login or password is empty. FLAG_ACTIVITY_CLEAR_TOP closes activities
            // above an existing login screen, and the host activity finishes. Otherwise it logs in
            // again with the stored credentials.
            case Inconsistent: {
                SessionManager.instance.clearSession();
                Context context = requireContext();
                PanelPreferences preferences = new PanelPreferences(context);
                if (!preferences.isKeepPassword() || TextUtils.isEmpty(preferences.getLogin()) || TextUtils.isEmpty(preferences.getPassword())) {
                    Context launchContext = getContext();
                    Intent intent = new Intent(launchContext, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    requireContext().startActivity(intent);
                    requireActivity().finish();
                    return;
                }
                LoginTask.launcher.start(null, preferences.getLogin(), preferences.getPassword());
                return;
            }
            default:
                // Any other state leaves the screen as it is.
                return;
        }
    }

    @Override
    public void onPageSelected(int position) {
        TabLayout tabLayout = (TabLayout) findCachedView(ViewIds.panel_group_pager_dots);
        // Dots show only from position 2 on, for example 2 shows and 0 or 1 hides. INVISIBLE
        // keeps the layout space.
        tabLayout.setVisibility(position > 1 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onGroupSelected(Group group) {
        if (this.currentPanel != null) {
            Panel panel = this.currentPanel;
            if (panel.getSelectedGroup() != group) {
                panel.setSelectedGroup(group);
                Site user = SessionManager.instance.getUser();
                if (user != null) {
                    Context context = requireContext();
                    new PanelPreferences(context).setPickedGroup(user.id, this.currentPanel.id, group.id);
                }
            }
        }
    }

    /**
     * A null root returns null without caching anything. A null lookup result is cached, so an id
     * that is not found stays null until clearViewCache runs.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view != null) {
            return view;
        }
        View root = getView();
        if (root == null) {
            return null;
        }
        View found = root.findViewById(id);
        this.viewCache.put(Integer.valueOf(id), found);
        return found;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds a fixed string entry to the outgoing state before the superclass saves its own.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917");
        super.onSaveInstanceState(outState);
    }

    public void clearViewCache() {
        // Empties the map but keeps it, so findCachedView reuses it and looks views up again.
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }
}
