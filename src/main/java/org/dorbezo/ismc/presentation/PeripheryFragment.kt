/*
 * Lists the outputs of the session's active panel and lets the user switch each one on or off by
 * tapping its icon. onResume picks up the panel, builds an OutputListAdapter over a sorted copy of
 * its outputs and registers panelListener, which onPause removes again. Each panel change makes
 * the adapter redraw its rows. A tap goes through outputClickListener, which sends the switch
 * command only when the panel is Ready and the output lacks flag 512. The tapped row swaps its
 * icon for a progress bar at once.
 */
package org.dorbezo.ismc.presentation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.client.core.ViewIds
import app.session.SessionManager
import app.panel.Panel
import app.panel.Sensor
import org.dorbezo.ismc.R

class PeripheryFragment : Fragment() {

    /**
     * Refreshed from the session on each onResume; null when there is no user or no active device.
     */
    private var panel: Panel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.periphery_fragment, container, false)
    }

    override fun onResume() {
        super.onResume()
        panel = SessionManager.instance.user?.activeDevice
        // With no active panel neither branch runs, and the caption and list keep their layout
        // visibility.
        panel?.let {
            if (panel?.outputs != null) {
                requireView().findViewById<TextView>(ViewIds.panel_outputs_list_empty_caption).setVisibility(View.GONE)
                requireView().findViewById<ListView>(ViewIds.panel_outputs_listview).visibility = View.VISIBLE
                // A new adapter is built on every resume, so the list's order and membership are
                // fixed at that moment.
                requireView().findViewById<ListView>(ViewIds.panel_outputs_listview).adapter = OutputListAdapter(requireContext(), panel!!, outputClickListener)
                // Paired with removeListener in onPause, so the listener is registered only while
                // the fragment is resumed.
                panel?.addListener(panelListener)
            } else {
                requireView().findViewById<TextView>(ViewIds.panel_outputs_list_empty_caption).visibility = View.VISIBLE
                requireView().findViewById<ListView>(ViewIds.panel_outputs_listview).visibility = View.GONE
            }
        }
    }

    override fun onPause() {
        // Removes the listener added in onResume, before the super call.
        panel?.removeListener(panelListener)
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private val outputClickListener = object : OutputClickListener {

        override fun onOutputClick(output: Sensor?) {
            if(panel == null){
                return
            }
            // Taps while the panel is in any state other than Ready send nothing, although the row
            // still shows its progress bar.
            if(panel?.state != Panel.State.Ready){
                return
            }
            if(output != null && !output.hasAnyFlag(512.toShort())) {
                // This is the same isOn test that picks the "on" icon: set sends switchOff, clear
                // sends switchOn.
                if (output.isOn) {
                    output.switchOff()
                } else {
                    output.switchOn()
                }
            }
        }
    }

    private val panelListener = object : Panel.PanelListener {
        // Only redraws the rows; the adapter keeps the list it copied, so the redraw reflects new
        // state read from the same Sensor objects in getView.
        override fun onChanged(panel: Panel) {
            (requireView().findViewById<ListView>(ViewIds.panel_outputs_listview).adapter as OutputListAdapter).notifyDataSetChanged()

            // The last failure is read but not acted upon.
            panel.getLastFailure()?.ordinal
        }
    }

    class OutputListAdapter(private val context: Context, panel: Panel, private val buttonClickListener: OutputClickListener) : BaseAdapter() {

        /**
         * A sorted copy of the panel's outputs taken at construction. It is null when the panel
         * has none, which getCount turns into an empty list.
         */
        private val outputs: MutableList<Sensor>?

        init {
            if (panel.outputs != null) {
                outputs = ArrayList(panel.outputs?.size() ?: 0)
                outputs.addAll(panel.outputs!!)
                outputs.sortWith(OutputOrderComparator())
            } else {
                outputs = null
            }
        }

        override fun getCount(): Int {
            return outputs?.size ?: 0
        }

        override fun getItem(position: Int): Sensor? {
            return if (outputs == null) {
                null
            } else outputs[position]
        }

        /**
         * Every row reports id 0.
         */
        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows are reused, so both branches below set the icon and the progress visibility,
            // and the click listener is replaced so that it captures this row's item.
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.periphery_list_item, parent, false)
            val item = getItem(position)
            view.findViewById<ImageView>(ViewIds.panel_output_listitem_icon).setOnClickListener { v ->
                buttonClickListener.onOutputClick(item)
                // The progress bar stays until the row is next drawn, for example after
                // onChanged.
                view.findViewById<ImageView>(ViewIds.panel_output_listitem_icon).visibility = View.INVISIBLE
                view.findViewById<ProgressBar>(ViewIds.panel_output_listitem_progress).visibility = View.VISIBLE
            }
            view.findViewById<TextView>(ViewIds.panel_output_listitem_caption).text = if(item != null) PanelTextFormatter.stateSourceName(context, item) else ""
            // Flag 512 is the same flag that makes onOutputClick ignore the tap, so such rows show
            // only the progress bar.
            if (item!=null && item.hasAnyFlag(512.toShort())) {
                view.findViewById<ImageView>(ViewIds.panel_output_listitem_icon).visibility = View.INVISIBLE
                view.findViewById<ProgressBar>(ViewIds.panel_output_listitem_progress).visibility = View.VISIBLE
            } else {
                view.findViewById<ProgressBar>(ViewIds.panel_output_listitem_progress).visibility = View.INVISIBLE
                view.findViewById<ImageView>(ViewIds.panel_output_listitem_icon).visibility = View.VISIBLE
                view.findViewById<ImageView>(ViewIds.panel_output_listitem_icon).setImageResource(
                        (if (item!=null && item.isOn) R.drawable.icon_state_output_on else R.drawable.icon_state_output_off)
                )
            }
            return view
        }

        private class OutputOrderComparator : Comparator<Sensor> {
            override fun compare(o1: Sensor, o2: Sensor): Int {
                // Ascending by groupNumber. For example, groups 3 and 1 give 2, so group 1 goes
                // first; equal numbers give 0 and keep their panel order under the stable sort.
                return o1.groupNumber - o2.groupNumber
            }
        }
    }

    interface OutputClickListener {
        fun onOutputClick(output: Sensor?)
    }
}
