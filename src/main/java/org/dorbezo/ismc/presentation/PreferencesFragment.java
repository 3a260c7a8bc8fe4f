/*
 * Builds the settings screen for the active panel of the current session. updatePreferences sets
 * visibility and summaries from onCreate and from every onResume. A PanelRefreshTask, created on
 * each resume and cancelled in onPause, keeps toggling whether the access, notification and
 * periphery items are enabled until the panel reports Ready. Clicks open the panel version screen,
 * launch the system ringtone picker, or log out. The picker's result is written back to default
 * SharedPreferences under the same key the picker reads.
 */
package org.dorbezo.ismc.presentation;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.preference.Preference;

import app.panel.Panel;
import app.panel.AccessCode;
import app.panel.RecordCollection;
import app.panel.Sensor;
import app.panel.Site;
import app.session.SessionManager;

import org.dorbezo.ismc.R;

import java.util.HashMap;

public final class PreferencesFragment extends androidx.preference.PreferenceFragmentCompat {
    /**
     * A fresh task is created on each resume; onPause cancels whichever one was stored last.
     */
    private PanelRefreshTask refreshTask;
    private HashMap cache;

    /**
     * Reads the session again for each preference and does not cache it. Each preference is looked
     * up by key and skipped when the XML has no such key.
     */
    private void updatePreferences() {
        Preference contractPreference = this.findPreference("preference_panel_contract_number");
        if (contractPreference != null) {
            Site site = SessionManager.instance.getUser();
            Panel panel;
            AccessCode account;
            int number;
            // The number stays 0 unless a user, an active panel and its account are all present;
            // the account id is then read from the panel info.
            if (site != null && (panel = site.getActiveDevice()) != null && (account = panel.getAccount()) != null) {
                number = panel.getInfo().getAccountId();
            } else {
                number = 0;
            }
            boolean available;
            // A zero number hides the row, so a panel whose account id is 0 also hides it.
            if (number != 0) {
                Site user = SessionManager.instance.getUser();
                Panel activePanel;
                Panel.Info info;
                if (user != null && (activePanel = user.getActiveDevice()) != null) {
                    info = activePanel.getInfo();
                } else {
                    info = null;
                }
                available = info != null;
            } else {
                available = false;
            }
            contractPreference.setVisible(available);
            // The summary is set even when the row is hidden; with no panel it formats 0.
            contractPreference.setSummary(PanelTextFormatter.INSTANCE.formatHexShort(number));
        }

        Preference userCodePreference = this.findPreference("preference_user_code");
        if (userCodePreference != null) {
            Site site = SessionManager.instance.getUser();
            // Without an active panel the item is disabled, but it still gets a summary.
            userCodePreference.setEnabled((site != null ? site.getActiveDevice() : null) != null);
            Site user = SessionManager.instance.getUser();
            Panel panel;
            String loginString;
            if (user != null && (panel = user.getActiveDevice()) != null) {
                loginString = panel.getLogin();
            } else {
                loginString = null;
            }
            // The summary only says whether a login exists and never shows it; a null or empty
            // login gives "not specified".
            userCodePreference.setSummary(TextUtils.isEmpty(loginString) ? R.string.text_value_not_specified
                    : R.string.text_value_specified);
        }

        Preference versionPreference = this.findPreference("preference_panel_version");
        if (versionPreference != null) {
            // The row stays visible only when there is an active panel with non-null info; every
            // other case sets available to false.
            boolean available = true;
            Site site = SessionManager.instance.getUser();
            if ((site != null ? site.getActiveDevice() : null) != null) {
                Panel.Info info = null;
                Site user = SessionManager.instance.getUser();
                if (user != null) {
                    Panel panel = user.getActiveDevice();
                    if (panel != null) {
                        info = panel.getInfo();
                    }
                }
                if (info == null) {
                    available = false;
                }
            } else {
                available = false;
            }
            versionPreference.setVisible(available);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings visibility and summaries up to date with session changes made while the fragment
        // was in the background.
        this.updatePreferences();
        // Each call builds a fresh task and runs it at once. It then re-posts itself until the
        // panel is Ready, and onPause() cancels it.
        this.refreshTask = this.new PanelRefreshTask();
        PanelRefreshTask task = this.refreshTask;
        if (task != null) {
            task.run();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        PanelRefreshTask task = this.refreshTask;
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // -1 is Activity.RESULT_OK. A cancelled picker leaves the stored ringtone as it was. The
        // request code is not checked.
        int resultOk = -1;
        if (resultCode == resultOk) {

            Uri uri = null;
            if (intent != null) {
                uri = (Uri) intent.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
            }

            // A null URI (silence), including one from a null intent, is stored as an empty
            // string, which PanelPreferences reads as silence.
            androidx.preference.PreferenceManager.getDefaultSharedPreferences(this.getActivity()).edit().putString("notificationringtone", uri != null ? uri.toString() : "").apply();
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = null;
        if (preference != null)
            key = preference.getKey();

        if (key != null) {
            // Dispatches on hashCode first and confirms with equals, so an unrelated key with a
            // colliding hash does nothing here.
            switch (key.hashCode()) {
                case -548799175:
                    if (key.equals("preference_panel_version")) {
                        androidx.fragment.app.FragmentActivity activity = requireActivity();
                        androidx.fragment.app.FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        transaction.addToBackStack(null);
                        // Pushed onto the back stack, so Back returns from the version screen to
                        // this screen.
                        transaction.replace(R.id.container, new SettingsPanelFragment());
                        transaction.commit();
                    }
                    break;
                case 898607501:
                    if (key.equals("notificationringtone")) {
                        // With nothing stored, the picker opens on the system notification sound.
                        // A stored empty string gives a null existing URI, so the picker gets no
                        // current selection.
                        String ringtone = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getString("notificationringtone", "content://settings/system/notification_sound");
                        Uri existingUri = !TextUtils.isEmpty(ringtone) ? Uri.parse(ringtone) : null;
                        Intent pickerIntent = new Intent("android.intent.action.RINGTONE_PICKER");
                        pickerIntent.putExtra("android.intent.extra.ringtone.TYPE", RingtoneManager.TYPE_NOTIFICATION);
                        pickerIntent.putExtra("android.intent.extra.ringtone.EXISTING_URI", existingUri);
                        pickerIntent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", true);
                        pickerIntent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", true);
                        // The picked value comes back through onActivityResult.
                        this.startActivityForResult(pickerIntent, 0);
                    }
                    break;
                case 2124505231:
                    if (key.equals("preference_key_log_out")) {
                        // NEW_TASK with CLEAR_TOP starts the login screen, and finishing the host
                        // activity removes this screen from the task.
                        this.startActivity((new Intent(this.getContext(), LoginActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        this.requireActivity().finish();
                    }
            }
        }

        // Every click, handled or not, is passed on to super, and its return value is returned.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after onCreatePreferences loaded R.xml.preferences, and every lookup in
        // updatePreferences tolerates an absent key.
        this.updatePreferences();
    }

    public void clearCache() {
        if (this.cache != null) {
            this.cache.clear();
        }
    }

    // Re-checks the panel state every interval until the panel reports Ready.
    private final class PanelRefreshTask implements Runnable {
        /**
         * Delay in milliseconds between checks while the panel is not Ready.
         */
        private final long interval = 1000L;
        /**
         * Created on the thread that builds the task, which here is the thread running onResume;
         * every re-post runs on that thread's looper.
         */
        private Handler handler = new Handler();

        /**
         * Removes pending posts of this runnable only; if nothing is queued, nothing happens.
         */
        public final void cancel() {
            Handler currentHandler = this.handler;
            if (currentHandler != null) {
                currentHandler.removeCallbacks(this);
            }
        }

        @Override
        public void run() {
            // Share access needs a Ready panel that has not been assigned by login; any missing
            // user or panel leaves it disabled.
            Preference shareAccess = PreferencesFragment.this.findPreference("preference_panel_share_access");
            if (shareAccess != null) {
                Site site = SessionManager.instance.getUser();
                Panel.State state = null;
                if (site != null) {
                    Panel panel = site.getActiveDevice();
                    if (panel != null) {
                        state = panel.getState();
                    }
                }

                boolean enabled = false;
                if (state == Panel.State.Ready) {
                    site = SessionManager.instance.getUser();
                    if (site != null) {
                        Panel panel = site.getActiveDevice();
                        if (panel != null && !panel.hasAssignedByLogin()) {
                            enabled = true;
                        }
                    }
                }

                shareAccess.setEnabled(enabled);
            }

            // Block access follows the same rule as share access.
            Preference blockAccess = PreferencesFragment.this.findPreference("preference_panel_block_access");
            if (blockAccess != null) {
                Site site = SessionManager.instance.getUser();
                Panel.State state = null;
                if (site != null) {
                    Panel panel = site.getActiveDevice();
                    if (panel != null) {
                        state = panel.getState();
                    }
                }

                boolean enabled = false;
                if (state == Panel.State.Ready) {
                    site = SessionManager.instance.getUser();
                    if (site != null) {
                        Panel panel = site.getActiveDevice();
                        if (panel != null && !panel.hasAssignedByLogin()) {
                            enabled = true;
                        }
                    }
                }

                blockAccess.setEnabled(enabled);
            }

            Preference armDisarm = PreferencesFragment.this.findPreference("notification_arm_disarm");
            if (armDisarm != null) {
                Site site = SessionManager.instance.getUser();
                Panel.State state = null;
                if (site != null) {
                    Panel panel = site.getActiveDevice();
                    if (panel != null) {
                        state = panel.getState();
                    }
                }

                // Arm/disarm notifications depend only on the panel being Ready.
                armDisarm.setEnabled(state == Panel.State.Ready);
            }

            Preference periphery = PreferencesFragment.this.findPreference("preference_key_periphery");
            if (periphery != null) {
                Site site = SessionManager.instance.getUser();
                // Periphery needs both a non-null outputs collection and a Ready state; a panel
                // with null outputs keeps it disabled even when Ready.
                RecordCollection<Sensor> outputs = null;
                if (site != null) {
                    Panel panel = site.getActiveDevice();
                    if (panel != null) {
                        outputs = panel.getOutputs();
                    }
                }

                boolean enabled = false;
                if (outputs != null) {
                    site = SessionManager.instance.getUser();
                    Panel.State state = null;
                    if (site != null) {
                        Panel panel = site.getActiveDevice();
                        if (panel != null) {
                            state = panel.getState();
                        }
                    }

                    if (state == Panel.State.Ready) {
                        enabled = true;
                    }
                }

                periphery.setEnabled(enabled);
            }

            // The state is read once more to decide whether to stop. For example, a panel not
            // Ready at resume is checked at about 0, 1 and 2 seconds; once this read sees Ready,
            // the task cancels itself and the items keep their last values.
            Site site = SessionManager.instance.getUser();
            Panel.State currentState = null;
            if (site != null) {
                Panel panel = site.getActiveDevice();
                if (panel != null) {
                    currentState = panel.getState();
                }
            }

            if (currentState == Panel.State.Ready) {
                this.cancel();
            } else {
                Handler currentHandler = this.handler;
                if (currentHandler != null) {
                    currentHandler.postDelayed(this, this.interval);
                }
            }
        }
    }
}
