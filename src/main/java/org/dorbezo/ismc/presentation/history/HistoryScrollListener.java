/*
 * Loads the next history page when EndlessScrollListener reports the list end. It disables
 * swipe-to-refresh first, and updateEvents turns it back on once the fragment's loadEvents result
 * arrives.
 */
package org.dorbezo.ismc.presentation.history;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.client.core.ViewIds;

public final class HistoryScrollListener extends EndlessScrollListener {
    final HistoryFragment fragment;

    HistoryScrollListener(LinearLayoutManager manager, LinearLayoutManager scrollStrategy, HistoryFragment fragment) {
        super(scrollStrategy);
        this.fragment = fragment;
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) this.fragment.findCachedView(ViewIds.history_refresh_swipe);
        refreshLayout.setEnabled(false);
        this.fragment.loadEvents();
    }
}
