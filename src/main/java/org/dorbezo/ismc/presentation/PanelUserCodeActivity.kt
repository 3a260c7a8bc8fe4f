/*
 * Collects a PIN from PanelUserCodeView, stores it as the active device's login and checks it with
 * a PanelUpdateTask; the result comes back through onStateChanged. The apply button is enabled
 * only while the PIN view reports a complete code. On success the PIN is saved in PanelPreferences
 * under the account and device ids. The screen then finishes or, when a LAUNCH_MODE extra was
 * supplied, opens PanelActivationSuccessActivity with that mode. Failures show a message and
 * reopen the keyboard for another try.
 */
package org.dorbezo.ismc.presentation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import app.codec.TaskManager
import net.valvodex.client.ServerFault
import net.valvodex.client.ErrorCode
import app.panel.Site
import app.session.SessionManager
import app.remote.task.PanelUpdateTask
import org.dorbezo.ismc.R

class PanelUserCodeActivity : Activity(), TaskManager.StateListener {

    private var pinTask: TaskManager.Task? = null
    private var cancelled = false
    /**
     * A value of -1 means no LAUNCH_MODE extra was passed; any other value sends success to the
     * activation-success screen.
     */
    private var launchMode = -1

    /**
     * Cancels the task only if its state is known and not terminal, then clears the reference,
     * hides the progress bar and hides the error text.
     */
    private fun resetPinTask() {
        pinTask?.let { task ->
            task.state?.let { state ->
                if (!state.terminal) {
                    task.cancel()
                }
            }
            pinTask = null
        }
        findViewById<ProgressBar>(R.id.use_code_progress).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.panel_user_code_error_text).visibility = View.GONE
    }

    /**
     * The PIN reaches the task only through device.login, so it is set before the task is built;
     * the click handler has already checked that an active device exists.
     */
    private fun submitPin(account: Site) {
        findViewById<ProgressBar>(R.id.use_code_progress).visibility = View.VISIBLE
        val device = account.activeDevice
        if (device != null) {
            val pinCode = findViewById<PanelUserCodeView>(R.id.panel_user_code_pin_view).value
            device.login = pinCode
            pinTask = PanelUpdateTask(null, this, device)
            pinTask?.run()
        }
    }

    private fun showError(message: String) {
        // Reset comes first because resetPinTask hides the error text, which is then shown again
        // with the message.
        resetPinTask()
        findViewById<TextView>(R.id.panel_user_code_error_text).apply {
            visibility = View.VISIBLE
            text = message
        }
        findViewById<PanelUserCodeView>(R.id.panel_user_code_pin_view).showKeyboard()
    }

    private fun hideKeyboard() {
        currentFocus?.let { view ->
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    private fun submitActivation() {
        val account = SessionManager.instance.user
        val pinCode = findViewById<PanelUserCodeView>(R.id.panel_user_code_pin_view).value
        if (account != null) {
            val device = account.activeDevice
            if (device != null) {
                device.login = pinCode
                val preferences = PanelPreferences(applicationContext)
                preferences.setUserCode(account.id, device.id, pinCode)
            }
        }
    }

    override fun onStateChanged(state: TaskManager.TaskState, error: Exception?) {
        when (state) {
            TaskManager.TaskState.Failed -> {
                val errorCode = ServerFault.errorCodeOf(error)
                // Connection and unknown errors read as no internet; every other failure is
                // reported with the empty-user-code message.
                val message = if (errorCode == ErrorCode.NO_CONNECTION || errorCode == ErrorCode.UNKNOWN) {
                    baseContext.getString(R.string.error_no_internet_connection)
                } else {
                    baseContext.getString(R.string.error_panel_user_code_empty)
                }
                showError(message)
            }

            TaskManager.TaskState.Succeeded -> {
                submitActivation()
                // With no launch mode the screen simply closes; otherwise it is not finished and
                // stays beneath the success screen.
                if (launchMode == -1) {
                    finish()
                } else {
                    val intent = Intent(applicationContext, PanelActivationSuccessActivity::class.java).apply {
                        putExtra("LAUNCH_MODE", launchMode)
                    }
                    startActivity(intent)
                }
            }

            TaskManager.TaskState.Cancelled -> {
                if (!cancelled) {
                    resetPinTask()
                }
            }

            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.panel_user_code_activity)
        findViewById<PanelUserCodeView>(R.id.panel_user_code_pin_view).setPinViewEventListener(object : PanelUserCodeView.PinCompleteListener {
            override fun onPinComplete(isComplete: Boolean) {
                if (isComplete) {
                    findViewById<Button>(R.id.panel_user_code_apply).setEnabled(true)
                    findViewById<Button>(R.id.panel_user_code_apply).setAlpha(1.0f)
                } else {
                    findViewById<Button>(R.id.panel_user_code_apply).setEnabled(false)
                    findViewById<Button>(R.id.panel_user_code_apply).setAlpha(0.3f)
                }
            }
        })
        findViewById<Button>(R.id.panel_user_code_apply).setOnClickListener {
            // Cleared on every apply, so after a return from onStop, Cancelled callbacks reset the
            // screen again.
            cancelled = false
            val account = SessionManager.instance.user
            if (account != null && account.activeDevice != null) {
                try {
                    // Drops any earlier request before starting a new one; an exception while
                    // submitting is shown as a connection error.
                    resetPinTask()
                    submitPin(account)
                    hideKeyboard()
                } catch (e: Exception) {
                    showError(baseContext.getString(R.string.error_no_internet_connection))
                    e.printStackTrace()
                }
            }
        }
        val intent = getIntent()
        val extras = if (intent != null) intent.extras else null
        // Only a present key overrides the default -1.
        if (extras != null && extras.containsKey("LAUNCH_MODE")) {
            launchMode = extras.getInt("LAUNCH_MODE")
        }
    }

    public override fun onStop() {
        // Set first so a later Cancelled callback does not run resetPinTask a second time.
        cancelled = true
        resetPinTask()
        super.onStop()
    }
}
