// Stand-in for the OpenVPN library's log entry: a level and a plain text.
package de.blinkt.openvpn.core;

import android.content.Context;

public class LogItem {
    private final VpnStatus.LogLevel level;
    private final String message;

    public LogItem(VpnStatus.LogLevel level, String message) {
        this.level = level;
        this.message = message;
    }

    public String getString(Context context) {
        return message;
    }

    public VpnStatus.LogLevel getLogLevel() {
        return level;
    }

    @Override
    public String toString() {
        return level + ": " + message;
    }
}
