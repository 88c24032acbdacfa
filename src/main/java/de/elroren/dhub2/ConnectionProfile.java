/*
 * Represents one saved database connection as nine immutable string fields. The constructor makes
 * every field non-null and trims all of them except the password. toMap and fromMap convert to and
 * from a string-keyed map using fixed key names, which SqlProfileStore uses for persistence.
 * fromMap accepts a null map, missing keys and non-string values, so a profile always comes back
 * fully populated with strings. The port is kept as text and is never parsed.
 */
package de.elroren.dhub2;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConnectionProfile {
    private final String id;
    private final String driverId;
    private final String host;
    private final String port;
    private final String database;
    private final String file;
    private final String user;
    private final String password;
    private final String options;

    public ConnectionProfile(
        String id,
        String driverId,
        String host,
        String port,
        String database,
        String file,
        String user,
        String password,
        String options
    ) {
        this.id = trimOrEmpty(id);
        this.driverId = trimOrEmpty(driverId);
        this.host = trimOrEmpty(host);
        this.port = trimOrEmpty(port);
        this.database = trimOrEmpty(database);
        this.file = trimOrEmpty(file);
        this.user = trimOrEmpty(user);
        // The password is not trimmed, so leading and trailing spaces survive; only null becomes
        // "".
        this.password = password == null ? "" : password;
        this.options = trimOrEmpty(options);
    }

    public String getId() {
        return id;
    }

    public String getDriverId() {
        return driverId;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getDatabase() {
        return database;
    }

    public String getFile() {
        return file;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getOptions() {
        return options;
    }

    /**
     * Each call returns a new map whose keys follow field order; the password is included as
     * stored.
     */
    public LinkedHashMap<String, Object> toMap() {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("id", id);
        result.put("driverId", driverId);
        result.put("host", host);
        result.put("port", port);
        result.put("database", database);
        result.put("file", file);
        result.put("user", user);
        result.put("password", password);
        result.put("options", options);
        return result;
    }

    /**
     * Missing keys become "" and other values go through String.valueOf before the constructor
     * trims them, so an Integer 5432 under "port" becomes "5432".
     */
    public static ConnectionProfile fromMap(Map<String, Object> map) {
        if (map == null) {
            // A null map yields an all-empty profile rather than null.
            return empty();
        }
        return new ConnectionProfile(
            valueOrEmpty(map.get("id")),
            valueOrEmpty(map.get("driverId")),
            valueOrEmpty(map.get("host")),
            valueOrEmpty(map.get("port")),
            valueOrEmpty(map.get("database")),
            valueOrEmpty(map.get("file")),
            valueOrEmpty(map.get("user")),
            valueOrEmpty(map.get("password")),
            valueOrEmpty(map.get("options"))
        );
    }

    public static ConnectionProfile empty() {
        return new ConnectionProfile("", "", "", "", "", "", "", "", "");
    }

    private static String valueOrEmpty(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
