/*
 * Paints a header over a RecyclerView's top edge after the children are drawn. onDrawOver binds
 * one cached header view holder to the adapter position of the first visible child, then measures
 * it to the list width, lays it out at the origin and draws it onto the canvas. The adapter
 * interface supplies that holder, binds it to a position, and tells which positions are header
 * rows. When the row under the header's bottom edge is a header row, the drawn header is offset so
 * its bottom meets that row's top.
 */
package org.dorbezo.ismc.presentation.history

import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ItemDecoration
import androidx.recyclerview.widget.RecyclerView.State
import androidx.recyclerview.widget.RecyclerView.ViewHolder

class StickyHeaderDecoration<VH : ViewHolder>(
	private val adapter: StickyHeaderAdapter<VH>,
) : ItemDecoration() {
	private var headerViewHolder: VH? = null

	/**
	 * Margins are included so the span test counts a child's margin area as part of the child; the
	 * cast holds because RecyclerView children carry margin layout params.
	 */
	private fun getBottomWithMargin(v: View) =
		v.bottom + (v.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
	
	private fun getTopWithMargin(v: View) =
		v.top - (v.layoutParams as ViewGroup.MarginLayoutParams).topMargin

	// Child view that spans the given vertical position
	private fun findHeaderUnder(recyclerView: RecyclerView, headerBottom: Int) =
		(0 until recyclerView.childCount).firstNotNullOfOrNull { i ->
			val v = recyclerView.getChildAt(i)
			// A child matches when its top is at or above the given y and its bottom is below it,
			// so a child ending exactly at y is skipped.
			if (getBottomWithMargin(v) > headerBottom && getTopWithMargin(v) <= headerBottom) v
			else null
		}

	override fun onDrawOver(c: Canvas, parent: RecyclerView, state: State) {
		super.onDrawOver(c, parent, state)
		parent.getChildAt(0)?.also { topChild ->
			parent.getChildAdapterPosition(topChild).also { topChildPos ->
				if (topChildPos == -1) return
				// The holder is created on the first frame only and is rebound and remeasured on
				// every frame after that.
				headerViewHolder ?: adapter.onCreateViewHolder(parent).also {
					headerViewHolder = it
				}
				headerViewHolder!!.also { holder ->
					adapter.bindHeader(holder, topChildPos)
					holder.itemView.also { headerView ->
						val widthSpec = View.MeasureSpec.makeMeasureSpec(
							parent.width, View.MeasureSpec.EXACTLY
						)
						val heightSpec = View.MeasureSpec.makeMeasureSpec(
							parent.height, View.MeasureSpec.UNSPECIFIED
						)
						headerView.measure(
							ViewGroup.getChildMeasureSpec(
								widthSpec, parent.paddingLeft + parent.paddingRight, headerView.layoutParams.width
							),
							ViewGroup.getChildMeasureSpec(
								heightSpec, parent.paddingTop + parent.paddingBottom, headerView.layoutParams.height
							)
						)
						headerView.layout(0, 0, headerView.measuredWidth, headerView.measuredHeight)
					}.also { headerView ->
						val next = findHeaderUnder(parent, headerView.bottom)
						run {
							// The next header pushes the sticky one up
							val isHeader = next != null && adapter.isHeaderPosition(parent.getChildAdapterPosition(next))
							c.save()
							if (isHeader) {
								// Example: a header 40 px tall and a next header whose top is at
								// 30 give a shift of -10, so the drawn header's bottom lands on
								// the next header's top.
								c.translate(0f, (next!!.top - headerView.height).toFloat())
							} else {
								c.translate(0f, 0f)
							}
							headerView.draw(c)
							c.restore()
						}
					}
				}
			}
		}
	}

	interface StickyHeaderAdapter<T: ViewHolder> {
		fun onCreateViewHolder(parent: ViewGroup) : T
		fun bindHeader(holder: T, position: Int)
		fun isHeaderPosition(position: Int): Boolean
	}
}
