/*
 * Runs the sign-up form: attemptSignUp checks the login, password and repeat fields and then
 * creates and runs a SessionSaveTask, passing this activity, which is a TaskManager.StateListener.
 * onStateChanged handles the outcome. On success it stores the login in PanelPreferences, and the
 * password only when keepPassword is set. If the session then has a user, it opens
 * SignUpSuccessActivity. authTask is shared state: attemptSignUp sets it, and resetForm cancels it
 * if not finished and clears it. resetForm also restores the idle UI. Listeners are attached in
 * onStart, and onStop resets the form.
 */
package org.dorbezo.ismc.presentation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

import org.dorbezo.ismc.R;
import app.client.core.ViewIds;
import app.codec.TaskManager;
import app.remote.task.SessionSaveTask;
import app.session.SessionManager;

public final class SignUpActivity extends Activity implements TaskManager.StateListener {
    /**
     * Null while idle. It holds the task from the latest attempt until resetForm clears it.
     */
    private TaskManager.Task authTask;

    /**
     * Mirrors the keep-password checkbox. On success it decides whether the password is written to
     * preferences.
     */
    private boolean keepPassword = true;

    /**
     * Created on first use by findView and maps view ids to the Views already found.
     */
    private HashMap viewCache;

    /**
     * Safe to call repeatedly. With no task it only restores the idle UI: button enabled and
     * opaque, spinner hidden, description shown, error hidden.
     */
    private final void resetForm() {
        if (this.authTask != null) {
            if (this.authTask == null) {
                Intrinsics.throwNpe();
            }
            // Only a task in a non-terminal state is cancelled. A finished task is just dropped.
            if (!this.authTask.getState().terminal) {
                TaskManager.Task task = this.authTask;
                if (task == null) {
                    Intrinsics.throwNpe();
                }
                task.cancel();
            }
            this.authTask = null;
        }
        Button signUpButton = (Button) findView(ViewIds.sign_up_button);
        signUpButton.setEnabled(true);
        signUpButton.setAlpha(1.0f);
        ProgressBar loginProgress = (ProgressBar) findView(ViewIds.login_progress);
        loginProgress.setVisibility(View.GONE);
        TextView switchActivationModeDescription = (TextView) findView(ViewIds.switch_activation_mode_description);
        switchActivationModeDescription.setVisibility(View.VISIBLE);
        View loginErrorIcon = findView(ViewIds.login_error_icon);
        loginErrorIcon.setVisibility(View.GONE);
        TextView loginErrorText = (TextView) findView(ViewIds.login_error_text);
        loginErrorText.setVisibility(View.GONE);
    }

    /**
     * Calls resetForm first so the button is re-enabled and the spinner hidden. Then it wipes both
     * password fields and swaps the description for the error icon and text.
     */
    private final void showError(String desc) {
        resetForm();
        ((EditText) findView(ViewIds.user_claims_password)).setText("");
        ((EditText) findView(ViewIds.user_claims_password_repeat)).setText("");
        TextView description = (TextView) findView(ViewIds.switch_activation_mode_description);
        description.setVisibility(View.GONE);
        View icon = findView(ViewIds.login_error_icon);
        icon.setVisibility(View.VISIBLE);
        TextView text = (TextView) findView(ViewIds.login_error_text);
        text.setVisibility(View.VISIBLE);
        TextView errorTV = (TextView) findView(ViewIds.login_error_text);
        // A null message, for example from an exception without a localized message, falls back to
        // the generic invalid-login text.
        if (desc == null) {
            desc = getString(R.string.error_invalid_user_login_or_password);
        }
        errorTV.setText(desc);
    }

    /**
     * Static entry point that lets the anonymous listeners in onStart reach the private
     * attemptSignUp.
     */
    public static final void triggerSubmit(SignUpActivity signUpActivity) {
        signUpActivity.attemptSignUp();
    }

    /**
     * Lets the checkbox listener write the private keepPassword field.
     */
    public static final void setKeepPassword(SignUpActivity signUpActivity, boolean keepPassword) {
        signUpActivity.keepPassword = keepPassword;
    }

