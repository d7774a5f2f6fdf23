/*
 * Keeps the support-chat state in private preferences, asks a remote RPC for new messages and
 * posts one notification for them. The app calls configure, seen and visible, and each sends an
 * action intent to ChatPushService. configure also arms a repeating alarm that broadcasts to
 * ChatPushAlarm. check reads url, mac and key from the prefs, requests messages after the
 * watermark, saves the highest id returned as "notified" and calls notifyMsg only while the app is
 * hidden.
 */
package tv.ralnetia.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.os.Build
import android.os.SystemClock

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONException
import org.json.JSONObject

// Support-chat notifications: hands the config to the background polling
// service, checks for new support messages and posts them as a notification.
object ChatPush {
  const val PREFS = "chatpush"
  const val EXTRA_OPEN_CHAT = "imptv.openChat"
  const val CH_MSG = "chat_msgs"
  const val CH_BG  = "chat_bg"
  const val NOTE_MSG = 4802
  const val NOTE_BG = 4801
  val json: MediaType = "application/json".toMediaType()

  fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun configured(ctx: Context): Boolean {
    val p = prefs(ctx)
    val m = p.getString("mac", "") ?: ""
    val k = p.getString("key", "") ?: ""
    val u = p.getString("url", "") ?: ""
    // A missing "on" flag counts as enabled. The apikey is not required here, although check sends
    // it.
    return m.isNotBlank() && k.isNotBlank() && u.isNotBlank() && p.getBoolean("on", true)
  }

  /** Hands the config to the background service and arms the repeating alarm. */
  fun configure(ctx: Context, cfg: JSONObject) {
    val i = Intent(ctx, ChatPushService::class.java).setAction("config")
      .putExtra("cfg", cfg.toString())
    startService(ctx, i)
    arm(ctx)
  }

  /** Tells the background service the id of the message the user has seen. */
  fun seen(ctx: Context, id: Long) {
    startService(ctx, Intent(ctx, ChatPushService::class.java)
      .setAction("seen").putExtra("id", id), true)
  }

  /** Tells the background service whether the app is in the foreground. */
  fun visible(ctx: Context, on: Boolean) {
    startService(ctx, Intent(ctx, ChatPushService::class.java)
      .setAction(if (on) "fg" else "bg"), true)
  }

  /** Starts the service in the foreground where the platform requires it. */
  fun startService(ctx: Context, i: Intent, quiet: Boolean = false) {
    try {
      // From API 26 the foreground variant is used, and the platform then requires the service to
      // call startForeground soon after it starts.
      if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
    } catch (_: Throwable) {
      // Unless quiet, retry once as a plain service start.
      try { if (!quiet && Build.VERSION.SDK_INT >= 26) ctx.startService(i) } catch (_: Throwable) {}
    }
  }

