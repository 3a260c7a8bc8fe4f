/*
 * Login screen that checks the entered credentials, starts a LoginTask and reacts to its state
 * changes through the TaskManager.StateListener callback. attemptLogin shows progress and disables
 * the sign-in button before it validates anything. Every failure path then goes through showError,
 * which first calls resetViews so the progress and button return to idle before the error is
 * drawn. On success the login is saved to PanelPreferences, and the password too when the
 * keep-password preference is set, and MainActivity is opened with the incoming panel_id extra.
 * onStart refills the fields from the same preferences, and holding the version label for seven
 * seconds flips the stored server environment.
 */
package org.dorbezo.ismc.presentation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;

import app.client.core.ViewIds;
import app.codec.TaskManager;
import app.session.SessionManager;
import app.remote.task.LoginTask;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import org.dorbezo.ismc.R;

/**
 * "Login" screen
 */
public final class LoginActivity extends Activity implements TaskManager.StateListener {
    /**
     * Task started by the last valid submission. resetViews cancels it unless its state is
     * terminal and then clears it, and attemptLogin calls resetViews first, so a new submission
     * replaces any earlier task.
     */
    private TaskManager.Task loginTask;
    /**
     * Lazily created map from view id to view, filled by findCachedView.
     */
    private HashMap viewCache;

    /**
     * Checks run in this order: an empty login or an empty password gives the generic message, a
     * login shorter than six characters gives the length message, and only then is the task
     * started. For example, login "abc" with a non-empty password ends in the length error.
     */
    private final void attemptLogin() {
        resetViews();

        ProgressBar loginProgress = (ProgressBar) findCachedView(ViewIds.login_progress);
        loginProgress.setVisibility(View.VISIBLE);

        Button signinButton = (Button) findCachedView(ViewIds.signin_button);
        signinButton.setEnabled(false);
        signinButton.setAlpha(0.3f);

        int messageId = R.string.error_invalid_user_login_or_password;
        EditText userClaimsLogin = (EditText) findCachedView(ViewIds.user_claims_login);
        if (!TextUtils.isEmpty(userClaimsLogin.getText().toString())) {
            EditText userClaimsPassword = (EditText) findCachedView(ViewIds.user_claims_password);
            if (TextUtils.isEmpty(userClaimsPassword.getText().toString())) {
                messageId = R.string.error_invalid_user_login_or_password;
            } else {
                // Length is counted on the raw text, so surrounding spaces count toward the six
                // characters.
                if (userClaimsLogin.getText().length() < 6) {
                    messageId = R.string.error_invalid_user_login_length;
                } else {
                    try {
                        LoginTask.LoginTaskLauncher loginTaskLauncher = LoginTask.launcher;
                        String login = userClaimsLogin.getText().toString();
                        // Returning here keeps the progress bar visible and the button disabled
                        // while the task runs; onStateChanged later restores them.
                        this.loginTask = loginTaskLauncher.start(this, login, userClaimsPassword.getText().toString());
                        return;
                    } catch (Exception e) {
                        // If the exception has no localized message, showError shows the generic
                        // text instead.
                        showError(e.getLocalizedMessage());
                        e.printStackTrace();
                        return;
                    }
                }
            }
        } else {
            messageId = R.string.error_invalid_user_login_or_password;
        }
        // showError resets the views first, which hides the progress shown above and re-enables
        // the button before the message appears.
        showError(getString(messageId));
    }

