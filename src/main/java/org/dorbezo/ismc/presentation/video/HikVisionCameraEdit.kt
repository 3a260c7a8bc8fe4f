/*
 * Creates or edits one camera record (name, address, port, login, password, channel, quality) and
 * links it to zones of the session's active device. onCreate builds the two stores and the zone
 * adapter, then reads the record id from the intent; with an id it shows the header and remove
 * button, loads zones and fills the form, and in both cases ends in setupListeners. Listeners
 * share the channelIndex and quality fields with the save path, which validates the form, saves a
 * new CameraInfo, rewrites its zone links and finishes. The stores are closed in onDestroy.
 */
package org.dorbezo.ismc.presentation.video

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import app.client.core.ViewIds
import app.session.SessionManager
import app.panel.Zone
import org.dorbezo.ismc.R

class HikVisionCameraEdit : androidx.appcompat.app.AppCompatActivity() {

    /**
     * Intent key for the Long record id; a missing extra reads as -1, which onCreate treats as a
     * new camera.
     */
    private val extraIdKey = "EXTRA_ID"

    private var cameraStore: CameraRepository? = null
    private var zoneStore: ZoneStore? = null
    private var zonesAdapter: ZoneAdapter? = null

    private var camera: CameraInfo? = null
    private var ipAddress: String? = null
    /**
     * -1 marks an absent port; populateFields skips filling the form when it sees it.
     */
    private var port = -1
    private var cameraName: String? = null
    private var channelNumber = 0
    /**
     * Position in R.array.channels picked in the dialog, or the stored channel when editing; the
     * save path writes it as the channel, e.g. picking the third label stores 2.
     */
    private var channelIndex = 0
    private var authLogin: String? = null
    private var authPassword: String? = null
    /**
     * 1 for high, 0 for low as set by the toggles; populateFields treats any nonzero value as
     * high.
     */
    private var quality = 0