    /**
     * Shows the spinner and disables the button before validating. Every error path undoes this
     * through showError's resetForm. Checks run in this order: empty login or password gives the
     * generic error, a login shorter than 6 characters gives the length error, and a mismatched
     * repeat gives the repeat error. Only then is the task started. For example, login "abc" with
     * matching passwords fails on length.
     */
    private final void attemptSignUp() {
        int messageId;
        resetForm();
        ProgressBar loginProgress = (ProgressBar) findView(ViewIds.login_progress);
        loginProgress.setVisibility(View.VISIBLE);
        Button signUpButton = (Button) findView(ViewIds.sign_up_button);
        signUpButton.setEnabled(false);
        signUpButton.setAlpha(0.3f);
        EditText userClaimsLogin = (EditText) findView(ViewIds.user_claims_login);
        if (!TextUtils.isEmpty(userClaimsLogin.getText().toString())) {
            EditText userClaimsPassword = (EditText) findView(ViewIds.user_claims_password);
            if (!TextUtils.isEmpty(userClaimsPassword.getText().toString())) {
                if (userClaimsLogin.getText().length() < 6) {
                    messageId = R.string.error_invalid_user_login_length;
                } else {
                    Editable text = userClaimsPassword.getText();
                    EditText userClaimsPasswordRepeat = (EditText) findView(ViewIds.user_claims_password_repeat);
                    // TextUtils.equals compares the two Editables' contents, so identical typed
                    // text matches.
                    if (TextUtils.equals(text, userClaimsPasswordRepeat.getText())) {
                        try {
                            String login = userClaimsLogin.getText().toString();
                            String password = userClaimsPassword.getText().toString();
                            // Construction and run share the try block. An exception from either
                            // goes to showError, whose resetForm cancels the task if it is not
                            // finished and clears authTask.
                            this.authTask = new SessionSaveTask(this, login, password);
                            TaskManager.Task task = this.authTask;
                            if (task != null) {
                                task.run();
                                return;
                            }
                            return;
                        } catch (Exception ex) {
                            showError(ex.getLocalizedMessage());
                            ex.printStackTrace();
                            return;
                        }
                    }
                    messageId = R.string.error_password_repeat_is_not_valid;
                }
            } else {
                messageId = R.string.error_invalid_user_login_or_password;
            }
        } else {
            messageId = R.string.error_invalid_user_login_or_password;
        }
        showError(getString(messageId));
    }

    /**
     * Caches findViewById results by id. A null lookup is stored but treated as a miss, so a
     * missing id is searched again on every call.
     */
    public View findView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    @Override
    public void onStateChanged(TaskManager.TaskState status, Exception extra) {
        switch (status) {
            case Succeeded:
                Context applicationContext = getApplicationContext();
                PanelPreferences preferences = new PanelPreferences(applicationContext);
                EditText userClaimsLogin = (EditText) findView(ViewIds.user_claims_login);
                preferences.setLogin(userClaimsLogin.getText().toString());
                preferences.setKeepPassword(this.keepPassword);
                // Reads the flag back from preferences after setting it, so the password is stored
                // only when keepPassword was true.
                if (preferences.isKeepPassword()) {
                    EditText userClaimsPassword = (EditText) findView(ViewIds.user_claims_password);
                    preferences.setPassword(userClaimsPassword.getText().toString());
                }
                // Without a session user, no success screen opens and the form is just reset.
                // FLAG_ACTIVITY_NO_HISTORY keeps the success screen out of the back stack once
                // left.
                if (SessionManager.instance.getUser() != null) {
                    startActivity(new Intent(getApplicationContext(), SignUpSuccessActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                }
                // By now the task is terminal, so resetForm drops it without cancelling.
                resetForm();
                return;
            case Failed:
                PanelTextFormatter panelTextFormatter = PanelTextFormatter.INSTANCE;
                Context messageContext = getApplicationContext();
                // The error text is built from the task's exception. It then goes through
                // showError, which clears the password fields.
                showError(panelTextFormatter.errorMessage(messageContext, extra));
                return;
            case Cancelled:
                resetForm();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_activity);
    }

    @Override
    public void onStart() {
        // Runs on every start. Each setter replaces the previous listener, so repeated starts do
        // not stack handlers.
        super.onStart();
        ((EditText) findView(ViewIds.user_claims_password_repeat)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Enter key or the IME "done" action submits the form
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    // Both the Enter key and the IME done action submit. Returning false leaves
                    // the event unconsumed.
                    SignUpActivity.triggerSubmit(SignUpActivity.this);
                }
                return false;
            }
        });
        ((CheckBox) findView(ViewIds.keep_password_check_box)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                SignUpActivity.setKeepPassword(SignUpActivity.this, isChecked);
            }
        });
        ((Button) findView(ViewIds.sign_up_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SignUpActivity.triggerSubmit(SignUpActivity.this);
            }
        });
        CheckBox keepPasswordCheckBox = (CheckBox) findView(ViewIds.keep_password_check_box);
        // Read directly because the listener only fires on changes. This keeps the field in step
        // with the checkbox's state at start.
        this.keepPassword = keepPasswordCheckBox.isChecked();
    }

    @Override
    public void onStop() {
        // Called before super.onStop, so leaving the screen cancels a running attempt and clears
        // any error.
        resetForm();
        super.onStop();
    }
}
