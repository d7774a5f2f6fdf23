package tv.ralnetia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Target of Recorder's alarm: starts RecordingService for the recording in the extra "id". */
class RecordingAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val id = intent.getStringExtra("id") ?: return
        RecordingService.start(ctx, id)
    }
}
