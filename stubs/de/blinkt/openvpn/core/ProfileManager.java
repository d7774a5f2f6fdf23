// Stand-in for the OpenVPN library's profile store: keeps the one temporary profile in memory
// for the stand-in OpenVPNService.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {
    private static volatile VpnProfile temporaryProfile;

    public static void setTemporaryProfile(Context context, VpnProfile profile) {
        temporaryProfile = profile;
    }

    static VpnProfile getTemporaryProfile() {
        return temporaryProfile;
    }
}
