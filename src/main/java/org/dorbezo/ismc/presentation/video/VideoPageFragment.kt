/*
 * Shows the cameras stored for the session user's active panel in a list, and offers menus to add
 * or edit cameras of three kinds. Each onResume opens the repository, reads the cameras, and
 * either fills the list through the inner adapter or shows an empty block, then closes the
 * repository and sets the click and touch handlers again. There are two add menus. camera_choosing
 * is opened from the empty block and switches between VISIBLE and INVISIBLE; camera_choosing_top
 * is opened from add_camera_button and switches between VISIBLE and GONE. Edit screens receive the
 * camera id under "EXTRA_ID", while add screens receive no extra.
 */
package org.dorbezo.ismc.presentation.video

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.session.SessionManager
import org.dorbezo.ismc.R

/**
 * All lookups and listeners are set in onResume, not onCreateView, so the list and handlers are
 * rebuilt each time the page returns to the foreground, for example after an edit or add screen
 * closes.
 */
class VideoPageFragment : Fragment() {
    /**
     * The superclass constructor gets no list; the adapter keeps its own copy and overrides
     * getCount and getItem, so the ListView reads only from that copy.
     */
    private inner class CameraListAdapter(context: Context, cameras: List<CameraInfo>) :
        ArrayAdapter<CameraInfo?>(context, R.layout.camera_list_item) {
        private val cameras: ArrayList<CameraInfo> = ArrayList<CameraInfo>()

        init {
            // The list is copied here, so later changes to the caller's list do not change the
            // rows shown.
            this.cameras.addAll(cameras)
        }

        override fun clear() {
            // Empties only the adapter's own copy; the superclass storage is never filled, so
            // there is nothing else to clear.
            cameras.clear()
        }

        override fun getCount(): Int {
            return cameras.size
        }

        override fun getItem(position: Int): CameraInfo {
            // position must lie in 0 until getCount(); any other index makes the ArrayList throw
            // IndexOutOfBoundsException.
            return cameras[position]
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view: View? = convertView

            // A recycled row is reused as is; a new one is inflated only when none is given, with
            // attach false because the ListView adds the row itself.
            if (view == null) {
                view = LayoutInflater.from(this.context)
                    .inflate(
                        R.layout.camera_list_item,
                        parent,
                        false
                    )
            }

            val camera = getItem(position)

            val deviceNameText = view!!.findViewById<TextView>(R.id.device_name_text)
            deviceNameText.text = camera.name

            val editCameraButton = view.findViewById<ImageView>(R.id.edit_camera_action)
            // The listener is replaced on every bind, not only at inflation, because a recycled
            // row may have shown another camera; it captures the camera at this position.
            editCameraButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Chooses the edit screen from the camera type and passes its id; any other
                    // type ignores the click.
                    when (camera.type) {
                        CameraType.VSTARCAM -> startActivity(
                            Intent(
                                this@CameraListAdapter.context,
                                ActivityCameraEdit::class.java
                            ).putExtra("EXTRA_ID", camera.id)
                        )

                        CameraType.RTSP_CAMERA -> startActivity(
                            Intent(
                                this@CameraListAdapter.context,
                                RtspCameraEditActivity::class.java
                            ).putExtra("EXTRA_ID", camera.id)
                        )

                        CameraType.HIKVISION_DVR -> startActivity(
                            Intent(
                                this@CameraListAdapter.context,
                                HikVisionCameraEdit::class.java
                            ).putExtra("EXTRA_ID", camera.id)
                        )

                        else -> {}
                    }
                }
            })


            return view
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only inflates the layout; requireView in onResume depends on this returning the root
        // view.
        return inflater.inflate(R.layout.camera_fragment, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onResume() {
        super.onResume()
        val view = requireView()
        // Used only for the read below and closed after the list is built.
        val repository = CameraRepository(requireContext())

        (view.findViewById<View>(R.id.camera_fragment) as LinearLayout).setOnTouchListener(
            object : View.OnTouchListener {
                // Hides at most one menu per touch, checking the lower menu first; the top menu is
                // hidden only when the lower one is not visible.
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    if ((view.findViewById<View>(R.id.camera_choosing) as LinearLayout)
                            .visibility == View.VISIBLE
                    ) {
                        (view.findViewById<View>(R.id.camera_choosing) as LinearLayout)
                            .visibility = View.INVISIBLE
                    } else if ((view.findViewById<View>(R.id.camera_choosing_top) as LinearLayout)
                            .visibility == View.VISIBLE
                    ) {
                        (view.findViewById<View>(R.id.camera_choosing_top) as LinearLayout)
                            .visibility = View.GONE
                    }
                    // Returning true consumes every touch on the root, even when no menu was open.
                    return true
                }
            })


        val user = SessionManager.instance.user
        val activeDevice = user?.activeDevice
        // With no session user or no active device the id falls back to 0, and cameras are queried
        // for panel 0.
        val panelId = activeDevice?.id ?: 0
        val cameras = repository.getCamerasOfPanel(panelId)

        // With cameras, the list and the top add button are shown; without, the empty block with
        // its own add button is shown instead.
        if (cameras.isNotEmpty()) {
            view.findViewById<View>(R.id.cameras_empty_block).visibility = View.GONE
            view.findViewById<View>(R.id.camera_list).visibility = View.VISIBLE
            view.findViewById<View>(R.id.add_camera_button).visibility = View.VISIBLE
            (view.findViewById<View>(R.id.camera_list) as ListView).adapter = CameraListAdapter(
                requireContext(), cameras
            )
            (view.findViewById<View>(R.id.camera_list) as ListView).onItemClickListener =
                object : AdapterView.OnItemClickListener {
                    override fun onItemClick(
                        parent: AdapterView<*>?,
                        v: View?,
                        position: Int,
                        id: Long
                    ) {
                        // Takes the adapter currently attached to the list, so position indexes
                        // the same copy the rows were built from.
                        val camera =
                            (((view.findViewById<View>(R.id.camera_list) as ListView).adapter) as CameraListAdapter)
                                .getItem(position)
                        // Each click hands the camera at that row to CameraLauncher with the
                        // fragment's context.
                        CameraLauncher.launch(requireContext(), camera)
                    }
                }
        } else {
            // Empty branch: the list is hidden and its adapter is cleared below, so no stale rows
            // from an earlier resume remain.
            view.findViewById<View>(R.id.camera_list).visibility = View.GONE
            view.findViewById<View>(R.id.cameras_empty_block)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Same hiding rule as the root touch listener, applied to clicks on the
                        // empty block.
                        if ((view.findViewById<View>(R.id.camera_choosing) as LinearLayout)
                                .visibility == View.VISIBLE
                        ) {
                            (view.findViewById<View>(R.id.camera_choosing) as LinearLayout)
                                .visibility = View.INVISIBLE
                        } else if ((view.findViewById<View>(R.id.camera_choosing_top) as LinearLayout)
                                .visibility == View.VISIBLE
                        ) {
                            (view.findViewById<View>(R.id.camera_choosing_top) as LinearLayout)
                                .visibility = View.GONE
                        }
                    }
                })
            view.findViewById<View>(R.id.cameras_empty_block).visibility = View.VISIBLE
            view.findViewById<View>(R.id.add_camera_button).visibility = View.GONE
            view.findViewById<View>(R.id.cameras_add_button)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Opens the menu only from INVISIBLE; from any other state, including
                        // VISIBLE, the else branch sets it to INVISIBLE.
                        if ((view.findViewById<View>(R.id.camera_choosing) as LinearLayout)
                                .visibility == View.INVISIBLE
                        ) {
                            (view.findViewById<View>(R.id.camera_choosing) as LinearLayout)
                                .visibility = View.VISIBLE
                            // The three option listeners are set again each time the menu opens;
                            // each starts an add screen and then hides the menu.
                            view.findViewById<View>(R.id.p2p_camera_add)
                                .setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View) {
                                        // Add screens start without "EXTRA_ID", unlike the edit
                                        // screens started from the adapter.
                                        startActivity(
                                            Intent(
                                                requireContext(),
                                                ActivityCameraEdit::class.java
                                            )
                                        )
                                        (view.findViewById<View>(R.id.camera_choosing) as LinearLayout).visibility =
                                            View.INVISIBLE
                                    }
                                })

                            view.findViewById<View>(R.id.rtsp_camera_add)
                                .setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View) {
                                        startActivity(
                                            Intent(
                                                requireContext(),
                                                RtspCameraEditActivity::class.java
                                            )
                                        )
                                        (view.findViewById<View>(R.id.camera_choosing) as LinearLayout).visibility =
                                            View.INVISIBLE
                                    }
                                })

                            view.findViewById<View>(R.id.hikvision_camera_add)
                                .setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View) {
                                        startActivity(
                                            Intent(
                                                requireContext(),
                                                HikVisionCameraEdit::class.java
                                            )
                                        )
                                        (view.findViewById<View>(R.id.camera_choosing) as LinearLayout).visibility =
                                            View.INVISIBLE
                                    }
                                })
                        } else {
                            (view.findViewById<View>(R.id.camera_choosing) as LinearLayout)
                                .visibility = View.INVISIBLE
                        }
                    }
                })
            (view.findViewById<View>(R.id.camera_list) as ListView).adapter = null
        }

        // Closed once the cameras are read; no code after this line uses the repository.
        repository.close()

        // Set in both branches, although in the empty branch the button stays GONE until a later
        // resume finds cameras.
        view.findViewById<View>(R.id.add_camera_button)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Opens the top menu only from GONE; from any other state it is set to GONE,
                    // matching how the root touch listener hides it.
                    if ((view.findViewById<View>(R.id.camera_choosing_top) as LinearLayout)
                            .visibility == View.GONE
                    ) {
                        (view.findViewById<View>(R.id.camera_choosing_top) as LinearLayout)
                            .visibility = View.VISIBLE
                        // The options are set when the menu opens; each starts its add screen and
                        // then hides the top menu.
                        view.findViewById<View>(R.id.p2p_camera_add_top)
                            .setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View) {
                                    startActivity(
                                        Intent(
                                            requireContext(),
                                            ActivityCameraEdit::class.java
                                        )
                                    )
                                    (view.findViewById<View>(R.id.camera_choosing_top) as LinearLayout).visibility =
                                        View.GONE
                                }
                            })

                        view.findViewById<View>(R.id.rtsp_camera_add_top)
                            .setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View) {
                                    startActivity(
                                        Intent(
                                            requireContext(),
                                            RtspCameraEditActivity::class.java
                                        )
                                    )
                                    (view.findViewById<View>(R.id.camera_choosing_top) as LinearLayout).visibility =
                                        View.GONE
                                }
                            })

                        view.findViewById<View>(R.id.hikvision_camera_add_top)
                            .setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View) {
                                    startActivity(
                                        Intent(requireContext(), HikVisionCameraEdit::class.java)
                                    )
                                    (view.findViewById<View>(R.id.camera_choosing_top) as LinearLayout).visibility =
                                        View.GONE
                                }
                            })
                    } else {
                        (view.findViewById<View>(R.id.camera_choosing_top) as LinearLayout)
                            .visibility = View.GONE
                    }
                }
            })
    }

    override fun onSaveInstanceState(state: Bundle) {
        // Puts a dummy entry so the saved state is never empty
        state.putString(
            "WORKAROUND_FOR_BUG_19917_KEY",
            "WORKAROUND_FOR_BUG_19917"
        )
        // The extra entry is put before the superclass call, so it is in the same bundle the
        // superclass then writes its own state into.
        super.onSaveInstanceState(state)
    }
}