    /**
     * Restores the idle look: button enabled and opaque, progress hidden, description and logo
     * shown, error icon and text hidden. It also runs when there is no task, as on the first
     * submission.
     */
    private final void resetViews() {
        if (this.loginTask != null) {
            TaskManager.Task task = this.loginTask;
            // A task that has already reached a terminal state is only dropped, not cancelled.
            if (!task.getState().terminal) {
                task.cancel();
            }
            this.loginTask = null;
        }
        Button signinButton = (Button) findCachedView(ViewIds.signin_button);
        if (signinButton != null) {
            signinButton.setEnabled(true);
        }
        if (signinButton != null) {
            signinButton.setAlpha(1.0f);
        }
        ProgressBar loginProgress = (ProgressBar) findCachedView(ViewIds.login_progress);
        if (loginProgress != null) {
            loginProgress.setVisibility(View.GONE);
        }
        TextView switchActivationModeDescription = (TextView) findCachedView(ViewIds.switch_activation_mode_description);
        if (switchActivationModeDescription != null) {
            switchActivationModeDescription.setVisibility(View.VISIBLE);
        }
        View loginErrorIcon = findCachedView(ViewIds.login_error_icon);
        if (loginErrorIcon != null) {
            loginErrorIcon.setVisibility(View.GONE);
        }
        View logoIcon = findCachedView(ViewIds.logo_icon);
        logoIcon.setVisibility(View.VISIBLE);
        TextView loginErrorText = (TextView) findCachedView(ViewIds.login_error_text);
        if (loginErrorText != null) {
            loginErrorText.setVisibility(View.GONE);
        }
    }

    /**
     * The error is drawn over the idle state. The description becomes INVISIBLE and keeps its
     * layout space, while the logo becomes GONE and takes none.
     */
    private final void showError(String message) {
        // Starting from the idle state means neither an earlier error nor a running progress bar
        // stays visible under the new message.
        resetViews();

        TextView switchActivationModeDescription = (TextView) findCachedView(ViewIds.switch_activation_mode_description);
        switchActivationModeDescription.setVisibility(View.INVISIBLE);

        View loginErrorIcon = findCachedView(ViewIds.login_error_icon);
        loginErrorIcon.setVisibility(View.VISIBLE);

        View logoIcon = findCachedView(ViewIds.logo_icon);
        logoIcon.setVisibility(View.GONE);

        TextView loginErrorText = (TextView) findCachedView(ViewIds.login_error_text);
        loginErrorText.setVisibility(View.VISIBLE);

        if (message == null) {
            message = getString(R.string.error_invalid_user_login_or_password);
        }
        loginErrorText.setText(message);
    }

    /**
     * Static entry used by ToggleEnvironmentAction to update the label after the environment
     * changes.
     */
    public static final void refreshVersion(LoginActivity loginActivity) {
        loginActivity.showVersionLabel();
    }

    /**
     * The plain value is written first, so switching back from developer removes the suffix.
     */
    private final void showVersionLabel() {
        TextView version = (TextView) findCachedView(ViewIds.version);
        version.setText("6554");
        if (new PanelPreferences(this).getServerType() == SessionManager.Environment.DEVELOPER) {
            version.setText("6554-DEV");
        }
    }

    private final void setupVersionToggle() {
        TextView version = (TextView) findCachedView(ViewIds.version);
        // The action fires only if the label is held for 7000 ms; releasing it sooner cancels it.
        setLongPressAction(version, new ToggleEnvironmentAction(), 7000);
    }

    private final void setLongPressAction(View view, Function0<Unit> action, long delay) {
        // A new Handler for each call, bound to the calling thread's looper. On release the
        // listener clears every post pending on this handler.
        Handler handler = new Handler();
        view.setOnTouchListener(new DelayedTouchListener(handler, action, delay));
    }

