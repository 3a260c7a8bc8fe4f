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
import org.dorbezo.ismc.presentation.video.VideoFragment;

/**
 * "Main" screen
 */
public final class MainActivity extends androidx.appcompat.app.d_2 implements TabLayout.d_2 {
    /**
     * Position last recorded by a(); b() returns here when a tab selection is refused.
     */
    private int selectedTab;
    /**
     * Guards against selectTab running again while a call is in progress; nested calls are
     * ignored.
     */
    private boolean switchingTab;
    private HashMap viewCache;

    private final void selectTab(int i) {
        if (!this.switchingTab) {
            this.switchingTab = true;
            TabLayout.g tab = ((TabLayout) findCachedView(ViewIds.tabs)).b(i);
            if (tab != null) {
                tab.g();
            }
            showFragment(i);
            this.switchingTab = false;
        }
    }

    /**
     * Position 0 is the panel, 1 history, 2 video, and any other position the account screen. This
     * must match the icon order set in onCreate and the checks in b().
     */
    private final void showFragment(int i) {
        androidx.fragment.app.o transaction;
        Fragment fragment;
        if (i != 0) {
            if (i != 1) {
                if (i != 2) {
                    transaction = g().a();
                    fragment = new AccountInfoFragment();
                } else {
                    transaction = g().a();
                    fragment = new VideoFragment();
                }
            } else {
                transaction = g().a();
                fragment = new HistoryFragment();
            }
        } else {
            transaction = g().a();
            // The panel id is consumed here, so only the first panel fragment after launch
            // receives it; later ones get null.
            fragment = PanelFragment.Companion.newInstance(consumePanelId());
        }
        transaction.b(R.id.container, fragment);
        transaction.a();
    }

    /**
     * Reads "panel_id" from the launch intent and then removes it. Returns null when the intent or
     * the extra is missing.
     */
    private final String consumePanelId() {
        String str;
        Intent intent = getIntent();
        if (intent != null) {
            str = intent.getStringExtra("panel_id");
        } else {
            str = null;
        }
        Intent intent2 = getIntent();
        if (intent2 != null) {
            intent2.removeExtra("panel_id");
        }
        return str;
    }

    public View findCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        View findViewById = findViewById(i);
        this.viewCache.put(Integer.valueOf(i), findViewById);
        return findViewById;
    }

    @Override
    public void onBackPressed() {
        if (g().b() > 0) {
            g().e();
            return;
        }
        // Back from any tab other than position 0 moves to the first tab; only from the first tab
        // does the screen close.
        TabLayout tabLayout = (TabLayout) findCachedView(ViewIds.tabs);
        if (tabLayout.getSelectedTabPosition() == 0) {
            super.onBackPressed();
            return;
        }
        TabLayout.g firstTab = ((TabLayout) findCachedView(ViewIds.tabs)).b(0);
        if (firstTab != null) {
            firstTab.g();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // requestFeature must come before setContentView, since Android rejects it once content is
        // added. 8 is Window.FEATURE_ACTION_BAR.
        getWindow().requestFeature(8);
        androidx.appcompat.app.a_2 actionBar = k();
        if (actionBar != null) {
            actionBar.i();
        }
        setContentView(R.layout.main_activity);
        ((TabLayout) findCachedView(ViewIds.tabs)).a(((TabLayout) findCachedView(ViewIds.tabs)).b());
        ((TabLayout) findCachedView(ViewIds.tabs)).a(((TabLayout) findCachedView(ViewIds.tabs)).b());
        ((TabLayout) findCachedView(ViewIds.tabs)).a(((TabLayout) findCachedView(ViewIds.tabs)).b());
        ((TabLayout) findCachedView(ViewIds.tabs)).a(((TabLayout) findCachedView(ViewIds.tabs)).b());
        // Icons are assigned by position 0 to 3, matching the fragment mapping in showFragment.
        TabLayout.g homeTab = ((TabLayout) findCachedView(ViewIds.tabs)).b(0);
        if (homeTab != null) {
            homeTab.b(R.drawable.navigation_home_icon);
        }
        TabLayout.g historyTab = ((TabLayout) findCachedView(ViewIds.tabs)).b(1);
        if (historyTab != null) {
            historyTab.b(R.drawable.navigation_history_icon);
        }
        TabLayout.g videoTab = ((TabLayout) findCachedView(ViewIds.tabs)).b(2);
        if (videoTab != null) {
            videoTab.b(R.drawable.navigation_video_icon);
        }
        TabLayout.g accountTab = ((TabLayout) findCachedView(ViewIds.tabs)).b(3);
        if (accountTab != null) {
            accountTab.b(R.drawable.navigation_account_icon);
        }
        ((TabLayout) findCachedView(ViewIds.tabs)).a(this);
        // The same token value is stored in preferences and in the session.
        FirebaseInstanceId instanceId = FirebaseInstanceId.j();
        instanceId.b().a(this, new c.a.a.a.i.e_2<com.google.firebase.iid.a_2>() {
            @Override
            public final void a(com.google.firebase.iid.a_2 result) {
                PanelPreferences panelPreferences = new PanelPreferences(MainActivity.this);
                panelPreferences.setPhoneToken(result.a());
                SessionManager.instance.setToken(result.a());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        TabLayout tabLayout = (TabLayout) findCachedView(ViewIds.tabs);
        TabLayout tabLayout2 = (TabLayout) findCachedView(ViewIds.tabs);
        TabLayout.g tab = tabLayout.b(tabLayout2.getSelectedTabPosition());
        if (tab != null) {
            tab.g();
        }
    }

    @Override
    public void c(TabLayout.g tab) {
        FrameLayout frameLayout = (FrameLayout) findCachedView(ViewIds.container);
        // A fragment is shown only when the container is empty, so an existing one is not
        // replaced.
        if (frameLayout.getChildCount() == 0) {
            if (tab != null) {
                showFragment(tab.c());
            }
        }
    }

    @Override
    public void a(TabLayout.g tab) {
        if (tab != null) {
            this.selectedTab = tab.c();
        }
    }

    @Override
    public void b(TabLayout.g tab) {
        Panel panel;
        AccessCode accessCode;
        if (tab != null) {
            int i = 0;
            // When the session is not Connected, every selection falls back to position 0.
            // Position 1 needs the user's panel to have an access code, and position 2 needs a
            // panel. A refused selection returns to selectedTab.
            if (SessionManager.instance.getState() == SessionManager.SessionState.Connected) {
                int position = tab.c();
                if (position == 1) {
                    Site user = SessionManager.instance.getUser();
                    if (user == null || (panel = user.getPanel()) == null) {
                        accessCode = null;
                    } else {
                        accessCode = panel.getAccessCode();
                    }
                    if (accessCode != null) {
                        showFragment(tab.c());
                        return;
                    }
                    // not allowed: go back to the previously selected tab
                    i = this.selectedTab;
                } else if (position != 2) {
                    showFragment(tab.c());
                    return;
                } else {
                    Site user2 = SessionManager.instance.getUser();
                    if ((user2 != null ? user2.getPanel() : null) != null) {
                        showFragment(tab.c());
                        return;
                    }
                    i = this.selectedTab;
                }
            }
            selectTab(i);
        }
    }
}
