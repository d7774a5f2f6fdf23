// Stand-in for the OpenVPN library's profile: the fields the app sets, plus what the stand-in
// ConfigParser fills in (the remotes and the auth-user-pass flag).
package de.blinkt.openvpn;

import java.util.ArrayList;
import java.util.HashSet;

public class VpnProfile {
    public String mName;
    public String mUsername;
    public String mPassword;
    public HashSet<String> mAllowedAppsVpn = new HashSet<>();
    public boolean mAllowedAppsVpnAreDisallowed;

    // Filled by ConfigParser: the remotes in file order, and whether "auth-user-pass" was given.
    public ArrayList<Remote> mRemotes = new ArrayList<>();
    public boolean mAuthUserPass;

    // One "remote" line: host, port and protocol ("udp" or "tcp").
    public static class Remote {
        public final String host;
        public final int port;
        public final String proto;

        public Remote(String host, int port, String proto) {
            this.host = host;
            this.port = port;
            this.proto = proto;
        }

        @Override
        public String toString() {
            return host + ":" + port + "/" + proto;
        }
    }
}
