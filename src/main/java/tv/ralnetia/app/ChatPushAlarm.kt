package tv.ralnetia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Target of ChatPush.arm's repeating alarm: asks ChatPushService for a message check. */
class ChatPushAlarm : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (ChatPush.configured(ctx))
            ChatPush.startService(ctx, Intent(ctx, ChatPushService::class.java).setAction("check"))
    }
}
