// Stand-in for the PIA OpenVPN library: the app's hooks that the library calls back.
package com.privateinternetaccess.android;

import android.app.Activity;
import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

public interface PIACallbacks {
    Class<? extends Activity> getMainClass();

    VpnProfile getAlwaysOnProfile();

    boolean isKillSwitchEnabled(Context context);
}
