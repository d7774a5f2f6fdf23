// Stand-in for the OpenVPN library's notification hooks, implemented by the app; the stand-in
// OpenVPNService takes its notification's icon, colour and extras from them.
package de.blinkt.openvpn.core;

import android.content.Context;

import androidx.core.app.NotificationCompat;

public abstract class VPNNotifications {
    public abstract int getColorByConnectionStatus(Context context, ConnectionStatus level);

    public abstract int getIconByConnectionStatus(ConnectionStatus level);

    public abstract void showRevokeNotification(Context context);

    public abstract void showKillSwitchNotification(Context context);

    public abstract void stopKillSwitchNotification(Context context);

    public abstract void addPiaNotificationExtra(NotificationCompat.Builder builder, Context context,
                                                 DeviceStateReceiver deviceStateReceiver);
}
