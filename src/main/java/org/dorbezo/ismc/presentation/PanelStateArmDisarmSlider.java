/*
 * Runs a draggable arm/disarm slider whose thumb moves between two marker views, with its x mapped
 * onto a 0..1000 scale. On release, evaluatePosition picks an action from the current state and
 * the enabled modes and snaps the thumb. dispatchAction then shows a waiting view with dragging
 * off, reports the action and schedules a 15 second timeout on SliderHandler. setSliderState
 * clears that timeout and calls refresh, which sets the resting position and the child views for
 * the state; if no state arrives, the timeout resets to READY. A ThumbProgress ring spins while an
 * action waits and counts down in the delay states.
 */
package org.dorbezo.ismc.presentation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.EnumSet;
import java.util.HashMap;

import app.client.core.ViewIds;
import org.dorbezo.ismc.R;

/**
 * Acts as the thumb's touch listener and as its own one-shot global layout listener.
 */
public final class PanelStateArmDisarmSlider extends RelativeLayout implements View.OnTouchListener,
        ViewTreeObserver.OnGlobalLayoutListener {

    public PanelStateArmDisarmSlider(Context context) {
        super(context);
        initViews(context);
    }


    public PanelStateArmDisarmSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Thumb x minus the finger's raw x at ACTION_DOWN, so the thumb follows the finger's travel
     * without jumping; e.g. thumb at 400 and finger at 430 give -30.
     */
    private float dragOffset;
    /**
     * Last thumb x requested while dragging, already clamped to the marker x range.
     */
    private float dragPosition;
    /**
     * Edges that may arm from READY; an empty set means no release arms and the mode icons stay
     * dimmed.
     */
    private EnumSet<SliderMode> modes = EnumSet.noneOf(SliderMode.class);
    /**
     * Written by setSliderState, or by the timeout through assignState; refresh, evaluatePosition
     * and updateVisuals all switch on it.
     */
    private SliderState state = SliderState.READY;
    // Thumb position on a 0..1000 scale between the left and right markers
    private int thumbPosition = 500;
    /**
     * Seconds for the countdown ring in ARM_DELAY and DISARM_DELAY; zero makes the ring spin
     * instead of count.
     */
    private int countdownSeconds;
    /**
     * Read by setSliderColor and by each new ThumbProgress to pick drawables.
     */
    private SliderColor color = SliderColor.ORANGE;
    /**
     * Cleared on detach, so nothing is reported afterwards.
     */
    private SliderListener sliderListener;
    /**
     * The one active ring, or null; setProgress and setProgressCountdown replace it, and attach
     * and detach resume and pause its posts.
     */
    private ThumbProgress progressTask;
    /**
     * Main-looper handler whose message 0 is the 15 second timeout after an action.
     */
    private final Handler handler = new SliderHandler(this, Looper.getMainLooper());

    // Maps a thumb x coordinate to the 0..1000 slider scale
    private final int offsetToPosition(float offset) {
        // Inverse of getThumbX: with the left marker at x 100 and the right at 900, a thumb at 860
        // gives 760 * 1000 / 800 = 950; the int cast truncates toward zero.
        View rightMarker = findView(ViewIds.thumb_right_position_marker);
        float rightMarkerX = rightMarker.getX();
        View leftMarker = findView(ViewIds.thumb_left_position_marker);
        return (int) ((offset - leftMarker.getX()) * 1000 / (rightMarkerX - leftMarker.getX()));
    }


    /**
     * Decides on release. An edge past the 100 or 900 threshold that the current state allows sets
     * thumbPosition to that edge and dispatches an action; otherwise thumbPosition keeps or gets
     * the resting place and nothing is reported. state itself is not changed here.
     */
    private final void evaluatePosition(int position) {
        SliderAction action;
        switch (state) {
            case READY:
                // With stay allowed the left edge (below 100) arms stay, and with arm allowed too the
                // right edge (above 900) arms. Anything else snaps to the centre.
                if (modes.contains(SliderMode.ARM_STAY_ALLOWED)) {
                    if (position < 100) {
                        thumbPosition = 0;
                        action = SliderAction.ArmStay;
                    } else if (position > 900 && modes.contains(SliderMode.ARM_ALLOWED)) {
                        thumbPosition = 1000;
                        action = SliderAction.Arm;
                    } else {
                        thumbPosition = 500;
                        return;
                    }
                } else if (modes.contains(SliderMode.ARM_ALLOWED)) {
                    // Arm only: a release between 500 and 900 returns without touching
                    // thumbPosition, so the thumb snaps back to whatever it already held (500
                    // after refresh in READY).
                    if (position > 500) {
                        if (position > 900) {
                            thumbPosition = 1000;
                            action = SliderAction.Arm;
                        } else {
                            return;
                        }
                    } else {
                        thumbPosition = 500;
                        return;
                    }
                } else {
                    thumbPosition = 500;
                    return;
                }
                break;
            // Armed stay rests at the left edge; only a release past 900 on the right disarms.
            case ARMED_STAY:
                if (position > 900) {
                    thumbPosition = 1000;
                    action = SliderAction.Disarm;
                } else {
                    thumbPosition = 0;
                    return;
                }
                break;
            // These states rest at the right edge and disarm by a release below 100 on the left;
            // e.g. position 80 gives Disarm, while 150 snaps back to 1000.
            case ARM_DELAY:
            case DISARM_DELAY:
            case ARMED:
                if (position < 100) {
                    thumbPosition = 0;
                    action = SliderAction.Disarm;
                } else {
                    thumbPosition = 1000;
                    return;
                }
                break;
            default:
                return;
        }
        // Reached only after an action was chosen, since every no-action branch returns above.
        dispatchAction(action);
    }

    private final boolean getProgress() {
        return false;
    }

    /**
     * true starts a spinning ring only when no ring exists, so a running countdown ring is kept;
     * false stops and drops the current ring.
     */
    private final void setProgress(boolean value) {
        if (!value) {
            ThumbProgress thumbProgress = progressTask;
            if (thumbProgress != null) {
                thumbProgress.stop();
                progressTask = null;
            }
        } else if (progressTask == null) {
            progressTask = new ThumbProgress(0);
        }
    }

    private final int getProgressCountdown() {
        return 0;
    }


    /**
     * Replaces a spinning ring with a new one for the given seconds but keeps any running
     * countdown ring as it is, so a new value shows only after that ring has been stopped. A
     * countdown of 0 builds a spinning ring, which the next call replaces again.
     */
    private final void setProgressCountdown(int countdown) {
        ThumbProgress thumbProgress = progressTask;
        if (thumbProgress != null && thumbProgress.isIndeterminate()) {
            if (thumbProgress != null) {
                thumbProgress.stop();
            }
            progressTask = null;
        }
        if (progressTask == null) {
            progressTask = new ThumbProgress(countdown);
        }
    }

    /**
     * Inflates the children into this layout, makes this the thumb's touch listener and waits for
     * the first layout, when the markers have their real x, to place the thumb.
     */
    private void initViews(Context context) {
        inflate(context, R.layout.panel_arm_disarm_slider, this);
        findView(ViewIds.thumb).setOnTouchListener(this);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Arm, ArmStay and Disarm each restart the 15 second timeout and switch to a waiting view with
     * no touch listener; Cancel has no case and is only reported. The listener is told last, after
     * the views are updated.
     */
    final void dispatchAction(SliderAction action) {
        switch (action) {
            case Disarm:
                // Message 0 resets the slider if the state does not change within 15 seconds
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 15000L);
                // From ARMED_STAY the thumb was dragged to the right edge, so the waiting text
                // sits on the right; from the other states it went left.
                if (state == SliderState.ARMED_STAY) {
                    showArmedStayDisarming();
                    break;
                } else {
                    showDisarming();
                    break;
                }
            case Arm:
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 15000L);
                showArmReady();
                break;
            case ArmStay:
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 15000L);
                showArmStayReady();
                break;
        }
        SliderListener listener = sliderListener;
        if (listener != null) {
            listener.onAction(action);
        }
    }

    /**
     * Maps thumbPosition to pixels as left x + position * (right x - left x) / 1000; e.g. markers
     * at 100 and 900 with position 500 give 500. Marker x values are only meaningful after layout,
     * hence the refresh in onGlobalLayout.
     */
    private final float getThumbX() {
        float position = thumbPosition;
        View rightMarker = findView(ViewIds.thumb_right_position_marker);
        float rightMarkerX = rightMarker.getX();
        View leftMarker = findView(ViewIds.thumb_left_position_marker);
        return leftMarker.getX() + ((position * (rightMarkerX - leftMarker.getX())) / ((float) 1000));
    }

    /**
     * Linear share of position along from..to, not clamped: fraction(500, 750, 1000) is 2, so
     * callers get values outside 0..1.
     */
    private final float fraction(int from, int to, int position) {
        return ((float) (position - from)) / ((float) (to - from));
    }

    /**
     * Sets state without clearing the timeout or redrawing; the caller must call refresh
     * afterwards, as SliderHandler does.
     */
    final void assignState(SliderState newState) {
        state = newState;
    }

    /**
     * Puts thumbPosition at the resting place of the current state, sets the child views for it
     * and moves the thumb with setX, without animation. Each show method called here re-attaches
     * the touch listener that a waiting view removed.
     */
    final void refresh() {
        switch (state) {
            case READY:
                thumbPosition = 500;
                showReadyState();
                break;
            case ARM_DELAY:
                thumbPosition = 1000;
                showArmDelay();
                break;
            case DISARM_DELAY:
                thumbPosition = 1000;
                showDisarmDelay();
                break;
            case ARMED:
                thumbPosition = 1000;
                showArmedState();
                break;
            case ARMED_STAY:
                thumbPosition = 0;
                showArmedStayState();
                break;
        }
        View thumb = findView(ViewIds.thumb);
        thumb.setX(getThumbX());
    }

    /**
     * Fades icons and labels while dragging from a signed alpha that is 1 at the resting place, 0
     * a quarter (READY) or half (other states) of the track away, and negative beyond. A negative
     * alpha means the thumb is near a target edge, and that side's label is shown at the absolute
     * value.
     */
    private final void updateVisuals(int position) {
        float alpha;
        switch (state) {
            case READY:
                // E.g. position 900 gives 1 - 400 / 250 = -0.6, and position 300 gives 50 / 250 =
                // 0.2.
                alpha = position >= 500 ? 1.0f - fraction(500, 750, position) : fraction(250, 500, position);
                break;
            case ARM_DELAY:
            case DISARM_DELAY:
            case ARMED:
                // 1 at the right edge, 0 at the centre, -1 at the left edge.
                alpha = fraction(500, 1000, position);
                break;
            case ARMED_STAY:
                // 1 at the left edge, 0 at the centre, -1 at the right edge.
                alpha = 1.0f - fraction(0, 500, position);
                break;
            default:
                throw new IllegalStateException();
        }
        TextView textView;
        switch (state) {
            case READY:
                // Past a quarter of the track the side is chosen by the thumb's x against the
                // centre marker, not by position, and a side whose mode is not enabled shows its
                // label dimmed to 0.15.
                if (alpha < 0) {
                    View thumb = findView(ViewIds.thumb);
                    float labelAlpha;
                    if (thumb.getX() > findView(ViewIds.thumb_center_position_marker).getX()) {

                        textView = (TextView) findView(ViewIds.right_state_status_text);
                        textView.setVisibility(View.VISIBLE);
                        ((TextView) findView(ViewIds.right_state_status_text)).setText(R.string.title_slider_arm);

                        if (this.modes.contains(SliderMode.ARM_ALLOWED)) {
                            textView = (TextView) findView(ViewIds.right_state_status_text);
                            labelAlpha = Math.abs(alpha);
                        } else {
                            textView = (TextView) findView(ViewIds.right_state_status_text);
                            labelAlpha = 0.15f;
                        }
                    }  else {

                        textView = (TextView) findView(ViewIds.left_state_status_text);
                        textView.setVisibility(View.VISIBLE);
                        ((TextView) findView(ViewIds.left_state_status_text)).setText(R.string.title_slider_stay);


                        if (this.modes.contains(SliderMode.ARM_STAY_ALLOWED)) {
                            textView = (TextView) findView(ViewIds.left_state_status_text);
                            labelAlpha = Math.abs(alpha);
                        } else {
                            textView = (TextView) findView(ViewIds.left_state_status_text);
                            labelAlpha = 0.15f;
                        }
                    }
                    textView.setAlpha(labelAlpha);
                } else {
                    // Within a quarter of the centre both side labels are hidden.
                    TextView rightText = (TextView) findView(ViewIds.right_state_status_text);
                    rightText.setVisibility(View.INVISIBLE);
                    TextView leftText = (TextView) findView(ViewIds.left_state_status_text);
                    leftText.setVisibility(View.INVISIBLE);
                }
                View nightIcon = findView(ViewIds.night_mode_icon);
                // Icons follow alpha, but the icon of a side that is not enabled never goes above
                // 0.15; e.g. without stay mode and alpha 0.6 the night icon stays at 0.15.
                nightIcon.setAlpha(modes.contains(SliderMode.ARM_STAY_ALLOWED) || !(alpha > 0.15f) ? alpha : 0.15f);
                View armIcon = findView(ViewIds.arm_mode_icon);
                armIcon.setAlpha(!modes.contains(SliderMode.ARM_ALLOWED) && alpha > 0.15f ? 0.15f : alpha);
                break;
            case ARM_DELAY:
                // The label of the side the thumb is not on is hidden.
                if (alpha >= 0) {
                    textView = (TextView) findView(ViewIds.left_state_status_text);
                } else {
                    textView = (TextView) findView(ViewIds.right_state_status_text);
                }
                textView.setVisibility(View.INVISIBLE);
                // Dragging left past the centre shows the cancel text, while a release below 100
                // dispatches Disarm in evaluatePosition.
                if (alpha < 0) {
                    textView = (TextView) findView(ViewIds.left_state_status_text);
                    textView.setVisibility(View.VISIBLE);
                    ((TextView) findView(ViewIds.left_state_status_text)).setText(R.string.title_slider_cancel);
                    textView = (TextView) findView(ViewIds.left_state_status_text);
                    alpha = Math.abs(alpha);
                } else {
                    textView = (TextView) findView(ViewIds.right_state_status_text);
                    textView.setVisibility(View.VISIBLE);
                    ((TextView) findView(ViewIds.right_state_status_text)).setText(R.string.title_slider_arm);
                    textView = (TextView) findView(ViewIds.right_state_status_text);
                }
                textView.setAlpha(alpha);
                break;
            case DISARM_DELAY:
            case ARMED:
                // The right arrow and label fade as the thumb leaves the right edge toward the
                // centre.
                View rightArrowIcon = findView(ViewIds.right_arrow_icon);
                rightArrowIcon.setAlpha(alpha);
                textView = (TextView) findView(ViewIds.right_state_status_text);
                textView.setAlpha(alpha);
                break;
            case ARMED_STAY:
                // The left arrow and label fade as the thumb leaves the left edge toward the
                // centre.
                View leftArrowIcon = findView(ViewIds.left_arrow_icon);
                leftArrowIcon.setAlpha(alpha);
                textView = (TextView) findView(ViewIds.left_state_status_text);
                textView.setAlpha(alpha);
                break;
        }
    }

    private final void dispatchDragging(boolean value) {
        // No-op after detach, which clears the listener.
        SliderListener listener = sliderListener;
        if (listener != null) {
            listener.onDragging(value);
        }
    }

    /**
     * Shows both mode icons and the left thumb icon at 0.15, hides labels and arrows, stops the
     * ring and re-enables dragging. It then brightens by mode: with both modes everything lights,
     * with arm only all but the night icon lights, and with stay only or no mode everything stays
     * dimmed.
     */
    private final void showReadyState() {
        View nightModeIcon = findView(ViewIds.night_mode_icon);
        nightModeIcon.setVisibility(View.VISIBLE);
        nightModeIcon.setAlpha(0.15f);
        View armModeIcon = findView(ViewIds.arm_mode_icon);
        armModeIcon.setVisibility(View.VISIBLE);
        armModeIcon.setAlpha(0.15f);
        View leftThumbIcon = findView(ViewIds.left_thumb_icon);
        leftThumbIcon.setAlpha(0.15f);
        leftThumbIcon.setVisibility(View.VISIBLE);
        View rightThumbIcon = findView(ViewIds.right_thumb_icon);
        rightThumbIcon.setAlpha(0.15f);
        rightThumbIcon.setVisibility(View.INVISIBLE);
        TextView rightStateStatusText = (TextView) findView(ViewIds.right_state_status_text);
        rightStateStatusText.setVisibility(View.INVISIBLE);
        View rightArrowIcon = findView(ViewIds.right_arrow_icon);
        rightArrowIcon.setVisibility(View.INVISIBLE);
        TextView leftStateStatusText = (TextView) findView(ViewIds.left_state_status_text);
        leftStateStatusText.setVisibility(View.INVISIBLE);
        View leftArrowIcon = findView(ViewIds.left_arrow_icon);
        leftArrowIcon.setVisibility(View.INVISIBLE);
        findView(ViewIds.thumb).setOnTouchListener(this);
        setProgress(false);
        TextView thumbProgressText = (TextView) findView(ViewIds.thumb_progress_text);
        thumbProgressText.setVisibility(View.INVISIBLE);
        if (modes.contains(SliderMode.ARM_ALLOWED) && modes.contains(SliderMode.ARM_STAY_ALLOWED)) {
            nightModeIcon.setAlpha(1.0f);
            armModeIcon.setAlpha(1.0f);
            leftThumbIcon.setAlpha(1.0f);
            rightThumbIcon.setAlpha(1.0f);
        } else if (modes.contains(SliderMode.ARM_ALLOWED)) {
            armModeIcon.setAlpha(1.0f);
            leftThumbIcon.setAlpha(1.0f);
            rightThumbIcon.setAlpha(1.0f);
            nightModeIcon.setAlpha(0.15f);
            findView(ViewIds.thumb).setOnTouchListener(this);
            thumbProgressText.setVisibility(View.INVISIBLE);
            setProgress(false);
        }
    }

    /**
     * Waiting view after an Arm release: only the right label stays visible, the thumb stops
     * taking touches and a spinning ring runs until the next refresh replaces the view.
     */
    private final void showArmReady() {
        TextView rightStateStatusText = (TextView) findView(ViewIds.right_state_status_text);
        rightStateStatusText.setVisibility(View.VISIBLE);
        rightStateStatusText.setAlpha(1.0f);
        ((TextView) findView(ViewIds.right_state_status_text)).setText(R.string.title_slider_arm);
        View rightArrowIcon = findView(ViewIds.right_arrow_icon);
        rightArrowIcon.setVisibility(View.INVISIBLE);
        TextView leftStateStatusText = (TextView) findView(ViewIds.left_state_status_text);
        leftStateStatusText.setVisibility(View.INVISIBLE);
        View leftArrowIcon = findView(ViewIds.left_arrow_icon);
        leftArrowIcon.setVisibility(View.INVISIBLE);
        View nightModeIcon = findView(ViewIds.night_mode_icon);
        nightModeIcon.setVisibility(View.INVISIBLE);
        View armModeIcon = findView(ViewIds.arm_mode_icon);
        armModeIcon.setVisibility(View.INVISIBLE);
        View leftThumbIcon = findView(ViewIds.left_thumb_icon);
        leftThumbIcon.setVisibility(View.INVISIBLE);
        View rightThumbIcon = findView(ViewIds.right_thumb_icon);
        rightThumbIcon.setVisibility(View.INVISIBLE);
        findView(ViewIds.thumb).setOnTouchListener(null);
        setProgress(true);
    }

    /**
     * Same as showArmReady, with the label on the left where the thumb was released, and with the
     * same arm text.
     */
    private final void showArmStayReady() {
        TextView leftStateStatusText = (TextView) findView(ViewIds.left_state_status_text);
        leftStateStatusText.setVisibility(View.VISIBLE);
        leftStateStatusText.setAlpha(1.0f);
        ((TextView) findView(ViewIds.left_state_status_text)).setText(R.string.title_slider_arm);
        View rightArrowIcon = findView(ViewIds.right_arrow_icon);
        rightArrowIcon.setVisibility(View.INVISIBLE);
        TextView rightStateStatusText = (TextView) findView(ViewIds.right_state_status_text);
        rightStateStatusText.setVisibility(View.INVISIBLE);
        View leftArrowIcon = findView(ViewIds.left_arrow_icon);
        leftArrowIcon.setVisibility(View.INVISIBLE);
        View nightModeIcon = findView(ViewIds.night_mode_icon);
        nightModeIcon.setVisibility(View.INVISIBLE);
        View armModeIcon = findView(ViewIds.arm_mode_icon);
        armModeIcon.setVisibility(View.INVISIBLE);
        View leftThumbIcon = findView(ViewIds.left_thumb_icon);
        leftThumbIcon.setVisibility(View.INVISIBLE);
        View rightThumbIcon = findView(ViewIds.right_thumb_icon);
        rightThumbIcon.setVisibility(View.INVISIBLE);
        findView(ViewIds.thumb).setOnTouchListener(null);
        setProgress(true);
    }

    /**
     * Right label with the arm text and a countdown ring of countdownSeconds; the thumb stays
     * draggable, so a release at the left edge can disarm.
     */
    private final void showArmDelay() {
        TextView rightStateStatusText = (TextView) findView(ViewIds.right_state_status_text);
        rightStateStatusText.setVisibility(View.VISIBLE);
        rightStateStatusText.setAlpha(1.0f);
        ((TextView) findView(ViewIds.right_state_status_text)).setText(R.string.title_slider_arm);
        View rightArrowIcon = findView(ViewIds.right_arrow_icon);
        rightArrowIcon.setVisibility(View.INVISIBLE);
        TextView leftStateStatusText = (TextView) findView(ViewIds.left_state_status_text);
        leftStateStatusText.setVisibility(View.INVISIBLE);
        View leftArrowIcon = findView(ViewIds.left_arrow_icon);
        leftArrowIcon.setVisibility(View.INVISIBLE);
        View nightModeIcon = findView(ViewIds.night_mode_icon);
        nightModeIcon.setVisibility(View.INVISIBLE);
        View armModeIcon = findView(ViewIds.arm_mode_icon);
        armModeIcon.setVisibility(View.INVISIBLE);
        View leftThumbIcon = findView(ViewIds.left_thumb_icon);
        leftThumbIcon.setVisibility(View.INVISIBLE);
        View rightThumbIcon = findView(ViewIds.right_thumb_icon);
        rightThumbIcon.setVisibility(View.INVISIBLE);
        findView(ViewIds.thumb).setOnTouchListener(this);
        setProgressCountdown(countdownSeconds);
    }

    /**
     * Like the armed view, with the right arrow and label, but with the countdown ring running; a
     * release at the left edge disarms.
     */
    private final void showDisarmDelay() {
        View rightArrowIcon = findView(ViewIds.right_arrow_icon);
        rightArrowIcon.setVisibility(View.VISIBLE);
        rightArrowIcon.setAlpha(1.0f);
        TextView rightStateStatusText = (TextView) findView(ViewIds.right_state_status_text);
        rightStateStatusText.setVisibility(View.VISIBLE);
        rightStateStatusText.setAlpha(1.0f);
        ((TextView) findView(ViewIds.right_state_status_text)).setText(R.string.title_slider_disable_arm);
        TextView leftStateStatusText = (TextView) findView(ViewIds.left_state_status_text);
        leftStateStatusText.setVisibility(View.INVISIBLE);
        View leftArrowIcon = findView(ViewIds.left_arrow_icon);
        leftArrowIcon.setVisibility(View.INVISIBLE);
        View nightModeIcon = findView(ViewIds.night_mode_icon);
        nightModeIcon.setVisibility(View.INVISIBLE);
        View armModeIcon = findView(ViewIds.arm_mode_icon);
        armModeIcon.setVisibility(View.INVISIBLE);
        View leftThumbIcon = findView(ViewIds.left_thumb_icon);
        leftThumbIcon.setVisibility(View.INVISIBLE);
        View rightThumbIcon = findView(ViewIds.right_thumb_icon);
        rightThumbIcon.setVisibility(View.INVISIBLE);
        findView(ViewIds.thumb).setOnTouchListener(this);
        setProgressCountdown(countdownSeconds);
    }

    /**
     * Waiting view after a Disarm from a right-resting state: the label sits on the left, where
     * the thumb ended, and dragging stays off until the next refresh.
     */
    private final void showDisarming() {
        TextView leftStateStatusText = (TextView) findView(ViewIds.left_state_status_text);
        leftStateStatusText.setVisibility(View.VISIBLE);
        leftStateStatusText.setAlpha(1.0f);
        ((TextView) findView(ViewIds.left_state_status_text)).setText(R.string.title_slider_disabling_arm);
        View rightArrowIcon = findView(ViewIds.right_arrow_icon);
        rightArrowIcon.setVisibility(View.INVISIBLE);
        TextView rightStateStatusText = (TextView) findView(ViewIds.right_state_status_text);
        rightStateStatusText.setVisibility(View.INVISIBLE);
        View leftArrowIcon = findView(ViewIds.left_arrow_icon);
        leftArrowIcon.setVisibility(View.INVISIBLE);
        View nightModeIcon = findView(ViewIds.night_mode_icon);
        nightModeIcon.setVisibility(View.INVISIBLE);
        View armModeIcon = findView(ViewIds.arm_mode_icon);
        armModeIcon.setVisibility(View.INVISIBLE);
        View leftThumbIcon = findView(ViewIds.left_thumb_icon);
        leftThumbIcon.setVisibility(View.INVISIBLE);
        View rightThumbIcon = findView(ViewIds.right_thumb_icon);
        rightThumbIcon.setVisibility(View.INVISIBLE);
        findView(ViewIds.thumb).setOnTouchListener(null);
        setProgress(true);
    }

    /**
     * Resting view with the thumb at the right edge: the right arrow, label and right thumb icon
     * are shown, the ring is stopped and dragging is on.
     */
    private final void showArmedState() {
        View rightArrowIcon = findView(ViewIds.right_arrow_icon);
        rightArrowIcon.setVisibility(View.VISIBLE);
        rightArrowIcon.setAlpha(1.0f);
        TextView rightStateStatusText = (TextView) findView(ViewIds.right_state_status_text);
        rightStateStatusText.setVisibility(View.VISIBLE);
        rightStateStatusText.setAlpha(1.0f);
        ((TextView) findView(ViewIds.right_state_status_text)).setText(R.string.title_slider_disable_arm);
        View nightModeIcon = findView(ViewIds.night_mode_icon);
        nightModeIcon.setVisibility(View.INVISIBLE);
        View armModeIcon = findView(ViewIds.arm_mode_icon);
        armModeIcon.setVisibility(View.INVISIBLE);
        View leftArrowIcon = findView(ViewIds.left_arrow_icon);
        leftArrowIcon.setVisibility(View.INVISIBLE);
        TextView leftStateStatusText = (TextView) findView(ViewIds.left_state_status_text);
        leftStateStatusText.setVisibility(View.INVISIBLE);
        View leftThumbIcon = findView(ViewIds.left_thumb_icon);
        leftThumbIcon.setAlpha(1.0f);
        leftThumbIcon.setVisibility(View.INVISIBLE);
        View rightThumbIcon = findView(ViewIds.right_thumb_icon);
        rightThumbIcon.setAlpha(1.0f);
        rightThumbIcon.setVisibility(View.VISIBLE);
        findView(ViewIds.thumb).setOnTouchListener(this);
        TextView thumbProgressText = (TextView) findView(ViewIds.thumb_progress_text);
        thumbProgressText.setVisibility(View.INVISIBLE);
        setProgress(false);
    }

    /**
     * Waiting view after a Disarm from ARMED_STAY, with the label on the right where the thumb
     * ended.
     */
    private final void showArmedStayDisarming() {
        TextView rightStateStatusText = (TextView) findView(ViewIds.right_state_status_text);
        rightStateStatusText.setVisibility(View.VISIBLE);
        rightStateStatusText.setAlpha(1.0f);
        ((TextView) findView(ViewIds.right_state_status_text)).setText(R.string.title_slider_disabling_arm);
        View rightArrowIcon = findView(ViewIds.right_arrow_icon);
        rightArrowIcon.setVisibility(View.INVISIBLE);
        TextView leftStateStatusText = (TextView) findView(ViewIds.left_state_status_text);
        leftStateStatusText.setVisibility(View.INVISIBLE);
        View leftArrowIcon = findView(ViewIds.left_arrow_icon);
        leftArrowIcon.setVisibility(View.INVISIBLE);
        View nightModeIcon = findView(ViewIds.night_mode_icon);
        nightModeIcon.setVisibility(View.INVISIBLE);
        View armModeIcon = findView(ViewIds.arm_mode_icon);
        armModeIcon.setVisibility(View.INVISIBLE);
        View leftThumbIcon = findView(ViewIds.left_thumb_icon);
        leftThumbIcon.setVisibility(View.INVISIBLE);
        View rightThumbIcon = findView(ViewIds.right_thumb_icon);
        rightThumbIcon.setVisibility(View.INVISIBLE);
        findView(ViewIds.thumb).setOnTouchListener(null);
        setProgress(true);
    }

    /**
     * Resting view with the thumb at the left edge: the left arrow, label and left thumb icon are
     * shown, the ring is stopped and dragging is on.
     */
    private final void showArmedStayState() {
        View leftArrowIcon = findView(ViewIds.left_arrow_icon);
        leftArrowIcon.setVisibility(View.VISIBLE);
        leftArrowIcon.setAlpha(1.0f);
        TextView leftStateStatusText = (TextView) findView(ViewIds.left_state_status_text);
        leftStateStatusText.setVisibility(View.VISIBLE);
        leftStateStatusText.setAlpha(1.0f);
        ((TextView) findView(ViewIds.left_state_status_text)).setText(R.string.title_slider_disable_arm);
        View nightModeIcon = findView(ViewIds.night_mode_icon);
        nightModeIcon.setVisibility(View.INVISIBLE);
        View armModeIcon = findView(ViewIds.arm_mode_icon);
        armModeIcon.setVisibility(View.INVISIBLE);
        View rightArrowIcon = findView(ViewIds.right_arrow_icon);
        rightArrowIcon.setVisibility(View.INVISIBLE);
        TextView rightStateStatusText = (TextView) findView(ViewIds.right_state_status_text);
        rightStateStatusText.setVisibility(View.INVISIBLE);
        View leftThumbIcon = findView(ViewIds.left_thumb_icon);
        leftThumbIcon.setAlpha(1.0f);
        leftThumbIcon.setVisibility(View.VISIBLE);
        View rightThumbIcon = findView(ViewIds.right_thumb_icon);
        rightThumbIcon.setAlpha(1.0f);
        rightThumbIcon.setVisibility(View.INVISIBLE);
        TextView thumbProgressText = (TextView) findView(ViewIds.thumb_progress_text);
        thumbProgressText.setVisibility(View.INVISIBLE);
        findView(ViewIds.thumb).setOnTouchListener(this);
        setProgress(false);
    }

    /**
     * onDragging(true) is reported on every event, including the release or cancel, which then
     * reports false.
     */
    public boolean onTouch(View v, MotionEvent event) {
        dispatchDragging(true);
        switch (event.getActionMasked()) {
            // Returning true here keeps the gesture, so the move and up events reach this
            // listener.
            case MotionEvent.ACTION_DOWN:
                View thumb = findView(ViewIds.thumb);
                thumb.clearAnimation();
                dragOffset = v.getX() - event.getRawX();
                return true;
            // A cancelled gesture snaps back to the resting place like a release, without an
            // action.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // v is the thumb, so its x at release is the dragged position; evaluatePosition
                // sets thumbPosition first, so getThumbX below yields the snap target, either an
                // edge or the resting place.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) evaluatePosition(offsetToPosition(v.getX()));
                // The 100 ms snap ends by redrawing the fades for the final position.
                findView(ViewIds.thumb).animate().x(getThumbX()).setDuration(100)
                        .withEndAction(() -> updateVisuals(offsetToPosition(v.getX()))).start();
                dispatchDragging(false);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Finger travel plus the offset from ACTION_DOWN, then clamped to the marker x
                // range, so the mapped position stays within 0..1000.
                dragPosition = event.getRawX() + dragOffset;
                View leftMarker = findView(ViewIds.thumb_left_position_marker);
                if (dragPosition < leftMarker.getX()) {
                    View leftEnd = findView(ViewIds.thumb_left_position_marker);
                    dragPosition = leftEnd.getX();
                } else {
                    View rightMarker = findView(ViewIds.thumb_right_position_marker);
                    if (dragPosition > rightMarker.getX()) {
                        View rightEnd = findView(ViewIds.thumb_right_position_marker);
                        dragPosition = rightEnd.getX();
                    }
                }
                // With duration 0 the move is immediate, and the end action redraws the fades from
                // the new x.
                v.animate().x(dragPosition).setDuration(0)
                        .withEndAction(() -> updateVisuals(offsetToPosition(v.getX()))).start();
                return true;
            // Other actions neither snap the thumb nor report the end of dragging.
            default:
                return false;
        }
    }

    /**
     * Caches each lookup by id. A null result is stored too but reads back as a miss, so a missing
     * id is searched again on every call. The cache relies on the children inflated once in
     * initViews staying in place.
     */
    public View findView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(id);
        if (view != null) {
            return view;
        }
        View found = findViewById(id);
        viewCache.put(id, found);
        return found;
    }

    public void onGlobalLayout() {
        // Runs once: the first layout gives the markers their x, so refresh can place the thumb
        // before the listener removes itself.
        refresh();
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }


    /**
     * Applies the colour's thumb and border drawables and the progress text colour, then
     * refreshes; a countdown ring kept running by refresh keeps the drawable it was built with.
     */
    public final void setSliderColor(SliderColor sliderColor) {
        color = sliderColor;
        switch (color) {
            case RED:
                findView(ViewIds.thumb_circle).setBackgroundResource(R.drawable.security_control_thumb_slider_red);
                ((LinearLayout) findView(ViewIds.border)).setBackgroundResource(R.drawable.security_control_slider_border_red);

                int redColor = ContextCompat.getColor(getContext(), R.color.red_main);
                ((TextView) findView(ViewIds.thumb_progress_text)).setTextColor(redColor);
                break;
            case BLUE:
                findView(ViewIds.thumb_circle).setBackgroundResource(R.drawable.security_control_thumb_slider_blue);
                ((LinearLayout) findView(ViewIds.border)).setBackgroundResource(R.drawable.security_control_slider_border_blue);

                int blueColor = ContextCompat.getColor(getContext(), R.color.blue_main);
                ((TextView) findView(ViewIds.thumb_progress_text)).setTextColor(blueColor);
                break;
            case GREEN:
                findView(ViewIds.thumb_circle).setBackgroundResource(R.drawable.security_control_thumb_slider_green);
                ((LinearLayout) findView(ViewIds.border)).setBackgroundResource(R.drawable.security_control_slider_border_green);

                int greenColor = ContextCompat.getColor(getContext(), R.color.green_main);
                ((TextView) findView(ViewIds.thumb_progress_text)).setTextColor(greenColor);
                break;
            // ORANGE and any unmatched value use the orange resources.
            default:
                findView(ViewIds.thumb_circle).setBackgroundResource(R.drawable.security_control_thumb_slider_orange);
                ((LinearLayout) findView(ViewIds.border)).setBackgroundResource(R.drawable.security_control_slider_border_orange);

                int orangeColor = ContextCompat.getColor(getContext(), R.color.orange_main);
                ((TextView) findView(ViewIds.thumb_progress_text)).setTextColor(orangeColor);
                break;
        }
        refresh();
    }

    /**
     * Stores the value only when it changes and redraws only in the two delay states; other states
     * keep it for the next showArmDelay or showDisarmDelay. A running countdown ring is not
     * restarted by this (see setProgressCountdown).
     */
    public final void setSliderCountdown(int seconds) {
        if (countdownSeconds != seconds) {
            countdownSeconds = seconds;
            switch (state) {
                case ARM_DELAY:
                    showArmDelay();
                    break;
                case DISARM_DELAY:
                    showDisarmDelay();
                    break;
                default:
                    return;
            }
        }
    }

    public final void setSliderListener(SliderListener listener) {
        sliderListener = listener;
    }

    public final void setSliderMode(EnumSet<SliderMode> mode) {
        // An empty set disables arming from READY.
        modes = mode;
        refresh();
    }

    public final void setSliderState(SliderState sliderState) {
        state = sliderState;
        // A state has arrived, so the timeout started by dispatchAction is dropped before
        // redrawing.
        handler.removeMessages(0);
        refresh();
    }


    /**
     * A ring paused when the view left the window runs on once it is back.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (progressTask != null) {
            // Removing first keeps an already posted ring from being posted twice and ticking at
            // double speed.
            progressTask.handler.removeCallbacks(progressTask);
            progressTask.handler.post(progressTask);
        }
    }

    /**
     * Drops the pending timeout and the listener so nothing is reported after the view leaves the
     * window, and pauses the ring.
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeMessages(0);
        clearAnimation();
        sliderListener = null;
        if (progressTask != null) progressTask.handler.removeCallbacks(progressTask);
    }

    // Spinning (countdown 0) or counting-down progress ring around the thumb
    private final class ThumbProgress implements Runnable {
        private final boolean indeterminate;
        private boolean running;
        private final Handler handler;

        /**
         * Builds the ring at once: it picks the drawable for the colour and kind, fills the bar to
         * its maximum and posts the first tick. A countdown of 30 gives max 300 and takes one unit
         * per 100 ms tick, so it lasts 30 seconds.
         */
        public ThumbProgress(int countdown) {
            indeterminate = countdown == 0;
            ProgressBar progressBar = (ProgressBar) findView(ViewIds.thumb_progress);
            Context context = getContext();

            int selector;
            if (indeterminate) {
                switch (PanelStateArmDisarmSlider.this.color) {
                    case RED:
                        selector = R.drawable.security_selector_progress_indeterminate_red;
                        break;
                    case BLUE:
                        selector = R.drawable.security_selector_progress_indeterminate_blue;
                        break;
                    case GREEN:
                        selector = R.drawable.security_selector_progress_indeterminate_green;
                        break;
                    default:
                        selector = R.drawable.security_selector_progress_indeterminate_orange;
                        break;
                }
            } else {
                switch (PanelStateArmDisarmSlider.this.color) {
                    case RED:
                        selector = R.drawable.security_selector_progress_determinate_red;
                        break;
                    case BLUE:
                        selector = R.drawable.security_selector_progress_determinate_blue;
                        break;
                    case GREEN:
                        selector = R.drawable.security_selector_progress_determinate_green;
                        break;
                    default:
                        selector = R.drawable.security_selector_progress_determinate_orange;
                        break;
                }
            }
            progressBar.setProgressDrawable(ContextCompat.getDrawable(context, selector));
            progressBar.setRotation(0.0f);
            // Determinate progress is counted in tenths of a second, e.g. 30 seconds become 300.
            progressBar.setMax(indeterminate ? 100 : countdown * 10);
            progressBar.setProgress(indeterminate ? 100 : countdown * 10);
            progressBar.setVisibility(View.VISIBLE);
            TextView thumbProgressText = (TextView) findView(ViewIds.thumb_progress_text);
            thumbProgressText.setVisibility(indeterminate ? View.INVISIBLE : View.VISIBLE);
            running = true;
            // The no-argument Handler uses the looper of the current thread, so the ring must be
            // built on a thread that has one.
            handler = new Handler();
            handler.postDelayed(this, indeterminate ? 10 : 100);
        }

        public final boolean isIndeterminate() {
            return indeterminate;
        }

        /**
         * Only clears running and hides the views; a tick that is already posted still runs once,
         * sees running false and does not post again.
         */
        public final void stop() {
            running = false;
            ProgressBar progressBar = (ProgressBar) findView(ViewIds.thumb_progress);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.INVISIBLE);
            TextView thumbProgressText = (TextView) findView(ViewIds.thumb_progress_text);
            thumbProgressText.setVisibility(View.INVISIBLE);
        }

        /**
         * Each tick reposts itself while running: spinning rings turn 3 degrees every 10 ms and
         * wrap to 0 once at or past 360, and countdown rings lose one tenth of a second every 100
         * ms.
         */
        public void run() {
            if (running) {
                ProgressBar progressBar = (ProgressBar) findView(ViewIds.thumb_progress);
                progressBar.setVisibility(View.VISIBLE);
                if (indeterminate) {

                    float rotation = progressBar.getRotation();

                    progressBar.setRotation(rotation >= 360 ? 0.0f : rotation + 3.0f);
                } else {
                    progressBar.setProgress(progressBar.getProgress() - 1);
                    TextView thumbProgressText = (TextView) findView(ViewIds.thumb_progress_text);
                    // Shows whole seconds by integer division, e.g. progress 299 shows 29.
                    // ProgressBar keeps progress at or above 0, so after the end the ring keeps
                    // ticking and shows 0 until stopped.
                    thumbProgressText.setText(String.valueOf(progressBar.getProgress() / 10));
                }
                handler.postDelayed(this, !indeterminate ? 100 : 10);
            }
        }
    }


    /**
     * Reported to SliderListener.onAction; evaluatePosition yields Arm, ArmStay and Disarm, and
     * Cancel is sent by SliderHandler when the timeout fires.
     */
    public enum SliderAction {
        Arm,
        ArmStay,
        Disarm,
        Cancel
    }


    /**
     * READY rests the thumb in the centre, ARMED_STAY at the left edge, and ARMED and both delay
     * states at the right edge.
     */
    public enum SliderState {
        READY,
        ARM_DELAY,
        DISARM_DELAY,
        ARMED,
        ARMED_STAY
    }


    public enum SliderColor {
        RED,
        ORANGE,
        GREEN,
        BLUE
    }


    /**
     * Edges that may arm from READY: ARM_ALLOWED for the right edge, ARM_STAY_ALLOWED for the
     * left.
     */
    public enum SliderMode {
        ARM_ALLOWED,
        ARM_STAY_ALLOWED
    }


    /**
     * Maps an id to its child view; created on the first findView call.
     */
    private HashMap viewCache;


    /**
     * Called on the main thread, both from touch events and from SliderHandler's main-looper
     * messages.
     */
    public interface SliderListener {
        void onAction(SliderAction sliderAction);

        void onDragging(boolean dragging);
    }
}
