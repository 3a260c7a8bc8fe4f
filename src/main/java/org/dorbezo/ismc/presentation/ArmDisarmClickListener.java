/*
 * Handles a click on the arm button. It reads the target group and the slider intent from the
 * fragment through the fragment's static accessors.
 */
package org.dorbezo.ismc.presentation;

import android.view.View;

import app.panel.Group;

/** Sends the pending arm command to the selected group, then clears the pending command. */
public final class ArmDisarmClickListener implements View.OnClickListener {
	final PanelGroupStateFragment fragment;
	public ArmDisarmClickListener(PanelGroupStateFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		Group group = PanelGroupStateFragment.getIntentGroup(fragment);
		if (group != null) {
			// Any slider action other than Arm or ArmStay sends no command, and the group is left
			// as it is.
			if (PanelGroupStateFragment.getSliderIntent(fragment) == PanelStateArmDisarmSlider.SliderAction.Arm) {
				group.armWithBypass();
			} else if (PanelGroupStateFragment.getSliderIntent(fragment) == PanelStateArmDisarmSlider.SliderAction.ArmStay) {
				group.armStayWithBypass();
			}
		}
		// This runs even when no group was set or no command was sent, so every click resets the
		// actions view.
		PanelGroupStateFragment.showActions(fragment, null);
	}
}
