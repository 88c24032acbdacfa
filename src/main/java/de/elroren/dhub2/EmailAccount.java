/*
 * Holds one mail account's sending and receiving server details as an immutable value, and
 * converts it to and from a string-keyed map. The constructor normalizes every input: text is
 * trimmed and null made empty, the password is kept untrimmed, and the receive protocol is reduced
 * to POP3 or IMAP. fromMap reads keys named as toMap writes them and turns a missing or unreadable
 * entry into empty text or a boolean fallback.
 */
package de.elroren.dhub2;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class EmailAccount {
    private final String id;
    private final String host;
    private final String port;
    private final String from;
    private final String user;
    private final String password;
    private final boolean ssl;
    private final boolean startTls;
    private final String receiveProtocol;
    private final String receiveHost;
    private final String receivePort;
    private final boolean receiveSsl;

    public EmailAccount(String id, String host, String port, String from, String user, String password,
                        boolean ssl, boolean startTls) {
        // An account built without receive details gets IMAP, an empty receive host and port, and
        // receiveSsl true.
        this(id, host, port, from, user, password, ssl, startTls, "IMAP", "", "", true);
    }

    public EmailAccount(String id, String host, String port, String from, String user, String password,
                        boolean ssl, boolean startTls, String receiveProtocol, String receiveHost,
                        String receivePort, boolean receiveSsl) {
        this.id = trimOrEmpty(id);
        this.host = trimOrEmpty(host);
        this.port = trimOrEmpty(port);
        this.from = trimOrEmpty(from);
        this.user = trimOrEmpty(user);
        this.password = password == null ? "" : password;
        this.ssl = ssl;
        this.startTls = startTls;
        this.receiveProtocol = normalizeProtocol(receiveProtocol);
        this.receiveHost = trimOrEmpty(receiveHost);
        this.receivePort = trimOrEmpty(receivePort);
        this.receiveSsl = receiveSsl;
    }

    public String getId() {
        return id;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getFrom() {
        return from;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public boolean isSsl() {
        return ssl;
    }

    public boolean isStartTls() {
        return startTls;
    }

    public String getReceiveProtocol() {
        return receiveProtocol;
    }

    public String getReceiveHost() {
        return receiveHost;
    }

    public String getReceivePort() {
        return receivePort;
    }

    public boolean isReceiveSsl() {
        return receiveSsl;
    }

    /**
     * Booleans go in as Boolean objects and the password as plain text; fromMap reads this map
     * back into the same field values.
     */
    public LinkedHashMap<String, Object> toMap() {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        values.put("id", id);
        values.put("host", host);
        values.put("port", port);
        values.put("from", from);
        values.put("user", user);
        values.put("password", password);
        values.put("ssl", ssl);
        values.put("startTls", startTls);
        values.put("receiveProtocol", receiveProtocol);
        values.put("receiveHost", receiveHost);
        values.put("receivePort", receivePort);
        values.put("receiveSsl", receiveSsl);
        return values;
    }

    public static EmailAccount fromMap(Map<String, Object> values) {
        // A null map gives defaults(), where startTls is true, while a non-null map without
        // startTls gives false, because toBoolean falls back to false.
        if (values == null) {
            return defaults();
        }
        // A missing key reads as empty text; receiveSsl is the only flag that falls back to true
        // when absent or blank.
        return new EmailAccount(
                asText(values.get("id")),
                asText(values.get("host")),
                asText(values.get("port")),
                asText(values.get("from")),
                asText(values.get("user")),
                asText(values.get("password")),
                toBoolean(values.get("ssl")),
                toBoolean(values.get("startTls")),
                asText(values.get("receiveProtocol")),
                asText(values.get("receiveHost")),
                asText(values.get("receivePort")),
                toBooleanOr(values.get("receiveSsl"), true)
        );
    }

    public static EmailAccount defaults() {
        return new EmailAccount("", "", "", "", "", "", false, true, "IMAP", "", "", true);
    }

    private static String asText(Object value) {
        // Values that are not text are turned into text, so a number 587 becomes "587".
        return value == null ? "" : String.valueOf(value);
    }

    private static boolean toBoolean(Object value) {
        return toBooleanOr(value, false);
    }

    private static boolean toBooleanOr(Object value, boolean fallback) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Example: " YES " trims to YES and gives true; "0", "no" or "on" give false; null, "" or
        // "  " give the fallback.
        String text = value == null ? "" : String.valueOf(value).trim();
        if (text.isEmpty()) {
            return fallback;
        }
        return "1".equals(text) || "true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text);
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    private static String normalizeProtocol(String value) {
        String protocol = trimOrEmpty(value).toUpperCase(Locale.ROOT);
        // Any text other than POP3 after trimming and upper-casing, null included, becomes IMAP: "
        // pop3 " gives POP3, and "smtp" gives IMAP.
        return "POP3".equals(protocol) ? "POP3" : "IMAP";
    }
}
