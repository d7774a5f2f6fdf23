// Stand-in for the OpenVPN library's launcher: starts the stand-in OpenVPNService, which works on
// the temporary profile set through ProfileManager.setTemporaryProfile.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {
    public static void startOpenVpn(VpnProfile profile, Context context) {
        context.startService(new Intent(context, OpenVPNService.class));
    }
}
