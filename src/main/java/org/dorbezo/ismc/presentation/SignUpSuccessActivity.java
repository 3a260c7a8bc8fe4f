/*
 * Shows the confirmation screen after sign-up. onCreate inflates the layout and wires its button
 * to start PanelActivateModeActivity. onBackPressed is overridden with an empty body. findView
 * caches view lookups by id, and a missing view is searched again on each call.
 */
package org.dorbezo.ismc.presentation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.HashMap;

import org.dorbezo.ismc.R;
import app.client.core.ViewIds;

public final class SignUpSuccessActivity extends Activity {
    private HashMap viewCache;

    /**
     * Same lazy id-to-View cache as in SignUpActivity. A null result never counts as a hit.
     */
    public View findView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_success_activity);
        ((Button) findView(ViewIds.sign_up_success_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Activity activity = SignUpSuccessActivity.this;
                // Starts the next screen without finishing this one or setting flags, so this
                // activity stays beneath it.
                activity.startActivity(new Intent(activity.getApplicationContext(), PanelActivateModeActivity.class));
            }
        });
    }
}
