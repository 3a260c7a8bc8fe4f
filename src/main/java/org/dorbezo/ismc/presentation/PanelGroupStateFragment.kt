/*
 * Renders the status screen for one panel group: a state icon, caption and description, a bottom
 * board with up to five zone rows, a main action button and an arm/disarm slider. Three update
 * methods feed it: updateSession for the server session, updatePanelState for the panel link, and
 * updateGroup for the group itself. Each one keeps its argument in a field and returns at once
 * while the view is missing; onViewCreated then replays the kept values in the order session,
 * panel, group. updateGroup clears the kept session and panel values, and updatePanelState clears
 * the session values after it draws, so the latest kind of update wins a replay. Slider gestures
 * arrive in onAction, which records the action and group so that later updateGroup calls can leave
 * the screen alone while that action is outstanding.
 */
package org.dorbezo.ismc.presentation

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.client.core.ViewIds
import app.codec.TaskManager.TaskState
import app.panel.Device
import app.panel.Group
import app.panel.Panel
import app.panel.Zone
import app.remote.task.LoginTask
import app.session.SessionManager
import app.session.SessionManager.SessionState
import net.valvodex.client.ErrorCode
import org.dorbezo.ismc.R
import org.dorbezo.ismc.presentation.video.CameraRepository
import java.util.EnumSet

/**
 * Implements the slider listener, so PanelStateArmDisarmSlider reports finished gestures to
 * onAction and its dragging flag to onDragging. The four nested click listeners each hold this
 * fragment and are created anew every time a button is configured.
 */
class PanelGroupStateFragment : Fragment(), PanelStateArmDisarmSlider.SliderListener {

	/**
	 * Bottom action for ACTION_ACTIVATE_PANEL. The target activity is chosen when the button is
	 * tapped, not when it is set up.
	 */
	class PanelRouteClickListener(private val fragment: PanelGroupStateFragment) : View.OnClickListener {
		override fun onClick(v: View?) {
			// This gives PanelAssignActivity only when there is a user, that user has an active
			// device, and hasAssignedByLogin is true. Any null along the chain, or a false test,
			// ends in the PanelActivateActivity fallback.
			val target = SessionManager.instance.user
				?.activeDevice
				?.takeIf { it.hasAssignedByLogin() }
				?.let { PanelAssignActivity::class.java }
				?: PanelActivateActivity::class.java
			// FLAG_ACTIVITY_NO_HISTORY keeps the opened screen out of the back stack, so it is
			// finished as soon as the user leaves it.
			fragment.startActivity(
				Intent(fragment.context, target)
					.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
			)
		}
	}

	/**
	 * Bottom action for ACTION_CHANGE_PANEL_USER_CODE, which updatePanelState offers for
	 * AccessDenied; it opens PanelUserCodeActivity as a normal stacked screen.
	 */
	class UserCodeClickListener(private val fragment: PanelGroupStateFragment) : View.OnClickListener {
		override fun onClick(v: View?) {
			fragment.startActivity(
				Intent(fragment.context, PanelUserCodeActivity::class.java)
			)
		}
	}

	/**
	 * Bottom action for ACTION_RETRY. It starts a new LoginTask with the login and password stored
	 * in PanelPreferences and passes null as the first argument. It changes nothing on screen
	 * itself, so the display only moves on when a later update call arrives.
	 */
	class DialogClickListener(private val fragment: PanelGroupStateFragment) : View.OnClickListener {
		override fun onClick(v: View?) {
			// requireContext throws if the fragment is no longer attached when the click is
			// delivered.
			fragment.requireContext().also { context ->
				PanelPreferences(context).also { preferences ->
					LoginTask.launcher.start(
						null, preferences.login, preferences.password
					)
				}
			}
		}
	}

	/**
	 * Bottom action for ACTION_LOGIN. NEW_TASK combined with CLEAR_TASK starts LoginActivity on a
	 * fresh task and finishes the activities already in it, so pressing back does not return to
	 * this screen.
	 */
	class LoginClickListener(private val fragment: PanelGroupStateFragment) : View.OnClickListener {
		override fun onClick(v: View?) {
			fragment.startActivity(
				Intent(fragment.context, LoginActivity::class.java)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
			)
		}
	}

    /**
     * Argument of showActions. Each value maps to one button label and one of the nested click
     * listeners; passing null instead hides the bottom board.
     */
    private enum class PanelAction {
        ACTION_ACTIVATE_PANEL,
        ACTION_CHANGE_PANEL_USER_CODE,
        ACTION_RETRY,
        ACTION_LOGIN
    }

    /**
     * Set once in onViewCreated and never reset in this class. Every update method stores its
     * input first and returns while this is false, because requireView throws before the view
     * exists.
     */
    private var viewCreated: Boolean = false

    /**
     * Last group passed to updateGroup. onAction acts on it and ignores gestures while it is
     * null.
     */
    private var pendingGroup: Group? = null
    /**
     * Last session state and error detail given to updateSession, replayed by onViewCreated.
     * updateGroup clears both on entry and updatePanelState clears both after drawing, so only a
     * session update that came after those is replayed.
     */
    private var sessionState: SessionState? = null
    private var sessionDetail: ErrorCode? = null
    /**
     * Last state given to updatePanelState, replayed by onViewCreated; updateGroup clears it on
     * entry.
     */
    private var panelState: Panel.State? = null

    /**
     * Maximum number of rows in the details container. Every row list is deduplicated by id and
     * sorted before take(detailLimit), so 8 unique zones show only the first 5 in comparator
     * order.
     */
    private val detailLimit = 5

    /**
     * Mirrors the flag last passed to onDragging and is read only through isSliderEnabled.
     */
    private var sliderEnabled: Boolean = false

    /**
     * Last action received in onAction, paired with intentGroup. The three pending checks compare
     * against it, and the companion exposes it. updateGroup resets it to null only when it draws
     * an armed group or a ready-to-arm group.
     */
    private var sliderIntent: PanelStateArmDisarmSlider.SliderAction? = null
    /**
     * Group the last onAction applied to. The pending checks compare it with ==, so an update for
     * a group not equal to this one is never held back by an earlier gesture.
     */
    private var intentGroup: Group? = null

