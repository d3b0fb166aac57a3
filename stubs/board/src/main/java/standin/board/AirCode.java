/*
 * Stand-in for a board (the large screen the app shares to; a device, not served), written for this project.
 * The QR content and pin code format of the stand-ins: this project's own plain format, not the maker's. The
 * board prints codes in it and the crcp stand-in's AirCodeManager parses it, so both agree.
 */
package standin.board;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * QR content: {@code BOARD<format>;ip=<lan ip>;ap=<ip on its own AP>;port=<port>;ssid=<AP name>;pwd=<AP password>}.
 * Members after the prefix come in any order, each optional; values escape '%', ';' and '=' as %25, %3B, %3D.
 * Format 1 is the only one parsed; another number is a QR of this family that is not supported.
 *
 * <p>Pin: digits only, the board's IPv4 address and port. 8 digits {@code OOOPPPPP} stand for 127.0.0.OOO port
 * PPPPP (a board on this machine); 17 digits {@code AAABBBCCCDDDPPPPP} for A.B.C.D port PPPPP.
 */
public final class AirCode {

    public static final String QR_PREFIX = "BOARD";
    public static final int QR_FORMAT = 1;

    /** The auth key the app sets for a QR connect (ConnectManager); a pin connect uses the pin itself. */
    public static final String QR_AUTH_KEY = "MAXHUB";

    private static final String LOOPBACK_PREFIX = "127.0.0.";

    private AirCode() {
    }

    /** What a QR content holds; null members were absent. */
    public static final class Qr {
        public String version;
        public String apIp;
        public String localIp;
        public int port;
        public String ssid;
        public String password;
    }

    /** The address a pin stands for. */
    public static final class Addr {
        public final String ip;
        public final int port;

        public Addr(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }
    }

    /** QR content of format 1 for these values. Null strings are left out. */
    public static String qr(String apIp, String localIp, int port, String ssid, String password) {
        StringBuilder sb = new StringBuilder(QR_PREFIX).append(QR_FORMAT);
        member(sb, "ip", localIp);
        member(sb, "ap", apIp);
        if (port > 0) {
            member(sb, "port", String.valueOf(port));
        }
        member(sb, "ssid", ssid);
        member(sb, "pwd", password);
        return sb.toString();
    }

    /** Whether the content is a QR of this family (any format number, well-formed members). */
    public static boolean isQr(String content) {
        return members(content) != null;
    }

    /**
     * The QR's values, or null when it is not of this family, not format 1, or lacks a usable port or address.
     */
    public static Qr parseQr(String content) {
        Map<String, String> m = members(content);
        if (m == null || !String.valueOf(QR_FORMAT).equals(m.get(""))) {
            return null;
        }
        Qr qr = new Qr();
        qr.version = m.get("");
        qr.localIp = m.get("ip");
        qr.apIp = m.get("ap");
        qr.ssid = m.get("ssid");
        qr.password = m.get("pwd");
        String port = m.get("port");
        qr.port = port != null && isDigits(port) && port.length() <= 5 ? Integer.parseInt(port) : 0;
        boolean hasIp = ipv4(qr.localIp) != null || ipv4(qr.apIp) != null;
        if (qr.port < 1 || qr.port > 65535 || !hasIp) {
            return null;
        }
        return qr;
    }

    /** The pin for an IPv4 address and port, or null when either is unusable. */
    public static String pin(String ip, int port) {
        int[] o = ipv4(ip);
        if (o == null || port < 1 || port > 65535) {
            return null;
        }
        String p = String.format("%05d", port);
        if (o[0] == 127 && o[1] == 0 && o[2] == 0) {
            return String.format("%03d", o[3]) + p;
        }
        return String.format("%03d%03d%03d%03d", o[0], o[1], o[2], o[3]) + p;
    }

    public static boolean isPin(String pin) {
        return parsePin(pin) != null;
    }

    /** The address a pin stands for, or null when it is no pin of this format. */
    public static Addr parsePin(String pin) {
        if (pin == null || !isDigits(pin) || (pin.length() != 8 && pin.length() != 17)) {
            return null;
        }
        String ip;
        String port;
        if (pin.length() == 8) {
            ip = LOOPBACK_PREFIX + Integer.parseInt(pin.substring(0, 3));
            port = pin.substring(3);
        } else {
            ip = Integer.parseInt(pin.substring(0, 3)) + "." + Integer.parseInt(pin.substring(3, 6)) + "."
                    + Integer.parseInt(pin.substring(6, 9)) + "." + Integer.parseInt(pin.substring(9, 12));
            port = pin.substring(12);
        }
        int p = Integer.parseInt(port);
        if (ipv4(ip) == null || p < 1 || p > 65535) {
            return null;
        }
        return new Addr(ip, p);
    }

    /** The four octets of a dotted IPv4 address, or null. */
    public static int[] ipv4(String ip) {
        if (ip == null) {
            return null;
        }
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        int[] o = new int[4];
        for (int i = 0; i < 4; i++) {
            if (parts[i].isEmpty() || parts[i].length() > 3 || !isDigits(parts[i])) {
                return null;
            }
            o[i] = Integer.parseInt(parts[i]);
            if (o[i] > 255) {
                return null;
            }
        }
        return o;
    }

    /** The members of a QR of this family keyed by name, the format number under "", or null. */
    private static Map<String, String> members(String content) {
        if (content == null || !content.startsWith(QR_PREFIX)) {
            return null;
        }
        String[] parts = content.split(";", -1);
        String format = parts[0].substring(QR_PREFIX.length());
        if (format.isEmpty() || !isDigits(format)) {
            return null;
        }
        Map<String, String> m = new LinkedHashMap<>();
        m.put("", format);
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq <= 0) {
                return null;
            }
            String value = unescape(parts[i].substring(eq + 1));
            if (value == null) {
                return null;
            }
            m.put(parts[i].substring(0, eq), value);
        }
        return m;
    }

    private static void member(StringBuilder sb, String key, String value) {
        if (value != null) {
            sb.append(';').append(key).append('=').append(escape(value));
        }
    }

    private static String escape(String s) {
        return s.replace("%", "%25").replace(";", "%3B").replace("=", "%3D");
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '=') {
                return null;
            }
            if (c != '%') {
                sb.append(c);
                continue;
            }
            if (i + 2 >= s.length()) {
                return null;
            }
            String code = s.substring(i + 1, i + 3).toUpperCase();
            switch (code) {
                case "25": sb.append('%'); break;
                case "3B": sb.append(';'); break;
                case "3D": sb.append('='); break;
                default: return null;
            }
            i += 2;
        }
        return sb.toString();
    }

    private static boolean isDigits(String s) {
        if (s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }
}
