/*
 * Receives RegistrationTask callbacks for PanelActivateActivity. onAccessCodeReceived keeps the
 * key and shows it grouped, hides the progress bar and keeps the screen on. onPanelLoaded attaches
 * the last received key to the panel, makes it the site's active device, saves the picked panel
 * and activation code per site, and passes the panel to the activity, which allows the success
 * snackbar.
 */
package org.dorbezo.ismc.presentation;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.client.core.ViewIds;
import app.panel.AccessCode;
import app.panel.Panel;
import app.panel.Site;
import app.remote.task.RegistrationTask;
import org.dorbezo.ismc.R;

public final class PanelActivationListener implements RegistrationTask.RegistrationListener {
   final Site site;
   final PanelActivateActivity activity;
   /**
    * Written by onAccessCodeReceived and read by onPanelLoaded; null until a key arrives.
    */
   private AccessCode encryptionKey;

   @Override
   public void onPanelLoaded(Panel panel) {
      panel.setAccount(this.encryptionKey);
      this.site.setActiveDevice(panel);
      Context context = this.activity.getApplicationContext();
      PanelPreferences prefs = new PanelPreferences(context);
      // Both preference entries are keyed by site id, and the activation code also by panel id.
      prefs.setPickedPanel(this.site.id, panel.id);
      prefs.setActivationCode(this.site.id, panel.id, String.valueOf(this.encryptionKey));
      // A non-null panel lets the activity's Succeeded branch show the snackbar.
      PanelActivateActivity.setPanel(this.activity, panel);
   }

   @Override
   public void onAccessCodeReceived(AccessCode key) {
      this.encryptionKey = key;
      // the key is shown in groups separated by two spaces
      StringBuilder strBuffer = new StringBuilder(String.valueOf(this.encryptionKey));
      // Each insert shifts later text by two, so 8 is 3 plus 2 plus 3 and 13 is 8 plus 2 plus 3;
      // "1234567890" becomes "123  456  789  0". insert throws if an offset passes the length, so
      // the key text needs at least nine characters.
      strBuffer.insert(3, "  ");
      strBuffer.insert(8, "  ");
      strBuffer.insert(13, "  ");
      TextView keyView = (TextView)this.activity.getViewById(ViewIds.panel_encryption_key);
      keyView.setText(strBuffer.toString());
      keyView = (TextView)this.activity.getViewById(ViewIds.panel_encryption_key);
      keyView.setVisibility(View.VISIBLE);
      keyView = (TextView)this.activity.getViewById(ViewIds.panel_encryption_key);
      keyView.startAnimation(AnimationUtils.loadAnimation(this.activity.getApplicationContext(), R.anim.fade_in));
      ProgressBar progress = (ProgressBar)this.activity.getViewById(ViewIds.panel_encryption_key_progress);
      progress.setVisibility(View.GONE);
      // Stays set while the key is on screen; resetState clears it.
      this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   }

   PanelActivationListener(Site site, PanelActivateActivity activity) {
      this.site = site;
      this.activity = activity;
   }
}
