/*
 * Reacts to a pick in the title spinner by passing the adapter's panel at that position to the
 * fragment's setPanel and clearing the events held by the history cache instance.
 */
package org.dorbezo.ismc.presentation;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import org.dorbezo.ismc.presentation.history.HistoryCache;

import app.panel.Panel;

public final class PanelTitleSelectListener implements AdapterView.OnItemSelectedListener {
    final ArrayAdapter adapter;
    final PanelFragment fragment;

    PanelTitleSelectListener(ArrayAdapter adapter, PanelFragment fragment) {
        this.adapter = adapter;
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // setPanel ignores a pick equal to the current panel, but the history events are cleared
        // either way.
        this.fragment.setPanel((Panel) this.adapter.getItem(position));
        HistoryCache.companion.getInstance().getEvents().clear();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