  fun arm(ctx: Context) {
    try {
      val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      // Because of the fixed request code and FLAG_UPDATE_CURRENT, repeated arm calls reuse one
      // PendingIntent, so the alarm is replaced rather than duplicated.
      val pi = PendingIntent.getBroadcast(ctx, 4803,
        Intent(ctx, ChatPushAlarm::class.java),
        if (Build.VERSION.SDK_INT >= 23)
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else PendingIntent.FLAG_UPDATE_CURRENT)
      // The first run is about 15 minutes (900,000 ms) from now and later runs come at roughly the
      // same interval. The alarm wakes the device, but the system may batch or delay it.
      am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + 15 * 60_000L, 15 * 60_000L, pi)
    } catch (_: Throwable) {}
  }

  /**
   * Pulls messages newer than the watermark and, while the app is hidden,
   * posts a notification. The notified watermark advances past every new
   * message, shown or not.
   */
  @Throws(JSONException::class)
  fun check(ctx: Context, http: OkHttpClient, appVisible: Boolean) {
    val p = prefs(ctx)
    val url = p.getString("url", "") ?: ""
    val apikey = p.getString("apikey", "") ?: ""
    val mac = p.getString("mac", "") ?: ""
    val key = p.getString("key", "") ?: ""
    if (url.isBlank() || mac.isBlank() || key.isBlank()) return
    // Watermark = the higher of the seen and the already notified id.
    val notified = maxOf(p.getLong("seen", 0L), p.getLong("notified", 0L))
    val body = JSONObject()
      .put("p_mac", mac).put("p_key", key).put("p_after", notified).put("p_read", false)
      .toString().toRequestBody(json)
    val req = Request.Builder().url("${url.trimEnd('/')}/rest/v1/rpc/device_chat_get")
      .header("apikey", apikey).header("Content-Type", "application/json")
      .post(body).build()
    val res = try {
      http.newCall(req).execute().use { r ->
        if (!r.isSuccessful) return
        JSONObject(r.body?.string() ?: "{}")
      }
    } catch (_: Throwable) {
      // transient network/parse trouble, never surface it
      return
    }
    if (!res.optBoolean("ok")) return
    val arr = res.optJSONArray("msgs") ?: return
    // Collect the texts of new messages flagged "a" and not flagged "r".
    var top = notified
    val texts = ArrayList<String>()
    for (i in 0 until arr.length()) {
      val m = arr.optJSONObject(i) ?: continue
      val id = m.optLong("id")
      if (id <= notified) continue
      // top rises for every new id, flagged or not. For example, with watermark 52, id 53 flagged
      // "a" and id 55 unflagged, 55 is stored but only the text of 53 is notified.
      if (id > top) top = id
      if (m.optBoolean("a") && !m.optBoolean("r")) {
        texts.add(m.optString("t"))
      }
    }
    // The watermark is saved even while the app is visible, so messages skipped then are never
    // notified later.
    if (top > notified) p.edit().putLong("notified", top).apply()
    if (texts.isNotEmpty() && !appVisible) notifyMsg(ctx, texts)
  }

  private fun notifyMsg(ctx: Context, texts: List<String>) {
    val p = prefs(ctx)
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Title and channel name come from the prefs, with German defaults.
    val tTitle = p.getString("tTitle", null) ?: "Neue Nachricht vom Support"
    // The channel is only created when it is missing, so a later change to tChannel does not
    // rename an existing channel.
    if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CH_MSG) == null) {
      nm.createNotificationChannel(NotificationChannel(CH_MSG,
        p.getString("tChannel", null) ?: "Support-Chat",
        NotificationManager.IMPORTANCE_HIGH).apply { enableVibration(true) })
    }
    // Only the newest text is shown, and the title carries the count, so three texts give "title
    // (3)".
    val last = texts.last()
    val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(ctx, CH_MSG) else Notification.Builder(ctx)
    b.setSmallIcon(android.R.drawable.sym_action_chat)
      .setContentTitle(if (texts.size > 1) "$tTitle (${texts.size})" else tTitle)
      .setContentText(last).setStyle(Notification.BigTextStyle().bigText(last))
      .setAutoCancel(true).setContentIntent(openChatIntent(ctx))
      .setCategory(Notification.CATEGORY_MESSAGE)
    try { b.setLargeIcon(BitmapFactory.decodeResource(ctx.resources, R.drawable.ic_launcher)) } catch (_: Throwable) {}
    // Below API 26 there are no channels, so priority and default sound and vibration are set on
    // the notification itself.
    if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL)
    // The fixed NOTE_MSG id makes each new notification replace the previous one instead of
    // stacking.
    try { nm.notify(NOTE_MSG, b.build()) } catch (_: Throwable) {}
  }

  fun openChatIntent(ctx: Context): PendingIntent {
    // SINGLE_TOP lets an existing top MainActivity receive the extra instead of starting a new
    // instance.
    val i = Intent(ctx, MainActivity::class.java).putExtra(EXTRA_OPEN_CHAT, true)
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
    return PendingIntent.getActivity(ctx, 4804, i,
      if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      else PendingIntent.FLAG_UPDATE_CURRENT)
  }

  /** Removes the message notification. */
  fun cancelMsg(ctx: Context) {
    try { (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTE_MSG) }
    catch (_: Throwable) {}
  }
}
