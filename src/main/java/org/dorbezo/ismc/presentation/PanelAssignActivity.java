/*
 * Drives panel activation for the signed-in site. onCreate loads the site's panels with
 * PanelListTask and keeps the scan button disabled until KeyLoadListener enables it. Tapping the
 * button asks for camera permission when needed and then starts a QR detector whose
 * BarcodeListener, or a manual-entry dialog when no detector works, feeds a code into
 * activatePanel. activatePanel finds the matching panel, runs ShortIdTask and, on success, stores
 * the code and opens the user-code screen. activationTask holds whichever task is current, so
 * resetScanner and onStop can cancel it.
 */
package org.dorbezo.ismc.presentation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;

import org.dorbezo.ismc.R;
import app.client.core.ViewIds;
import app.codec.TaskManager.StateListener;
import app.codec.TaskManager.Task;
import app.codec.TaskManager.TaskState;
import app.session.SessionManager;
import net.valvodex.client.ErrorCode;
import net.valvodex.client.ServerFault;
import app.panel.AccessCode;
import app.panel.Panel;
import app.panel.Site;
import app.remote.task.PanelListTask;
import app.remote.task.ShortIdTask;

public final class PanelAssignActivity extends Activity {
    /**
     * Lazily created map from view id to view, filled by findViewCached; ids are boxed to Integer
     * keys.
     */
    private HashMap viewCache;
    /**
     * The task in flight: first the panel-list load, later the activation request. resetScanner
     * cancels it when it is not terminal and clears it.
     */
    private Task activationTask;
    /**
     * Read by the Cancelled branch of the activation listener; a cancellation resets the layout
     * only while this is false.
     */
    private boolean isBusy;
    /**
     * Cleared by BarcodeListener when it takes a result and set again when an error snackbar is
     * dismissed, so a scan result is handled only once.
     */
    private boolean detectionEnabled = true;
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to recognise the
     * camera request.
     */
    private final int cameraRequestCode = 1;

    /**
     * Shows the no-panel message anchored to the scan button and closes the activity once the
     * snackbar is dismissed for any reason, so the user cannot stay on a screen with nothing to
     * assign.
     */
    private final void showNoPanelError() {
        Snackbar bar = Snackbar.make((Button) findViewCached(ViewIds.scanning_button),
                getString(R.string.error_no_assignments_panel), Snackbar.LENGTH_LONG);
        bar.addCallback(new Snackbar.Callback() {
            @Override
            public void onShown(Snackbar snackbar) {
            }

            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                finish();
            }
        });

