/*
 * Shows the active panel's type, image, serial number, GSM balance and firmware state. From this
 * screen the user can start a firmware update, roll back to the version saved before the last
 * update, or re-check the balance. Every panel access goes through panelOf(), which reads the
 * active device from SessionManager on each call. onViewCreated binds the views once; while
 * resumed, the fragment listens to the panel. onChanged then rebinds the balance on every change,
 * rebinds firmware only when the shown version differs, and ends a running update by reading the
 * panel's last task state. upgradeInProgress is set when the user confirms an update or rollback
 * and is cleared by onChanged; while it is set, further firmware actions and balance checks are
 * blocked.
 */
package org.dorbezo.ismc.presentation;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Objects;

import app.panel.Panel;
import app.panel.Site;
import app.session.SessionManager;
import app.remote.task.PanelItemTask;
import app.codec.TaskManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import org.dorbezo.ismc.R;

/** A fragment for managing the firmware settings of a panel. */
public final class SettingsPanelFragment extends Fragment implements Panel.PanelListener {
  /**
   * True from the moment an update or rollback is confirmed until onChanged sees Succeeded or
   * Failed; it lives in this fragment instance only, so a recreated fragment starts with false.
   */
  private boolean upgradeInProgress;
  /**
   * Maps view ids to looked-up views; created lazily by findView and emptied in onDestroyView.
   */
  private HashMap viewCache;

