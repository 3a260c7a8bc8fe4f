/*
 * A preference row with its own layout that shows an update badge when the active device's info
 * reports an available update. Each constructor applies the layout, and the badge is set on each
 * bind.
 */
package org.dorbezo.ismc.presentation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.preference.Preference;

import app.client.core.ViewIds;
import app.session.SessionManager;
import app.panel.Panel;
import app.panel.Site;
import org.dorbezo.ismc.R;

public final class PreferencePanelSettings extends Preference {
    @Override // androidx.preference.Preference
    public void onBindViewHolder(androidx.preference.PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The badge is re-read from SessionManager on every bind, so it reflects the device only
        // at the time the row is bound.
        View view = holder.itemView;
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(ViewIds.update_required);
        Site user = SessionManager.instance.getUser();
        boolean updateAvailable = false;
        if (user != null) {
            Panel activeDevice = user.getActiveDevice();
            if (activeDevice != null) {
                Panel.Info info = activeDevice.getInfo();
                if (info != null && info.hasUpdate()) {
                    updateAvailable = true;
                }
            }
        }
        // INVISIBLE keeps the hidden badge's space. A missing user, device or info
        // also hides it.
        relativeLayout.setVisibility(updateAvailable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Called from every constructor, so each way of creating the preference uses the custom
     * layout.
     */
    private final void initLayout() {
        setLayoutResource(R.layout.preferences_panel_settings);
    }

    public PreferencePanelSettings(Context context) {
        super(context);
        initLayout();
    }

    public PreferencePanelSettings(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initLayout();
    }

    public PreferencePanelSettings(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initLayout();
    }
}
