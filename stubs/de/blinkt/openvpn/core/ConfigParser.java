// Stand-in for the OpenVPN library's .ovpn parser. It reads the remotes ("remote HOST [PORT] [PROTO]",
// with "port N" and "proto udp|tcp|tcp-client" as defaults, port 1194 and udp if neither is given)
// and the "auth-user-pass" flag. Comments (# and ;, also at the end of a line) and inline blocks
// such as <ca>...</ca> are skipped, every other option is ignored. No remote is an options error.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private static final int DEFAULT_PORT = 1194;
    private static final String DEFAULT_PROTO = "udp";

    // A remote line as written; a missing port or protocol stays null until the end of the file,
    // because "port" and "proto" may come after the remote lines.
    private static class RemoteLine {
        String host, port, proto;
        int lineNo;
    }

    private final ArrayList<RemoteLine> remoteLines = new ArrayList<>();
    private final ArrayList<VpnProfile.Remote> remotes = new ArrayList<>();
    private Integer port;
    private String proto;
    private boolean authUserPass;

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String blockEnd = null;
        String line;
        int lineNo = 0;
        while ((line = in.readLine()) != null) {
            lineNo++;
            String t = line.trim();
            if (blockEnd != null) {
                if (t.equalsIgnoreCase(blockEnd)) blockEnd = null;
                continue;
            }
            if (t.isEmpty() || t.startsWith("#") || t.startsWith(";")) continue;
            if (t.startsWith("<") && t.endsWith(">") && !t.startsWith("</")) {
                blockEnd = "</" + t.substring(1);
                continue;
            }
            String[] w = withoutComment(t.split("\\s+"));
            String option = w[0].toLowerCase(Locale.ROOT);
            if (option.equals("remote")) {
                if (w.length < 2) throw new ConfigParseError("Options error: remote without a host (line " + lineNo + ")");
                RemoteLine r = new RemoteLine();
                r.host = w[1];
                r.port = w.length > 2 ? w[2] : null;
                r.proto = w.length > 3 ? w[3] : null;
                r.lineNo = lineNo;
                remoteLines.add(r);
            } else if (option.equals("port")) {
                if (w.length < 2) throw new ConfigParseError("Options error: port without a number (line " + lineNo + ")");
                port = parsePort(w[1], lineNo);
            } else if (option.equals("proto")) {
                if (w.length < 2) throw new ConfigParseError("Options error: proto without a value (line " + lineNo + ")");
                proto = parseProto(w[1], lineNo);
            } else if (option.equals("auth-user-pass")) {
                authUserPass = true;
            }
        }
        if (blockEnd != null) throw new ConfigParseError("Options error: missing " + blockEnd);

        remotes.clear();
        for (RemoteLine r : remoteLines) {
            int p = r.port != null ? parsePort(r.port, r.lineNo) : (port != null ? port : DEFAULT_PORT);
            String pr = r.proto != null ? parseProto(r.proto, r.lineNo) : (proto != null ? proto : DEFAULT_PROTO);
            remotes.add(new VpnProfile.Remote(r.host, p, pr));
        }
        if (remotes.isEmpty()) throw new ConfigParseError("Options error: no remote given in the configuration");
    }

    public VpnProfile convertProfile() throws IOException, ConfigParseError {
        if (remotes.isEmpty()) throw new ConfigParseError("Options error: no remote given in the configuration");
        VpnProfile profile = new VpnProfile();
        profile.mRemotes.addAll(remotes);
        profile.mAuthUserPass = authUserPass;
        return profile;
    }

    // Drops a trailing comment: the words from the first one that starts with # or ; on.
    private static String[] withoutComment(String[] words) {
        for (int i = 1; i < words.length; i++) {
            if (words[i].startsWith("#") || words[i].startsWith(";")) return Arrays.copyOf(words, i);
        }
        return words;
    }

    private static int parsePort(String s, int lineNo) throws ConfigParseError {
        try {
            int p = Integer.parseInt(s);
            if (p >= 1 && p <= 65535) return p;
        } catch (NumberFormatException ignored) {
        }
        throw new ConfigParseError("Options error: bad port '" + s + "' (line " + lineNo + ")");
    }

    // udp, udp4, udp6 -> "udp"; tcp, tcp-client, tcp4-client, tcp6 ... -> "tcp".
    private static String parseProto(String s, int lineNo) throws ConfigParseError {
        String p = s.toLowerCase(Locale.ROOT);
        if (p.matches("udp[46]?")) return "udp";
        if (p.matches("tcp[46]?(-client)?")) return "tcp";
        throw new ConfigParseError("Options error: bad proto '" + s + "' (line " + lineNo + ")");
    }
}
