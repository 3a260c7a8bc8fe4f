/*
 * Edits one camera record, or adds a new one when the id passed in the intent matches no stored
 * camera. onCreate fills the form from CameraRepository, or from defaults for a new camera, and
 * lists the active panel's zones with the ones already linked to the camera checked. The QR button
 * can fill the uid field by launching ActivityQrDetector, asking for camera permission first when
 * needed. Saving checks the form, then writes the camera through CameraRepository. It then
 * rebuilds the camera's zone links in ZoneStore from the checked zones. Both stores stay open for
 * the activity's life and are closed in onDestroy.
 */
package org.dorbezo.ismc.presentation.video;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.session.SessionManager;
import app.panel.Panel;
import app.panel.Record;
import app.panel.Site;
import app.panel.Zone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.dorbezo.ismc.R;

public class ActivityCameraEdit extends AppCompatActivity {

    /**
     * Opened in onCreate and closed and nulled in onDestroy, as is zoneCameraStore.
     */
    private CameraRepository repository;
    private ZoneStore zoneCameraStore;
    private ZoneAdapter zoneAdapter;

    /**
     * Null while adding a camera; after a save it holds the saved camera with its stored id.
     */
    private CameraInfo camera = null;
    /**
     * Quality codes are 0 for high, 1 for medium and 2 for low, so a new camera starts with the
     * low button checked.
     */
    private int quality = 2;

