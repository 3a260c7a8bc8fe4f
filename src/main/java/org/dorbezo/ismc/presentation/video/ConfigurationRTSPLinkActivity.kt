/*
 * Edits the RTSP connection settings of a camera. When an id is passed, it fills the host, port,
 * login, password and path fields from the stored camera. On save it checks the host, rebuilds the
 * link from the fields, and passes the link and its separate parts to RtspCameraEditActivity
 * before finishing. A port of -1 stands for no port, both when reading a stored camera and when
 * building the link.
 */
package org.dorbezo.ismc.presentation.video

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import app.client.core.ViewIds
import org.dorbezo.ismc.R

class ConfigurationRTSPLinkActivity : AppCompatActivity() {
	private companion object {
		/**
		 * Key under which the camera id is read from the starting intent and forwarded to the next
		 * screen.
		 */
		const val EXTRA_ID = "EXTRA_ID"
	}
	private var rtspLink: String? = null
	/**
	 * Stays -1 when the starting intent carries no id, in which case no camera is loaded and the
	 * fields start empty.
	 */
	private var cameraId: Long = 0
	private lateinit var camerasRepository: CameraRepository
	private var camera: CameraInfo? = null

	// Drops the scheme, credentials and host; returns the remaining path or null
	private fun extractPath(address: String): String? {
		// A fixed count of seven characters, the length of the scheme prefix, is skipped.
		var index = "rtsp://".length
		var rest = address.substring(index, address.length)
		// Without an "@", indexOf returns -1 and index becomes 0, so nothing further is dropped.
		index = rest.indexOf(
			"@", 0, false
		) + "@".length
		rest = rest.substring(index, rest.length)
		if (!rest.contains("/")) return null
		// The result keeps its leading slash: a remainder of "host:554/live" gives "/live".
		index = rest.indexOf(
			"/", 0, false
		)
		rest = rest.substring(index, rest.length)
		return rest
	}

	/**
	 * Joins the parts as scheme, login, colon, password, "@" and host. Example: port 554 and path
	 * "live" append ":554" and then "/live"; a port of -1 adds no port segment.
	 */
	private fun buildRtspLink(ip: String, port: Int, login: String, password: String, additionalPath: String?): String {
		val rtspLinkBuilder = StringBuilder()
		rtspLinkBuilder.append("rtsp://" + login + ":" + password + "@" + ip)
		if (port != -1) {
			rtspLinkBuilder.append(":$port")
		}
		// An empty path adds nothing, and a path without a leading slash gets one so it stays
		// separate from the host or port.
		if (additionalPath != null && additionalPath.isNotEmpty()) {
			if (additionalPath[0] != '/') {
				rtspLinkBuilder.append("/")
			}
			rtspLinkBuilder.append(additionalPath)
		}
		return rtspLinkBuilder.toString()
	}

	private fun setupSaveButton() {
		val buttonSave = findViewById<Button>(ViewIds.save_changes)
		buttonSave.setOnClickListener {
			// A host matching none of the patterns makes the click do nothing, with no message
			// shown.
			if (!matchesAddressPatterns()) return@setOnClickListener
			val rtspPortView: EditText = findViewById<EditText>(ViewIds.rtsp_port_camera)
			// An empty port field becomes -1, which buildRtspLink treats as no port.
			val rtspPort = if (rtspPortView.text.toString().isNotEmpty()) rtspPortView.text.toString().toInt() else -1
			val cameraName: String? = intent.getStringExtra("camera_name_rtsp")
			val rtspIpAddress: String = findViewById<EditText>(ViewIds.rtsp_ip_address).text.toString()
			val rtspLogin: String = findViewById<EditText>(ViewIds.rtsp_auth_login).text.toString()
			val rtspPassword: String = findViewById<EditText>(ViewIds.rtsp_auth_pwd).text.toString()
			val rtspAdditionalPath = findViewById<EditText>(ViewIds.rtsp_additional_path).text.toString()
			rtspLink = buildRtspLink(rtspIpAddress, rtspPort, rtspLogin, rtspPassword, rtspAdditionalPath)
			val rtspIntent = Intent(
				this@ConfigurationRTSPLinkActivity, RtspCameraEditActivity::class.java
			)
			rtspIntent.putExtra("camera_name_rtsp", cameraName)
			rtspIntent.putExtra("rtsp_link", rtspLink)
			rtspIntent.putExtra("rtsp_ip", rtspIpAddress)
			rtspIntent.putExtra("rtsp_port", rtspPort)
			rtspIntent.putExtra(EXTRA_ID, cameraId)
			rtspIntent.putExtra("rtsp_login", rtspLogin)
			rtspIntent.putExtra("rtsp_password", rtspPassword)
			startActivity(rtspIntent)
			// finish removes this screen, so back from the edit screen does not return here.
			finish()
		}
	}

	private fun populateFields() {
		camera?.apply {
			val rtspIp = findViewById<EditText>(ViewIds.rtsp_ip_address)
			rtspIp.setText(ipAddress)
			if (port != -1) {
				val rtspPort = findViewById<EditText>(ViewIds.rtsp_port_camera)
				rtspPort.setText(port.toString())
			}
			val rtspAuthLogin = findViewById<EditText>(ViewIds.rtsp_auth_login)
			rtspAuthLogin.setText(
				if (user == "DEFAULT") "" else user
			)
			val rtspAuthPwd = findViewById<EditText>(ViewIds.rtsp_auth_pwd)
			rtspAuthPwd.setText(
				if (password == "DEFAULT") "" else password
			)
			val rtspAdditionalPath = findViewById<EditText>(ViewIds.rtsp_additional_path)
			// The path field is filled from the stored camera's did through extractPath and may be
			// set to null.
			rtspAdditionalPath.setText(extractPath(did))
		}
	}

	private fun matchesAddressPatterns(): Boolean {
		val addressField = findViewById<EditText>(ViewIds.rtsp_ip_address)
		val address: String = addressField.text.toString()

		// The address passes when it fully matches any one of the four patterns defined on
		// RtspCameraEditActivity.UrlPatterns.
		return (RtspCameraEditActivity.UrlPatterns.ipv4StrictPattern.matcher(address).matches()
				|| RtspCameraEditActivity.UrlPatterns.ipv4Pattern.matcher(address).matches()
				|| RtspCameraEditActivity.UrlPatterns.ipv6Pattern.matcher(address).matches()
				|| RtspCameraEditActivity.UrlPatterns.hostnamePattern.matcher(address).matches()
			   )
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_configuration_rtsplink)

		camerasRepository = CameraRepository(baseContext)
		ZoneStore(
			baseContext
		).close()

		cameraId = intent.getLongExtra(EXTRA_ID, -1L)

		// Only an intent that carries an id loads a camera. getCamera may give null, and then
		// populateFields leaves every field empty.
		if (cameraId != -1L) {
			camera = camerasRepository.getCamera(cameraId)
			populateFields()
		}

		setupSaveButton()
	}

	override fun onDestroy() {
		super.onDestroy()
		// The repository opened in onCreate is closed here, so it stays usable for the activity's
		// whole lifetime.
		camerasRepository.close()
	}
}