    /**
     * Shared submit path for the sign-in button and the password editor action.
     */
    public static final void onLoginSubmitted(LoginActivity loginActivity) {
        loginActivity.attemptLogin();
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
    public void onStateChanged(TaskManager.TaskState taskState, Exception exc) {
        // Succeeded and Cancelled reach resetViews after the switch. Failed shows an error, which
        // resets the views itself. Any other state returns and leaves the progress visible.
        switch (taskState) {
            case Succeeded:
                Context applicationContext = getApplicationContext();
                PanelPreferences panelPreferences = new PanelPreferences(applicationContext);
                EditText userClaimsLogin = (EditText) findCachedView(ViewIds.user_claims_login);
                // The login is saved on every success; the password only when the keep-password
                // preference is on.
                panelPreferences.setLogin(userClaimsLogin.getText().toString());
                if (panelPreferences.isKeepPassword()) {
                    EditText userClaimsPassword = (EditText) findCachedView(ViewIds.user_claims_password);
                    panelPreferences.setPassword(userClaimsPassword.getText().toString());
                }
                // MainActivity opens only when the session holds a user. It receives the panel_id
                // extra this activity was started with, which may be null.
                if (SessionManager.instance.getUser() != null) {
                    startActivity(new Intent(getApplicationContext(), MainActivity.class).putExtra("panel_id", getIntent().getStringExtra("panel_id")));
                }
                break;
            case Failed:
                PanelTextFormatter panelTextFormatter = PanelTextFormatter.INSTANCE;
                Context messageContext = getApplicationContext();
                showError(panelTextFormatter.errorMessage(messageContext, exc));
                return;
            case Cancelled:
                break;
            default:
                return;
        }
        resetViews();
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before the version label is looked up and cached.
        setContentView(R.layout.login_activity);
        setupVersionToggle();
        showVersionLabel();
    }

    @Override // android.app.Activity
    public void onStart() {
        super.onStart();
        ((TextView) findCachedView(ViewIds.signup_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // With FLAG_ACTIVITY_NO_HISTORY the sign-up screen is not kept in the back stack
                // once left.
                LoginActivity.this.startActivity(new Intent(LoginActivity.this.getApplicationContext(), SignUpActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
            }
        });
        ((EditText) findCachedView(ViewIds.user_claims_password)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Submits on the Enter key or the IME "done" action. Returning false
                // leaves the editor's default handling in place.
                if ((keyEvent == null || keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER) && actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                LoginActivity.onLoginSubmitted(LoginActivity.this);
                return false;
            }
        });
        // Fields are refilled from preferences on every start, replacing anything typed before the
        // screen was left.
        PanelPreferences panelPreferences = new PanelPreferences(this);

        EditText userClaimsLogin = (EditText) findCachedView(ViewIds.user_claims_login);
        userClaimsLogin.setText(panelPreferences.getLogin());

        // Puts the cursor after the restored text.
        userClaimsLogin.setSelection(userClaimsLogin.length());

        if (panelPreferences.isKeepPassword()) {
            EditText userClaimsPassword = (EditText) findCachedView(ViewIds.user_claims_password);
            userClaimsPassword.setText(panelPreferences.getPassword());

            userClaimsPassword.setSelection(userClaimsPassword.length());
        } else {
            EditText userClaimsPassword = (EditText) findCachedView(ViewIds.user_claims_password);
            // Without the keep-password preference, the field is emptied on each start.
            userClaimsPassword.setText("");
        }

        ((Button) findCachedView(ViewIds.signin_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                LoginActivity.onLoginSubmitted(LoginActivity.this);
            }
        });
    }

    @Override // android.app.Activity
    public void onStop() {
        // When the screen stops, any running login is cancelled and the views return to idle.
        resetViews();
        super.onStop();
    }

    /**
     * Switches the stored server type between production and developer.
     */
    private final class ToggleEnvironmentAction extends Lambda implements Function0 {
        /**
         * Arity 0 for Kotlin's Lambda base, matching Function0.
         */
        ToggleEnvironmentAction() {
            super(0);
        }

        @Override
        public Object invoke() {
            toggleEnvironment();
            return Unit.INSTANCE;
        }

        /**
         * Flips PRODUCTION to DEVELOPER and back, in both the preferences and SessionManager. Any
         * other stored value is left as it is, but the label is still refreshed.
         */
        public final void toggleEnvironment() {
            PanelPreferences panelPreferences = new PanelPreferences(LoginActivity.this);
            switch (panelPreferences.getServerType()) {
                case PRODUCTION:
                    panelPreferences.setServerType(SessionManager.Environment.DEVELOPER);
                    SessionManager.instance.setEnvironment(SessionManager.Environment.DEVELOPER);
                    break;
                case DEVELOPER:
                    panelPreferences.setServerType(SessionManager.Environment.PRODUCTION);
                    SessionManager.instance.setEnvironment(SessionManager.Environment.PRODUCTION);
                    break;
                default:
                    break;
            }
            LoginActivity.refreshVersion(LoginActivity.this);
        }
    }
}
