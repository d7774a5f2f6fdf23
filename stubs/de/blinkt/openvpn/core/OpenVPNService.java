// Stand-in for the OpenVPN library's service. It builds no tunnel: a background thread tries each
// remote of the temporary profile (ProfileManager) with a plain TCP connect and reports states and
// log lines through VpnStatus. Success leaves it "CONNECTED" until the intent action
// de.blinkt.openvpn.DISCONNECT_VPN ends it; if no remote answers it reports NOPROCESS (no sooner
// than 4.5 s after its start) and stops itself. Its foreground notification uses the app's
// VPNNotifications and PIACallbacks given to PIAOpenVPNTunnelLibrary.init.
package de.blinkt.openvpn.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.privateinternetaccess.android.PIACallbacks;
import com.privateinternetaccess.android.PIAOpenVPNTunnelLibrary;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends Service {
    private static final String TAG = "OpenVPNService";
    private static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";
    private static final String CHANNEL_ID = "openvpn_stand_in";
    private static final int NOTIFICATION_ID = 1;
    private static final int CONNECT_TIMEOUT_MS = 3000;
    // The app counts NOPROCESS as a failure only when more than 4 s have passed since its start.
    private static final long MIN_FAILURE_MS = 4500;

    // One start of the service; its thread's reports count only while it is the current one.
    private static class Attempt {
        final int startId;
        final long startedAt = System.currentTimeMillis();
        volatile boolean over;

        Attempt(int startId) {
            this.startId = startId;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private Attempt current;          // only used on the main thread
    private boolean extraAdded;
    private String title = "OpenVPN";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && DISCONNECT_VPN.equals(intent.getAction())) {
            if (current != null) {
                current.over = true;
                current = null;
                stopForegroundCompat();
                VpnStatus.updateState("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED);
            }
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        if (current != null) current.over = true;   // a new start replaces the running attempt
        Attempt a = new Attempt(startId);
        current = a;
        VpnProfile profile = ProfileManager.getTemporaryProfile();
        if (profile != null && profile.mName != null) title = profile.mName;
        showNotification(ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, "Connecting");
        VpnStatus.updateState("CONNECTING", "", ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        new Thread(() -> work(a, profile), "OpenVPN stand-in").start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (current != null) {
            current.over = true;
            current = null;
            VpnStatus.updateState("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED);
        }
        super.onDestroy();
    }

    // Background thread: try the remotes in order, the first that accepts a TCP connection wins.
    private void work(Attempt a, VpnProfile profile) {
        List<VpnProfile.Remote> remotes = profile != null ? profile.mRemotes : new ArrayList<>();
        if (profile == null) log(a, VpnStatus.LogLevel.ERROR, "No profile to start");
        for (VpnProfile.Remote r : remotes) {
            if (a.over) return;
            if (tryRemote(a, r)) {
                onMain(a, () -> {
                    showNotification(ConnectionStatus.LEVEL_CONNECTED, "Connected");
                    VpnStatus.updateState("CONNECTED", "SUCCESS", ConnectionStatus.LEVEL_CONNECTED);
                });
                return;
            }
        }
        log(a, VpnStatus.LogLevel.ERROR, "No remote could be reached, giving up");
        long wait = a.startedAt + MIN_FAILURE_MS - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                return;
            }
        }
        onMain(a, () -> {
            current = null;
            stopForegroundCompat();
            VpnStatus.updateState("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf(a.startId);
        });
    }

    private boolean tryRemote(Attempt a, VpnProfile.Remote r) {
        InetAddress address;
        try {
            address = InetAddress.getByName(r.host);
        } catch (UnknownHostException e) {
            log(a, VpnStatus.LogLevel.ERROR, "Cannot resolve host address: " + r.host);
            return false;
        }
        String where = (address instanceof Inet6Address ? "[AF_INET6]" : "[AF_INET]")
                + address.getHostAddress() + ":" + r.port;
        log(a, VpnStatus.LogLevel.INFO, "Attempting to establish TCP connection with " + where);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, r.port), CONNECT_TIMEOUT_MS);
            log(a, VpnStatus.LogLevel.INFO, "TCP connection established with " + where);
            return true;
        } catch (SocketTimeoutException e) {
            log(a, VpnStatus.LogLevel.ERROR, "TCP: connect to " + where + " failed: Connection timed out");
        } catch (IOException e) {
            String why = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            log(a, VpnStatus.LogLevel.ERROR, "TCP: connect to " + where + " failed: " + why);
        }
        return false;
    }

    // Runs r on the main thread, unless the attempt was ended or replaced meanwhile.
    private void onMain(Attempt a, Runnable r) {
        main.post(() -> {
            if (current == a) r.run();
        });
    }

    private void log(Attempt a, VpnStatus.LogLevel level, String message) {
        onMain(a, () -> VpnStatus.log(level, message));
    }

    @SuppressWarnings("deprecation")
    private void showNotification(ConnectionStatus level, String text) {
        VPNNotifications notifications = PIAOpenVPNTunnelLibrary.getNotifications();
        if (notifications == null) return;   // PIAOpenVPNTunnelLibrary.init was not called
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }
        b.setSmallIcon(notifications.getIconByConnectionStatus(level))
                .setColor(notifications.getColorByConnectionStatus(this, level))
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true);
        PIACallbacks callbacks = PIAOpenVPNTunnelLibrary.getCallbacks();
        if (callbacks != null && callbacks.getMainClass() != null) {
            b.setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent(this, callbacks.getMainClass()), PendingIntent.FLAG_IMMUTABLE));
        }
        if (!extraAdded) {
            extraAdded = true;
            notifications.addPiaNotificationExtra(new NotificationCompat.Builder(this, CHANNEL_ID), this, null);
        }
        try {
            startForeground(NOTIFICATION_ID, b.build());
        } catch (RuntimeException e) {
            Log.w(TAG, "startForeground failed", e);   // e.g. not allowed from the background
        }
    }

    @SuppressWarnings("deprecation")
    private void stopForegroundCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE);
        else stopForeground(true);
    }
}
