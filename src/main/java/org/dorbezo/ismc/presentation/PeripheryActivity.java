package org.dorbezo.ismc.presentation;

import android.os.Bundle;

import org.dorbezo.ismc.R;

public final class PeripheryActivity extends androidx.appcompat.app.d_2 {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Window features must be requested before setContentView adds content, or the window
        // throws.
        getWindow().requestFeature(8);
        androidx.appcompat.app.a_2 actionBar = k();
        if (actionBar != null) {
            actionBar.i();
        }
        setContentView(R.layout.periphery_activity);
        androidx.fragment.app.o transaction = g().a();
        transaction.a(R.id.periphery_fragment, new PeripheryFragment());
        transaction.a();
    }
}
