package tv.ralnetia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Target of Recorder's alarm: starts RecordingService for the recording in the extra "id". */
class RecordingAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val id = intent.getStringExtra("id") ?: return
        // From API 31 a background app may not start a foreground service from an inexact alarm (the
        // fallback when exact alarms are not allowed): the recording is marked failed instead of
        // crashing the app.
        try { RecordingService.start(ctx, id) } catch (e: Exception) {
            Recorder.update(ctx, id) { it.put("status", "failed"); it.put("error", "Aufnahme konnte nicht starten: " + (e.message ?: e.javaClass.simpleName)) }
        }
    }
}
