package org.dorbezo.ismc.presentation

import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import app.remote.task.LoginTask
import app.session.SessionManager

class PanelGroupStateFragment : Fragment() {

	/**
	 * Opens the assign screen only when the user's active device has a login. No user, no active
	 * device or no login all lead to activation.
	 */
	class PanelRouteClickListener(private val f: PanelGroupStateFragment) : View.OnClickListener {
		override fun onClick(v: View?) {
			val dst = SessionManager.getUser()
				?.activeDevice
				?.takeIf { it.hasLogin() }
				?.let { PanelAssignActivity::class.java }
				?: PanelActivateActivity::class.java
			// NO_HISTORY keeps the opened screen off the back stack.
			f.startActivity(
				Intent(f.context, dst)
					.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
			)
		}
	}

	class UserCodeClickListener(private val f: PanelGroupStateFragment) : View.OnClickListener {
		override fun onClick(v: View?) {
			f.startActivity(
				Intent(f.context, PanelUserCodeActivity::class.java)
			)
		}
	}

	class DialogClickListener(private val f: PanelGroupStateFragment) : View.OnClickListener {
		override fun onClick(v: View?) {
			f.requireContext().also { ct ->
				PanelPreferences(ct).also { sp ->
					LoginTask.show(
						null, sp.login, sp.password
					)
				}
			}
		}
	}

	class LoginClickListener(private val f: PanelGroupStateFragment) : View.OnClickListener {
		override fun onClick(v: View?) {
			// NEW_TASK with CLEAR_TASK empties the task, so Back cannot return here.
			f.startActivity(
				Intent(f.context, LoginActivity::class.java)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
			)
		}
	}
}
