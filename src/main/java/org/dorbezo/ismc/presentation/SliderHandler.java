/*
 * Delivers the slider's action timeout: dispatchAction posts message 0 with a 15 second delay and
 * setSliderState removes it, so it arrives only when no state came in time.
 */
package org.dorbezo.ismc.presentation;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Resets the slider to READY and reports Cancel when message 0 is delivered.
 */

public final class SliderHandler extends Handler {

    final PanelStateArmDisarmSlider slider;

    SliderHandler(PanelStateArmDisarmSlider slider, Looper looper) {
        super(looper);
        this.slider = slider;
    }

    @Override
    public void handleMessage(Message inputMessage) {
        // assignState does not redraw, so refresh must run before Cancel is reported.
        if (inputMessage.what == 0) {
            this.slider.assignState(PanelStateArmDisarmSlider.SliderState.READY);
            this.slider.refresh();
            this.slider.dispatchAction(PanelStateArmDisarmSlider.SliderAction.Cancel);
        }
    }
}
