/*
 * Shows the signed-in account's login and, when the user has several devices and one is active,
 * the active panel's name as well. It also hosts a PreferencesFragment in a child container and
 * replaces it on every resume. Views are found through findCachedView, which keeps an id-to-view
 * map for the current layout. onDestroyView empties that map, so a later layout never gets views
 * from a destroyed one.
 */
package org.dorbezo.ismc.presentation;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.client.core.ViewIds;
import app.panel.Panel;
import app.panel.Site;
import app.session.SessionManager;

import org.dorbezo.ismc.R;

import java.util.HashMap;

public final class AccountInfoFragment extends Fragment {
    /**
     * Maps a view id, boxed as Integer, to the View found for it; it is created lazily on the
     * first lookup.
     */
    private HashMap viewCache;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts a new PreferencesFragment in the child container straight away; the posted runnable
        // below replaces it once more.
        androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.preferences_fragment, new PreferencesFragment());
        transaction.commit();

        // Handler() binds to this thread's looper, so with delay 0 the second replacement runs
        // after already-queued messages, and only while getActivity() is non-null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (getActivity() != null) {
                    androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.preferences_fragment, new PreferencesFragment());
                    transaction.commit();
                }
            }
        }, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.preferences_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        String panelName;
        Site site = SessionManager.instance.getUser();

        // The panel name row shows only when the user has several devices and an active one; every
        // other case, including a null user, takes the fallback path below, which hides that row.
        if (site != null && site.hasMultipleDevices()) {
            Site user = SessionManager.instance.getUser();
            if ((user != null ? user.getActiveDevice() : null) != null) {
                TextView accountNameText = (TextView) this.findCachedView(ViewIds.account_name_text);
                Context context = this.requireContext();
                accountNameText.setText((new PanelPreferences(context)).getLogin());

                TextView panelNameText = (TextView) this.findCachedView(ViewIds.panel_name_text);
                Site userForPanelName = SessionManager.instance.getUser();

                Panel panel = userForPanelName != null ? userForPanelName.getActiveDevice() : null;

                // An active panel with a null name still makes the row visible, showing an empty
                // string.
                if (panel == null || (panelName = panel.getName()) == null) {
                    panelName = "";
                }

                panelNameText.setText(panelName);

                panelNameText.setVisibility(View.VISIBLE);
                return;
            }
        }

        // Fallback path: the login is shown either way, but the panel name row is removed from the
        // layout with GONE.
        TextView panelNameText = (TextView) this.findCachedView(ViewIds.panel_name_text);
        panelNameText.setVisibility(View.GONE);

        TextView accountNameText = (TextView) this.findCachedView(ViewIds.account_name_text);
        Context context = this.requireContext();
        accountNameText.setText((new PanelPreferences(context)).getLogin());
    }

    /**
     * Returns null when the fragment has no view yet; callers in onViewCreated cast the result and
     * use it directly.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // A null lookup is cached as null, so the next call searches again. With no root from getView(),
        // nothing is cached.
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
    public void onSaveInstanceState(Bundle state) {
        // This runs before super, so the bundle always holds at least this one fixed entry.
        state.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917");
        super.onSaveInstanceState(state);
    }

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }
}
