/*
 * Runs panel activation in owner mode for the site held by SessionManager. Each onStart builds a
 * RegistrationTask whose PanelActivationListener shows the received key and hands the loaded panel
 * back through setPanel. The task's state listener sends a failure to an error block whose OK
 * button restarts activation, and on success shows a snackbar whose dismissal opens
 * PanelUserCodeActivity. onStop marks the screen stopped and cancels the task, and onCreate stores
 * the Firebase instance token in PanelPreferences and the session.
 */
package org.dorbezo.ismc.presentation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;

import app.client.core.ViewIds;
import app.codec.TaskManager.StateListener;
import app.codec.TaskManager.Task;
import app.codec.TaskManager.TaskState;
import app.session.SessionManager;
import app.panel.Panel;
import app.panel.Site;
import app.remote.task.RegistrationTask;
import org.dorbezo.ismc.R;

public final class PanelActivateActivity extends Activity {
   /**
    * Set by onStop before it cancels the task, so the Cancelled branch knows not to reset again;
    * cleared when a new activation starts.
    */
   private boolean stopped;
   /**
    * Task of the current activation, or null when idle; resetState cancels it if still running and
    * drops it.
    */
   private Task activeTask;
   /**
    * Written only by PanelActivationListener through setPanel; the Succeeded branch shows the
    * snackbar only when this is non-null.
    */
   private Panel panel;
   /**
    * Views keyed by id, created lazily by getViewById.
    */
   private HashMap viewCache;

   /**
    * Static entry point so the listener can write the private panel field.
    */
   public static final void setPanel(PanelActivateActivity activity, Panel panel) {
      activity.panel = panel;
   }

   /**
    * Brings the screen back to idle. It cancels the task unless it has reached a terminal state,
    * drops the task, hides the error block and progress, and clears FLAG_KEEP_SCREEN_ON,
    * which is set while the key is shown.
    */
   private final void resetState() {
      Task task = this.activeTask;
      if (task != null) {
         task = this.activeTask;
         if (task != null) {
            TaskState state = task.getState();
            // only a task that is still running gets cancelled
            if (state != null && !state.terminal) {
               task = this.activeTask;
               if (task != null) {
                  task.cancel();
               }
            }
         }

         this.activeTask = null;
      }

      LinearLayout errorBlock = (LinearLayout)this.getViewById(ViewIds.error_block);
      errorBlock.setVisibility(View.GONE);
      ProgressBar progress = (ProgressBar)this.getViewById(ViewIds.panel_encryption_key_progress);
      progress.setVisibility(View.GONE);
      this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   }

   /**
    * Resets first so a running task is cancelled and the progress bar hidden before the message
    * appears. The OK button resets again and restarts activation. The notice button loses its
    * listener, so the notice cannot be toggled until startActivation wires it again.
    */
   private final void showError(String message) {
      this.resetState();
      LinearLayout errorBlock = (LinearLayout)this.getViewById(ViewIds.error_block);
      errorBlock.setVisibility(View.VISIBLE);
      TextView description = (TextView)this.getViewById(ViewIds.error_block_description);
      description.setText(message);
      ((Button)this.getViewById(ViewIds.error_ok_button)).setOnClickListener(new OnClickListener() {
         @Override
         public final void onClick(View it) {
            PanelActivateActivity.this.resetState();
            PanelActivateActivity.this.startActivation();
         }
      });
      ((ImageView)this.getViewById(ViewIds.panel_activation_notice_button)).setOnClickListener(null);
   }

