/*
 * Requests paged data while a RecyclerView is scrolled. Each scroll event compares the last
 * visible position with the item count and calls onLoadMore with the next page number once the end
 * is within five items. A loading flag blocks further calls until the item count grows past the
 * last recorded total.
 */
package org.dorbezo.ismc.presentation.history

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

abstract class EndlessScrollListener(
	layoutManager: LinearLayoutManager
) : RecyclerView.OnScrollListener() {

	private var visibleThreshold = 5

	private var currentPage = 0

	private var previousTotal = 0

	private var loading = true

	private val startingPageIndex = 0

	private val layoutManager: RecyclerView.LayoutManager = layoutManager

	/**
	 * Folds the per-span positions into their maximum, seeded with the first entry; an empty array
	 * gives 0.
	 */
	private fun findMaxPosition(positions: IntArray): Int {
		return positions.indices.fold(0) { max, i ->
			if (i == 0) positions[i]
			else {
				if (positions[i] > max) positions[i]
				else max
			}
		}
	}

	abstract fun onLoadMore(page: Int, totalItemsCount: Int)

	override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
		val totalItemCount = layoutManager.itemCount
		val lastVisibleItemPosition = when(layoutManager) {
			is StaggeredGridLayoutManager ->
				findMaxPosition(layoutManager.findLastVisibleItemPositions(null))

			is GridLayoutManager ->
				layoutManager.findLastVisibleItemPosition()

			is LinearLayoutManager ->
				layoutManager.findLastVisibleItemPosition()

			else -> 0
		}

		// The list shrank: start paging over
		if (totalItemCount < previousTotal) {
			this.currentPage = startingPageIndex
			this.previousTotal = totalItemCount
			// An emptied list turns the loading flag back on, so no page is requested until items
			// arrive again.
			if (totalItemCount == 0) { this.loading = true }
		}

		if (loading && (totalItemCount > previousTotal)) {
			loading = false
			previousTotal = totalItemCount
		}

		// Example: 20 items with last visible position 16 gives 16 + 5 = 21 > 20, so page 1 is
		// requested and loading stays true until the count exceeds 20.
		if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
			currentPage++
			onLoadMore(currentPage, totalItemCount)
			loading = true
		}
	}

}
