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
    private TaskManager.Task authTask;

    private boolean keepPassword = true;

    private HashMap viewCache;

    private final void resetForm() {
        if (this.authTask != null) {
            if (this.authTask == null) {
                Intrinsics.throwNpe();
            }
            if (!this.authTask.getState().terminal) {
                TaskManager.Task task = this.authTask;
                if (task == null) {
                    Intrinsics.throwNpe();
                }
                task.cancel();
            }
            this.authTask = null;
        }
        Button sign_up_button = (Button) findView(ViewIds.sign_up_button);
        sign_up_button.setEnabled(true);
        Button sign_up_button2 = (Button) findView(ViewIds.sign_up_button);
        sign_up_button2.setAlpha(1.0f);
        ProgressBar login_progress = (ProgressBar) findView(ViewIds.login_progress);
        login_progress.setVisibility(View.GONE);
        TextView switch_activation_mode_description = (TextView) findView(ViewIds.switch_activation_mode_description);
        switch_activation_mode_description.setVisibility(View.VISIBLE);
        View login_error_icon = findView(ViewIds.login_error_icon);
        login_error_icon.setVisibility(View.GONE);
        TextView login_error_text = (TextView) findView(ViewIds.login_error_text);
        login_error_text.setVisibility(View.GONE);
    }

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
        if (desc == null) {
            desc = getString(R.string.error_invalid_user_login_or_password);
        }
        errorTV.setText(desc);
    }

    public static final void triggerSubmit(SignUpActivity signUpActivity) {
        signUpActivity.attemptSignUp();
    }

    public static final void setKeepPassword(SignUpActivity signUpActivity, boolean keepPassword) {
        signUpActivity.keepPassword = keepPassword;
    }

    private final void attemptSignUp() {
        int messageId;
        resetForm();
        ProgressBar login_progress = (ProgressBar) findView(ViewIds.login_progress);
        login_progress.setVisibility(View.VISIBLE);
        Button sign_up_button = (Button) findView(ViewIds.sign_up_button);
        sign_up_button.setEnabled(false);
        Button sign_up_button2 = (Button) findView(ViewIds.sign_up_button);
        sign_up_button2.setAlpha(0.3f);
        EditText user_claims_login = (EditText) findView(ViewIds.user_claims_login);
        if (!TextUtils.isEmpty(user_claims_login.getText().toString())) {
            EditText user_claims_password = (EditText) findView(ViewIds.user_claims_password);
            if (!TextUtils.isEmpty(user_claims_password.getText().toString())) {
                EditText user_claims_login2 = (EditText) findView(ViewIds.user_claims_login);
                if (user_claims_login2.getText().length() < 6) {
                    messageId = R.string.error_invalid_user_login_length;
                } else {
                    EditText user_claims_password2 = (EditText) findView(ViewIds.user_claims_password);
                    Editable text = user_claims_password2.getText();
                    EditText user_claims_password_repeat = (EditText) findView(ViewIds.user_claims_password_repeat);
                    if (TextUtils.equals(text, user_claims_password_repeat.getText())) {
                        try {
                            EditText user_claims_login3 = (EditText) findView(ViewIds.user_claims_login);
                            String login = user_claims_login3.getText().toString();
                            EditText user_claims_password3 = (EditText) findView(ViewIds.user_claims_password);
                            String password = user_claims_password3.getText().toString();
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
                EditText user_claims_login = (EditText) findView(ViewIds.user_claims_login);
                preferences.setLogin(user_claims_login.getText().toString());
                preferences.setKeepPassword(this.keepPassword);
                if (preferences.isKeepPassword()) {
                    EditText user_claims_password = (EditText) findView(ViewIds.user_claims_password);
                    preferences.setPassword(user_claims_password.getText().toString());
                }
                if (SessionManager.instance.getUser() != null) {
                    startActivity(new Intent(getApplicationContext(), SignUpSuccessActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                }
                resetForm();
                return;
            case Failed:
                PanelTextFormatter panelTextFormatter = PanelTextFormatter.INSTANCE;
                Context applicationContext2 = getApplicationContext();
                showError(panelTextFormatter.errorMessage(applicationContext2, extra));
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
        super.onStart();
        ((EditText) findView(ViewIds.user_claims_password_repeat)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Enter key or the IME "done" action submits the form
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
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
        CheckBox keep_password_check_box = (CheckBox) findView(ViewIds.keep_password_check_box);
        this.keepPassword = keep_password_check_box.isChecked();
    }

    @Override
    public void onStop() {
        resetForm();
        super.onStop();
    }
}