        bar.show();
    }

    /**
     * Resets the scanner first, then chooses how to show the message by comparing it with the
     * detector-not-ready string. That message opens a dialog for typing the code by hand; any
     * other message goes into a snackbar.
     */
    private final void showError(String message) {
        resetScanner();
        if (getString(R.string.error_barcode_detector_not_ready).equals(message)) {
            // No barcode detector available: let the user type the code instead
            View hiddenEnteringCode = LayoutInflater.from(this).inflate(R.layout.entering_code_manual,
                    (LinearLayout) findViewCached(ViewIds.panel_assigment_view), false);
            // The inflated layout is made visible explicitly before it becomes the dialog content.
            // The Cancel button has no listener, so it only closes the dialog.
            hiddenEnteringCode.setVisibility(View.VISIBLE);
            (new AlertDialog.Builder(this))
                    .setMessage(this.getString(R.string.entering_code_manually))
                    .setView(hiddenEnteringCode)
                    .setPositiveButton(this.getResources().getString(R.string.action_apply), new ManualCodeListener(this, hiddenEnteringCode))
                    .setNegativeButton(this.
                    getResources().getString(android.R.string.cancel),
                            (DialogInterface.OnClickListener) null).show();
        } else {
            // Detection stays off while this snackbar is shown and is switched back on only when
            // it is dismissed.
            Snackbar bar = Snackbar.make((LinearLayout) this.findViewCached(ViewIds.panel_assigment_view), message, Snackbar.LENGTH_LONG);
            bar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    setDetectionEnabled(PanelAssignActivity.this, true);
                }
            });
            bar.show();
        }

    }

    /**
     * Cancels a running activationTask and drops the reference, then returns the screen to its
     * idle layout: camera view and activation dialog hidden, camera notice shown.
     */
    private final void resetScanner() {
        Task task = this.activationTask;
        if (task != null) {
            TaskState state = task.getState();
            // A null or terminal state skips cancel, since only a running task needs it; the
            // reference is cleared either way.
            if (state != null && !state.terminal) {
                Task current = this.activationTask;
                if (current != null) {
                    current.cancel();
                }
            }

            this.activationTask = (Task) null;
        }

        SurfaceView cameraView = (SurfaceView) this.findViewCached(ViewIds.camera_view);
        cameraView.setVisibility(View.GONE);
        LinearLayout dialogView = (LinearLayout) this.findViewCached(ViewIds.activation_dialog_view);
        dialogView.setVisibility(View.GONE);
        FrameLayout noticeBlock = (FrameLayout) this.findViewCached(ViewIds.camera_notice_block);
        noticeBlock.setVisibility(View.VISIBLE);
    }

    /**
     * Wraps the code in an AccessCode, looks up the matching panel on the signed-in site and, if
     * one is found, shows the dialog with a progress bar and starts ShortIdTask with the panel id
     * and the code's short form. With no site or no matching panel the invalid-key error is shown.
     * Any exception thrown along the way is shown by its localized message, or an empty string
     * when it has none.
     */
    private final void activatePanel(final String code) {
        try {
            final AccessCode accessCode = new AccessCode(code);
            Site site = SessionManager.instance.getUser();
            Panel panel = site != null ? site.findDeviceByCode(accessCode) : null;
            if (panel != null) {
                final Panel target = panel;
                LinearLayout dialogView = (LinearLayout) this.findViewCached(ViewIds.activation_dialog_view);
                dialogView.setVisibility(View.VISIBLE);
                View icon = this.findViewCached(ViewIds.activation_dialog_icon);
                icon.setVisibility(View.GONE);
                ProgressBar progress = (ProgressBar) this.findViewCached(ViewIds.activation_dialog_progress);
                progress.setVisibility(View.VISIBLE);
                ((TextView) this.findViewCached(ViewIds.activation_dialog_text)).setText(R.string.title_panel_activation);
                StateListener listener = new StateListener() {
                    @Override
                    public final void onStateChanged(TaskState status, Exception error) {
                        switch (status) {
                        case Succeeded: {
                            // On success the panel takes the code as its account and becomes the
                            // site's active device; the code is then saved under the site id and
                            // panel id. Nothing in this branch runs if no user is signed in any
                            // more.
                            target.setAccount(accessCode);
                            Site user = SessionManager.instance.getUser();
                            if (user != null) {
                                user.setActiveDevice(target);
                                Context baseContext = PanelAssignActivity.this.getBaseContext();
                                // clearActivation runs before setActivationCode for the same site
                                // and panel ids, so the new code is what is stored last.
                                new PanelPreferences(baseContext).clearActivation(user.id, target.id);
                                Context preferencesContext = PanelAssignActivity.this.getBaseContext();
                                PanelPreferences preferences = new PanelPreferences(preferencesContext);
                                int siteId = user.id;
                                int panelId = target.id;
                                String key = accessCode.toString();
                                preferences.setActivationCode(siteId, panelId, key);
                                // resetScanner hides the activation dialog, so the following lines
                                // show it again with the success icon and text in place of the
                                // progress bar.
                                resetScannerFor(PanelAssignActivity.this);
                                LinearLayout resultView = (LinearLayout) PanelAssignActivity.this.findViewCached(ViewIds.activation_dialog_view);
                                resultView.setVisibility(View.VISIBLE);
                                View resultIcon = PanelAssignActivity.this.findViewCached(ViewIds.activation_dialog_icon);
                                resultIcon.setVisibility(View.VISIBLE);
                                ProgressBar resultProgress = (ProgressBar) PanelAssignActivity.this.findViewCached(ViewIds.activation_dialog_progress);
                                resultProgress.setVisibility(View.GONE);
                                TextView resultText = (TextView) PanelAssignActivity.this.findViewCached(ViewIds.activation_dialog_text);
                                resultText.setVisibility(View.VISIBLE);
                                ((TextView) PanelAssignActivity.this.findViewCached(ViewIds.activation_dialog_text)).setText(R.string.result_panel_activation_success);
                                // The screen switch is delayed by one second, which leaves the
                                // success text visible in the meantime.
                                openUserCodeScreenFor(PanelAssignActivity.this);
                            }
                            break;
                        }
                        case Failed: {
                            String message;
                            // An INVALID_PARAMETERS fault from the server is reported as an
                            // invalid key; every other failure gets its text from
                            // PanelTextFormatter.
                            if (ServerFault.errorCodeOf(error) == ErrorCode.INVALID_PARAMETERS) {
                                message = PanelAssignActivity.this.getResources().getString(R.string.error_encryption_key_invalid);
                            } else {
                                PanelTextFormatter formatter = PanelTextFormatter.INSTANCE;
                                Context applicationContext = PanelAssignActivity.this.getApplicationContext();
                                message = formatter.errorMessage(applicationContext, error);
                            }

                            PanelAssignActivity activity = PanelAssignActivity.this;
                            showErrorFor(activity, message);
                            break;
                        }
                        // A cancellation resets the layout only when the activity is not busy;
                        // control then falls into the empty default.
                        case Cancelled:
                            if (!isBusy(PanelAssignActivity.this)) {
                                resetScannerFor(PanelAssignActivity.this);
                            }
                        default:
                        }

                    }
                };
                // Stored before running so that resetScanner, including the one in onStop, can
                // cancel it while it is still in flight.
                this.activationTask = (Task) (new ShortIdTask(listener, target.id, accessCode.toShort()));
                Task task = this.activationTask;
                if (task != null) {
                    task.run();
                }
            } else {
                String invalidKey = this.getString(R.string.error_encryption_key_invalid);
                showError(invalidKey);
            }
        } catch (Exception ex) {
            String localizedMessage = ex.getLocalizedMessage();
            showErrorFor(this, localizedMessage != null ? localizedMessage : "");
        }

    }

    /**
     * Waits one second on the assignment view's message queue, then starts PanelUserCodeActivity
     * with LAUNCH_MODE set to 1 and finishes this activity, which removes it from the back stack.
     */
    private final void openUserCodeScreen() {
        LinearLayout assignmentView = (LinearLayout) this.findViewCached(ViewIds.panel_assigment_view);
        assignmentView.postDelayed(new Runnable() {
            @Override
            public final void run() {
                Intent intent = new Intent(getApplicationContext(), PanelUserCodeActivity.class);
                intent.putExtra("LAUNCH_MODE", 1);
                startActivity(intent);
                finish();
            }
        }, 1000L);
    }

    /**
     * Swaps the camera notice for the camera view and builds a QR-only detector. If the detector
     * is operational, a back-facing CameraSource with autofocus is built and handed to
     * CameraSurfaceCallback, and BarcodeListener receives the detections. Otherwise the not-ready
     * error opens the manual-entry dialog.
     */
    private final void startScanning() {
        FrameLayout noticeBlock = (FrameLayout) this.findViewCached(ViewIds.camera_notice_block);
        noticeBlock.setVisibility(View.GONE);
        SurfaceView cameraView = (SurfaceView) this.findViewCached(ViewIds.camera_view);
        cameraView.setVisibility(View.VISIBLE);
        BarcodeDetector.Builder detectorBuilder = new BarcodeDetector.Builder(this.getBaseContext());
        // QR codes only
        detectorBuilder.setBarcodeFormats(Barcode.QR_CODE);
        BarcodeDetector barcodeDetector = detectorBuilder.build();
        boolean operational = barcodeDetector.isOperational();
        if (operational) {
            CameraSource.Builder sourceBuilder = new CameraSource.Builder(this.getBaseContext(), barcodeDetector);
            sourceBuilder.setFacing(CameraSource.CAMERA_FACING_BACK);
            sourceBuilder.setAutoFocusEnabled(true);
            CameraSource cameraSource = sourceBuilder.build();
            SurfaceView surfaceView = (SurfaceView) this.findViewCached(ViewIds.camera_view);
            // The camera is not started here; CameraSurfaceCallback starts it in surfaceCreated.
            surfaceView.getHolder().addCallback(new CameraSurfaceCallback(cameraSource, this));
            BarcodeListener barcodeListener = new BarcodeListener(this);
            barcodeDetector.setProcessor(barcodeListener);
        } else {
            String notReady = this.getString(R.string.error_barcode_detector_not_ready);
            this.showError(notReady);
        }
    }

    public PanelAssignActivity() {
    }

    /**
     * Returns the cached view for the id, calling findViewById on a miss and storing the result. A
     * null result is stored too but still counts as a miss, so the lookup is retried on the next
     * call. For example, the first call for camera_view runs findViewById and later calls return
     * the stored SurfaceView.
     */
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.panel_assignment_activity);
        Site user = SessionManager.instance.getUser();
        // A signed-in site is required; with none the activity fails in onCreate with a
        // NullPointerException.
        if (user == null) {
            throw new NullPointerException();
        }

        Site parent = (Site) user;
        // Scanning stays disabled until the site's panels have been loaded
        Button button = (Button) this.findViewCached(ViewIds.scanning_button);
        button.setEnabled(false);
        button = (Button) this.findViewCached(ViewIds.scanning_button);
        // Dimmed to 0.3 alpha alongside being disabled; KeyLoadListener restores full alpha and
        // enables it when a panel awaits activation.
        button.setAlpha(0.3F);
        // The panel-list task is kept in activationTask as well, so onStop cancels it if it is
        // still running.
        this.activationTask = new PanelListTask(new KeyLoadListener(parent, this), parent);
        Task task = this.activationTask;
        if (task != null) {
            task.run();
        }
        ((Button) this.findViewCached(ViewIds.scanning_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Runtime permission checks exist only from API 23. Older versions start scanning
                // at once, while newer ones without the camera grant request it and leave scanning
                // to onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{"android.permission.CAMERA"}, cameraRequestCode);
                        return;
                    }
                }

                PanelAssignActivity.startScanningFor(PanelAssignActivity.this);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean empty;
        if (grantResults.length == 0) {
            empty = true;
        } else {
            empty = false;
        }

        boolean notEmpty = empty ^ true;
        if (requestCode == this.cameraRequestCode) {
            if (notEmpty && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.startScanning();
            } else {
                LinearLayout assignmentView = (LinearLayout) this.findViewCached(ViewIds.panel_assigment_view);
                String permissionError = this.getString(R.string.error_camera_permission);
                Snackbar.make(assignmentView, permissionError, Snackbar.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public void onStop() {
        // Leaving the screen cancels any running task and returns the scanner to its idle layout
        // before the superclass stops.
        this.resetScanner();
        super.onStop();
    }

    /**
     * These static accessors let the listener and task classes reach this activity's private
     * fields and methods; each one forwards to the given instance.
     */
    public static final boolean isBusy(PanelAssignActivity $this) {
        return $this.isBusy;
    }

    public static final int getCameraRequestCode(PanelAssignActivity $this) {
        return $this.cameraRequestCode;
    }

    public static final boolean isDetectionEnabled(PanelAssignActivity $this) {
        return $this.detectionEnabled;
    }

    public static final void setDetectionEnabled(PanelAssignActivity $this, boolean enabled) {
        $this.detectionEnabled = enabled;
    }

    public static final void resetScannerFor(PanelAssignActivity $this) {
        $this.resetScanner();
    }

    public static final void activatePanelFor(PanelAssignActivity $this, String code) {
        $this.activatePanel(code);
    }

    public static final void startScanningFor(PanelAssignActivity $this) {
        $this.startScanning();
    }

    public static final void showNoPanelErrorFor(PanelAssignActivity $this) {
        $this.showNoPanelError();
    }

    public static final void openUserCodeScreenFor(PanelAssignActivity $this) {
        $this.openUserCodeScreen();
    }

    public static final void showErrorFor(PanelAssignActivity $this, String message) {
        $this.showError(message);
    }
}
