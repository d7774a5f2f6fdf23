// Stand-in for the OpenVPN library's device state receiver: only a type here (the app's
// VPNNotifications.addPiaNotificationExtra takes one; the stand-in service passes null).
package de.blinkt.openvpn.core;

public class DeviceStateReceiver {
}
