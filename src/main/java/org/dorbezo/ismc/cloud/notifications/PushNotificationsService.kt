/*
 * Turns incoming Firebase push messages about a panel's state into system notifications, and
 * records new registration tokens. onMessageReceived maps the message body key to a channel kind,
 * title, icon and color, and then showNotification picks a posting path by API level. On API 26
 * and above, showChannelNotification builds the notification directly. Below that,
 * showLegacyNotification uses buildNotification and retries once without the custom ringtone. Both
 * builders use the kind's label as the channel id, so createNotificationChannels must have created
 * the channels before anything is posted on API 26 and above.
 */
package org.dorbezo.ismc.cloud.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.session.SessionManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Random
import org.dorbezo.ismc.R
import org.dorbezo.ismc.presentation.MainActivity
import org.dorbezo.ismc.presentation.PanelPreferences

class PushNotificationsService : FirebaseMessagingService() {
    /**
     * The label is also the notification channel id, so renaming it gives a different channel on
     * the next createNotificationChannels call; the shown code deletes no channel.
     */
    enum class ChannelKind(val label: String,
                           @StringRes val titleRes: Int,
                           val priority: ChannelPriority) {
        Alarms("Alarms", R.string.top_title_notification_channel_alarm, ChannelPriority.Top),
        Warnings("Warnings", R.string.top_title_notification_channel_warning, ChannelPriority.Default),
        ArmDisarm("Arm/Disarm", R.string.top_title_notification_channel_arm_disarm, ChannelPriority.Low),
    }

    /**
     * createNotificationChannels maps the priority to a channel importance. buildNotification also
     * uses it, and only Top gets the custom ringtone and vibration.
     */
    enum class ChannelPriority {
        Top,
        Default,
        Low
    }

    companion object {

        /**
         * Creates the channel if it does not exist yet. High-importance channels get a red light
         * and the vibration pattern and ringtone from the panel preferences.
         */
        private fun createChannel(context: Context, id: String, @StringRes titleRes: Int, importance: Int) {
            // The check below skips existing channels, so later changes to the preference ringtone
            // or vibration never reach a channel that is already created.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (notificationManager.getNotificationChannel(id) == null) {
                val channel = NotificationChannel(id, context.getString(titleRes), importance)
                // Only the Alarms kind maps to IMPORTANCE_HIGH, so only its channel gets the red
                // light, vibration pattern and ringtone.
                if (importance == NotificationManager.IMPORTANCE_HIGH) {
                    val panelPreferences = PanelPreferences(context)
                    channel.lightColor = Color.RED
                    channel.vibrationPattern = panelPreferences.vibratePattern
                    channel.setSound(panelPreferences.notificationRingtone, null)
                }
                notificationManager.createNotificationChannel(channel)
            }
        }

