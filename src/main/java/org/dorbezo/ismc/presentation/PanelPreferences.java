/*
 * Wraps the app's default SharedPreferences and builds per-site and per-panel keys by joining ids
 * with underscores. Each site/panel pair gets its own picked group, activation and user codes,
 * rollback firmware data and arm/disarm subscription. Login, password, server type, phone token
 * and notification settings are global. Every write goes through edit()…apply(), so the change is
 * visible to the getters at once and reaches disk asynchronously. The firmware settings screen
 * writes the rollback version and FTP before sending an update, and reads them back to offer a
 * downgrade.
 */
package org.dorbezo.ismc.presentation;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.session.SessionManager.Environment;

public final class PanelPreferences {
  private final SharedPreferences preferences;

  public PanelPreferences(Context context) {
    preferences = PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * Keyed by site only, so site 3 reads "3_picked_panel"; 0 comes back when nothing was picked.
   */
  public final int getPickedPanel(int siteId) {
    return preferences.getInt(siteId + "_picked_panel", 0);
  }

  /** Falls back to the key stored under the panel id alone. */
  public final String getActivationCode(int siteId, int panelId) {
    // For site 3, panel 7 this first reads "3_7_ac"; only when that is absent does it read "7_ac",
    // a key that no setter here writes.
    String string = preferences.getString(siteId + "_" + panelId + "_ac", null);
    return string == null ? preferences.getString(panelId + "_ac", null) : string;
  }

  public final void setPickedGroup(int siteId, int panelId, int group) {
    preferences.edit().putInt(siteId + "_" + panelId + "_picked_group", group).apply();
  }

  public final void setActivationCode(int siteId, int panelId, String key) {
    // Also raises the global has_activation flag in the same edit; clearActivation does not touch
    // that flag.
    preferences.edit().putString(siteId + "_" + panelId + "_ac", key).putBoolean("has_activation", true).apply();
  }

  /** Removes the code stored for the site and panel and the one under the panel id alone. */
  public final void clearActivation(int siteId, int panelId) {
    // Both keys are removed in one edit, so a later getActivationCode cannot fall through to a
    // leftover panel-only code.
    preferences.edit().remove(siteId + "_" + panelId + "_ac").remove(panelId + "_ac").apply();
  }

  public final void setArmDisarmSubscribed(int siteId, int panelId, boolean subscribed) {
    preferences.edit().putBoolean(siteId + "_" + panelId + "_arm_disarm_subscribed", subscribed).apply();
  }

  public final void setServerType(Environment serverType) {
    // Stored as the enum constant's name, which is what getServerType compares against.
    preferences.edit().putString("server_type", serverType.name()).apply();
  }

  public final void setLogin(String login) {
    preferences.edit().putString("login", login).apply();
  }

  public final void setKeepPassword(boolean keep) {
    preferences.edit().putBoolean("serverkeeppassword", keep).apply();
  }

  public final boolean hasActivation() {
    return preferences.getBoolean("has_activation", false);
  }

  public final String getRollbackFtp(int siteId, int panelId) {
    return preferences.getString(siteId + "_" + panelId + "_rollback_ftp", null);
  }

  public final void setRollbackFtp(int siteId, int panelId, String ftp) {
    preferences.edit().putString(siteId + "_" + panelId + "_rollback_ftp", ftp).apply();
  }

  public final void setPassword(String password) {
    preferences.edit().putString("password", password).apply();
  }

  public final boolean isKeepPassword() {
    return preferences.getBoolean("serverkeeppassword", false);
  }

  public final String getLogin() {
    return preferences.getString("login", "");
  }

  public final String getRollbackVersion(int siteId, int panelId) {
    return preferences.getString(siteId + "_" + panelId + "_rollback_version", null);
  }

  public final void setRollbackVersion(int siteId, int panelId, String version) {
    preferences.edit().putString(siteId + "_" + panelId + "_rollback_version", version).apply();
  }

  public final void setPhoneToken(String token) {
    // A null token is skipped rather than stored, so this method cannot clear a token already
    // saved.
    if (token != null) {
      preferences.edit().putString("phone_token", token).apply();
    }
  }

  /** @return the chosen ringtone, the default notification sound if none was chosen, or null for silence. */
  public final Uri getNotificationRingtone() {
    // The contains check is needed because an absent key (use the default sound) and a stored
    // empty string (silence) must be told apart, which getString's default value alone cannot do.
    if (!preferences.contains("notificationringtone")) {
      return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }
    String string = preferences.getString("notificationringtone", "");
    return TextUtils.isEmpty(string) ? null : Uri.parse(string);
  }

  /** Falls back to the code stored under the panel id alone. */
  public final String getUserCode(int siteId, int panelId) {
    // Same two-step lookup as getActivationCode: "3_7_uc" first, then "7_uc".
    String string = preferences.getString(siteId + "_" + panelId + "_uc", null);
    return string == null ? preferences.getString(panelId + "_uc", null) : string;
  }

  public final void setUserCode(int siteId, int panelId, String userCode) {
    preferences.edit().putString(siteId + "_" + panelId + "_uc", userCode).apply();
  }

  public final boolean isArmDisarmSubscribed(int siteId, int panelId) {
    return preferences.getBoolean(siteId + "_" + panelId + "_arm_disarm_subscribed", false);
  }

  public final long[] getVibratePattern() {
    // Vibration is on unless the flag was stored as false; a new array is built on each call.
    return preferences.getBoolean("notificationvibrate", true)
        ? new long[]{500L, 300L, 500L, 300L, 500L, 300L, 500L, 600L}
        : null;
  }

  public final int getPickedGroup(int siteId, int panelId) {
    return preferences.getInt(siteId + "_" + panelId + "_picked_group", 0);
  }

  public final String getPassword() {
    return preferences.getString("password", "");
  }

  public final String getPhoneToken() {
    return preferences.getString("phone_token", null);
  }

  public final void setPickedPanel(int siteId, int panelId) {
    preferences.edit().putInt(siteId + "_picked_panel", panelId).apply();
  }

  public final Environment getServerType() {
    // Only a stored "DEVELOPER" name selects the developer environment; a missing key or any other
    // string yields PRODUCTION.
    return Environment.DEVELOPER.name().equals(preferences.getString("server_type", Environment.PRODUCTION.name()))
        ? Environment.DEVELOPER
        : Environment.PRODUCTION;
  }
}
