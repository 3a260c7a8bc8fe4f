/*
 * Main screen with four tabs (panel, history, video, account) that puts the matching fragment into
 * the container each time a tab is accepted. onTabUnselected records the tab being left.
 * onTabSelected then either shows the new fragment or, when the session is not connected or the
 * history or video tab has nothing to show, selects a fallback tab through selectTab. The
 * switchingTab flag keeps that programmatic selection from starting a second switch while one is
 * in progress. The panel_id extra from the launching intent goes only to the first panel fragment
 * created. onCreate also stores the Firebase instance token in PanelPreferences and
 * SessionManager.
 */
package org.dorbezo.ismc.presentation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;

import app.client.core.ViewIds;
import app.session.SessionManager;
import app.panel.AccessCode;
import app.panel.Panel;
import app.panel.Site;
import org.dorbezo.ismc.R;
import org.dorbezo.ismc.presentation.history.HistoryFragment;
import org.dorbezo.ismc.presentation.video.VideoPageFragment;

/**
 * "Main" screen
 */
public final class MainActivity extends androidx.appcompat.app.AppCompatActivity implements TabLayout.OnTabSelectedListener {
    /**
     * Position last recorded by onTabUnselected(); onTabSelected() returns here when a tab selection is refused.
     */
    private int selectedTab;
    /**
     * True while selectTab runs; a nested selectTab call during that time returns at once.
     */
    private boolean switchingTab;
    /**
     * Lazily created map from view id to view, used by findCachedView.
     */
    private HashMap viewCache;

    /**
     * The flag stays set across tab.select(), which can fire onTabSelected synchronously, so a
     * fallback from there cannot recurse. The fragment is then shown by the direct call below.
     */
    private final void selectTab(int position) {
        if (!this.switchingTab) {
            this.switchingTab = true;
            TabLayout.Tab tab = ((TabLayout) findCachedView(ViewIds.tabs)).getTabAt(position);
            if (tab != null) {
                tab.select();
            }
            showFragment(position);
            this.switchingTab = false;
        }
    }