    /**
     * Builds one row for the details container. The container is passed as parent only so the row
     * gets matching layout params; attachToRoot is false, so every caller must addView the result.
     * The title comes from PanelTextFormatter.stateTitle. The time appears only when showTime is
     * true and the device has a timestamp, and only the alarm branch of updateGroup passes true.
     */
    private fun createDetailItem(item: Device, showTime: Boolean = false): View {
        val eventLayout = LayoutInflater.from(context)
            .inflate(
                R.layout.panel_group_state_list_item,
                requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_container),
                false
            )
        val eventTitleText = eventLayout.findViewById<TextView>(ViewIds.details_item_text)
        eventTitleText.text = PanelTextFormatter.stateTitle(requireContext(), item)
        if (showTime && item.timestamp != null) {
            val eventTimeText = eventLayout.findViewById<TextView>(ViewIds.details_item_time)
            eventTimeText.visibility = View.VISIBLE
            eventTimeText.text = PanelTextFormatter.formatTime(item.timestamp)
        } else {
            val eventTimeText = eventLayout.findViewById<TextView>(ViewIds.details_item_time)
            // INVISIBLE rather than GONE keeps the space the time would take in the row.
            eventTimeText.visibility = View.INVISIBLE
        }
        return eventLayout
    }

    /**
     * Configures the bottom board for one action. null hides the main button and the details view.
     * Any other value shows both, clears the details background, and hides the details text,
     * button and description. It then sets the main button's label and a new click listener, which
     * replaces the previous one. Rows already in the details container are not removed here.
     */
    private fun showActions(action: PanelAction?) {
        if (action == null) {
            requireView().findViewById<Button>(ViewIds.main_action_button).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view).visibility =
                View.GONE
        } else {
            requireView().findViewById<Button>(ViewIds.main_action_button).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view).background =
                null
            requireView().findViewById<TextView>(ViewIds.panel_group_details_text).visibility =
                View.GONE
            requireView().findViewById<Button>(ViewIds.panel_group_details_button).visibility =
                View.GONE
            requireView().findViewById<TextView>(ViewIds.panel_group_details_description).visibility =
                View.GONE
            // The when covers every PanelAction value, so each non-null call ends with both a
            // label and a listener set.
            when (action) {
                PanelAction.ACTION_ACTIVATE_PANEL -> {
                    requireView().findViewById<Button>(ViewIds.main_action_button)
                        .setText(R.string.title_bottom_board_action_activation)
                    requireView().findViewById<Button>(ViewIds.main_action_button).setOnClickListener(
                        PanelRouteClickListener(this)
                    )
                }
                PanelAction.ACTION_CHANGE_PANEL_USER_CODE -> {
                    requireView().findViewById<Button>(ViewIds.main_action_button)
                        .setText(R.string.title_bottom_board_action_set_user_code)
                    requireView().findViewById<Button>(ViewIds.main_action_button)
                        .setOnClickListener(UserCodeClickListener(this))
                }
                PanelAction.ACTION_RETRY -> {
                    requireView().findViewById<Button>(ViewIds.main_action_button)
                        .setText(R.string.action_retry)
                    requireView().findViewById<Button>(ViewIds.main_action_button)
                        .setOnClickListener(DialogClickListener(this))
                }
                PanelAction.ACTION_LOGIN -> {
                    requireView().findViewById<Button>(ViewIds.main_action_button)
                        .setText(R.string.action_sign_in)
                    requireView().findViewById<Button>(ViewIds.main_action_button).setOnClickListener(
                        LoginClickListener(this)
                    )
                }
            }
        }
    }

    /**
     * Derives the slider's allowed modes from the current panel and group. The set stays empty
     * unless the panel is Ready and the group isReadyToArm. In that case ARM_ALLOWED is added,
     * plus ARM_STAY_ALLOWED when armingInfo.isArmStayAllowed is true. Example: a Ready panel with
     * a ready group whose stay arming is not allowed gives {ARM_ALLOWED}.
     */
    private fun collectSliderModes(group: Group): EnumSet<PanelStateArmDisarmSlider.SliderMode> {
        val modes = EnumSet.noneOf(PanelStateArmDisarmSlider.SliderMode::class.java)
        val panel = group.panel
        if (panel.state == Panel.State.Ready && group.isReadyToArm) {
            modes.add(PanelStateArmDisarmSlider.SliderMode.ARM_ALLOWED)
            val settings = group.armingInfo
            if (settings.isArmStayAllowed) {
                modes.add(PanelStateArmDisarmSlider.SliderMode.ARM_STAY_ALLOWED)
            }
        }
        return modes
    }

    /**
     * Returns the flag last reported through onDragging; it is false before any report.
     */
    fun isSliderEnabled(): Boolean {
        return sliderEnabled
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.panel_group_state, container, false)
    }

    /**
     * Registers for slider callbacks, marks the view as present, then replays stored state through
     * the normal update methods. viewCreated must be true before the replays, or each update would
     * return without drawing. A stored group is drawn last and so decides what stays on screen;
     * its redraw also clears the session and panel fields again.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
            .setSliderListener(this)
        viewCreated = true

        // The value is copied to a local because a mutable property cannot be smart-cast to
        // non-null.
        val sessionState = this.sessionState
        if (sessionState != null) {
            updateSession(sessionState, sessionDetail)
        }

        val panelState = this.panelState
        if (panelState != null) {
            updatePanelState(panelState)
        }

        val pendingGroup = this.pendingGroup
        if (pendingGroup != null) {
            updateGroup(pendingGroup)
        }
    }

    /**
     * Draws the session-level state over the whole status area, after storing the state and detail
     * so onViewCreated can replay them. The branches pick icon, caption, description and bottom
     * action; the slider is reset after the when.
     */
    fun updateSession(sessionState: SessionState, detail: ErrorCode?) {
        this.sessionState = sessionState
        this.sessionDetail = detail
        if (!viewCreated) {
            return
        }
        when (sessionState) {
            // All four states are drawn as a connection still being set up: a progress icon, the
            // server connection message and a hidden bottom board.
            SessionState.Unknown,
            SessionState.RefreshRequired,
            SessionState.Inconsistent,
            SessionState.Open -> {
                val icon = requireView().findViewById<ImageView>(ViewIds.panel_group_state_icon)
                // The animation is started only when none is attached, so repeated updates do not
                // restart it. Each cycle lasts 300 ms.
                if (icon.animation == null) {
                    val animation: Animation = NoOpAnimation()
                    animation.duration = 300
                    animation.repeatCount = Animation.INFINITE
                    animation.interpolator = AccelerateInterpolator()
                    animation.setAnimationListener(ConnectionProgressAnimationListener(icon))
                    icon.clearAnimation()
                    icon.startAnimation(animation)
                    icon.setImageResource(R.drawable.panel_connection_progress)
                }
                requireView().findViewById<TextView>(ViewIds.panel_group_state_caption)
                    .setText(R.string.top_title_state_connection_establishing)
                requireView().findViewById<TextView>(ViewIds.panel_group_state_caption).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.panel_group_state_time).visibility = View.GONE
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.black_main))
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                    .setText(R.string.progress_server_connection)
                requireView().findViewById<Button>(ViewIds.main_action_button).visibility = View.GONE
                requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view).visibility = View.GONE
            }
            // Connected has three outcomes, decided from SessionManager at call time. With an
            // active device, drawing is handed to updatePanelState with that device's state. A
            // user with no devices gets the activation-needed screen and the activate action.
            // Every other case, including no user, asks the user to choose a panel and hides the
            // bottom board.
            SessionState.Connected -> {
                val pickedPanel = SessionManager.instance.user?.activeDevice
                val user = SessionManager.instance.user
                if (pickedPanel != null) {
                    // updatePanelState clears sessionState and sessionDetail after drawing,
                    // undoing the assignments at the top of this method.
                    updatePanelState(user?.activeDevice!!.state)
                } else if (user != null && user.hasNoDevices()) {
                    // A user with no devices at all is sent to activation, with the same icon and
                    // caption as the ActivationRequired panel state.
                    val icon = requireView().findViewById<ImageView>(ViewIds.panel_group_state_icon)
                    icon.clearAnimation()
                    icon.setImageResource(R.drawable.panel_state_activation_needed)
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_caption)
                        .setText(R.string.top_title_state_activation_trouble)
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_caption).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_time).visibility = View.GONE
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.black_main))
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                        .setText(R.string.error_activation_required)
                    showActions(PanelAction.ACTION_ACTIVATE_PANEL)
                } else {
                    // Reached when there is no user, or the user has devices but none is active.
                    // Here the bottom board is hidden directly instead of through showActions.
                    val icon = requireView().findViewById<ImageView>(ViewIds.panel_group_state_icon)
                    icon.clearAnimation()
                    icon.setImageResource(R.drawable.panel_state_activation_needed)
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_caption)
                        .setText(R.string.top_title_state_choose_panel)
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_caption).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_time).visibility = View.GONE
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.black_main))
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                        .setText(R.string.text_panel_choose)
                    requireView().findViewById<Button>(ViewIds.main_action_button).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view).visibility = View.GONE
                }
            }
            // Interrupted is split by the detail. AUTHENTICATION_FAILED shows access denied with a
            // login action. Any other detail, for a user with no devices, asks for authentication
            // with a login action. Any other detail otherwise shows a connection problem with a
            // retry action. A null detail asks for authentication with a login action.
            SessionState.Interrupted -> {
                if (detail != null) {
                    if (detail == ErrorCode.AUTHENTICATION_FAILED) {
                        val icon = requireView().findViewById<ImageView>(ViewIds.panel_group_state_icon)
                        icon.clearAnimation()
                        icon.setImageResource(R.drawable.panel_state_incorrect_password)
                        requireView().findViewById<TextView>(ViewIds.panel_group_state_caption)
                            .setText(R.string.top_title_state_access_denied)
                        requireView().findViewById<TextView>(ViewIds.panel_group_state_caption).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(ViewIds.panel_group_state_time).visibility = View.GONE
                        requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                            .setTextColor(ContextCompat.getColor(requireContext(), R.color.black_main))
                        requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                            .setText(R.string.text_check_login_and_password)
                        showActions(PanelAction.ACTION_LOGIN)
                    } else {
                        // For errors other than AUTHENTICATION_FAILED, a user without devices sees
                        // the authentication-required message rather than a network problem.
                        val user = SessionManager.instance.user
                        if (user != null && user.hasNoDevices()) {
                            val icon = requireView().findViewById<ImageView>(ViewIds.panel_group_state_icon)
                            icon.clearAnimation()
                            icon.setImageResource(R.drawable.panel_state_incorrect_password)
                            requireView().findViewById<TextView>(ViewIds.panel_group_state_caption)
                                .setText(R.string.top_title_state_connection_establishing)
                            requireView().findViewById<TextView>(ViewIds.panel_group_state_caption).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(ViewIds.panel_group_state_time).visibility = View.GONE
                            requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                                .setTextColor(ContextCompat.getColor(requireContext(), R.color.black_main))
                            requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                                .setText(R.string.error_authentication_required)
                            showActions(PanelAction.ACTION_LOGIN)
                        } else {
                            val icon = requireView().findViewById<ImageView>(ViewIds.panel_group_state_icon)
                            icon.clearAnimation()
                            icon.setImageResource(R.drawable.panel_state_orange_house_no_connection_icon)
                            requireView().findViewById<TextView>(ViewIds.panel_group_state_caption)
                                .setText(R.string.top_title_state_connection_trouble)
                            requireView().findViewById<TextView>(ViewIds.panel_group_state_caption).visibility = View.VISIBLE
                            // The description depends on the device's network. An active,
                            // connected network means the server is unreachable; no active
                            // network, or a disconnected one, means there is no internet
                            // connection. activeNetworkInfo is null when no network is active.
                            val connectivityManager =
                                requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val activeNetworkInfo = connectivityManager.activeNetworkInfo
                            val descriptionTextId =
                                if (activeNetworkInfo != null && activeNetworkInfo.isConnected)
                                    R.string.text_server_no_connection
                                else
                                    R.string.error_no_internet_connection
                            if (descriptionTextId != 0) {
                                requireView().findViewById<TextView>(ViewIds.panel_group_state_time).visibility = View.GONE
                                requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility = View.VISIBLE
                                requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.black_main))
                                requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                                    .setText(descriptionTextId)
                            } else {
                                requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility = View.GONE
                            }
                            // Retry runs LoginTask again through DialogClickListener.
                            showActions(PanelAction.ACTION_RETRY)
                        }
                    }
                } else {
                    // A null detail is handled like a missing login: the authentication-required
                    // message and a login action.
                    val icon = requireView().findViewById<ImageView>(ViewIds.panel_group_state_icon)
                    icon.clearAnimation()
                    icon.setImageResource(R.drawable.panel_state_incorrect_password)
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_caption)
                        .setText(R.string.top_title_state_connection_establishing)
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_caption).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_time).visibility = View.GONE
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.black_main))
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                        .setText(R.string.error_authentication_required)
                    showActions(PanelAction.ACTION_LOGIN)
                }
            }
            // Expired shows the authentication message but calls no showActions, so the main
            // button and details view keep whatever the previous update left there.
            SessionState.Expired -> {
                val icon = requireView().findViewById<ImageView>(ViewIds.panel_group_state_icon)
                icon.clearAnimation()
                icon.setImageResource(R.drawable.panel_state_orange_house_no_connection_icon)
                requireView().findViewById<TextView>(ViewIds.panel_group_state_caption)
                    .setText(R.string.top_title_state_connection_establishing)
                requireView().findViewById<TextView>(ViewIds.panel_group_state_caption).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.panel_group_state_time).visibility = View.GONE
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.black_main))
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                    .setText(R.string.error_authentication_required)
            }
            else -> {
            }
        }
        // This reset sits outside the when, so it runs for every session state, including those
        // with no branch. The slider becomes orange, READY, with an empty mode set.
        requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
            .setSliderColor(PanelStateArmDisarmSlider.SliderColor.ORANGE)
        requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
            .setSliderState(PanelStateArmDisarmSlider.SliderState.READY)
        requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
            .setSliderMode(EnumSet.noneOf(PanelStateArmDisarmSlider.SliderMode::class.java))
    }

    /**
     * Draws the panel-level state after storing it for replay. Only three values draw anything.
     * AccessDenied offers the user code action, ActivationRequired offers activation, and the
     * Unknown screen depends on the stored session state. Every call that gets past the view check
     * ends by clearing the stored session state and detail, including calls whose state draws
     * nothing.
     */
    fun updatePanelState(panelState: Panel.State) {
        this.panelState = panelState
        if (!viewCreated) {
            return
        }
        when (panelState) {
            // Each drawing branch resets the slider to orange, READY with no modes, before it
            // chooses the bottom action.
            Panel.State.AccessDenied -> {
                val icon = requireView().findViewById<ImageView>(ViewIds.panel_group_state_icon)
                icon.clearAnimation()
                icon.setImageResource(R.drawable.panel_state_incorrect_password)
                requireView().findViewById<TextView>(ViewIds.panel_group_state_caption)
                    .setText(R.string.top_title_state_usercode_trouble)
                requireView().findViewById<TextView>(ViewIds.panel_group_state_caption).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.panel_group_state_time).visibility = View.GONE
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.black_main))
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                    .setText(R.string.error_usercode_required)
                requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
                    .setSliderColor(PanelStateArmDisarmSlider.SliderColor.ORANGE)
                requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
                    .setSliderState(PanelStateArmDisarmSlider.SliderState.READY)
                requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
                    .setSliderMode(EnumSet.noneOf(PanelStateArmDisarmSlider.SliderMode::class.java))
                showActions(PanelAction.ACTION_CHANGE_PANEL_USER_CODE)
            }
            // ActivationRequired uses the same icon and texts as the no-devices screen of
            // updateSession and offers the activate action.
            Panel.State.ActivationRequired -> {
                val icon = requireView().findViewById<ImageView>(ViewIds.panel_group_state_icon)
                icon.clearAnimation()
                icon.setImageResource(R.drawable.panel_state_activation_needed)
                requireView().findViewById<TextView>(ViewIds.panel_group_state_caption)
                    .setText(R.string.top_title_state_activation_trouble)
                requireView().findViewById<TextView>(ViewIds.panel_group_state_caption).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.panel_group_state_time).visibility = View.GONE
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.black_main))
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                    .setText(R.string.error_activation_required)
                requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
                    .setSliderColor(PanelStateArmDisarmSlider.SliderColor.ORANGE)
                requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
                    .setSliderState(PanelStateArmDisarmSlider.SliderState.READY)
                requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
                    .setSliderMode(EnumSet.noneOf(PanelStateArmDisarmSlider.SliderMode::class.java))
                showActions(PanelAction.ACTION_ACTIVATE_PANEL)
            }
            Panel.State.Unknown -> {
                // This reads the session state stored by an earlier updateSession; it is still set
                // because the clearing at the end of this method has not run yet. An Interrupted
                // session shows a connection problem with retry.
                if (sessionState == SessionState.Interrupted) {
                    val icon = requireView().findViewById<ImageView>(ViewIds.panel_group_state_icon)
                    icon.clearAnimation()
                    icon.setImageResource(R.drawable.panel_state_orange_house_no_connection_icon)
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_caption)
                        .setText(R.string.top_title_state_connection_trouble)
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_caption).visibility = View.VISIBLE
                    // Same network test as in updateSession: a connected network means the server
                    // is unreachable, otherwise there is no internet.
                    val connectivityManager =
                        requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val activeNetworkInfo = connectivityManager.activeNetworkInfo
                    val connectionTextId =
                        if (activeNetworkInfo != null && activeNetworkInfo.isConnected)
                            R.string.text_server_no_connection
                        else
                            R.string.error_no_internet_connection
                    if (connectionTextId != 0) {
                        requireView().findViewById<TextView>(ViewIds.panel_group_state_time).visibility = View.GONE
                        requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                            .setTextColor(ContextCompat.getColor(requireContext(), R.color.black_main))
                        requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                            .setText(connectionTextId)
                    } else {
                        requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility = View.GONE
                    }
                    showActions(PanelAction.ACTION_RETRY)
                } else {
                    // Any other session state, including none stored, shows the panel connection
                    // in progress with the bottom board hidden.
                    val icon = requireView().findViewById<ImageView>(ViewIds.panel_group_state_icon)
                    if (icon.animation == null) {
                        val animation: Animation = NoOpAnimation()
                        animation.duration = 300
                        animation.repeatCount = Animation.INFINITE
                        animation.interpolator = AccelerateInterpolator()
                        animation.setAnimationListener(ConnectionProgressAnimationListener(icon))
                        icon.clearAnimation()
                        icon.startAnimation(animation)
                        icon.setImageResource(R.drawable.panel_connection_progress)
                    }
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_caption)
                        .setText(R.string.top_title_state_connection_establishing)
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_caption).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_time).visibility = View.GONE
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.black_main))
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                        .setText(R.string.progress_panel_connection)
                    requireView().findViewById<Button>(ViewIds.main_action_button).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view).visibility = View.GONE
                }
                requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
                    .setSliderColor(PanelStateArmDisarmSlider.SliderColor.ORANGE)
                requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
                    .setSliderState(PanelStateArmDisarmSlider.SliderState.READY)
                requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
                    .setSliderMode(EnumSet.noneOf(PanelStateArmDisarmSlider.SliderMode::class.java))
            }
            else -> {
            }
        }
        // Clearing here means a later replay from onViewCreated draws this panel state rather than
        // the session. When called from the Connected branch of updateSession, it also drops the
        // state that call just stored.
        this.sessionState = null
        sessionDetail = null
    }

    /**
     * True while an Arm or ArmStay from onAction for this same group is outstanding: the panel
     * must still be Ready and its last task must not have Failed. On true, updateGroup returns
     * early and the screen keeps the bypass board or the previous drawing. Example: after a slide
     * to Arm, an update with the group still ready to arm is skipped. Once lastFailure becomes
     * Failed, the next update redraws the ready screen and clears sliderIntent.
     */
    private fun isArmPending(group: Group): Boolean {
        if ((sliderIntent == PanelStateArmDisarmSlider.SliderAction.Arm || sliderIntent == PanelStateArmDisarmSlider.SliderAction.ArmStay) && intentGroup == group) {
            val panel = group.panel
            if (panel.state == Panel.State.Ready
                && panel.lastFailure != TaskState.Failed
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Same test for Cancel. It is checked only in the exit-delay branch of updateGroup, where true
     * skips the whole redraw.
     */
    private fun isCancelPending(group: Group): Boolean {
        if (sliderIntent == PanelStateArmDisarmSlider.SliderAction.Cancel && intentGroup == group) {
            val panel = group.panel
            if (panel.state == Panel.State.Ready
                && panel.lastFailure != TaskState.Failed
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Same test for Disarm. It is checked only when the group is armed, not stay armed, not in
     * exit delay and not isDisarmedOnly; there, true skips the redraw.
     */
    private fun isDisarmPending(group: Group): Boolean {
        if (sliderIntent == PanelStateArmDisarmSlider.SliderAction.Disarm && intentGroup == group) {
            val panel = group.panel
            if (panel.state == Panel.State.Ready
                && panel.lastFailure != TaskState.Failed
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Receives a finished slider gesture, and does nothing until updateGroup has stored a group.
     * The action and group are recorded first, so the pending checks and the companion getters see
     * them. Arm and ArmStay with pending zones show a bypass confirmation instead of sending a
     * command. Without pending zones they call arm or armStay on the group directly. Cancel sends
     * nothing and redraws the group.
     */
    override fun onAction(intent: PanelStateArmDisarmSlider.SliderAction) {
        // With no stored group, the gesture is not recorded either, so sliderIntent and
        // intentGroup keep their earlier values.
        val group = pendingGroup ?: return
        sliderIntent = intent
        intentGroup = group
        when (intent) {
            PanelStateArmDisarmSlider.SliderAction.ArmStay -> {
                // Pending zones turn the gesture into a confirmation step. The board lists up to
                // detailLimit of them, deduplicated by id and sorted with SensorComparator. Its
                // button is wired to ArmDisarmClickListener, and the companion exposes the
                // recorded action and group for that listener.
                if (group.pendingZones.any()) {
                    val bypasses = group.pendingZones
                    if (bypasses.iterator().hasNext()) {
                        requireView().findViewById<Button>(ViewIds.main_action_button)
                            .visibility = View.GONE
                        requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view).visibility =
                            View.VISIBLE
                        requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view).setBackground(
                            ContextCompat.getDrawable(
                                requireContext(),
                                R.drawable.bottom_board_view_gray_background
                            )
                        )
                        requireView().findViewById<TextView>(ViewIds.panel_group_details_text).visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(ViewIds.panel_group_details_text)
                            .text = getString(R.string.title_violations_bypass)
                        requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_container)
                            .removeAllViews()
                        // keep only the first item per id
                        val seenZoneIds = HashSet<Any>()
                        val uniqueZones = ArrayList<Device>()
                        for (zone in bypasses) {
                            if (seenZoneIds.add(zone.id)) {
                                uniqueZones.add(zone)
                            }
                        }
                        // Only the first detailLimit rows after sorting are added; the rest of the
                        // pending zones are not shown.
                        for (zone in uniqueZones.sortedWith(
                            SensorComparator()
                        ).take(detailLimit)) {
                            requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_container)
                                .addView(createDetailItem(zone))
                        }
                        requireView().findViewById<Button>(ViewIds.panel_group_details_button)
                            .visibility = View.VISIBLE
                        requireView().findViewById<Button>(ViewIds.panel_group_details_button)
                            .text =
                            getString(R.string.title_event_dialog_bypass_confirm)
                        requireView().findViewById<Button>(ViewIds.panel_group_details_button)
                            .setOnClickListener(
                                ArmDisarmClickListener(this)
                            )
                        requireView().findViewById<TextView>(ViewIds.panel_group_details_description).visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(ViewIds.panel_group_details_description)
                            .setText(R.string.title_event_dialog_bypass_description)
                    }
                    // Returning without a command keeps sliderIntent at ArmStay. While the panel
                    // stays Ready with no failed task, isArmPending then makes later updateGroup
                    // calls that reach the ready-to-arm branch return early, so the confirmation
                    // stays on screen.
                    return
                }
                // Opcode 07 arms stay, with no zones here; ArmDisarmClickListener sends it with them (armStayWithBypass).
                group.armStay()
            }
            PanelStateArmDisarmSlider.SliderAction.Arm -> {
                // Same confirmation flow as ArmStay; the only difference is that the zones are
                // sorted with BypassComparator.
                if (group.pendingZones.any()) {
                    val bypasses = group.pendingZones
                    if (bypasses.iterator().hasNext()) {
                        requireView().findViewById<Button>(ViewIds.main_action_button)
                            .visibility = View.GONE
                        requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view).visibility =
                            View.VISIBLE
                        requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view).setBackground(
                            ContextCompat.getDrawable(
                                requireContext(),
                                R.drawable.bottom_board_view_gray_background
                            )
                        )
                        requireView().findViewById<TextView>(ViewIds.panel_group_details_text).visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(ViewIds.panel_group_details_text)
                            .text = getString(R.string.title_violations_bypass)
                        requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_container)
                            .removeAllViews()
                        val seenZoneIds = HashSet<Any>()
                        val uniqueZones = ArrayList<Device>()
                        for (zone in bypasses) {
                            if (seenZoneIds.add(zone.id)) {
                                uniqueZones.add(zone)
                            }
                        }
                        for (zone in uniqueZones.sortedWith(
                            BypassComparator()
                        ).take(detailLimit)) {
                            requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_container)
                                .addView(createDetailItem(zone))
                        }
                        requireView().findViewById<Button>(ViewIds.panel_group_details_button)
                            .visibility = View.VISIBLE
                        requireView().findViewById<Button>(ViewIds.panel_group_details_button)
                            .text =
                            getString(R.string.title_event_dialog_bypass_confirm)
                        requireView().findViewById<Button>(ViewIds.panel_group_details_button)
                            .setOnClickListener(
                                ArmDisarmClickListener(this)
                            )
                        requireView().findViewById<TextView>(ViewIds.panel_group_details_description).visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(ViewIds.panel_group_details_description)
                            .setText(R.string.title_event_dialog_bypass_description)
                    }
                    // As with ArmStay, the recorded Arm intent lets isArmPending keep the
                    // confirmation on screen.
                    return
                }
                group.arm()
            }
            PanelStateArmDisarmSlider.SliderAction.Disarm -> {
                // Disarm goes straight to disarm() with no bypass check.
                group.disarm()
            }
            // sliderIntent is now Cancel. updateGroup therefore returns early through
            // isCancelPending if the group is in exit delay and the panel is still Ready without a
            // failed task. Otherwise the group is redrawn from its current state.
            PanelStateArmDisarmSlider.SliderAction.Cancel -> {
                updateGroup(group)
            }
            else -> {
            }
        }
    }

    /**
     * Stores the flag the slider reports; isSliderEnabled returns it.
     */
    override fun onDragging(dragging: Boolean) {
        sliderEnabled = dragging
    }

    /**
     * Entry point for a group's state. The session and panel fields are dropped because a group
     * update supersedes them. The group is kept so onViewCreated and onAction can use it,
     * and nothing is drawn until the view exists.
     */
    fun updateGroup(group: Group) {
        sessionState = null
        sessionDetail = null
        panelState = null
        pendingGroup = group
        if (!viewCreated) {
            return
        }
        val panel = group.panel
        // A panel in Operate draws nothing here. The group is still stored, and the screen keeps
        // what was drawn before.
        if (panel.state == Panel.State.Operate) {
            return
        }
        // The group caption appears only when the panel has more than one group. With one group,
        // or a null group list, it is made INVISIBLE, which keeps its space.
        val groupTitle = panel.groups?.let { groups ->
            if (groups.size() > 1)
                PanelTextFormatter.groupCaption(requireContext(), group)
            else
                null
        }
        if (groupTitle != null) {
            requireView().findViewById<TextView>(ViewIds.panel_group_caption).text = groupTitle
            requireView().findViewById<TextView>(ViewIds.panel_group_caption).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(ViewIds.panel_group_caption).visibility = View.INVISIBLE
        }
        // Assigned on the exit-delay, isDisarmedOnly, not-ready and stay-armed paths and applied
        // once at the end. The armed and ready-to-arm paths set the slider state themselves and
        // return early.
        val sliderState: PanelStateArmDisarmSlider.SliderState
        // isInExitDelay is tested before every other group flag. A group in exit delay therefore
        // gets the blue ARM_DELAY slider with a countdown, unless a Cancel for it is pending, in
        // which case nothing is redrawn.
        if (group.isInExitDelay) {
            if (isCancelPending(group)) {
                return
            }
            val icon = requireView().findViewById<ImageView>(ViewIds.panel_group_state_icon)
            icon.clearAnimation()
            icon.setImageResource(R.drawable.panel_state_blue_house_icon)
            requireView().findViewById<TextView>(ViewIds.panel_group_state_caption)
                .setText(R.string.top_title_panel_state_group_armed)
            requireView().findViewById<TextView>(ViewIds.panel_group_state_caption).visibility = View.VISIBLE
            // When present, personEvent replaces the description with text from
            // PanelTextFormatter.actionDescription; when absent, the description is hidden.
            val personEvent = group.personEvent
            if (personEvent != null) {
                requireView().findViewById<TextView>(ViewIds.panel_group_state_time).visibility = View.GONE
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.black_main))
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description).text =
                    PanelTextFormatter.actionDescription(requireContext(), personEvent)
            } else {
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility = View.GONE
            }
            // With nothing bypassed, rows come from pending then output zones, on a gray board
            // sorted with ValueComparator. With bypassed zones, rows come from bypassed then
            // pending zones, on a yellow board sorted with ReversedValueComparator. The
            // concatenation order matters because the deduplication below keeps the first
            // occurrence. A zone that is both bypassed and pending therefore appears once, taken
            // from the bypassed list.
            val detailItems = if (group.bypassedZones.isEmpty()) group.pendingZones + group.outputZones else group.bypassedZones + group.pendingZones
            if (detailItems.iterator().hasNext()) {
                requireView().findViewById<Button>(ViewIds.main_action_button).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view)
                    .setBackground(
                        ContextCompat.getDrawable(
                            requireContext(),
                            if (group.bypassedZones.isEmpty()) R.drawable.bottom_board_view_gray_background
                            else R.drawable.bottom_board_view_yellow_background
                        )
                    )
                requireView().findViewById<TextView>(ViewIds.panel_group_details_text).visibility =
                    View.GONE
                requireView().findViewById<Button>(ViewIds.panel_group_details_button).visibility =
                    View.GONE
                requireView().findViewById<TextView>(ViewIds.panel_group_details_description).visibility =
                    View.GONE
                // The container is emptied before refilling, so rows from the previous update do
                // not remain below the new ones.
                requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_container)
                    .removeAllViews()
                // HashSet.add returns false for an id already seen, so only the first device per
                // id reaches uniqueZones.
                val seenZoneIds = HashSet<Any>()
                val uniqueZones = ArrayList<Device>()
                for (zone in detailItems) {
                    if (seenZoneIds.add(zone.id)) {
                        uniqueZones.add(zone)
                    }
                }
                val comparator: Comparator<Device> =
                    if (group.bypassedZones.isEmpty()) ValueComparator() else ReversedValueComparator()
                for (zone in uniqueZones.sortedWith(comparator).take(detailLimit)) {
                    requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_container)
                        .addView(createDetailItem(zone))
                }
            } else {
                requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_container)
                    .removeAllViews()
                requireView().findViewById<Button>(ViewIds.main_action_button).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view).visibility =
                    View.GONE
            }
            val settings = group.armingInfo
            // The countdown is two less than the configured exit time; an exitTime of 30 gives 28.
            val countdown = settings.exitTime - 2
            requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
                .setSliderCountdown(countdown)
            requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
                .setSliderColor(PanelStateArmDisarmSlider.SliderColor.BLUE)
            sliderState = PanelStateArmDisarmSlider.SliderState.ARM_DELAY
        } else if (group.isDisarmedOnly) {
            val iconId =
                if (group.isAlarmed) R.drawable.panel_state_green_house_night_icon else R.drawable.panel_state_green_house_lock_icon
            val icon = requireView().findViewById<ImageView>(ViewIds.panel_group_state_icon)
            if (iconId == R.drawable.panel_connection_progress && icon.animation == null) {
                val animation: Animation = NoOpAnimation()
                animation.duration = 300
                animation.repeatCount = Animation.INFINITE
                animation.interpolator = AccelerateInterpolator()
                animation.setAnimationListener(ConnectionProgressAnimationListener(icon))
                icon.clearAnimation()
                icon.startAnimation(animation)
                icon.setImageResource(R.drawable.panel_connection_progress)
            } else if (iconId != R.drawable.panel_connection_progress) {
                icon.clearAnimation()
                icon.setImageResource(iconId)
            }
            requireView().findViewById<TextView>(ViewIds.panel_group_state_caption)
                .setText(R.string.top_title_panel_state_group_armed)
            requireView().findViewById<TextView>(ViewIds.panel_group_state_caption).visibility =
                View.VISIBLE
            val personEvent = group.personEvent
            if (personEvent != null) {
                requireView().findViewById<TextView>(ViewIds.panel_group_state_time).visibility =
                    View.GONE
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.black_main))
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description).text =
                    PanelTextFormatter.actionDescription(requireContext(), personEvent)
            } else {
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility = View.GONE
            }
            val detailItems = if (group.bypassedZones.isEmpty()) group.pendingZones + group.outputZones else group.bypassedZones + group.pendingZones
            if (detailItems.iterator().hasNext()) {
                requireView().findViewById<Button>(ViewIds.main_action_button).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view)
                    .setBackground(
                        ContextCompat.getDrawable(
                            requireContext(),
                            if (group.bypassedZones.isEmpty()) R.drawable.bottom_board_view_gray_background
                            else R.drawable.bottom_board_view_yellow_background
                        )
                    )
                requireView().findViewById<TextView>(ViewIds.panel_group_details_text).visibility =
                    View.GONE
                requireView().findViewById<Button>(ViewIds.panel_group_details_button).visibility =
                    View.GONE
                requireView().findViewById<TextView>(ViewIds.panel_group_details_description).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_container)
                    .removeAllViews()
                val seenZoneIds = HashSet<Any>()
                val uniqueZones = ArrayList<Device>()
                for (zone in detailItems) {
                    if (seenZoneIds.add(zone.id)) {
                        uniqueZones.add(zone)
                    }
                }
                val comparator: Comparator<Device> =
                    if (group.bypassedZones.isEmpty()) WeightComparator() else ReversedOrderComparator()
                for (zone in uniqueZones.sortedWith(comparator).take(detailLimit)) {
                    requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_container)
                        .addView(createDetailItem(zone))
                }
            } else {
                requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_container)
                    .removeAllViews()
                requireView().findViewById<Button>(ViewIds.main_action_button).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view).visibility =
                    View.GONE
            }
            val settings = group.armingInfo
            val countdown = settings.entryTime - 2
            requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
                .setSliderCountdown(countdown)
            requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
                .setSliderColor(PanelStateArmDisarmSlider.SliderColor.GREEN)
            sliderState = PanelStateArmDisarmSlider.SliderState.DISARM_DELAY
        } else if (!group.isStayArmed) {
            // Armed: skipped entirely while a Disarm for this group is pending. Otherwise it shows
            // an icon chosen by isAlarmed and rows sorted with ArmedWarningComparator or
            // ReversedRankComparator, by the same bypass rule as above. The slider turns green,
            // ARMED_STAY when isAlarmed and ARMED otherwise. Slider modes and countdown are left
            // as they were.
            if (group.isArmed) {
                if (isDisarmPending(group)) {
                    return
                }
                val iconId =
                    if (group.isAlarmed) R.drawable.panel_state_green_house_night_icon else R.drawable.panel_state_green_house_lock_icon
                val icon = requireView().findViewById<ImageView>(ViewIds.panel_group_state_icon)
                if (iconId == R.drawable.panel_connection_progress && icon.animation == null) {
                    val animation: Animation = NoOpAnimation()
                    animation.duration = 300
                    animation.repeatCount = Animation.INFINITE
                    animation.interpolator = AccelerateInterpolator()
                    animation.setAnimationListener(ConnectionProgressAnimationListener(icon))
                    icon.clearAnimation()
                    icon.startAnimation(animation)
                    icon.setImageResource(R.drawable.panel_connection_progress)
                } else if (iconId != R.drawable.panel_connection_progress) {
                    icon.clearAnimation()
                    icon.setImageResource(iconId)
                }
                requireView().findViewById<TextView>(ViewIds.panel_group_state_caption)
                    .setText(R.string.top_title_panel_state_group_armed)
                requireView().findViewById<TextView>(ViewIds.panel_group_state_caption).visibility =
                    View.VISIBLE
                val personEvent = group.personEvent
                if (personEvent != null) {
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_time).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.black_main))
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_description).text =
                        PanelTextFormatter.actionDescription(requireContext(), personEvent)
                } else {
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility = View.GONE
                }
                val detailItems = if (group.bypassedZones.isEmpty()) group.pendingZones + group.outputZones else group.bypassedZones + group.pendingZones
                if (detailItems.iterator().hasNext()) {
                    requireView().findViewById<Button>(ViewIds.main_action_button).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view).visibility =
                        View.VISIBLE
                    requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view)
                        .setBackground(
                            ContextCompat.getDrawable(
                                requireContext(),
                                if (group.bypassedZones.isEmpty()) R.drawable.bottom_board_view_gray_background
                                else R.drawable.bottom_board_view_yellow_background
                            )
                        )
                    requireView().findViewById<TextView>(ViewIds.panel_group_details_text).visibility =
                        View.GONE
                    requireView().findViewById<Button>(ViewIds.panel_group_details_button)
                        .visibility = View.GONE
                    requireView().findViewById<TextView>(ViewIds.panel_group_details_description).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_container)
                        .removeAllViews()
                    val seenZoneIds = HashSet<Any>()
                    val uniqueZones = ArrayList<Device>()
                    for (zone in detailItems) {
                        if (seenZoneIds.add(zone.id)) {
                            uniqueZones.add(zone)
                        }
                    }
                    val comparator: Comparator<Device> =
                        if (group.bypassedZones.isEmpty()) ArmedWarningComparator() else ReversedRankComparator()
                    for (zone in uniqueZones.sortedWith(comparator).take(detailLimit)) {
                        requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_container)
                            .addView(createDetailItem(zone))
                    }
                } else {
                    requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_container)
                        .removeAllViews()
                    requireView().findViewById<Button>(ViewIds.main_action_button).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view).visibility =
                        View.GONE
                }
                requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
                    .setSliderColor(PanelStateArmDisarmSlider.SliderColor.GREEN)
                val armedState =
                    if (group.isAlarmed) PanelStateArmDisarmSlider.SliderState.ARMED_STAY else PanelStateArmDisarmSlider.SliderState.ARMED
                requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
                    .setSliderState(armedState)
                // Clearing the intent ends any outstanding Arm or ArmStay, so later updates redraw
                // normally.
                sliderIntent = null
                return
            }
            // Ready to arm: skipped while an Arm or ArmStay for this group is pending, which keeps
            // a bypass confirmation from onAction on screen. Otherwise it shows the blue disarmed
            // screen and the collectSliderModes result on a blue READY slider.
            if (group.isReadyToArm) {
                if (isArmPending(group)) {
                    return
                }
                val icon = requireView().findViewById<ImageView>(ViewIds.panel_group_state_icon)
                icon.clearAnimation()
                icon.setImageResource(R.drawable.panel_state_blue_house_icon)
                requireView().findViewById<TextView>(ViewIds.panel_group_state_caption)
                    .setText(R.string.top_title_panel_state_group_disarmed)
                requireView().findViewById<TextView>(ViewIds.panel_group_state_caption).visibility =
                    View.VISIBLE
                val personEvent = group.personEvent
                if (personEvent != null) {
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_time).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.black_main))
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_description).text =
                        PanelTextFormatter.actionDescription(requireContext(), personEvent)
                } else {
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility = View.GONE
                }
                // Only output zones and alarmZonesOnly are listed here, on a gray board sorted
                // with ReadyWarningComparator; pending and bypassed zones are not.
                val detailItems = group.outputZones + group.alarmZonesOnly
                if (detailItems.iterator().hasNext()) {
                    requireView().findViewById<Button>(ViewIds.main_action_button).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view).visibility =
                        View.VISIBLE
                    requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view)
                        .setBackground(
                            ContextCompat.getDrawable(
                                requireContext(),
                                R.drawable.bottom_board_view_gray_background
                            )
                        )
                    requireView().findViewById<TextView>(ViewIds.panel_group_details_text).visibility =
                        View.GONE
                    requireView().findViewById<Button>(ViewIds.panel_group_details_button).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(ViewIds.panel_group_details_description).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_container)
                        .removeAllViews()
                    val seenZoneIds = HashSet<Any>()
                    val uniqueZones = ArrayList<Device>()
                    for (zone in detailItems) {
                        if (seenZoneIds.add(zone.id)) {
                            uniqueZones.add(zone)
                        }
                    }
                    for (zone in uniqueZones.sortedWith(ReadyWarningComparator()).take(detailLimit)) {
                        requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_container)
                            .addView(createDetailItem(zone))
                    }
                } else {
                    requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_container)
                        .removeAllViews()
                    requireView().findViewById<Button>(ViewIds.main_action_button).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view).visibility =
                        View.GONE
                }
                val modes = collectSliderModes(group)
                requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
                    .setSliderMode(modes)
                requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
                    .setSliderColor(PanelStateArmDisarmSlider.SliderColor.BLUE)
                requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
                    .setSliderState(PanelStateArmDisarmSlider.SliderState.READY)
                // Clearing the intent means an earlier Disarm or Cancel for this group no longer
                // holds later updates back.
                sliderIntent = null
                return
            }
            // Disarmed but not ready to arm: orange icon and slider, with a yellow board titled
            // with the violations message. collectSliderModes returns an empty set for a group
            // that is not ready to arm, so the slider offers no modes here.
            val icon = requireView().findViewById<ImageView>(ViewIds.panel_group_state_icon)
            icon.clearAnimation()
            icon.setImageResource(R.drawable.panel_state_orange_house_icon)
            requireView().findViewById<TextView>(ViewIds.panel_group_state_caption)
                .setText(R.string.top_title_panel_state_group_disarmed)
            requireView().findViewById<TextView>(ViewIds.panel_group_state_caption).visibility =
                View.VISIBLE
            // Bypassed zones come first, so for a duplicate id the bypassed copy is the one kept;
            // rows are then sorted with RankComparator.
            val detailItems = group.bypassedZones + (group.alarmZonesOnly + group.pendingZones)
            if (detailItems.iterator().hasNext()) {
                requireView().findViewById<Button>(ViewIds.main_action_button).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view)
                    .setBackground(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.bottom_board_view_yellow_background
                        )
                    )
                requireView().findViewById<TextView>(ViewIds.panel_group_details_text).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.panel_group_details_text).text =
                    requireContext().getString(R.string.title_violations_not_empty)
                requireView().findViewById<Button>(ViewIds.panel_group_details_button).visibility =
                    View.GONE
                requireView().findViewById<TextView>(ViewIds.panel_group_details_description).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_container)
                    .removeAllViews()
                val seenZoneIds = HashSet<Any>()
                val uniqueZones = ArrayList<Device>()
                for (zone in detailItems) {
                    if (seenZoneIds.add(zone.id)) {
                        uniqueZones.add(zone)
                    }
                }
                for (zone in uniqueZones.sortedWith(RankComparator()).take(detailLimit)) {
                    requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_container)
                        .addView(createDetailItem(zone))
                }
            } else {
                requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_container)
                    .removeAllViews()
                requireView().findViewById<Button>(ViewIds.main_action_button).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view).visibility =
                    View.GONE
            }
            val personEvent = group.personEvent
            if (personEvent != null) {
                requireView().findViewById<TextView>(ViewIds.panel_group_state_time).visibility =
                    View.GONE
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.black_main))
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description).text =
                    PanelTextFormatter.actionDescription(requireContext(), personEvent)
            } else {
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility = View.GONE
            }
            val modes = collectSliderModes(group)
            requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
                .setSliderMode(modes)
            requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
                .setSliderColor(PanelStateArmDisarmSlider.SliderColor.ORANGE)
            sliderState = PanelStateArmDisarmSlider.SliderState.READY
        } else {
            val alarmType = group.alarmType
            when (alarmType) {
                Zone.ZoneType.Fire24 -> {
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_caption)
                        .setText(R.string.top_title_panel_state_fire)
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_caption).visibility =
                        View.VISIBLE
                    val icon = requireView().findViewById<ImageView>(ViewIds.panel_group_state_icon)
                    icon.clearAnimation()
                    icon.setImageResource(R.drawable.panel_state_red_house_fire_icon)
                }
                Zone.ZoneType.Panic24Silent -> {
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_caption)
                        .setText(R.string.top_title_panel_state_alarm_silent)
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_caption).visibility =
                        View.VISIBLE
                    val icon = requireView().findViewById<ImageView>(ViewIds.panel_group_state_icon)
                    icon.clearAnimation()
                    icon.setImageResource(R.drawable.panel_state_red_house_alarm_icon)
                    val duressText: String? = getString(R.string.top_title_panel_state_group_disarmed_duress)
                    if (duressText != null) {
                        requireView().findViewById<Button>(ViewIds.main_action_button).visibility =
                            View.GONE
                        requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view).visibility =
                            View.VISIBLE
                        requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view)
                            .setBackground(
                                ContextCompat.getDrawable(
                                    requireContext(),
                                    R.drawable.bottom_board_view_red_background
                                )
                            )
                        requireView().findViewById<TextView>(ViewIds.panel_group_details_text).visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(ViewIds.panel_group_details_text).text =
                            duressText
                        requireView().findViewById<Button>(ViewIds.panel_group_details_button).visibility =
                            View.GONE
                        requireView().findViewById<TextView>(ViewIds.panel_group_details_description).visibility =
                            View.GONE
                    }
                }
                Zone.ZoneType.WaterLeakage24 -> {
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_caption)
                        .setText(R.string.top_title_panel_state_flood)
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_caption).visibility =
                        View.VISIBLE
                    val icon = requireView().findViewById<ImageView>(ViewIds.panel_group_state_icon)
                    icon.clearAnimation()
                    icon.setImageResource(R.drawable.panel_state_red_house_flood_icon)
                }
                else -> {
                    val captionTextId = when (alarmType) {
                        Zone.ZoneType.Gas24 -> R.string.top_title_panel_state_alarm_gas
                        Zone.ZoneType.HourSafe24 -> R.string.top_title_panel_state_alarm_24x
                        Zone.ZoneType.Refrigeration24 -> R.string.top_title_panel_state_alarm_refrigeration
                        Zone.ZoneType.HighTemperature24 -> R.string.top_title_panel_state_alarm_high_temperature
                        Zone.ZoneType.Medical24 -> R.string.top_title_panel_state_alarm_medical
                        else -> R.string.top_title_panel_state_alarm
                    }
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_caption)
                        .setText(captionTextId)
                    requireView().findViewById<TextView>(ViewIds.panel_group_state_caption).visibility =
                        View.VISIBLE
                    val icon = requireView().findViewById<ImageView>(ViewIds.panel_group_state_icon)
                    icon.clearAnimation()
                    icon.setImageResource(R.drawable.panel_state_red_house_alarm_icon)
                }
            }
            // Rows come from alarmZones plus bypassedZones. Only when both are empty do they fall
            // back to alarmZonesOnly plus outputZones. Rows go on a red board, sorted with
            // PanelComparator.
            var alarmItems = group.alarmZones + group.bypassedZones
            if (alarmItems.isEmpty()) {
                alarmItems = group.alarmZonesOnly + group.outputZones
            }
            if (alarmItems.iterator().hasNext()) {
                requireView().findViewById<Button>(ViewIds.main_action_button).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view)
                    .setBackground(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.bottom_board_view_red_background
                        )
                    )
                requireView().findViewById<TextView>(ViewIds.panel_group_details_text).visibility =
                    View.GONE
                requireView().findViewById<Button>(ViewIds.panel_group_details_button).visibility =
                    View.GONE
                requireView().findViewById<TextView>(ViewIds.panel_group_details_description).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_container)
                    .removeAllViews()
                val seenZoneIds = HashSet<Any>()
                val uniqueZones = ArrayList<Device>()
                for (zone in alarmItems) {
                    if (seenZoneIds.add(zone.id)) {
                        uniqueZones.add(zone)
                    }
                }
                // showTime is true here, so each row also shows the zone's own time when it has
                // one.
                for (zone in uniqueZones.sortedWith(PanelComparator()).take(detailLimit)) {
                    requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_container)
                        .addView(createDetailItem(zone, true))
                }
                // The camera lookup uses the id of the first zone in alarmItems in concatenation
                // order, not the first row shown after sorting. A found camera adds a video button
                // wired to VideoClickListener, and the repository is closed right after the
                // lookup.
                if (alarmItems.iterator().hasNext()) {
                    val repo = CameraRepository(requireContext())
                    val firstCamera = repo.getFirstCameraOfZone(alarmItems.iterator().next().id)
                    if (firstCamera != null) {
                        requireView().findViewById<Button>(ViewIds.panel_group_details_button)
                            .visibility = View.VISIBLE
                        requireView().findViewById<Button>(ViewIds.panel_group_details_button)
                            .setText(R.string.title_bottom_board_video_action)
                        requireView().findViewById<Button>(ViewIds.panel_group_details_button)
                            .setOnClickListener(VideoClickListener(
                                this,
                                firstCamera
                            ))
                    }
                    repo.close()
                }
            } else {
                requireView().findViewById<Button>(ViewIds.main_action_button).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_view).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(ViewIds.panel_group_details_container)
                    .removeAllViews()
            }
            val eventTime = group.timestamp
            if (eventTime != null) {
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility = View.GONE
                requireView().findViewById<TextView>(ViewIds.panel_group_state_time).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.panel_group_state_time).text = PanelTextFormatter.formatTime(eventTime)
            } else {
                requireView().findViewById<TextView>(ViewIds.panel_group_state_time).visibility = View.GONE
            }
            // The description states whether the group is armed, using the same captions as the
            // armed and disarmed screens.
            val isArmed = group.isArmed
            requireView().findViewById<TextView>(ViewIds.panel_group_state_description).visibility = View.VISIBLE
            if (isArmed) {
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                    .setText(R.string.top_title_panel_state_group_armed)
            } else {
                requireView().findViewById<TextView>(ViewIds.panel_group_state_description)
                    .setText(R.string.top_title_panel_state_group_disarmed)
            }
            // The red slider gets the collectSliderModes result. Its state is ARMED_STAY when
            // isAlarmed, otherwise ARMED when isArmed, otherwise READY.
            val modes = collectSliderModes(group)
            requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
                .setSliderMode(modes)
            requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
                .setSliderColor(PanelStateArmDisarmSlider.SliderColor.RED)
            sliderState = if (group.isAlarmed)
                PanelStateArmDisarmSlider.SliderState.ARMED_STAY
            else if (group.isArmed)
                PanelStateArmDisarmSlider.SliderState.ARMED
            else
                PanelStateArmDisarmSlider.SliderState.READY
        }
        // Applies the state chosen by whichever branch did not return early.
        requireView().findViewById<PanelStateArmDisarmSlider>(ViewIds.panel_group_arm_disarm_slider)
            .setSliderState(sliderState)
    }

    // Static access for ArmDisarmClickListener (Java)
    companion object {
        /**
         * Both getters read the private fields at call time, so they reflect the most recent
         * onAction or the clearing done in updateGroup.
         */
        @JvmStatic fun getIntentGroup(fragment: PanelGroupStateFragment) = fragment.intentGroup
        @JvmStatic fun getSliderIntent(fragment: PanelGroupStateFragment) = fragment.sliderIntent
        /**
         * The parameter type Nothing? admits only null, so this helper can only hide the main
         * button and the details view.
         */
        @JvmStatic fun showActions(fragment: PanelGroupStateFragment, action: Nothing?) = fragment.showActions(action)
    }
}
