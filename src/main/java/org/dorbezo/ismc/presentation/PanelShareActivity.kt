/*
 * Lets the signed-in user share the active device with another login. The typed login goes to a
 * NamedPanelTask, and the outcome comes back through onStateChanged. While a task is pending,
 * loginTask is non-null, the share button is dimmed and disabled, and the progress bar shows;
 * resetLoginState undoes all of this. On success the device account is shown as a QR code with a
 * spaced code, and the entry form is hidden. On failure an error appears in place.
 */
package org.dorbezo.ismc.presentation

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import app.codec.TaskManager
import net.valvodex.client.ServerFault
import net.valvodex.client.ErrorCode
import app.session.SessionManager
import app.remote.task.NamedPanelTask
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import org.dorbezo.ismc.R

class PanelShareActivity : Activity(), TaskManager.StateListener {

    /**
     * Holds the pending share task from startLogin until resetLoginState clears it; the Enter
     * handler checks it to ignore repeated submits.
     */
    private var loginTask: TaskManager.Task? = null
    /**
     * Set in onStop and never cleared here, so every later Cancelled callback leaves the views
     * untouched.
     */
    private var cancelled = false

    /**
     * Encodes content as a QR matrix requested at 500 by 500 and copies each module into an
     * RGB_565 bitmap, black for set modules and white otherwise; an encoding failure reaches
     * onStateChanged as WriterException.
     */
    @Throws(WriterException::class)
    private fun createQrBitmap(content: String): Bitmap {
        val size = 500
        val matrix = MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size, null)
        // Row-major buffer: the entry for (x, y) sits at y * width + x, so (2, 1) in a 500-wide
        // matrix is index 502.
        val pixels = IntArray(matrix.width * matrix.height)
        for (y in 0 until matrix.height) {
            val rowOffset = y * matrix.width
            for (x in 0 until matrix.width) {
                pixels[rowOffset + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.RGB_565)
        bitmap.setPixels(pixels, 0, size, 0, 0, matrix.width, matrix.height)
        return bitmap
    }

    /**
     * Starts a share for the typed login and does nothing when there is no signed-in user or
     * active device.
     */
    private fun startLogin() {
        val user = SessionManager.instance.user ?: return
        val device = user.activeDevice ?: return
        val username = findViewById<EditText>(R.id.panel_share_login)
        // Only a truly empty field is rejected here; the text watcher is what disables the button
        // for whitespace-only text.
        if (TextUtils.isEmpty(username.text)) {
            findViewById<TextView>(R.id.panel_share_login_error_view).apply {
                visibility = View.VISIBLE
                setText(R.string.error_panel_share_unknown_user_login)
            }
            resetLoginState()
            return
        }
        try {
            currentFocus?.let {
                val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
            }
            val loginField: EditText = findViewById<EditText>(R.id.panel_share_login)
            loginTask = NamedPanelTask(this, device, loginField.text.toString())
            loginTask!!.let {
                // The button is disabled only after run() returns; if creating or running the task
                // throws, the catch shows the exception message and the button keeps its previous
                // state.
                it.run()
                findViewById<Button>(R.id.share_button).setAlpha(0.3f)
                findViewById<Button>(R.id.share_button).setEnabled(false)
                findViewById<ProgressBar>(R.id.history_progress).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.panel_share_login_error_view).setVisibility(View.INVISIBLE)
            }
        } catch (e: Exception) {
            findViewById<TextView>(R.id.panel_share_login_error_view).apply {
                visibility = View.VISIBLE
                text = e.message
            }
        }
    }

    /**
     * Cancels the task only if it has not reached a terminal state and clears loginTask so a new
     * submit is accepted, then re-enables the share button and hides the progress bar.
     */
    private fun resetLoginState() {
        val task = loginTask
        if (task != null) {
            if (!task.state.terminal) {
                task.cancel()
            }
            loginTask = null
        }
        findViewById<Button>(R.id.share_button).setAlpha(1.0f)
        findViewById<Button>(R.id.share_button).setEnabled(true)
        findViewById<ProgressBar>(R.id.history_progress).setVisibility(View.GONE)
    }