   /**
    * With no site in the session, only the notice toggle is wired and no task starts. Otherwise
    * progress is shown, the key text cleared, and a task built and run. Any exception from
    * building or running it goes to showError.
    */
   private final void startActivation() {
      ((ImageView)this.getViewById(ViewIds.panel_activation_notice_button)).setOnClickListener(new OnClickListener() {
         @Override
         public final void onClick(View it) {
            LinearLayout noticeBlock = (LinearLayout)PanelActivateActivity.this.getViewById(ViewIds.notice_block);
            // Same cached view as noticeBlock; it is read here only for its current visibility.
            LinearLayout current = (LinearLayout)PanelActivateActivity.this.getViewById(ViewIds.notice_block);
            boolean visible;
            // Flips the notice between VISIBLE and GONE.
            if (current.getVisibility() == View.VISIBLE) {
               visible = true;
            } else {
               visible = false;
            }

            short visibility;
            if (visible) {
               visibility = View.GONE;
            } else {
               visibility = View.VISIBLE;
            }

            noticeBlock.setVisibility(visibility);
         }
      });
      Site site = SessionManager.instance.getUser();
      if (site != null) {
         ProgressBar progress = (ProgressBar)this.getViewById(ViewIds.panel_encryption_key_progress);
         progress.setVisibility(View.VISIBLE);
         TextView keyView = (TextView)this.getViewById(ViewIds.panel_encryption_key);
         keyView.setText("");
         // A fresh run is not stopped, so a later Cancelled leads to resetState.
         this.stopped = false;

         try {
            this.activeTask = new RegistrationTask(new StateListener() {
               @Override
               public final void onStateChanged(TaskState status, Exception error) {
                  // Failed shows the formatted error, Cancelled resets unless the screen was
                  // stopped, Succeeded with a panel shows the snackbar and then resets, and every
                  // other state is ignored. For example, a Succeeded before onPanelLoaded has run
                  // returns with the key still shown.
                  switch(status) {
                  case Failed:
                     PanelActivateActivity activity = PanelActivateActivity.this;
                     PanelTextFormatter formatter = PanelTextFormatter.INSTANCE;
                     Context context = activity.getApplicationContext();
                     activity.showError(formatter.errorMessage(context, error));
                     return;
                  case Cancelled:
                     // a cancel caused by onStop needs no further cleanup
                     if (!PanelActivateActivity.this.stopped) {
                        // The break leads to resetState after the switch.
                        break;
                     }

                     return;
                  case Succeeded:
                     if (PanelActivateActivity.this.panel != null) {
                        // resetState runs right after show, while the bar is still on screen.
                        Snackbar bar = Snackbar.make((RelativeLayout)PanelActivateActivity.this.getViewById(ViewIds.activation_activity_view), R.string.result_panel_activation_success, Snackbar.LENGTH_LONG);
                        bar.addCallback(new Snackbar.Callback() {
                           @Override
                           public void onShown(Snackbar snackbar) {
                           }

                           @Override
                           public void onDismissed(Snackbar snackbar, int event) {
                              Intent intent = new Intent(PanelActivateActivity.this.getApplicationContext(), PanelUserCodeActivity.class);
                              intent.putExtra("LAUNCH_MODE", 0);
                              PanelActivateActivity.this.startActivity(intent);
                           }
                        });
                        bar.show();
                        break;
                     }

                     return;
                  default:
                     return;
                  }

                  // Reached only by the breaks from Cancelled while not stopped and from Succeeded
                  // with a panel.
                  PanelActivateActivity.this.resetState();
               }
            }, new PanelActivationListener(site, this), site);
            // The field is assigned before run, so a resetState reached from any callback finds
            // this task.
            Task task = this.activeTask;
            if (task != null) {
               task.run();
            }
         } catch (Exception e) {
            String localizedMessage = e.getLocalizedMessage();
            String message;
            if (localizedMessage != null) {
               message = localizedMessage;
            } else {
               // An exception without a localized message shows an empty error text.
               message = "";
            }

            this.showError(message);
         }

      }
   }

   /**
    * Misses call findViewById and cache the result; a null result is cached as null and so looked
    * up again on the next call.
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
      this.setContentView(R.layout.panel_activation_activity);
      ((Button)this.getViewById(ViewIds.notice_understand_button)).setOnClickListener(new OnClickListener() {
         @Override
         public final void onClick(View it) {
            LinearLayout noticeBlock = (LinearLayout)PanelActivateActivity.this.getViewById(ViewIds.notice_block);
            noticeBlock.setVisibility(View.GONE);
         }
      });
      // The token arrives asynchronously; the listener is tied to this activity, so it is dropped
      // once the activity stops.
      FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
      instanceId.getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
         @Override
         public final void onSuccess(InstanceIdResult result) {
            PanelPreferences prefs = new PanelPreferences(PanelActivateActivity.this);
            prefs.setPhoneToken(result.getToken());
            SessionManager.instance.setToken(result.getToken());
         }
      });
   }

   @Override
   public void onStart() {
      super.onStart();
      // Activation restarts on every onStart, so coming back to the screen requests a new key.
      this.startActivation();
   }

   @Override
   public void onStop() {
      // Set before resetState so that the Cancelled callback caused by the cancel skips its own
      // reset.
      this.stopped = true;
      this.resetState();
      super.onStop();
   }
}
