/*
 * Drives PushNotificationsService the way firebase-messaging delivers messages to it, and checks
 * the results through the shadow of NotificationManager. receive() packs a body localization key,
 * its arguments and an optional panel_id into a Bundle, wraps the Bundle in a RemoteMessage and
 * hands it to a newly set-up service. The tests check four things: setting up ApplicationActivity
 * creates the three channels, each body key gets its own channel, title, text, icon and colour,
 * tapping a notification opens MainActivity on that notification's panel, and a new token is
 * stored and then used by the subscription switch.
 */
package org.dorbezo.ismc.cloud.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import app.session.SessionManager;

import com.google.firebase.messaging.RemoteMessage;

import org.dorbezo.ismc.R;
import org.dorbezo.ismc.presentation.AccountTabTest;
import org.dorbezo.ismc.presentation.ApplicationActivity;
import org.dorbezo.ismc.presentation.MainActivity;
import org.dorbezo.ismc.presentation.PanelPreferences;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import testing.AppTest;

/** Push notifications: the service is handed messages as firebase-messaging builds them. */
@Config(qualifiers = "h1500dp")
public class PushNotificationsServiceTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager lists the notifications the service posted.
     */
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);

    /** A message with a notification body key, its body arguments and an optional "panel_id". */
    private static void receive(String body, String panelId, String... args) {
        Bundle bundle = new Bundle();
        // Setting gcm.n.e to 1 marks the message as carrying a notification part, so the service
        // sees a notification and not just data.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.body", body);
        // The arguments go in as a JSON array string, which is the form firebase-messaging reads
        // for body_loc_args.
        bundle.putString("gcm.n.body_loc_args", new JSONArray(Arrays.asList(args)).toString());
        // The key is left out when panelId is null, so the message carries no panel.
        if (panelId != null) bundle.putString("panel_id", panelId);
        // Each call sets up a new service instance and calls onMessageReceived directly on the
        // test thread.
        Robolectric.setupService(PushNotificationsService.class).onMessageReceived(new RemoteMessage(bundle));
    }

    @Test
    public void startCreatesTheThreeChannels() {
        Uri ringtone = Uri.parse("content://media/internal/audio/media/7");
        // The ringtone is stored before the activity starts, so the Alarms channel is created with
        // this sound and getSound() can be compared with it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("notificationringtone", ringtone.toString()).apply();
        // Setting up ApplicationActivity is what creates the channels, which are then read back by
        // their ids.
        Robolectric.buildActivity(ApplicationActivity.class).setup();
        NotificationChannel alarms = manager.getNotificationChannel("Alarms");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, alarms.getImportance());
        // The vibration pattern of the Alarms channel comes from PanelPreferences.
        assertArrayEquals(new PanelPreferences(context).getVibratePattern(), alarms.getVibrationPattern());
        assertEquals(ringtone, alarms.getSound());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("Warnings").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("Arm/Disarm").getImportance());
    }

    @Test
    public void eachBodyKeyShowsItsNotificationAndAnUnknownOneNothing() {
        Robolectric.buildActivity(ApplicationActivity.class).setup();
        // Each row holds the body key, the expected channel id, the title, the small icon resource
        // and the colour resource.
        Object[][] kinds = {
                {"MAKS_ALARM_TITLE", "Alarms", "Alarm", R.drawable.panel_state_red_house_alarm_icon, R.color.red_main},
                {"MAKS_NOLINK_TITLE", "Alarms", "Panel connection lost", R.drawable.panel_state_red_house_alarm_icon, R.color.red_main},
                {"MAKS_NOPOWER_TITLE", "Warnings", "Panel power lost", R.drawable.panel_state_orange_house_icon, R.color.orange_main},
                {"MAKS_POWER_RESTORE_TITLE", "Warnings", "Panel power restored", R.drawable.panel_state_green_house_icon, R.color.green_main},
                {"MAKS_ARM_TITLE", "Arm/Disarm", "Armed", R.drawable.panel_state_green_house_lock_icon, R.color.green_main},
                {"MAKS_DISARM_TITLE", "Arm/Disarm", "Disarmed", R.drawable.panel_state_blue_house_icon, R.color.blue_main}};
        for (Object[] kind : kinds) {
            // The manager is cleared for each row, so the single notification shown is the one for
            // this key.
            manager.cancelAll();
            // The first argument becomes the text; the second is passed but not checked.
            receive((String) kind[0], null, "Country house", "House");
            List<Notification> shown = shadowOf(manager).getAllNotifications();
            assertEquals(1, shown.size());
            Notification notification = shown.get(0);
            assertEquals(kind[1], notification.getChannelId());
            assertEquals(kind[2], notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("Country house", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(kind[3], notification.getSmallIcon().getResId());
            // kind[4] is a colour resource id, while the notification holds the resolved colour
            // int, so the resource is resolved through the context before comparing.
            assertEquals(context.getColor((int) kind[4]), notification.color);
        }
        manager.cancelAll();
        // An unknown key posts nothing, even when it carries a panel id.
        receive("MAKS_UNKNOWN_TITLE", "101", "Country house");
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void tappingANotificationOpensTheMainScreenOnItsPanel() throws Exception {
        // A second panel is registered so that the two notifications point at different panels.
        int second = registerPanel().id;
        receive("MAKS_ARM_TITLE", String.valueOf(PANEL_ID), "Country house");
        receive("MAKS_ALARM_TITLE", String.valueOf(second), "Panel " + second);
        Notification arm = null, alarm = null;
        // The alarm is the notification on the Alarms channel; the other one is the arm
        // notification.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notification.getChannelId().equals("Alarms")) alarm = notification;
            else arm = notification;
        }
        // The arm notification's intent carries its panel id as a string extra.
        assertEquals(String.valueOf(PANEL_ID), shadowOf(arm.contentIntent).getSavedIntent().getStringExtra("panel_id"));
        // Sending the alarm's PendingIntent starts MainActivity, which is then picked up as the
        // next started activity.
        alarm.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, opened).setup();
        // Once MainActivity runs with that intent, the session's active device becomes the second
        // panel.
        await("the main screen on the panel", () -> SessionManager.instance.getUser().getActiveDevice() != null
                && SessionManager.instance.getUser().getActiveDevice().id == second);
    }

    @Test
    public void newTokenIsStoredAndSubscribedByTheSwitch() throws Exception {
        // Opening the Account tab first logs in and waits for the panel to be Ready.
        MainActivity main = AccountTabTest.openAccountTab();
        // The token from onNewToken ends up both in PanelPreferences and in the session.
        Robolectric.setupService(PushNotificationsService.class).onNewToken("fresh-token");
        assertEquals("fresh-token", new PanelPreferences(context).getPhoneToken());
        assertEquals("fresh-token", SessionManager.instance.getToken());
        // Ticking the switch subscribes with the new token, and the server's panel then lists it
        // under Tokens.
        AccountTabTest.row(main, "Arm and disarm notifications").findViewById(android.R.id.checkbox).performClick();
        await("the subscription", () -> {
            try {
                // optJSONObject keeps the check false until Tokens exists. JSON errors are
                // rethrown as AssertionError so that await fails with them.
                return AccountTabTest.serverPanel().optJSONObject("Tokens") != null && AccountTabTest.serverPanel().getJSONObject("Tokens").has("fresh-token");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
