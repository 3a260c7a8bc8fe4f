/*
 * Chooses the first screen at launch. On Android O and newer it creates the notification channels,
 * then copies the saved server type and phone token into the session singleton. When password
 * keeping is on and both login and password are non-empty, it starts a login task and opens the
 * main screen; otherwise it opens the login screen. It forwards the incoming "panel_id" extra and
 * then finishes.
 */
package org.dorbezo.ismc.presentation;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import app.remote.task.LoginTask;
import app.session.SessionManager;
import org.dorbezo.ismc.cloud.notifications.PushNotificationsService;

/**
 * Стартовая активность: выбирает экран входа или главный экран.
 */
public final class ApplicationActivity extends AppCompatActivity {
	@Override
	protected void onCreate(final Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);

		// установка каналов уведомлений
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PushNotificationsService.Companion.createNotificationChannels(this);
		}

		// Настройки
		final PanelPreferences preferences = new PanelPreferences(this);

		// Берём тип сервера
		SessionManager.instance.setEnvironment(preferences.getServerType());
		// Токен телефона
		SessionManager.instance.setToken(preferences.getPhoneToken());


        Intent intent;
        // Если пользователь указал сохранять пароли и они есть
        if (preferences.isKeepPassword() && !TextUtils.isEmpty(preferences.getLogin()) && !TextUtils.isEmpty(preferences.getPassword())) {
            // Логинимся, переходим к главной
            LoginTask.launcher.start(null, preferences.getLogin(), preferences.getPassword());
            intent = new Intent(this, MainActivity.class);

        } else {
            // Переходим к логину
            intent = new Intent(this, LoginActivity.class);
        }

        // Together, CLEAR_TASK and NEW_TASK make the chosen screen the root of a fresh task, so
        // Back does not lead here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        String panelId = null;
        if (getIntent() != null) {
            panelId = getIntent().getStringExtra("panel_id");
        }
        // The extra is put even when null, which happens when there is no launching intent or it
        // carries no "panel_id".
        intent.putExtra("panel_id", panelId);
        startActivity(intent);
        finish();

	}
}
