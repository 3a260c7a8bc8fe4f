/*
 * Final screen of activation. It shows an icon chosen by the LAUNCH_MODE extra and ignores the
 * back key. Its enter button either starts a login with saved credentials and opens MainActivity,
 * or opens LoginActivity, as the root of a new task in both cases.
 */
package org.dorbezo.ismc.presentation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import java.util.HashMap;

import app.client.core.ViewIds;
import app.remote.task.LoginTask;
import kotlin.jvm.internal.DefaultConstructorMarker;
import org.dorbezo.ismc.R;

public final class PanelActivationSuccessActivity extends Activity {
   private HashMap viewCache;

   static {
      new PanelActivationSuccessActivity.Companion(null);
   }

   /**
    * Static entry that forwards to the private navigateOnward.
    */
   public static final void navigateOnwardOf(PanelActivationSuccessActivity activity) {
      activity.navigateOnward();
   }

   private final void navigateOnward() {
      PanelPreferences prefs = new PanelPreferences(this);
      Intent intent;
      // with saved credentials the login starts right away and the main screen opens
      if (prefs.isKeepPassword() && !TextUtils.isEmpty(prefs.getLogin()) && !TextUtils.isEmpty(prefs.getPassword())) {
         LoginTask.launcher.start(null, prefs.getLogin(), prefs.getPassword());
         intent = new Intent(this, MainActivity.class);
      } else {
         intent = new Intent(this, LoginActivity.class);
      }

      // NEW_TASK with CLEAR_TASK removes the activation screens from the back stack.
      this.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
   }

   public View getViewById(int id) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View)this.viewCache.get(id);
      if (view == null) {
         view = this.findViewById(id);
         this.viewCache.put(id, view);
      }

      return view;
   }

   /**
    * Back does nothing, so the enter button is the only way onward.
    */
   @Override
   public void onBackPressed() {
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.panel_activation_success_activity);
      Intent intent = this.getIntent();
      Bundle extras;
      if (intent != null) {
         extras = intent.getExtras();
      } else {
         extras = null;
      }

      // Without the extra no icon is made visible; mode 0 shows maks_phone_icon, mode 1 shows
      // phone_icon, and any other value shows neither.
      if (extras != null && extras.containsKey("LAUNCH_MODE")) {
         int mode = extras.getInt("LAUNCH_MODE");
         ImageView icon;
         switch(mode) {
         case 0:
            icon = (ImageView)this.getViewById(ViewIds.maks_phone_icon);
            icon.setVisibility(View.VISIBLE);
            break;
         case 1:
            icon = (ImageView)this.getViewById(ViewIds.phone_icon);
            icon.setVisibility(View.VISIBLE);
         }
      }

      ((Button)this.getViewById(ViewIds.enter_to_app_button)).setOnClickListener(new OnClickListener() {
         @Override
         public final void onClick(View it) {
            PanelActivationSuccessActivity.this.navigateOnward();
         }
      });
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
