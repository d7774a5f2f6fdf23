// Stand-in for the OpenVPN library's status hub: keeps the state and log listeners and hands them
// the stand-in service's states and log lines, always on the main looper.
package de.blinkt.openvpn.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public enum LogLevel { INFO, ERROR, WARNING, DEBUG }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    private static final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<LogListener> logListeners = new CopyOnWriteArrayList<>();

    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public static void addLogListener(LogListener listener) {
        logListeners.add(listener);
    }

    // Used by the stand-in service.
    static void updateState(String state, String logmessage, ConnectionStatus level) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (StateListener l : stateListeners) l.updateState(state, logmessage, 0, level);
        });
    }

    // Used by the stand-in service.
    static void log(LogLevel level, String message) {
        LogItem item = new LogItem(level, message);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (LogListener l : logListeners) l.newLog(item);
        });
    }
}
