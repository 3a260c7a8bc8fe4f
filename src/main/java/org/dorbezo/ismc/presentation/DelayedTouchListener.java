package org.dorbezo.ismc.presentation;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import kotlin.jvm.functions.Function0;

/**
 * Runs the action once the view has been held down for the given delay;
 * releasing it earlier cancels the pending action.
 */
final class DelayedTouchListener implements View.OnTouchListener {
    final Function0 action;
    final long delay;
    final Handler handler;

    DelayedTouchListener(Handler handler, Function0 action, long delay) {
        this.handler = handler;
        this.action = action;
        this.delay = delay;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // ACTION_DOWN schedules the action after the delay. ACTION_UP removes everything
        // pending on this handler, so a release before the delay cancels it.
        if (motionEvent != null && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    DelayedTouchListener.this.action.invoke();
                }
            }, this.delay);
        } else if (motionEvent != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
            this.handler.removeCallbacksAndMessages(null);
        }
        // Every event is consumed, including plain taps on the view.
        return true;
    }
}
