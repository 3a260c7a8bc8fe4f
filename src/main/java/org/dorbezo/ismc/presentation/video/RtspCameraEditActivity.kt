package org.dorbezo.ismc.presentation.video

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.session.SessionManager
import app.panel.Zone
import org.dorbezo.ismc.R
import java.util.regex.Pattern

class RtspCameraEditActivity : AppCompatActivity() {

    private var cameraName: String? = null
    private var rtspLink: String? = null
    /**
     * Set to true by the link watcher once the text is longer than the scheme, and in onCreate
     * when no camera id is given; nothing shown sets it back to false.
     */
    private var linkReady = false
    /**
     * Either the stored camera loaded in onCreate or the one built by buildCamera; saveCamera and
     * the delete dialog dereference it.
     */
    private var camera: CameraInfo? = null
    /**
     * -1 means no camera id was passed, which onCreate treats as creating a new camera.
     */
    private var cameraId: Long = -1
    private lateinit var camerasRepository: CameraRepository
    private lateinit var zonesRepository: ZoneStore
    private lateinit var zonesListAdapter: ZoneAdapter

    /**
     * isValidHost accepts a host when any one of these patterns matches the whole string.
     */
    object UrlPatterns {
        val ipv4StrictPattern: Pattern = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$")
        val ipv4Pattern: Pattern = Pattern.compile("((25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d\\d?)")
        val ipv6Pattern: Pattern = Pattern.compile("((^|:)([0-9a-fA-F]{0,4})){1,8}$")
        val hostnamePattern: Pattern = Pattern.compile("^([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,6}$")
    }

    // Host part of "rtsp://[login:password@]host[:port][/path]"
    private fun parseHost(link: String): String {
        val afterScheme = link.substring("rtsp://".length, link.length)
        // Without an '@', indexOf returns -1, so start becomes 0 and the whole remainder is
        // scanned.
        val start = afterScheme.indexOf("@") + 1
        val hostPart = afterScheme.substring(start, afterScheme.length)
        val colon = hostPart.contains(":")
        val slash = hostPart.contains("/")
        val hostEnd: Int
        if (colon)
            if (!slash || hostPart.indexOf(':') < hostPart.indexOf('/'))
                hostEnd = hostPart.indexOf(":")
            else
                hostEnd = hostPart.indexOf("/")
        else if (slash)
            hostEnd = hostPart.indexOf("/")
        else
            hostEnd = hostPart.length
        return hostPart.substring(0, hostEnd)
    }

    private fun parseLogin(link: String): String {
        val afterScheme = link.substring("rtsp://".length, link.length)
        // Takes the text before the first '@', cut at its first colon: "admin:pw@host" gives
        // "admin". With no '@' it gives "DEFAULT".
        return if (afterScheme.contains("@")) afterScheme.substring(0, afterScheme.indexOf("@")).substringBefore(":") else "DEFAULT"
    }

    private fun parsePassword(link: String): String {
        val afterScheme = link.substring("rtsp://".length, link.length)
        return if (afterScheme.contains(":") && afterScheme.contains("@") && afterScheme.indexOf(":") < afterScheme.indexOf("@"))
            // Password is the text between the first colon and the first '@'. Without a colon
            // before the '@' it is "DEFAULT".
            afterScheme.substring(afterScheme.indexOf(":") + 1, afterScheme.indexOf("@"))
        else
            "DEFAULT"
    }

    private fun parsePort(link: String): Int {
        val afterScheme = link.substring("rtsp://".length, link.length)
        val hostPart = afterScheme.substring(afterScheme.indexOf("@") + 1, afterScheme.length)
        val end = if (hostPart.contains("/")) hostPart.indexOf("/") else hostPart.length
        // A colon counts only when it comes before the path. A non-numeric port such as "abc"
        // gives -1, as does a link with no port.
        return if (hostPart.contains(":") && hostPart.indexOf(':') < end) {
            hostPart.substring(hostPart.indexOf(":") + 1, end).toIntOrNull() ?: -1
        } else {
            -1
        }
    }

    private fun isValidHost(host: String): Boolean {
        return (UrlPatterns.ipv4StrictPattern.matcher(host).matches() ||
            UrlPatterns.ipv4Pattern.matcher(host).matches() ||
            UrlPatterns.ipv6Pattern.matcher(host).matches() ||
            UrlPatterns.hostnamePattern.matcher(host).matches())
    }

