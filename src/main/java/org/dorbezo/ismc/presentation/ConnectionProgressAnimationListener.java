/*
 * Swaps an ImageView through four progress drawables, one step each time the animation repeats.
 * Start and end events are ignored.
 */
package org.dorbezo.ismc.presentation;

import android.view.animation.Animation;
import android.widget.ImageView;

import org.dorbezo.ismc.R;

/** Steps through the connection progress images each time the animation repeats. */
public final class ConnectionProgressAnimationListener implements Animation.AnimationListener {
	final ImageView imageView;
	/**
	 * Starts at 0, so the first repeat leaves the current image alone. After that it cycles 1 to 4
	 * and never returns to 0.
	 */
	private int frameIndex;

	public ConnectionProgressAnimationListener(ImageView imageView) {
		super();
		this.imageView = imageView;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		switch (frameIndex++) {
		case 0:
			break;

		case 1:
			imageView.setImageResource(R.drawable.panel_connection_progress);
			break;

		case 2:
			imageView.setImageResource(R.drawable.panel_connection_progress_1);
			break;

		case 3:
			imageView.setImageResource(R.drawable.panel_connection_progress_2);
			break;

		case 4:
			imageView.setImageResource(R.drawable.panel_connection_progress_3);
			break;
		}
		// The post-increment can leave 5, which wraps to 0 and is then bumped to 1. For example,
		// case 4 leaves 5, which becomes 1, so the next repeat shows the first drawable again.
		frameIndex %= 5;
		if (frameIndex == 0)
			frameIndex = 1;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
