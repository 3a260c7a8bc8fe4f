/*
 * Lists the logins of the active device's user codes and lets the user run an action on one login
 * by tapping its icon. onCreate loads the list only when the session user has an active device in
 * the Ready state whose hasAssignedByLogin() is false. It shows the spinner and runs a
 * PanelRefreshTask with this activity as listener. onResult installs an AssignListAdapter over the
 * returned factory, and that adapter redraws when records are added or removed. A tap runs a
 * NamedDataTask for that login; success or cancellation reloads the list, and failure shows a
 * snackbar. All views are fetched through findCachedView.
 */
package org.dorbezo.ismc.presentation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;

import app.client.core.ViewIds;
import app.codec.TaskManager;
import app.session.SessionManager;
import app.panel.Panel;
import app.panel.Record;
import app.panel.RecordListener;
import app.panel.Site;
import app.panel.UserCode;
import app.remote.task.NamedDataTask;
import app.remote.task.PanelRefreshTask;
import org.dorbezo.ismc.R;

public final class PanelBlockAccessActivity extends Activity implements PanelRefreshTask.PanelRefreshListener {
    /**
     * Lazily created map from a boxed view id to its View, filled only by findCachedView and kept
     * for the activity's life.
     */
    private HashMap viewCache;

    // Looks views up by id once and keeps them for later calls.
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view != null) {
            return view;
        }
        // A null result is stored too, but because get then returns null the lookup simply runs
        // findViewById again on the next call.
        View found = findViewById(id);
        this.viewCache.put(id, found);
        return found;
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle bundle) {
        Panel.State state;
        Panel activeDevice;
        super.onCreate(bundle);
        setContentView(R.layout.panel_share_management_activity);
        Site user = SessionManager.instance.getUser();
        // The state stays null when there is no user or no active device, so the Ready check below
        // fails and nothing is loaded.
        if (user == null || (activeDevice = user.getActiveDevice()) == null) {
            state = null;
        } else {
            state = activeDevice.getState();
        }
        if (state == Panel.State.Ready) {
            Site readyUser = SessionManager.instance.getUser();
            if (readyUser != null) {
                Panel readyDevice = readyUser.getActiveDevice();
                // The list is only loaded when hasAssignedByLogin() is false.
                if (readyDevice != null && !readyDevice.hasAssignedByLogin()) {
                    ListView listView = (ListView) findCachedView(ViewIds.panel_share_login_list);
                    // Both calls together remove the separators between rows.
                    listView.setDividerHeight(0);
                    listView.setDivider(null);
                    Site listUser = SessionManager.instance.getUser();
                    if (listUser != null) {
                        Panel listDevice = listUser.getActiveDevice();
                        if (listDevice != null) {
                            ProgressBar progressBar = (ProgressBar) findCachedView(ViewIds.panel_assign_list_read_progress);
                            // onResult, showErrorMessage or the adapter callbacks hide the
                            // spinner again.
                            progressBar.setVisibility(View.VISIBLE);
                            // This activity is passed as the PanelRefreshListener, so the loaded
                            // user codes arrive in onResult.
                            new PanelRefreshTask(this, listDevice).run();
                        }
                    }
                }
            }
        }
    }

    @Override // app.remote.task.PanelRefreshTask.PanelRefreshListener
    public void onResult(UserCode.UserCodeFactory userCodeFactory) {
        Panel activeDevice;
        Site user = SessionManager.instance.getUser();
        // If the user or active device is gone by the time the result arrives, the result is
        // dropped and the views are left unchanged.
        if (user != null && (activeDevice = user.getActiveDevice()) != null) {
            ListView listView = (ListView) findCachedView(ViewIds.panel_share_login_list);
            Context applicationContext = getApplicationContext();
            // Each result builds a fresh adapter, and its constructor registers that adapter as a
            // listener on the given factory.
            listView.setAdapter(new AssignListAdapter(applicationContext, activeDevice, userCodeFactory));
            ProgressBar progressBar = (ProgressBar) findCachedView(ViewIds.panel_assign_list_read_progress);
            progressBar.setVisibility(View.GONE);
            TextView textView = (TextView) findCachedView(ViewIds.empty_block_user_list_empty);
            // The empty message shows only when there are no user codes.
            textView.setVisibility(userCodeFactory.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shared by task failures and click-time exceptions: it hides the spinner, shows the
     * empty-list text whatever the list holds, and shows a long snackbar on the block_group
     * layout.
     */
    private final void showErrorMessage(String message) {
        ProgressBar progressBar = (ProgressBar) findCachedView(ViewIds.panel_assign_list_read_progress);
        progressBar.setVisibility(View.GONE);
        TextView textView = (TextView) findCachedView(ViewIds.empty_block_user_list_empty);
        textView.setVisibility(View.VISIBLE);
        Snackbar.make((LinearLayout) findCachedView(ViewIds.block_group), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Receives the state changes of one NamedDataTask; the stored context is the application
     * context and is used only to format the error text.
     */
    private final class OperationResultListener implements TaskManager.StateListener {
        private final Context context;
        private final Panel panel;

        @Override // app.codec.TaskManager.StateListener
        public void onStateChanged(TaskManager.TaskState state, Exception exc) {
            switch (state) {
                // Success and cancellation both reload the list, and the reloaded codes come back
                // through onResult, which replaces the adapter.
                case Succeeded:
                case Cancelled:
                    new PanelRefreshTask(PanelBlockAccessActivity.this, this.panel).run();
                    break;
                case Failed:
                    PanelBlockAccessActivity.this.showErrorMessage(PanelTextFormatter.INSTANCE.errorMessage(this.context, exc));
                    break;
                // Other states change nothing, so the spinner stays visible until a final state
                // arrives.
                default:
                    break;
            }
        }

        public OperationResultListener(Context context, Panel panel) {
            this.context = context;
            this.panel = panel;
        }
    }

    /**
     * Exposes the user-code factory as list rows and redraws on record changes; its constructor
     * registers it with the factory, so creating it is enough to receive updates.
     */
    public final class AssignListAdapter extends BaseAdapter implements RecordListener {
        private final UserCode.UserCodeFactory assignList;
        private final Context context;
        private final Panel panel;

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0L;
        }

        @Override // app.panel.RecordListener
        public void onAdded(Record record) {
            // Any add or remove also hides the spinner, so a change that arrives while a task runs
            // ends the spinner before the task reports its state.
            ProgressBar progressBar = (ProgressBar) PanelBlockAccessActivity.this.findCachedView(ViewIds.panel_assign_list_read_progress);
            progressBar.setVisibility(View.GONE);
            notifyDataSetChanged();
        }

        @Override // app.panel.RecordListener
        public void onRemoved(Record record) {
            ProgressBar progressBar = (ProgressBar) PanelBlockAccessActivity.this.findCachedView(ViewIds.panel_assign_list_read_progress);
            progressBar.setVisibility(View.GONE);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.assignList.size();
        }

        @Override
        public UserCode getItem(int position) {
            // A missing record throws NullPointerException, and the cast assumes that every record
            // in this factory is a UserCode.
            Record record = this.assignList.getByIndex(position);
            if (record != null) {
                return (UserCode) record;
            }
            throw new NullPointerException();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A recycled row view is reused, and a new one is inflated only when none is passed
            // in.
            if (view == null) {
                view = LayoutInflater.from(this.context).inflate(R.layout.panel_share_management_list_item, viewGroup, false);
            }
            final UserCode item = getItem(position);
            TextView textView = (TextView) view.findViewById(ViewIds.panel_block_login_caption);
            textView.setText(item.getLogin());
            ((ImageView) view.findViewById(ViewIds.panel_block_login_icon)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View clicked) {
                    try {
                        ProgressBar progressBar = (ProgressBar) PanelBlockAccessActivity.this.findCachedView(ViewIds.panel_assign_list_read_progress);
                        progressBar.setVisibility(View.VISIBLE);
                        Context applicationContext = PanelBlockAccessActivity.this.getApplicationContext();
                        // Each click gets its own result listener tied to this adapter's panel,
                        // which the listener reloads after success or cancellation.
                        OperationResultListener resultListener = new OperationResultListener(applicationContext, panel);
                        new NamedDataTask(resultListener, panel, item.getLogin()).run();
                    } catch (Exception e) {
                        PanelBlockAccessActivity.this.showErrorMessage(e.toString());
                    }
                }
            });
            return view;
        }

        public AssignListAdapter(Context context, Panel panel, UserCode.UserCodeFactory userCodeFactory) {
            this.context = context;
            this.panel = panel;
            this.assignList = userCodeFactory;
            this.assignList.addListener(this);
        }
    }
}
