/*
 * Hides the support action bar, sets the periphery_activity layout and adds a PeripheryFragment
 * into its periphery_fragment container.
 */
package org.dorbezo.ismc.presentation;

import android.os.Bundle;

import org.dorbezo.ismc.R;

public final class PeripheryActivity extends androidx.appcompat.app.AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        getWindow().requestFeature(8);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setContentView(R.layout.periphery_activity);
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.periphery_fragment, new PeripheryFragment());
        transaction.commit();
    }
}