    /**
     * Position 0 is the panel, 1 history, 2 video, and any other position the account screen. This
     * must match the icon order set in onCreate and the checks in onTabSelected().
     */
    private final void showFragment(int position) {
        androidx.fragment.app.FragmentTransaction transaction;
        Fragment fragment;
        if (position != 0) {
            if (position != 1) {
                if (position != 2) {
                    transaction = getSupportFragmentManager().beginTransaction();
                    fragment = new AccountInfoFragment();
                } else {
                    transaction = getSupportFragmentManager().beginTransaction();
                    fragment = new VideoPageFragment();
                }
            } else {
                transaction = getSupportFragmentManager().beginTransaction();
                fragment = new HistoryFragment();
            }
        } else {
            transaction = getSupportFragmentManager().beginTransaction();
            // Only the first panel fragment gets the intent's panel_id. consumePanelId removes the
            // extra, so later visits to tab 0 pass null.
            fragment = PanelFragment.Companion.newInstance(consumePanelId());
        }
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

    /**
     * Reads the extra and then removes it; returns null when there is no intent or no extra.
     */
    private final String consumePanelId() {
        String panelId;
        Intent intent = getIntent();
        if (intent != null) {
            panelId = intent.getStringExtra("panel_id");
        } else {
            panelId = null;
        }
        if (intent != null) {
            intent.removeExtra("panel_id");
        }
        return panelId;
    }

    /**
     * A null lookup result is stored too, but it reads as a miss, so findViewById runs again on
     * the next call.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view != null) {
            return view;
        }
        View found = findViewById(id);
        this.viewCache.put(Integer.valueOf(id), found);
        return found;
    }

    @Override
    public void onBackPressed() {
        // The fragment back stack is popped first. With an empty stack, back leaves the screen
        // only from tab 0; from any other tab it returns to tab 0.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        TabLayout tabLayout = (TabLayout) findCachedView(ViewIds.tabs);
        if (tabLayout.getSelectedTabPosition() == 0) {
            super.onBackPressed();
            return;
        }
        TabLayout.Tab firstTab = ((TabLayout) findCachedView(ViewIds.tabs)).getTabAt(0);
        if (firstTab != null) {
            firstTab.select();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Window features must be requested before setContentView is called below.
        getWindow().requestFeature(8);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setContentView(R.layout.main_activity);
        ((TabLayout) findCachedView(ViewIds.tabs)).addTab(((TabLayout) findCachedView(ViewIds.tabs)).newTab());
        ((TabLayout) findCachedView(ViewIds.tabs)).addTab(((TabLayout) findCachedView(ViewIds.tabs)).newTab());
        ((TabLayout) findCachedView(ViewIds.tabs)).addTab(((TabLayout) findCachedView(ViewIds.tabs)).newTab());
        ((TabLayout) findCachedView(ViewIds.tabs)).addTab(((TabLayout) findCachedView(ViewIds.tabs)).newTab());
        // Tabs are added in the order the icons and the showFragment positions assume: 0 home, 1
        // history, 2 video, 3 account.
        TabLayout.Tab homeTab = ((TabLayout) findCachedView(ViewIds.tabs)).getTabAt(0);
        if (homeTab != null) {
            homeTab.setIcon(R.drawable.navigation_home_icon);
        }
        TabLayout.Tab historyTab = ((TabLayout) findCachedView(ViewIds.tabs)).getTabAt(1);
        if (historyTab != null) {
            historyTab.setIcon(R.drawable.navigation_history_icon);
        }
        TabLayout.Tab videoTab = ((TabLayout) findCachedView(ViewIds.tabs)).getTabAt(2);
        if (videoTab != null) {
            videoTab.setIcon(R.drawable.navigation_video_icon);
        }
        TabLayout.Tab accountTab = ((TabLayout) findCachedView(ViewIds.tabs)).getTabAt(3);
        if (accountTab != null) {
            accountTab.setIcon(R.drawable.navigation_account_icon);
        }
        ((TabLayout) findCachedView(ViewIds.tabs)).addOnTabSelectedListener(this);
        // The success listener is bound to this activity, so it is dropped when the activity
        // stops. The token is written to both the preferences and SessionManager.
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        instanceId.getInstanceId().addOnSuccessListener(this, new com.google.android.gms.tasks.OnSuccessListener<com.google.firebase.iid.InstanceIdResult>() {
            @Override
            public final void onSuccess(com.google.firebase.iid.InstanceIdResult result) {
                PanelPreferences panelPreferences = new PanelPreferences(MainActivity.this);
                panelPreferences.setPhoneToken(result.getToken());
                SessionManager.instance.setToken(result.getToken());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Selecting the tab that is already selected is reported as a reselection, so
        // onTabReselected fills the container if it is still empty, as on the first start.
        TabLayout tabLayout = (TabLayout) findCachedView(ViewIds.tabs);
        TabLayout.Tab tab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
        if (tab != null) {
            tab.select();
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        FrameLayout frameLayout = (FrameLayout) findCachedView(ViewIds.container);
        // Only an empty container is refilled, so an ordinary reselection keeps the current
        // fragment.
        if (frameLayout.getChildCount() == 0) {
            if (tab != null) {
                showFragment(tab.getPosition());
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // TabLayout reports the unselected tab before the newly selected one, so selectedTab holds
        // the tab being left when onTabSelected runs.
        if (tab != null) {
            this.selectedTab = tab.getPosition();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Panel panel;
        AccessCode accessCode;
        if (tab != null) {
            // Stays 0 when the session is not Connected, so any selection then falls back to the
            // first tab.
            int fallbackPosition = 0;
            if (SessionManager.instance.getState() == SessionManager.SessionState.Connected) {
                int position = tab.getPosition();
                // History needs an active device with an account, and video needs only an active
                // device. Positions 0 and 3 are always shown while connected. For example, going
                // from tab 0 to history with no account sets fallbackPosition to 0, and
                // selectTab(0) reselects home.
                if (position == 1) {
                    Site user = SessionManager.instance.getUser();
                    if (user == null || (panel = user.getActiveDevice()) == null) {
                        accessCode = null;
                    } else {
                        accessCode = panel.getAccount();
                    }
                    if (accessCode != null) {
                        showFragment(tab.getPosition());
                        return;
                    }
                    // not allowed: go back to the previously selected tab
                    fallbackPosition = this.selectedTab;
                } else if (position != 2) {
                    showFragment(tab.getPosition());
                    return;
                } else {
                    Site user = SessionManager.instance.getUser();
                    if ((user != null ? user.getActiveDevice() : null) != null) {
                        showFragment(tab.getPosition());
                        return;
                    }
                    fallbackPosition = this.selectedTab;
                }
            }
            // selectTab moves the highlight back and shows that position's fragment.
            selectTab(fallbackPosition);
        }
    }
}
