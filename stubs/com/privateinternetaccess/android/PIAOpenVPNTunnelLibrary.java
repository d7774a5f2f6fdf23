// Stand-in for the PIA OpenVPN library: init() keeps the app's notification hooks and callbacks
// so that the stand-in OpenVPNService can build its notification from them.
package com.privateinternetaccess.android;

import android.content.Context;

import de.blinkt.openvpn.core.VPNNotifications;

public class PIAOpenVPNTunnelLibrary {
    private static volatile VPNNotifications notifications;
    private static volatile PIACallbacks callbacks;

    public static void init(Context context, VPNNotifications vpnNotifications, PIACallbacks piaCallbacks) {
        notifications = vpnNotifications;
        callbacks = piaCallbacks;
    }

    // Used by the stand-in service; null until init() was called.
    public static VPNNotifications getNotifications() {
        return notifications;
    }

    // Used by the stand-in service; null until init() was called.
    public static PIACallbacks getCallbacks() {
        return callbacks;
    }
}
