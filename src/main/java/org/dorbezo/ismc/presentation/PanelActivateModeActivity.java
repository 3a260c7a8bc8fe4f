/*
 * Lets the user choose how to activate a panel. The owner button opens PanelActivateActivity and
 * the delegate button opens PanelAssignActivity, with views found through a lazy id cache.
 */
package org.dorbezo.ismc.presentation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import java.util.HashMap;

import app.client.core.ViewIds;
import org.dorbezo.ismc.R;

public final class PanelActivateModeActivity extends Activity {
   /**
    * Views keyed by id, filled on first lookup.
    */
   private HashMap viewCache;

   /**
    * A missing view is cached as null and looked up again on the next call.
    */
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

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.panel_activation_mode_activity);
   }

   @Override
   protected void onStart() {
      super.onStart();
      ((LinearLayout)this.getViewById(ViewIds.activation_owner_mode_button)).setOnClickListener(new OnClickListener() {
         @Override
         public final void onClick(View it) {
            PanelActivateModeActivity activity = PanelActivateModeActivity.this;
            // This screen is not finished, so back returns to the mode choice.
            activity.startActivity((new Intent(activity.getBaseContext(), PanelActivateActivity.class)));
         }
      });
      ((LinearLayout)this.getViewById(ViewIds.activation_delegate_mode_button)).setOnClickListener(new OnClickListener() {
         @Override
         public final void onClick(View it) {
            PanelActivateModeActivity activity = PanelActivateModeActivity.this;
            activity.startActivity((new Intent(activity.getBaseContext(), PanelAssignActivity.class)));
         }
      });
   }
}