    override fun onStateChanged(state: TaskManager.TaskState, error: Exception?) {
        when (state) {
            TaskManager.TaskState.Succeeded -> {
                val user = SessionManager.instance.user
                val device = user?.activeDevice
                val account = device?.account
                // Without an account the QR group stays hidden, but the finish listener is still
                // attached and the task is still reset.
                if (account != null) {
                    try {
                        val bitmap = createQrBitmap(account.toString())
                        findViewById<View>(R.id.qr_group)
                                .findViewById<ImageView>(R.id.qr_image).setImageBitmap(bitmap)
                        findViewById<View>(R.id.qr_group)
                                .findViewById<ImageView>(R.id.qr_image).invalidate()
                        findViewById<View>(R.id.qr_group)
                                .findViewById<ImageView>(R.id.qr_image).visibility = View.VISIBLE
                        // Split the code into spaced groups for display
                        val code = StringBuilder(account.toString())
                        // Each offset counts the spaces already inserted, giving groups of three:
                        // 123456789012 becomes 123  456  789012 after two inserts and 123  456
                        // 789  012 after the third. These offsets need at least nine characters of
                        // account text.
                        code.insert(3, "  ")
                        code.insert(8, "  ")
                        code.insert(13, "  ")
                        findViewById<View>(R.id.qr_group)
                                .findViewById<TextView>(R.id.activation_code).text = code.toString()
                        findViewById<View>(R.id.qr_group).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.sharing_group).visibility = View.GONE
                    } catch (e: WriterException) {
                        findViewById<TextView>(R.id.panel_share_login_error_view).apply {
                            visibility = View.VISIBLE
                            setText(e.localizedMessage)
                        }
                    }
                }
                findViewById<View>(R.id.qr_group).findViewById<Button>(R.id.finish_button).setOnClickListener { finish() }
                resetLoginState()
            }

            TaskManager.TaskState.Failed -> {
                val errorCode = ServerFault.errorCodeOf(error)
                // INVALID_PARAMETERS is read as an unknown login and gets the same text as an
                // empty field; any other error is worded by PanelTextFormatter.
                val errorMessage = if (errorCode == ErrorCode.INVALID_PARAMETERS) {
                    resources.getString(R.string.error_panel_share_unknown_user_login)
                } else {
                    PanelTextFormatter.errorMessage(applicationContext, error)
                }
                findViewById<TextView>(R.id.panel_share_login_error_view).apply {
                    visibility = View.VISIBLE
                    setText(errorMessage)
                }
                resetLoginState()
            }

            TaskManager.TaskState.Cancelled -> {
                // Cancels that arrive after onStop are skipped, since onStop has already reset the
                // screen.
                if (!cancelled) {
                    resetLoginState()
                }
            }

            else -> {}
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.panel_share_activity)
        findViewById<Button>(R.id.share_button).setOnClickListener { startLogin() }
        // Returning false leaves the action unconsumed, so the editor's default handling still
        // runs.
        findViewById<EditText>(R.id.panel_share_login).setOnEditorActionListener { v, actionId, event ->
            // A hardware Enter reports both its down and up events here; a running share is left alone.
            if (loginTask == null && (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE)) {
                startLogin()
            }
            false
        }
        findViewById<EditText>(R.id.panel_share_login).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val value = s.toString()
                // Blank input (only whitespace) counts as empty
                val isEmpty = value.indices.all { value[it] <= ' ' }
                if (isEmpty) {
                    findViewById<Button>(R.id.share_button).setEnabled(false)
                    findViewById<Button>(R.id.share_button).setAlpha(0.3f)
                } else {
                    findViewById<Button>(R.id.share_button).setEnabled(true)
                    findViewById<Button>(R.id.share_button).setAlpha(1.0f)
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    public override fun onStop() {
        // Set before resetLoginState so any Cancelled callback delivered from here on is ignored.
        cancelled = true
        resetLoginState()
        super.onStop()
    }
}
