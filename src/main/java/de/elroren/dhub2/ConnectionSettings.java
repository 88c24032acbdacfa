package de.elroren.dhub2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Resolved SQL connection: the value behind an SQL_CONNECTOR port. As a port value it is a map
 * with the keys driver, url, user and password, the ids of the SQL Connector tile's inputs.
 */
public class ConnectionSettings {
    private final String driverId;
    private final String url;
    private final String user;
    private final String password;

    public ConnectionSettings(String driverId, String url, String user, String password) {
        // Driver, url and user lose surrounding whitespace, and null becomes empty, so no getter
        // ever returns null.
        this.driverId = trimOrEmpty(driverId);
        this.url = trimOrEmpty(url);
        this.user = trimOrEmpty(user);
        // The password is kept as given; only null becomes empty.
        this.password = password == null ? "" : password;
    }

    public String getDriverId() {
        return driverId;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The keys driver, url, user and password are the ones fromMap reads back. The password is
     * written as it stands.
     */
    public LinkedHashMap<String, Object> toMap() {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("driver", driverId);
        result.put("url", url);
        result.put("user", user);
        result.put("password", password);
        return result;
    }

    /**
     * Reads the map toMap writes, also after a save and load, where it comes back as plain
     * strings. Entries may be wrapped in TypedValues.
     */
    public static ConnectionSettings fromMap(Map<?, ?> map) {
        if (map == null) {
            // A missing map gives settings with all four fields empty.
            return new ConnectionSettings("", "", "", "");
        }
        // A missing key reads as empty text.
        return new ConnectionSettings(text(map.get("driver")), text(map.get("url")),
                text(map.get("user")), text(map.get("password")));
    }

    private static String text(Object value) {
        // A TypedValue is unwrapped; a value that is not a string becomes its text.
        Object raw = value instanceof TypedValue typed ? typed.getValue() : value;
        return raw == null ? "" : String.valueOf(raw);
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