    private fun setupListeners() {

        val values = resources.getStringArray(R.array.channels)

        findViewById<TextView>(ViewIds.channel_set).setOnClickListener(ChannelClickListener(values))

        val id = intent.getLongExtra(extraIdKey, -1L)
        // Reloads the record from the same intent extra, so the save path builds on what getCamera
        // returns here.
        camera = cameraStore!!.getCamera(id)

        // Both toggles act as one switch: the tapped one is forced checked and the other
        // unchecked, so tapping the checked one again still leaves exactly one checked.
        findViewById<ToggleButton>(ViewIds.high_quality_hikvision).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<ToggleButton>(ViewIds.high_quality_hikvision).isChecked = true
                findViewById<ToggleButton>(ViewIds.low_quality_hikvision).isChecked = false
                quality = 1
            }
        })

        findViewById<ToggleButton>(ViewIds.low_quality_hikvision).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<ToggleButton>(ViewIds.low_quality_hikvision).isChecked = true
                findViewById<ToggleButton>(ViewIds.high_quality_hikvision).isChecked = false
                quality = 0
            }
        })

        findViewById<Button>(ViewIds.save_changes_hikvision).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                when( validateInput() ) {
                    true -> {
                        val channel = if (channelIndex != 0) channelIndex else 0
                        // -1 is passed as the id for a camera that has no record yet.
                        val recordId = if(camera == null) -1L else camera!!.id
                        val panelId = findPanelId()
                        val cameraName = findViewById<EditText>(ViewIds.name_hikvision).text.toString()
                        val login = findViewById<EditText>(ViewIds.hikvision_auth_login).text.toString()
                        val password = findViewById<EditText>(ViewIds.hikvision_auth_pwd).text.toString()
                        val ipAddress = findViewById<EditText>(ViewIds.hikvision_ip_address).text.toString()
                        // parseInt throws NumberFormatException for text that is not a decimal
                        // Int, such as "99999999999"; validateInput only checks that the field is
                        // non-empty.
                        val port = Integer.parseInt(findViewById<EditText>(ViewIds.hikvision_port_camera).text.toString())

                        camera = CameraInfo(recordId, panelId, cameraName, login, password, ipAddress, port, quality, channel)
                        cameraStore!!.save(camera!!)

                        // Zone links are keyed by the id read from the saved camera, so they are
                        // written only after save.
                        val id: Long = camera!!.id
                        // Clearing every link first and re-adding the checked ones makes the
                        // stored set equal to the checks on screen; unchecked zones are dropped.
                        zoneStore!!.deleteZones(id)

                        val checkedZoneIds = zonesAdapter!!.checkedZoneIds

                        for (zoneId in checkedZoneIds) {
                            zoneStore!!.addZone(zoneId!!, id)
                        }

                        finish()
                    }
                    // On invalid input the activity stays open and only shows a long toast.
                    false -> Toast.makeText(baseContext, R.string.error_title_edit_empty, Toast.LENGTH_LONG).show()
                }
            }
        })

    }

    /**
     * Copies the record into the fields and form; needs camera to be non-null and is called only
     * on the edit path.
     */
    private fun populateFields() {
        ipAddress = camera!!.ipAddress
        cameraName = camera!!.name
        port = camera!!.port
        authLogin = camera!!.user
        authPassword = camera!!.password
        channelNumber = camera!!.channel
        channelIndex = channelNumber
        quality = camera!!.quality

        // The form fields are filled only when all five values are present and port is not -1.
        // channelIndex and quality are taken from the record either way.
        if (!(ipAddress == null || cameraName == null || port == -1 || authLogin == null || authPassword == null)) {
            findViewById<EditText>(ViewIds.name_hikvision).setText(cameraName)
            findViewById<EditText>(ViewIds.hikvision_ip_address).setText(ipAddress)
            findViewById<EditText>(ViewIds.hikvision_port_camera).setText(port.toString())
            findViewById<EditText>(ViewIds.hikvision_auth_login).setText(authLogin)
            findViewById<EditText>(ViewIds.hikvision_auth_pwd).setText(authPassword)

            // Channel 0 shows the first label of the array; any other channel shows its number,
            // e.g. 3 shows "3".
            findViewById<TextView>(ViewIds.channel_set).text =
                    if (channelNumber == 0) resources.getStringArray(R.array.channels)[0] else channelNumber.toString()
            if (quality != 0) {
                findViewById<ToggleButton>(ViewIds.high_quality_hikvision).isChecked = true
                findViewById<ToggleButton>(ViewIds.low_quality_hikvision).isChecked = false
            } else {
                findViewById<ToggleButton>(ViewIds.low_quality_hikvision).isChecked = true
                findViewById<ToggleButton>(ViewIds.high_quality_hikvision).isChecked = false
            }
        }
    }

    /**
     * Returns the active device's id, or -1 when there is no session user or no active device.
     */
    private fun findPanelId(): Int {
        val user = SessionManager.instance.user
        if (user != null) {
            val device = user.getActiveDevice()
            if (device != null)
                return device.id
        }

        return -1
    }

    /**
     * The address must match at least one of the four patterns from
     * RtspCameraEditActivity.UrlPatterns, and the login, password, port and name must be
     * non-empty; text of only spaces counts as non-empty.
     */
    private fun validateInput() : Boolean {
        val ipv4Strict = RtspCameraEditActivity.UrlPatterns.ipv4StrictPattern.matcher(
                findViewById<EditText>(ViewIds.hikvision_ip_address).text.toString()
        )
        val ipv4L = RtspCameraEditActivity.UrlPatterns.ipv4Pattern.matcher(
                findViewById<EditText>(ViewIds.hikvision_ip_address).text.toString()
        )
        val ipv6 = RtspCameraEditActivity.UrlPatterns.ipv6Pattern.matcher(
                findViewById<EditText>(ViewIds.hikvision_ip_address).text.toString()
        )
        val hostname = RtspCameraEditActivity.UrlPatterns.hostnamePattern.matcher(
                findViewById<EditText>(ViewIds.hikvision_ip_address).text.toString()
        )

        if ((ipv4Strict.matches() || ipv4L.matches() || ipv6.matches() || hostname.matches()) && (
                                !findViewById<EditText>(ViewIds.hikvision_auth_login).text.isEmpty() &&
                                !findViewById<EditText>(ViewIds.hikvision_auth_pwd).text.isEmpty() &&
                                !findViewById<EditText>(ViewIds.hikvision_port_camera).text.isEmpty() &&
                                !findViewById<EditText>(ViewIds.name_hikvision).text.isEmpty())
        ) {
            return true
        }

        return false
    }

    /**
     * Fills the adapter with the active device's zones and marks those already linked to this
     * camera; does nothing without a user, device or zone list.
     */
    private fun loadZones() {
        val user = SessionManager.instance.user
        if (user != null) {
            val device = user.getActiveDevice()
            if (device != null) {
                val zones: MutableList<Zone> = ArrayList()

                val deviceZones = device.getZones()
                if (deviceZones != null) {
                    for (zone in deviceZones) {
                        zones.add(zone)
                    }

                    // Sorts ascending by id through subtraction, e.g. ids 3 and 7 give -4, so zone
                    // 3 comes first.
                    zones.sortWith(Comparator
                                    { z1, z2 -> z1.id - z2.id })

                    zonesAdapter!!.addAll(zones)
                    // Checked ids come from zoneStore for the current camera, so camera must be
                    // set before this runs.
                    zonesAdapter!!.setCheckedZoneIds(
                            if (camera == null) null else zoneStore!!.getZoneIds(camera!!.id)
                    )

                    zonesAdapter!!.notifyDataSetChanged()
                    // Size the list so that all of its rows are shown at once
                    var totalHeight = 0
                    // Builds each row once to sum their natural heights, letting the list show
                    // every row without scrolling inside the page.
                    for (i in 0 until zonesAdapter!!.count) {
                        val listItem: View = zonesAdapter!!.getView(
                                i, null,
                                findViewById<ListView>(ViewIds.zones_list_hikvision)
                        )
                        // A measure spec of 0 is UNSPECIFIED, so each row reports the height it
                        // wants.
                        listItem.measure(0, 0)
                        totalHeight += listItem.measuredHeight
                    }

                    val listView: ListView = findViewById(ViewIds.zones_list_hikvision)
                    val params: ViewGroup.LayoutParams = listView.layoutParams
                    // Dividers sit only between rows, e.g. three rows of 48 px with 2 px dividers
                    // give 144 + 2 × 2 = 148.
                    params.height = totalHeight + listView.dividerHeight * maxOf(0, zonesAdapter!!.count - 1)
                    listView.layoutParams = params
                    findViewById<ListView>(ViewIds.zones_list_hikvision).requestLayout()
                }
            }
        }
    }

    /**
     * On the edit path loadZones runs before populateFields, and setupListeners always runs last,
     * after camera is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_hik_vision_camera_edit)

        cameraStore = CameraRepository(baseContext)
        zoneStore = ZoneStore(baseContext)
        zonesAdapter = ZoneAdapter(baseContext, null)

        val zonesList = findViewById<ListView>(ViewIds.zones_list_hikvision)
        zonesList.adapter = zonesAdapter

        val id = intent.getLongExtra(extraIdKey, -1L)

        // Without an id the form stays empty and the header, remove button and zone list are not
        // set up.
        if (id == -1L) {
            camera = null
        } else {
            camera = cameraStore!!.getCamera(id)
            findViewById<FrameLayout>(ViewIds.header_hikvision).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.camera_title_text).text = camera!!.name
            findViewById<TextView>(ViewIds.labelHikVision).visibility = View.GONE
            findViewById<Button>(ViewIds.hikvision_remove_button).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    AlertDialog.Builder(this@HikVisionCameraEdit).setMessage(R.string.p2p_remove_message)
                            .setTitle(R.string.p2p_attention_title)
                            .setPositiveButton(R.string.p2p_title_delete,
                                    DialogInterface.OnClickListener { dialog, which ->
                                        cameraStore!!.delete(camera!!.id)
                                        finish()
                                    }).setNegativeButton(R.string.p2p_title_cancel, null).show()
                }
            })
            loadZones()
            populateFields()
        }

        setupListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Safe calls skip any store that was never created.
        cameraStore?.close()
        zoneStore?.close()
    }

    /**
     * Opens a dialog with a NumberPicker over the channel labels; the picker starts at position 0,
     * not at the current channel.
     */
    private inner class ChannelClickListener(private val values : Array<String>) : View.OnClickListener {
        override fun onClick(v: View) {

            val picker = NumberPicker(this@HikVisionCameraEdit)
            // Keeps the picker's inner text field from taking focus, so the value changes only by
            // scrolling.
            picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

            val builder = AlertDialog.Builder(this@HikVisionCameraEdit)
                    .setMessage(R.string.set_channel)
                    .setPositiveButton(R.string.p2p_save, ChannelPickerConfirmListener(picker))
                    .setView(picker)
                    .setNegativeButton(R.string.p2p_title_cancel, null)

            builder.show()

            // The picker is configured after show(); displayedValues is set before maxValue, while
            // the range is still 0 to 0.
            picker.displayedValues = values
            picker.minValue = 0
            picker.maxValue = values.size - 1
            picker.setOnValueChangedListener(ChannelValueChangeListener(v))
        }

        /**
         * Shows the scrolled label in the tapped view at once; channelIndex changes only on
         * confirm, so cancelling keeps the old index even though the label already shows the new
         * one.
         */
        private inner class ChannelValueChangeListener(private val channelView: View) : NumberPicker.OnValueChangeListener {
            override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
                val result = channelView as TextView
                result.text = values[newVal]
            }
        }

        private inner class ChannelPickerConfirmListener(private val picker: NumberPicker) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                // Stores the picker position, which is also the index of the label shown.
                channelIndex = picker.value
                findViewById<TextView>(ViewIds.channel_set).text = values[channelIndex]
            }
        }

    }
}
