/*
 * Checks for the viewer package and either starts its playback activity through an explicit intent
 * whose extras come from a CameraInfo, or shows a dialog whose positive button opens the store
 * page. The typeOfCamera extra uses the same 0, 1 and 2 codes as the cameralist column.
 */
package org.dorbezo.ismc.presentation.video;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.dorbezo.ismc.R;

/**
 * Starts playback in the separate org.dorbezo.ismcv app, or offers to install it when it is
 * absent.
 */
public class CameraLauncher {

	public static void launch(final Context context, CameraInfo info) {
		if (isAppInstalled(context)) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setComponent(new ComponentName("org.dorbezo.ismcv",
					"org.dorbezo.ismcv.ActivityCameraPlay"));
			// Each kind uses its own extra keys, which the receiving activity must read under the
			// same names; the RTSP case sends only the link held in did, without user or password.
			switch (info.type) {
			case VSTARCAM:
				intent.putExtra("typeOfCamera", 0);
				intent.putExtra("EXTRA_CAMERA_DEVICE_ID", info.did);
				intent.putExtra("EXTRA_CAMERA_USERNAME", info.user);
				intent.putExtra("EXTRA_CAMERA_PASSWORD", info.password);
				intent.putExtra("EXTRA_CAMERA_QUALITY", info.quality);
				break;
			case HIKVISION_DVR:
				intent.putExtra("typeOfCamera", 2);
				intent.putExtra("ipAddress", info.ipAddress);
				intent.putExtra("portCamera", info.port);
				intent.putExtra("loginCamera", info.user);
				intent.putExtra("passwordCamera", info.password);
				intent.putExtra("qualityCamera", info.quality);
				intent.putExtra("channelCamera", info.channel);
				break;
			case RTSP_CAMERA:
				intent.putExtra("typeOfCamera", 1);
				intent.putExtra("rtsp_link", info.did);
				break;
			default:
				break;
			}
			// The intent has no FLAG_ACTIVITY_NEW_TASK, so context should be an Activity; with a
			// non-Activity context startActivity throws.
			context.startActivity(intent);
		} else {
			showInstallDialog(context);
		}
	}

	private static void openMarket(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + "org.dorbezo.ismcv"));
		context.startActivity(intent);
	}

	/**
	 * getApplicationInfo throws NameNotFoundException for a package that is not installed, which
	 * becomes false here.
	 */
	private static boolean isAppInstalled(Context context) {
		try {
			context.getPackageManager().getApplicationInfo("org.dorbezo.ismcv", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The cancel button gets no listener, so it only dismisses the dialog; only the positive
	 * button leads to openMarket.
	 */
	private static void showInstallDialog(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.p2p_attention_title)
				.setMessage(R.string.p2p_install_msg)
				.setPositiveButton(R.string.p2p_install_title, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								CameraLauncher.openMarket(context);	
							}
						})
				.setNegativeButton(R.string.p2p_title_cancel, null).show();

	}
}
