/*
 * Shows a checkbox preference that subscribes or unsubscribes the active panel for arm and disarm
 * notifications. When the preference is bound, the checked state is read from PanelPreferences for
 * the current user and panel. A click hides the box behind a progress bar and runs a RequestTask
 * carrying a PanelSubscribeVer2 with the panel id, the session token and the wanted state. At a
 * terminal state the box reappears, its checked state is set from the outcome and then stored
 * back. currentTask holds the running request so that detaching can cancel it.
 */
package org.dorbezo.ismc.presentation

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.session.SessionManager
import f.a.a.b.message.PanelSubscribeVer2
import app.remote.task.RequestTask
import app.codec.TaskManager.StateListener
import app.codec.TaskManager.Task
import app.codec.TaskManager.TaskState
import org.dorbezo.ismc.R

class PreferenceArmDisarmNotifications : Preference {

    private lateinit var checkbox: CheckBox
    private lateinit var progress: ProgressBar
    private var currentTask: Task? = null

    constructor(context: Context) : super(context) {
        initLayout()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int)
            : super(context, attrs, defStyle) {
        initLayout()
    }

    private fun initLayout() {
        // The layout must provide android.R.id.checkbox and R.id.checkbox_progress, which
        // onBindViewHolder looks up.
        setLayoutResource(R.layout.preferences_item_checkbox)
    }

    override fun onDetached() {
        super.onDetached()
        // Stops a request that is still running when the preference is detached.
        cancelTask()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // checkbox and progress are set here. enableNotifications and disableNotifications are
        // reached only from the click listener set below, so both fields are bound by then.
        checkbox = holder.findViewById(android.R.id.checkbox) as CheckBox
        progress = holder.findViewById(R.id.checkbox_progress) as ProgressBar
        checkbox.isClickable = true
        // With no active device, the box keeps the checked state it already has.
        SessionManager.instance.user?.activeDevice?.apply {
            checkbox.isChecked = PanelPreferences(this@PreferenceArmDisarmNotifications.context).isArmDisarmSubscribed(SessionManager.instance.user!!.id, id)
        }
        checkbox.setOnClickListener { v ->
            val view = v as CheckBox
            // A CheckBox toggles before its click listener runs, so isChecked is already the state
            // the user asked for.
            if (view.isChecked) enableNotifications() else disableNotifications()
        }
    }

    private fun enableNotifications() {
        SessionManager.instance.user?.activeDevice?.apply {
            // With no active device or no token, no request is sent and the box stays as the click
            // left it.
            SessionManager.instance.getToken()?.let { token ->
                progress.visibility = View.VISIBLE
                checkbox.visibility = View.GONE
                currentTask = RequestTask(object : StateListener {
                    override fun onStateChanged(status: TaskState, error: Exception?) {
                        if (status.terminal) {
                            cancelTask()
                            progress.visibility = View.GONE
                            checkbox.visibility = View.VISIBLE
                            // Checked only on success, so any other terminal state leaves the box
                            // unchecked.
                            checkbox.isChecked = status == TaskState.Succeeded
                            SessionManager.instance.user?.activeDevice?.also {
                                PanelPreferences(this@PreferenceArmDisarmNotifications.context).setArmDisarmSubscribed(SessionManager.instance.user!!.id, it.id, checkbox.isChecked)
                            }
                        }
                    }
                }, PanelSubscribeVer2(id, token, true))
                currentTask?.run()
            }
        }
    }

    private fun disableNotifications() {
        SessionManager.instance.user?.activeDevice?.apply {
            SessionManager.instance.getToken()?.let { token ->
                progress.visibility = View.VISIBLE
                checkbox.visibility = View.GONE
                currentTask = RequestTask(object : StateListener {
                    override fun onStateChanged(status: TaskState, error: Exception?) {
                        if (status.terminal) {
                            cancelTask()
                            progress.visibility = View.GONE
                            checkbox.visibility = View.VISIBLE
                            // Mirrors the subscribe case: the box is cleared only when
                            // unsubscribing succeeds, otherwise it shows checked again.
                            checkbox.isChecked = status != TaskState.Succeeded
                            SessionManager.instance.user?.activeDevice?.also {
                                PanelPreferences(this@PreferenceArmDisarmNotifications.context).setArmDisarmSubscribed(SessionManager.instance.user!!.id, it.id, checkbox.isChecked)
                            }
                        }
                    }
                }, PanelSubscribeVer2(id, token, false))
                currentTask?.run()
            }
        }
    }

    // Cancels the current task if it has not finished yet and forgets it.
    private fun cancelTask() {
        if (currentTask == null) {
            return
        }
        currentTask?.let {
            val state = it.state
            // A task whose state is null or already terminal is not cancelled, only forgotten;
            // this is the path taken from the terminal callbacks above.
            if (state != null && !state.terminal) {
                currentTask?.cancel()
            }
        }
        currentTask = null
    }
}
