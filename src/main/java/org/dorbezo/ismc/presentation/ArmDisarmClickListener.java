package org.dorbezo.ismc.presentation;

import android.view.View;

import app.panel.Group;

/** Sends the pending arm command to the selected group, then clears the pending command. */
public final class ArmDisarmClickListener implements View.OnClickListener {
	final PanelGroupStateFragment panel;
	public ArmDisarmClickListener(PanelGroupStateFragment panel) {
		super();
		this.panel = panel;
	}

	@Override
	public final void onClick(View view) {
		Group group = PanelGroupStateFragment.getIntentGroup(panel);
		// Without a selected group no command is sent.
		if (group != null) {
			if (PanelGroupStateFragment.getSliderIntent(panel) == PanelStateArmDisarmSlider.SliderAction.Arm) {
				group.armWithBypass();
			} else if (PanelGroupStateFragment.getSliderIntent(panel) == PanelStateArmDisarmSlider.SliderAction.ArmStay) {
				group.armStayWithBypass();
			}
		}
		// The pending command is cleared even when no group is selected or neither command
		// matched.
		PanelGroupStateFragment.showActions(panel, null);
	}
}