    /**
     * Uses the id of the session user's active device, or -1 when there is no user or no active
     * device; it becomes the panel id of the saved camera.
     */
    private int getPanelId() {
        Site site = SessionManager.instance.getUser();
        if (site != null) {
            Record device = site.getActiveDevice();
            if (device != null) {
                return device.id;
            }

        }

        return -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the QR reader launch. The scanned id replaces whatever is in the uid
        // field.
        if ((requestCode == 1) && (resultCode == RESULT_OK))
            ((EditText)findViewById(R.id.camera_uid_edit)).setText(data.getStringExtra("DEVICE_ID"));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this comes first.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        setContentView(R.layout.camera_edit);
        // Defaults to -1 when the intent carries no EXTRA_ID.
        long cameraId = this.getIntent().getLongExtra("EXTRA_ID", -1);


        repository = new CameraRepository(getBaseContext());
        zoneCameraStore = new ZoneStore(getBaseContext());
        zoneAdapter = new ZoneAdapter(getBaseContext(), null);
        ((ListView)findViewById(R.id.zones_list)).setAdapter(zoneAdapter);
        // A null result puts the screen in add mode below: it gets the add title and no remove
        // button.
        camera = repository.getCamera(cameraId);


        if (camera == null) {
            ((TextView)this.findViewById(R.id.camera_title_text)).setText(R.string.title_p2p_add_camera);
            this.findViewById(R.id.camera_remove_button).setVisibility(View.GONE);
        } else {
            ((TextView)this.findViewById(R.id.camera_title_text)).setText(camera.name);
            findViewById(R.id.camera_remove_button).setVisibility(View.VISIBLE);
            findViewById(R.id.camera_remove_button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                        // The camera is deleted only after the user confirms; the cancel button
                        // just dismisses the dialog.
                        new AlertDialog.Builder(ActivityCameraEdit.this).setMessage(R.string.p2p_remove_message).setTitle(R.string.p2p_attention_title).setPositiveButton(R.string.p2p_title_delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                repository.delete(camera.id);
                                finish();
                            }
                        }).setNegativeButton(R.string.p2p_title_cancel, null).show();
                }

            });
        }
        ((EditText)this.findViewById(R.id.camera_name_edit)).setText(camera == null ? "p2pcam" : camera.name);
        ((EditText)this.findViewById(R.id.camera_login_edit)).setText(camera == null ? "admin" : camera.user);
        ((EditText)this.findViewById(R.id.camera_password_edit)).setText(camera == null ? "888888" : camera.password);
        ((EditText)this.findViewById(R.id.camera_uid_edit)).setText(camera == null ? "" : camera.did);
        if (camera != null ) {
        	quality = camera.quality;
        	if(camera.did.startsWith("rtsp://")) {
                ((TextView)this.findViewById(R.id.uid)).setText(R.string.rtsp_link);
        		this.findViewById(R.id.qr_reader_button).setVisibility(View.GONE);
        	}
        }
    	
        View qualityButton = null;
        // A quality outside 0 to 2 checks no button, and save is then refused until the user picks
        // one.
        switch (quality) {
        case 0:
        	qualityButton = findViewById(R.id.high_quality_button);
        	break;
        case 1:
        	qualityButton = findViewById(R.id.medium_quality_button);
        	break;
        case 2:
        	qualityButton = findViewById(R.id.low_quality_button);
        	break;
        }
        if (qualityButton != null)
        	((ToggleButton)qualityButton).setChecked(true);

        findViewById(R.id.qr_reader_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without camera permission, asks for it with request code 2 and lets
                // onRequestPermissionsResult launch the reader on grant. Otherwise the reader
                // starts at once under request code 1, which onActivityResult matches.
                if(ContextCompat.checkSelfPermission(ActivityCameraEdit.this,  Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ActivityCameraEdit.this, new String[]{Manifest.permission.CAMERA}, 2);
                } else {
                    startActivityForResult(new Intent(ActivityCameraEdit.this, ActivityQrDetector.class), 1);
                }
            }
        });

        ((ToggleButton) findViewById(R.id.low_quality_button)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (checked) {
                    ((ToggleButton) findViewById(R.id.medium_quality_button)).setChecked(false);
                    ((ToggleButton) findViewById(R.id.high_quality_button)).setChecked(false);
                    quality = 2;
                }
            }
        });
        ((ToggleButton) findViewById(R.id.medium_quality_button)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (checked) {
                    ((ToggleButton) findViewById(R.id.low_quality_button)).setChecked(false);
                    ((ToggleButton) findViewById(R.id.high_quality_button)).setChecked(false);
                    quality = 1;
                }
            }
        });
        ((ToggleButton) findViewById(R.id.high_quality_button)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (checked) {
                    ((ToggleButton) findViewById(R.id.medium_quality_button)).setChecked(false);
                    ((ToggleButton) findViewById(R.id.low_quality_button)).setChecked(false);
                    quality = 0;
                }
            }
        });

        
        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Saves only when all four text fields are non-empty and one quality toggle is on;
				// otherwise a toast reports the empty field.
				if(!TextUtils.isEmpty(((EditText)findViewById(R.id.camera_name_edit)).getText().toString())
						&& !TextUtils.isEmpty(((EditText)findViewById(R.id.camera_login_edit)).getText().toString())
						&& !TextUtils.isEmpty(((EditText)findViewById(R.id.camera_password_edit)).getText().toString())
						&& !TextUtils.isEmpty(((EditText)findViewById(R.id.camera_uid_edit)).getText().toString()) 
						&& (((ToggleButton) findViewById(R.id.low_quality_button)).isChecked() 
								|| ((ToggleButton) findViewById(R.id.medium_quality_button)).isChecked() 
								|| ((ToggleButton) findViewById(R.id.high_quality_button)).isChecked() ) ) {
					String name = ((EditText)findViewById(R.id.camera_name_edit)).getText().toString();
					String login = ((EditText)findViewById(R.id.camera_login_edit)).getText().toString();
					String password = ((EditText)findViewById(R.id.camera_password_edit)).getText().toString();
					String uid = ((EditText)findViewById(R.id.camera_uid_edit)).getText().toString();
					// Keeps the existing id, or passes -1 for a new camera. repository.save falls
					// back to an insert that writes the new id back into camera.id.
					camera = new CameraInfo(camera == null ? -1 : camera.id, getPanelId(), uid, name, login, password, quality);
					repository.save(camera);
					// Must follow save so a new camera already has its id. All links are dropped,
					// then one is added per checked zone, so unchecked zones lose their link.
					zoneCameraStore.deleteZones(camera.id);

					for(int zoneId : zoneAdapter.checkedZoneIds)
						zoneCameraStore.addZone(zoneId, camera.id);

					finish();
				} else {
					Toast.makeText(getBaseContext(), R.string.error_title_edit_empty, Toast.LENGTH_LONG).show();
				}
			}
		});

        // Zones are listed only when the session has a user whose active device returns zones;
        // otherwise the list stays empty.
        Site site = SessionManager.instance.getUser();
        if (site != null) {
            Panel panel = site.getActiveDevice();
            if(panel != null) {

                List<Zone> zoneList = new ArrayList<>();
                Iterable<Zone> zones = panel.getZones();

                if(zones != null) {
                    for (Zone zone : zones)
                        zoneList.add(zone);

                    // Sorts zones by ascending id, e.g. ids 7, 2, 5 are shown as 2, 5, 7.
                    Collections.sort(zoneList, new Comparator<Zone>() {
                        @Override
                        public int compare(Zone zone1, Zone zone2) {
                            return zone1.id - zone2.id;
                        }
                    });
                    zoneAdapter.addAll(zoneList);
                    // A new camera passes null, so no zone starts checked.
                    zoneAdapter.setCheckedZoneIds(camera == null ? null : zoneCameraStore.getZoneIds(camera.id));
                    zoneAdapter.notifyDataSetChanged();

                    // Stretch the list to the height of all its rows so it does not scroll on its own
                    ListView listView = findViewById(R.id.zones_list);
                    // Sums the measured height of every row and adds one divider between each pair
                    // of rows. For example, 3 rows of 48 px with a 1 px divider give 144 + 2 =
                    // 146.
                    int totalHeight = 0;
                    for (int i = 0; i < zoneAdapter.getCount(); i++) {
                        View listItem = zoneAdapter.getView(i, null, listView);
                        listItem.measure(0, 0);
                        totalHeight += listItem.getMeasuredHeight();
                    }

                    ViewGroup.LayoutParams params = listView.getLayoutParams();
                    params.height = totalHeight+ (listView.getDividerHeight() * Math.max(0, zoneAdapter.getCount() - 1));
                    listView.setLayoutParams(params);
                    listView.requestLayout();
                }
            }
        }


    }

    /**
     * Closes both stores before the superclass teardown and nulls them so they are closed only
     * once.
     */
    protected void onDestroy() {
        if ( repository != null ) {
            repository.close();
            repository = null;
        }
        if ( zoneCameraStore != null ) {
            zoneCameraStore.close();
            zoneCameraStore = null;
        }
        super.onDestroy();
    }

    /**
     * Code 2 is the request made by the QR button: a grant launches the reader, while a denial or
     * empty result shows a toast.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if(requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(new Intent(ActivityCameraEdit.this, ActivityQrDetector.class), 1);
            } else {
                Toast.makeText(this, R.string.title_qr_permission_denied, Toast.LENGTH_SHORT).show();
            }
        }
    }    
}