    /**
     * Null or any other prefix gives false.
     */
    private fun hasRtspScheme(value: String?): Boolean = value?.startsWith("rtsp://") == true

    private fun setupListeners() {
        rtspLink = intent.getStringExtra("rtsp_link")
        findViewById<EditText>(R.id.rtsp_link_formed).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (findViewById<EditText>(R.id.rtsp_link_formed).text.toString().length > 7) {
                    findViewById<Button>(R.id.save_changes_active).visibility = View.VISIBLE
                    findViewById<Button>(R.id.save_changes_not_active).visibility = View.GONE
                    linkReady = true
                } else {
                    findViewById<Button>(R.id.save_changes_active).visibility = View.GONE
                    findViewById<Button>(R.id.save_changes_not_active).visibility = View.VISIBLE
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // A link passed back in the extras counts as ready, so the active save button is shown at
        // once.
        if (rtspLink != null) {
            findViewById<EditText>(R.id.rtsp_link_formed).setText(rtspLink)
            findViewById<Button>(R.id.save_changes_active).visibility = View.VISIBLE
            findViewById<Button>(R.id.save_changes_not_active).visibility = View.GONE
        }

        findViewById<Button>(R.id.rtsp_link_configuration).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@RtspCameraEditActivity, ConfigurationRTSPLinkActivity::class.java)
                intent.putExtra("camera_name_rtsp", findViewById<EditText>(R.id.rtsp_label_field).text.toString())
                intent.putExtra(EXTRA_ID, cameraId)
                startActivity(intent)
                // This screen is closed; the configuration screen receives the current label and
                // the camera id.
                finish()
            }
        })

        findViewById<Button>(R.id.save_changes_active).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A new camera is built from the fields on the first save. If building fails, a
                // toast has already been shown and a second one follows below.
                if (camera == null) camera = buildCamera()
                if (camera != null) {
                    // Short-circuit order matters: parseHost runs only after the scheme check
                    // passes, which keeps its substring within range.
                    if (hasRtspScheme(findViewById<EditText>(R.id.rtsp_link_formed).text.toString()) && isValidHost(parseHost(findViewById<EditText>(R.id.rtsp_link_formed).text.toString()))) {
                        saveCamera()
                        finish()
                        return
                    }
                }
                Toast.makeText(this@RtspCameraEditActivity, resources.getString(R.string.rtsp_link_enter_error), Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun buildCamera(): CameraInfo? {
        val link = findViewById<EditText>(R.id.rtsp_link_formed).text.toString()

        if (camera != null && !linkReady || !hasRtspScheme(link)) {
            Toast.makeText(this, resources.getString(R.string.rtsp_link_enter_error), Toast.LENGTH_SHORT).show()
            return null
        }

        val port = parsePort(link)
        val name = findViewById<EditText>(R.id.rtsp_label_field).text.toString()
        val host = parseHost(link)
        val login = parseLogin(link)
        val password = parsePassword(link)

        // Uses id -1 and the active panel id; saveCamera rebuilds this from the fields and keeps
        // whatever id is held.
        camera = CameraInfo(-1,
            currentPanelId,
            link,
            name,
            login,
            password,
            host,
            port,
            0)
        return camera
    }

    private fun readIntentExtras() {
        intent.getStringExtra("rtsp_ip")
        intent.getIntExtra("rtsp_port", -1)
        intent.getStringExtra("rtsp_login")
        intent.getStringExtra("rtsp_password")
        cameraName = intent.getStringExtra("camera_name_rtsp")
        intent.getStringExtra("rtsp_additional")
    }

    private val currentPanelId: Int
        get() = SessionManager.instance.user?.activeDevice?.id ?: -1

    private fun saveCamera() {
        val link = findViewById<EditText>(R.id.rtsp_link_formed).text.toString()
        val port = parsePort(link)
        val name = findViewById<EditText>(R.id.rtsp_label_field).text.toString()
        val host = parseHost(link)
        val login = parseLogin(link)
        val password = parsePassword(link)
        // The field values are parsed again, so edits made after buildCamera are what gets saved.
        camera = CameraInfo(camera!!.id,
            currentPanelId,
            link,
            name,
            login,
            password,
            host,
            port,
            0)
        camerasRepository.save(camera!!)
        // The old zone links are removed before the checked zones are added again, so the stored
        // set matches the list exactly.
        zonesRepository.deleteZones(camera!!.id)
        for (zoneId in zonesListAdapter.checkedZoneIds) {
            zonesRepository.addZone(zoneId, camera!!.id)
        }
    }

    private fun loadZones() {
        // Returns with an empty list when there is no user, no device or no zones.
        val zones = SessionManager.instance.user?.activeDevice?.zones ?: return
        val zonesList = ArrayList<Zone>()
        for (zone in zones) {
            zonesList.add(zone)
        }
        zonesList.sortWith(ZoneComparator)
        zonesListAdapter.addAll(zonesList)
        // With no camera, null is passed as the checked set.
        zonesListAdapter.setCheckedZoneIds(if (camera == null) null else zonesRepository.getZoneIds(camera!!.id))
        zonesListAdapter.notifyDataSetChanged()
        var totalHeight = 0
        var i = 0
        // Each row is measured with unspecified size (0, 0) to get its natural height.
        while (i < zonesListAdapter.count) {
            val listItem = zonesListAdapter.getView(i, null, findViewById<ListView>(R.id.zones_list_rtsp))
            listItem.measure(0, 0)
            totalHeight += listItem.measuredHeight
            i++
        }
        val params = findViewById<ListView>(R.id.zones_list_rtsp).layoutParams
        // Row heights plus one divider between each pair. For example, 3 rows of 48 px with 2 px
        // dividers give 144 + 4 = 148.
        params.height = totalHeight + findViewById<ListView>(R.id.zones_list_rtsp).dividerHeight * maxOf(0, zonesListAdapter.count - 1)
        findViewById<ListView>(R.id.zones_list_rtsp).layoutParams = params
        findViewById<ListView>(R.id.zones_list_rtsp).requestLayout()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rtspcamera_edit)

        // The label extra comes from the configuration screen. A stored camera's name set below
        // overwrites it.
        cameraName = intent.getStringExtra("camera_name_rtsp")
        cameraId = intent.getLongExtra(EXTRA_ID, -1)

        if (cameraName != null)
            findViewById<EditText>(R.id.rtsp_label_field).setText(cameraName)

        camerasRepository = CameraRepository(baseContext)
        zonesRepository = ZoneStore(baseContext)
        zonesListAdapter = ZoneAdapter(baseContext, null)
        findViewById<ListView>(R.id.zones_list_rtsp).adapter = zonesListAdapter

        // The listeners are attached before the link text is set below, so the watcher updates the
        // save buttons and linkReady for that text.
        setupListeners()

        if (cameraId != -1L) {
            rtspLink = intent.getStringExtra("rtsp_link")
            camera = camerasRepository.getCamera(cameraId)

            if (camera != null) {
                findViewById<EditText>(R.id.rtsp_label_field).setText(camera!!.name)
                findViewById<FrameLayout>(R.id.header_rtsp).visibility = View.VISIBLE
                findViewById<TextView>(R.id.camera_title_text).text = camera!!.name
                // A link returned in the extras takes priority over the stored "did" value.
                if (rtspLink == null) {
                    findViewById<EditText>(R.id.rtsp_link_formed).setText(camera!!.did)
                } else {
                    findViewById<EditText>(R.id.rtsp_link_formed).setText(rtspLink)
                }
            }

            findViewById<TextView>(R.id.add_rtsp_label).visibility = View.GONE
            findViewById<Button>(R.id.rtsp_remove_button).setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    AlertDialog.Builder(this@RtspCameraEditActivity)
                        .setMessage(R.string.p2p_remove_message)
                        .setTitle(R.string.p2p_attention_title)
                        .setPositiveButton(R.string.p2p_title_delete, object :
                            DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                // The camera record is deleted and the screen is closed. Its zone
                                // links are left untouched by this call.
                                camerasRepository.delete(camera!!.id)
                                finish()
                            }
                        })
                        .setNegativeButton(R.string.p2p_title_cancel, null)
                        .show()
                }
            })
            // Zones are loaded only for an existing id, so the checked set can come from the
            // repository.
            loadZones()
        } else {
            readIntentExtras()
            linkReady = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both repositories were created in onCreate and are closed here.
        camerasRepository.close()
        zonesRepository.close()
    }

    companion object {
        const val EXTRA_ID: String = "EXTRA_ID"
    }
}