  /** Asks for confirmation and runs the given firmware action if the panel is ready for it. */
  private void confirmUpgrade(final Function0<Unit> action) {
    // While an update runs or a balance check is in flight, a tap does nothing and shows no
    // dialog.
    if (!upgradeInProgress && !panelOf().getGsmBalance().isChecking()) {
      if (panelOf().isConnected()) {
        // The confirm dialog is offered only when the panel is connected and has no active group;
        // every other case falls through to the not-ready message below.
        if (!panelOf().hasActiveGroup()) {
          AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
          builder.setMessage(getResources().getString(R.string.update_firmware_panel_ready));
          builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              // Set before invoking the action so that onChanged starts treating the panel's task
              // state as the outcome of this command.
              upgradeInProgress = true;
              action.invoke();
            }
          });
          builder.setNegativeButton(getResources().getString(android.R.string.cancel), null);
          builder.show();
          // Returning here skips the not-ready dialog built below.
          return;
        }
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
      builder.setMessage(getResources().getString(R.string.update_firmware_panel_not_ready));
      builder.setNegativeButton(getResources().getString(android.R.string.cancel), null);
      builder.show();
    }
  }

  private void bindFirmware(final Panel.Info settings) {
    TextView textView = (TextView) findView(R.id.version_firmware);
    textView.setText(settings.getCurrentVersionText());
    ProgressBar progressBar = (ProgressBar) findView(R.id.upgrade_firmware_progress);
    // Any spinner left from an earlier update is hidden on every bind, which is why onChanged
    // avoids rebinding while the version text is unchanged.
    progressBar.setVisibility(View.GONE);
    if (settings.hasUpdate()) {
      TextView upgradeTitle = (TextView) findView(R.id.upgrade_firmware_title);
      upgradeTitle.setText(getResources().getString(R.string.updade_to_version, settings.getUpdateVersion()));
      TextView upgradeDescription = (TextView) findView(R.id.upgrade_firmware_description);
      upgradeDescription.setText(requireContext().getResources().getString(R.string.update_firmware_panel_ready));
      RelativeLayout relativeLayout = (RelativeLayout) findView(R.id.upgrade_firmware_marker);
      relativeLayout.setVisibility(View.VISIBLE);
      ((LinearLayout) findView(R.id.upgrade_firmware)).setOnClickListener(new View.OnClickListener() {
        @Override
        public final void onClick(View it) {
          // The running version and its FTP are saved as rollback data before the update command
          // is sent, so the downgrade row can offer them once the panel reports the new version.
          confirmUpgrade(() -> {
            PanelPreferences panelPreferences = new PanelPreferences(requireContext());
            panelPreferences.setRollbackVersion(getUser().id, panelOf().id, settings.getCurrentVersionText());
            panelPreferences.setRollbackFtp(getUser().id, panelOf().id, settings.getCurrentVersionFtp());
            panelOf().sendExtendedCommand(settings.getUpdateVersionFtp());
            // The spinner replaces the update marker while the command runs; onChanged hides the
            // spinner again when the task ends.
            ProgressBar upgradeProgress = (ProgressBar) findView(R.id.upgrade_firmware_progress);
            upgradeProgress.setVisibility(View.VISIBLE);
            RelativeLayout upgradeMarker = (RelativeLayout) findView(R.id.upgrade_firmware_marker);
            upgradeMarker.setVisibility(View.GONE);
            return Unit.INSTANCE;
          });
        }
      });
    } else {
      RelativeLayout upgradeMarker = (RelativeLayout) findView(R.id.upgrade_firmware_marker);
      upgradeMarker.setVisibility(View.GONE);
      TextView upgradeTitle = (TextView) findView(R.id.upgrade_firmware_title);
      upgradeTitle.setText(requireContext().getResources().getString(R.string.update_firmware_panel_is_up_to_date));
      TextView upgradeDescription = (TextView) findView(R.id.upgrade_firmware_description);
      upgradeDescription.setText(requireContext().getResources().getString(R.string.update_firmware_panel_is_up_to_date_description));
      ((LinearLayout) findView(R.id.upgrade_firmware)).setOnClickListener(null);
    }
    ProgressBar downgradeFirmwareProgress = (ProgressBar) findView(R.id.downgrade_firmware_progress);
    downgradeFirmwareProgress.setVisibility(View.INVISIBLE);
    PanelPreferences panelPreferences = new PanelPreferences(requireContext());
    // Reads rollback data for the current user's active device, the same panel panelOf() returns,
    // under the keys written by the update click above.
    String rollbackVersion = panelPreferences.getRollbackVersion(SessionManager.instance.getUser().id,
        SessionManager.instance.getUser().getActiveDevice().id);
    final String rollbackFtp = panelPreferences.getRollbackFtp(SessionManager.instance.getUser().id,
        SessionManager.instance.getUser().getActiveDevice().id);
    // The rollback row appears only when both values are non-empty and the saved version differs
    // from the running one: with 1.2 saved while 1.3 runs it offers "downgrade to 1.2", but once
    // the panel reports 1.2 the row is hidden.
    if (rollbackVersion != null && rollbackVersion.length() > 0 && rollbackFtp != null && rollbackFtp.length() > 0
        && !rollbackVersion.equals(settings.getCurrentVersionText())) {
      TextView downgradeDescription = (TextView) findView(R.id.description_downgrade);
      downgradeDescription.setVisibility(View.VISIBLE);
      TextView downgradeTitle = (TextView) findView(R.id.downgrade_firmware_title);
      downgradeTitle.setText(getResources().getString(R.string.downgrade_to_version, rollbackVersion));
      LinearLayout downgradeFirmware = (LinearLayout) findView(R.id.downgrade_firmware);
      downgradeFirmware.setVisibility(View.VISIBLE);
      ((LinearLayout) findView(R.id.downgrade_firmware)).setOnClickListener(new View.OnClickListener() {
        @Override
        public final void onClick(View it) {
          confirmUpgrade(() -> {
            // The rollback sends the saved FTP as stored and leaves the rollback data unchanged,
            // so the same target stays on offer until another update saves new values.
            panelOf().sendExtendedCommand(rollbackFtp);
            ProgressBar downgradeProgress = (ProgressBar) findView(R.id.downgrade_firmware_progress);
            downgradeProgress.setVisibility(View.VISIBLE);
            return Unit.INSTANCE;
          });
        }
      });
    } else {
      TextView downgradeDescription = (TextView) findView(R.id.description_downgrade);
      // INVISIBLE rather than GONE keeps the row's space in the layout.
      downgradeDescription.setVisibility(View.INVISIBLE);
      LinearLayout downgradeFirmware = (LinearLayout) findView(R.id.downgrade_firmware);
      downgradeFirmware.setVisibility(View.INVISIBLE);
      ((LinearLayout) findView(R.id.downgrade_firmware)).setOnClickListener(null);
    }
  }

  private Site getUser() {
    return SessionManager.instance.getUser();
  }

  /** @return whether no firmware update and no balance check is running. */
  private boolean isIdle() {
    return !upgradeInProgress && !panelOf().getGsmBalance().isChecking();
  }

  /**
   * Looked up on each call, so the fragment always acts on whichever device is currently active in
   * the session.
   */
  private Panel panelOf() {
    Site site = SessionManager.instance.getUser();
    return site != null ? site.getActiveDevice() : null;
  }

  private void bindBalance() {
    ProgressBar progressBar = (ProgressBar) findView(R.id.panel_gsm_balance_checking_progress);
    // The spinner follows the balance's checking flag on each rebind, so it disappears once
    // onChanged sees the check finish.
    progressBar.setVisibility(panelOf().getGsmBalance().isChecking() ? View.VISIBLE : View.GONE);
    TextView view;
    String text;
    // With a known balance, the title becomes a plain label and the value view holds the formatted
    // amount; otherwise the title itself invites a check and the value view keeps its previous
    // text.
    if (panelOf().getGsmBalance().isKnown()) {
      TextView title = (TextView) findView(R.id.panel_gsm_balance_title);
      title.setText(requireContext().getResources().getString(R.string.panel_gsm_balance));
      view = (TextView) findView(R.id.panel_gsm_balance_value);
      text = PanelTextFormatter.INSTANCE.formatGsmBalance(requireContext(), panelOf().getGsmBalance().getBalance());
    } else {
      view = (TextView) findView(R.id.panel_gsm_balance_title);
      text = requireContext().getResources().getString(R.string.panel_check_gsm_balance);
    }
    view.setText(text);
    ((LinearLayout) findView(R.id.panel_gsm_balance)).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        // Ignored during an update or a running check; otherwise retry starts a new check, and the
        // spinner is shown at once rather than waiting for the next onChanged.
        if (isIdle()) {
          panelOf().getGsmBalance().retry();
          ProgressBar checkingProgress = (ProgressBar) findView(R.id.panel_gsm_balance_checking_progress);
          checkingProgress.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cached views belong to the destroyed hierarchy; clearing them makes findView look up the new
    // views when the view is recreated.
    clearViewCache();
  }

  @Override
  public void onResume() {
    super.onResume();
    Panel panel = panelOf();
    // Listening only between onResume and onPause keeps onChanged from touching views while the
    // fragment is not in the foreground.
    panel.addListener(this);
    // Started after addListener, so a change the panel reports while the task runs is not missed.
    new PanelItemTask(panel).run();
  }

  @Override
  public void onPause() {
    super.onPause();
    panelOf().removeListener(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
    return inflater.inflate(R.layout.panel_settings_fragment, viewGroup, false);
  }

  @Override
  public void onViewCreated(View view, Bundle bundle) {
    // findView works here because getView() already returns the view inflated in onCreateView.
    Panel.Info settings = panelOf().getInfo();
    TextView panelName = (TextView) findView(R.id.panel_name_text_update);
    panelName.setText(PanelTextFormatter.INSTANCE.panelTypeName(requireContext(), settings));
    ((ImageView) findView(R.id.device_image)).setImageDrawable(
        ContextCompat.getDrawable(requireContext(), PanelTextFormatter.INSTANCE.panelImageResource(settings)));
    TextView serialNumber = (TextView) findView(R.id.serial_number);
    serialNumber.setText(PanelTextFormatter.INSTANCE.formatMacAddress(settings.getSerial()));
    bindBalance();
    bindFirmware(settings);
  }

  @Override
  public void onChanged(Panel panel) {
    String currentVersion = panel.getInfo().getCurrentVersionText();
    TextView textView = (TextView) findView(R.id.version_firmware);
    // bindFirmware hides the update spinner, so rebinding happens only on a version change; a new
    // version also means the rollback row must be re-evaluated.
    if (!Objects.equals(currentVersion, textView.getText())) {
      bindFirmware(panel.getInfo());
    }
    // The last task state is read only while this screen has an update running. Succeeded and
    // Failed both clear the flag, hide both spinners and show a message; a null or any other state
    // keeps waiting for a later change.
    if (upgradeInProgress) {
      TaskManager.TaskState status = panel.getLastFailure();
      if (status != null) {
        switch (status) {
          case Succeeded: {
            upgradeInProgress = false;
            ProgressBar upgradeProgress = (ProgressBar) findView(R.id.upgrade_firmware_progress);
            upgradeProgress.setVisibility(View.GONE);
            ProgressBar downgradeProgress = (ProgressBar) findView(R.id.downgrade_firmware_progress);
            downgradeProgress.setVisibility(View.INVISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setMessage(getResources().getString(R.string.update_firmware_panel_in_progress));
            builder.setPositiveButton(getResources().getString(android.R.string.ok), null);
            builder.show();
            break;
          }
          case Failed: {
            upgradeInProgress = false;
            ProgressBar upgradeProgress = (ProgressBar) findView(R.id.upgrade_firmware_progress);
            upgradeProgress.setVisibility(View.GONE);
            ProgressBar downgradeProgress = (ProgressBar) findView(R.id.downgrade_firmware_progress);
            downgradeProgress.setVisibility(View.INVISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setMessage(getResources().getString(R.string.update_firmware_panel_failed));
            builder.setPositiveButton(getResources().getString(android.R.string.ok), null);
            builder.show();
            break;
          }
          default:
            break;
        }
      }
    }
    // The balance row is rebound on every change, whatever happened to the firmware.
    bindBalance();
  }

  /** Looks a view up in the fragment's view and caches it by id. */
  public View findView(int id) {
    // Created on first use, so the lookup below always has a map to read.
    if (viewCache == null) {
      viewCache = new HashMap<>();
    }
    View view = (View) viewCache.get(id);
    if (view == null) {
      View root = getView();
      // Without a view hierarchy nothing is cached, so a later call after onCreateView can still
      // find the view.
      if (root == null) {
        return null;
      }
      view = root.findViewById(id);
      // A missing id is cached as null, but the null check above looks it up again on the next
      // call.
      viewCache.put(id, view);
    }
    return view;
  }

  public void clearViewCache() {
    HashMap map = viewCache;
    if (map != null) {
      map.clear();
    }
  }
}