        /**
         * Creates one channel per ChannelKind; for example, "Arm/Disarm" gets IMPORTANCE_LOW.
         * Calling it again adds no duplicates, because createChannel skips ids that already exist.
         */
        fun createNotificationChannels(context: Context) {
            ChannelKind.values().forEach {
                val importance = when (it.priority) {
                    ChannelPriority.Top -> {
                        NotificationManager.IMPORTANCE_HIGH
                    }
                    ChannelPriority.Default -> {
                        NotificationManager.IMPORTANCE_DEFAULT
                    }
                    ChannelPriority.Low -> {
                        NotificationManager.IMPORTANCE_LOW
                    }
                }
                createChannel(context, it.label, it.titleRes, importance)
            }
        }
    }

    /**
     * Only the legacy path uses this builder. isRetry drops the custom ringtone but keeps the
     * vibration pattern.
     */
    private fun buildNotification(
        kind: ChannelKind,
        @DrawableRes icon: Int,
        title: String,
        text: String,
        panelId: String,
        @ColorInt color: Int,
        isRetry: Boolean = false
    ): Notification {
        val builder = NotificationCompat.Builder(
            this,
            kind.label
        )
        builder.setSmallIcon(icon)
        builder.setContentTitle(title)
        builder.setAutoCancel(true)
        builder.setContentText(text)
        builder.setColorized(true)
        builder.setColor(color)

        // An empty panelId means the notification gets no tap action at all.
        if (panelId != "") {
            val resultIntent = Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(
                    "panel_id",
                    panelId
                )
            // A random request code keeps each PendingIntent distinct, so a new one does not
            // replace an earlier notification's panel_id extra. FLAG_ONE_SHOT lets each one fire
            // only once.
            val pendingIntent =
                PendingIntent.getActivity(this, Random().nextInt(Int.MAX_VALUE), resultIntent, PendingIntent.FLAG_ONE_SHOT)
            builder.setContentIntent(pendingIntent)
        }

        // Top-priority kinds take sound and vibration from PanelPreferences; every other kind
        // falls back to the default sound only.
        when (kind.priority) {
            ChannelPriority.Top -> {
                val panelPreferences = PanelPreferences(this)
                if (!isRetry) {
                    builder.setSound(panelPreferences.notificationRingtone)
                }
                builder.setVibrate(panelPreferences.vibratePattern)
            }
            else -> {
                builder.setDefaults(Notification.DEFAULT_SOUND)
            }
        }
        return builder.build()
    }

    /**
     * Channels exist from API 26 (O), so the channel path is taken there and the legacy builder is
     * used below it.
     */
    private fun showNotification(kind: ChannelKind, icon: Int, title: String, text: String, panelId: String, @ColorInt color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showChannelNotification(kind, icon, title, text, panelId, color)
        }
        else {
            showLegacyNotification(kind, icon, title, text, panelId, color)
        }
    }

    private fun showLegacyNotification(kind: ChannelKind, icon: Int, title: String, text: String, panelId: String, @ColorInt color: Int) {
        try {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // A random notification id keeps each notification separate instead of replacing the
            // previous one.
            notificationManager.notify(
                Random().nextInt(Int.MAX_VALUE),
                buildNotification(
                    kind,
                    icon,
                    title,
                    text,
                    panelId,
                    color
                )
            )
        }
        catch (e: RuntimeException) {
            // retry without the custom ringtone
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // If notify threw a RuntimeException, this second attempt passes isRetry = true, so no
            // custom ringtone is set. An exception thrown here is not caught.
            notificationManager.notify(
                Random().nextInt(Int.MAX_VALUE),
                buildNotification(
                    kind,
                    icon,
                    title,
                    text,
                    panelId,
                    color,
                    true
                )
            )
        }
    }

    /**
     * Sets no sound or vibration, so on this path those come only from the channel settings made
     * in createChannel.
     */
    private fun showChannelNotification(kind: ChannelKind, icon: Int, title: String, text: String, panelId: String, color: Int) {
        val builder = Notification.Builder(
            this,
            kind.label
        )
        builder.setSmallIcon(icon)
        builder.setContentTitle(title)
        builder.setAutoCancel(true)
        builder.setContentText(text)
        builder.setColorized(true)
        builder.setColor(color)

        // Same tap intent as in buildNotification. Without a panelId, tapping does nothing.
        if (panelId != "") {
            val resultIntent = Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(
                    "panel_id",
                    panelId
                )
            val pendingIntent =
                    PendingIntent.getActivity(this, Random().nextInt(Int.MAX_VALUE), resultIntent, PendingIntent.FLAG_ONE_SHOT)
            builder.setContentIntent(pendingIntent)
        }

        val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(
                Random().nextInt(Int.MAX_VALUE),
                builder.build()
        )
    }

    /**
     * The body is treated as a key, not as display text. The displayed text is the first body
     * localization argument, or "" when there is none. For example, body "MAKS_NOPOWER_TITLE" with
     * args ["Home"] gives a Warnings notification with the orange icon, the no-power title, the
     * orange color and the text "Home".
     */
    override fun onMessageReceived(message: RemoteMessage) {
        var icon = 0
        var title = ""
        var kind: ChannelKind? = null
        // A message without a notification body returns here and posts nothing.
        val text = if (message.notification?.body != null)
            message.notification?.bodyLocalizationArgs?.getOrNull(0) ?: "" else
            return
        val panelId =
            message.data["panel_id"] ?: ""

        var color = 0
        when (message.notification?.body) {
            //############ ALARMS
            "MAKS_NOLINK_TITLE", "MAKS_ALARM_TITLE" -> {
                kind = ChannelKind.Alarms
                // Both alarm keys use the red color and the alarm icon; only the title differs.
                if (message.notification?.body.toString() == "MAKS_ALARM_TITLE") {
                    title = getString(R.string.top_title_panel_state_alarm)
                    color = ContextCompat.getColor(baseContext, R.color.red_main)
                } else {
                    title = baseContext.getString(R.string.text_panel_alarm_no_link)
                    color = ContextCompat.getColor(baseContext, R.color.red_main)
                }
                icon = R.drawable.panel_state_red_house_alarm_icon
            }
            //############ WARNINGS
            "MAKS_NOPOWER_TITLE", "MAKS_POWER_RESTORE_TITLE" -> {
                kind = ChannelKind.Warnings
                if (message.notification?.body.toString() == "MAKS_NOPOWER_TITLE") {
                    icon = R.drawable.panel_state_orange_house_icon
                    title = baseContext.getString(R.string.text_panel_alarm_no_power)
                    color = ContextCompat.getColor(baseContext, R.color.orange_main)
                } else {
                    icon = R.drawable.panel_state_green_house_icon
                    title = baseContext.getString(R.string.text_panel_alarm_power_restore)
                    color = ContextCompat.getColor(baseContext, R.color.green_main)
                }
            }
            //############ ARM&DISARM
            "MAKS_ARM_TITLE", "MAKS_DISARM_TITLE" -> {
                kind = ChannelKind.ArmDisarm
                if (message.notification?.body
                        .toString() == "MAKS_ARM_TITLE"
                ) {
                    icon =
                        R.drawable.panel_state_green_house_lock_icon
                    title = baseContext.getString(R.string.top_title_panel_state_group_armed)
                    color = ContextCompat.getColor(baseContext, R.color.green_main)
                } else {
                    icon = R.drawable.panel_state_blue_house_icon
                    title = baseContext.getString(R.string.top_title_panel_state_group_disarmed)
                    color = ContextCompat.getColor(baseContext, R.color.blue_main)
                }
            }
        }
        // An unrecognised body key leaves kind null, so the method returns without posting.
        showNotification(kind ?: return, icon, title, text, panelId, color)
    }

    /**
     * Stores the new FCM registration token in the panel preferences and the session.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Writes the token to the preferences first, then to the session singleton.
        PanelPreferences(this).phoneToken = token
        SessionManager.instance.setToken(token)
    }

}
