/*
 * Keeps connection profiles in memory, keyed by their id in trimmed lowercase form, and stores
 * them as one encrypted text blob. load decrypts the blob, parses a JSON array of objects and
 * rebuilds the map, trying a key read or created from a key file, then a legacy key file, then a
 * key derived from system properties. exportEncrypted writes the profiles as JSON and encrypts
 * them with AES-GCM under the key-file key. The result is a prefix followed by Base64 of a 12-byte
 * IV and the ciphertext with its tag. rawText keeps the last loaded or exported blob so that a
 * failed load can be re-exported unchanged. The state-touching methods are synchronized; buildUrl
 * and buildConnection work only on their arguments.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SqlProfileStore {
    /**
     * Created eagerly with the class; getInstance always returns this one object.
     */
    private static final SqlProfileStore INSTANCE = new SqlProfileStore();
    /**
     * A 12-byte nonce for GCM; the 128-bit authentication tag is appended to the ciphertext by the
     * cipher.
     */
    private static final int GCM_IV_BYTES = 12;
    private static final int GCM_TAG_BITS = 128;
    /**
     * 32 key bytes select AES-256.
     */
    private static final int KEY_BYTES = 32;
    private static final String ENCRYPTED_PREFIX = "v2:";
    private static final String KEY_FILE_NAME = "sql-profiles.key";

    /**
     * Insertion order fixes the order of profiles in exports and in getProfiles.
     */
    private final LinkedHashMap<String, ConnectionProfile> profiles = new LinkedHashMap<>();
    private final Json json = new Json();
    /**
     * The last blob passed to load or produced by exportEncrypted.
     */
    private String rawText = "";
    /**
     * An empty string means the last load or edit raised no error.
     */
    private String lastError = "";

    public static SqlProfileStore getInstance() {
        return INSTANCE;
    }

    private SqlProfileStore() {
        json.setOutputType(JsonWriter.OutputType.json);
    }

    /**
     * Each call replaces every profile held, even when the new text fails to decrypt.
     */
    public synchronized void load(String text) {
        rawText = text == null ? "" : text.trim();
        lastError = "";
        profiles.clear();
        // Blank input gives an empty store with no error.
        if (rawText.isBlank()) {
            return;
        }
        try {
            String plainJson = decrypt(rawText);
            JsonReader reader = new JsonReader();
            JsonValue profileValues = reader.parse(plainJson);
            JsonValue entry = profileValues.child;
            while (entry != null) {
                ConnectionProfile profile = ConnectionProfile.fromMap(parseProfile(entry));
                // Entries without an id are dropped. Ids that differ only in case or surrounding
                // spaces collide, and the later entry wins.
                if (!profile.getId().isBlank()) {
                    profiles.put(normalizeKey(profile.getId()), profile);
                }
                entry = entry.next;
            }
        } catch (RuntimeException | GeneralSecurityException ex) {
            lastError = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
            profiles.clear();
        }
    }

    public synchronized String exportEncrypted() {
        // After a failed load (error set, no profiles, blob present), the original blob is
        // returned untouched. saveProfile and removeProfile clear the error, so this branch stops
        // applying once edits are made.
        if (!lastError.isBlank() && profiles.isEmpty() && !rawText.isBlank()) {
            return rawText;
        }
        try {
            // Each export draws a fresh IV, so the output text differs on every call even when the
            // profiles are unchanged.
            rawText = encrypt(serialize());
            return rawText;
        } catch (GeneralSecurityException ex) {
            // The last exported text is kept, so saving it loses no profile.
            lastError = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
            return rawText;
        }
    }

    public synchronized ConnectionProfile getProfile(String id) {
        // Lookup uses the same normalization as storage, so " Main " finds a profile saved as
        // "main".
        return profiles.get(normalizeKey(id));
    }

    public synchronized List<ConnectionProfile> getProfiles() {
        // A snapshot copy; changing the list does not change the store.
        return new ArrayList<>(profiles.values());
    }

    public synchronized String getError() {
        return lastError;
    }

    public synchronized void saveProfile(ConnectionProfile profile) {
        if (profile == null || profile.getId().isBlank()) {
            return;
        }
        lastError = "";
        // Replaces any existing profile whose id matches ignoring case and surrounding spaces.
        profiles.put(normalizeKey(profile.getId()), profile);
    }

    public synchronized void removeProfile(String id) {
        lastError = "";
        profiles.remove(normalizeKey(id));
    }

    public String buildUrl(ConnectionProfile profile, String template, SqlDriverRegistry.DriverDefinition driver) {
        String urlTemplate = template == null ? "" : template.trim();
        // A non-blank template argument wins; otherwise the driver's "urlTemplate" property is
        // used.
        if (urlTemplate.isEmpty() && driver != null) {
            urlTemplate = String.valueOf(driver.getProperties().get("urlTemplate"));
        }
        String url = urlTemplate
            .replace("{host}", profile.getHost())
            .replace("{port}", profile.getPort())
            .replace("{database}", profile.getDatabase())
            .replace("{file}", profile.getFile());
        return appendOptions(url, profile.getOptions(), profile.getDriverId());
    }

    public ConnectionSettings buildConnection(ConnectionProfile profile, String template,
            SqlDriverRegistry.DriverDefinition driver) {
        return new ConnectionSettings(
            profile.getDriverId(),
            buildUrl(profile, template, driver),
            profile.getUser(),
            profile.getPassword()
        );
    }

    private String appendOptions(String url, String options, String driverId) {
        // With nothing to append, the URL is returned as is, and a null URL becomes "".
        if (url == null || url.isBlank() || options == null || options.isBlank()) {
            return url == null ? "" : url;
        }
        String value = options.trim();
        // Options that begin with their own separator are appended verbatim.
        if (value.startsWith("?") || value.startsWith(";") || value.startsWith("&")) {
            return url + value;
        }
        String normalizedDriver = driverId == null ? "" : driverId.toLowerCase(Locale.ROOT);
        if ("mssql".equals(normalizedDriver) || "sqlserver".equals(normalizedDriver)) {
            return url + (url.endsWith(";") ? "" : ";") + value.replace("&", ";");
        }
        // Otherwise query-string style: "…/app" plus "ssl=true" gives "…/app?ssl=true", while
        // "…/app?x=1" gives "…/app?x=1&ssl=true".
        return url + (url.contains("?") ? "&" : "?") + value;
    }

    /**
     * Builds the JSON array by hand with a fixed key order matching ConnectionProfile.fromMap.
     */
    private String serialize() {
        StringBuilder builder = new StringBuilder("[");
        boolean first = true;
        for (ConnectionProfile profile : profiles.values()) {
            if (!first) {
                builder.append(',');
            }
            first = false;
            builder.append('{');
            appendField(builder, "id", profile.getId(), true);
            appendField(builder, "driverId", profile.getDriverId(), false);
            appendField(builder, "host", profile.getHost(), false);
            appendField(builder, "port", profile.getPort(), false);
            appendField(builder, "database", profile.getDatabase(), false);
            appendField(builder, "file", profile.getFile(), false);
            appendField(builder, "user", profile.getUser(), false);
            appendField(builder, "password", profile.getPassword(), false);
            appendField(builder, "options", profile.getOptions(), false);
            builder.append('}');
        }
        builder.append(']');
        return builder.toString();
    }

    private void appendField(StringBuilder builder, String name, String value, boolean first) {
        if (!first) {
            builder.append(',');
        }
        // json.toJson on a String emits a quoted, escaped literal, and standard JSON output was
        // set in the constructor.
        builder.append(json.toJson(name)).append(':').append(json.toJson(value == null ? "" : value));
    }

    /**
     * Every field of the object is kept under its name; keys that fromMap does not read are simply
     * ignored later.
     */
    private LinkedHashMap<String, Object> parseProfile(JsonValue value) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        JsonValue child = value.child;
        while (child != null) {
            map.put(child.name, jsonValueToString(child));
            child = child.next;
        }
        return map;
    }

    private String jsonValueToString(JsonValue value) {
        if (value == null || value.isNull()) {
            return "";
        }
        if (value.isString() || value.isNumber() || value.isBoolean()) {
            return value.asString();
        }
        // An object carrying a "value" member is unwrapped recursively; any other object or array
        // is kept as its JSON text.
        if (value.isObject() && value.has("value")) {
            return jsonValueToString(value.get("value"));
        }
        return value.toJson(JsonWriter.OutputType.json);
    }

    private String encrypt(String text) throws GeneralSecurityException {
        byte[] iv = new byte[GCM_IV_BYTES];
        // A new random IV for every encryption, because GCM must not reuse an IV under the same
        // key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, primaryKey(), new GCMParameterSpec(GCM_TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // Layout is the IV first, then the ciphertext with its tag, which is the layout
        // decryptWith expects.
        byte[] combined = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
        return ENCRYPTED_PREFIX + Base64.getEncoder().encodeToString(combined);
    }

    private String decrypt(String text) throws GeneralSecurityException {
        String blob = text == null ? "" : text.trim();
        // The prefix is optional; unprefixed blobs go through the same key sequence.
        if (blob.startsWith(ENCRYPTED_PREFIX)) {
            return decryptWithAnyKey(blob.substring(ENCRYPTED_PREFIX.length()));
        }
        return decryptWithAnyKey(blob);
    }

    private String decryptWithAnyKey(String blob) throws GeneralSecurityException {
        // Keys are tried in the order key file, legacy file, derived key; only the last attempt's
        // exception propagates. The first attempt may create the key file.
        try {
            return decryptWith(blob, primaryKey());
        } catch (RuntimeException | GeneralSecurityException ex) {
            try {
                return decryptWith(blob, legacyKey());
            } catch (RuntimeException | GeneralSecurityException ignored) {
                return decryptWith(blob, machineKey());
            }
        }
    }

    private String decryptWith(String blob, SecretKeySpec key) throws GeneralSecurityException {
        byte[] data = Base64.getDecoder().decode(blob);
        // A payload of 12 bytes or fewer holds no ciphertext and is read as an empty list.
        if (data.length <= GCM_IV_BYTES) {
            return "[]";
        }
        byte[] iv = new byte[GCM_IV_BYTES];
        byte[] encrypted = new byte[data.length - iv.length];
        System.arraycopy(data, 0, iv, 0, iv.length);
        System.arraycopy(data, iv.length, encrypted, 0, encrypted.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // doFinal checks the tag, so a wrong key fails here with a GeneralSecurityException and
        // triggers the next key.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    private SecretKeySpec primaryKey() throws GeneralSecurityException {
        try {
            Path keyFile = DhubPaths.ensureProfileFile(KEY_FILE_NAME);
            // An existing key is reused only if it decodes to exactly 32 bytes; otherwise a new
            // random key is written over the file.
            if (Files.exists(keyFile)) {
                String encoded = Files.readString(keyFile, StandardCharsets.UTF_8).trim();
                byte[] keyBytes = Base64.getDecoder().decode(encoded);
                if (keyBytes.length == KEY_BYTES) {
                    return new SecretKeySpec(keyBytes, "AES");
                }
            }

            byte[] keyBytes = new byte[KEY_BYTES];
            new SecureRandom().nextBytes(keyBytes);
            Files.createDirectories(keyFile.getParent());
            Files.writeString(
                keyFile,
                Base64.getEncoder().encodeToString(keyBytes),
                StandardCharsets.UTF_8
            );
            return new SecretKeySpec(keyBytes, "AES");
        } catch (IOException | RuntimeException ex) {
            GeneralSecurityException wrapped = new GeneralSecurityException("SQL profile key unavailable.");
            wrapped.initCause(ex);
            throw wrapped;
        }
    }

    private SecretKeySpec legacyKey() throws GeneralSecurityException {
        try {
            Path keyFile = DhubPaths.getLegacyProfileFile(KEY_FILE_NAME);
            if (Files.exists(keyFile)) {
                String encoded = Files.readString(keyFile, StandardCharsets.UTF_8).trim();
                byte[] keyBytes = Base64.getDecoder().decode(encoded);
                if (keyBytes.length == KEY_BYTES) {
                    return new SecretKeySpec(keyBytes, "AES");
                }
            }
        } catch (IOException | RuntimeException ex) {
            GeneralSecurityException wrapped = new GeneralSecurityException("Legacy SQL profile key unavailable.");
            wrapped.initCause(ex);
            throw wrapped;
        }
        // Reached when the legacy file is missing or does not decode to 32 bytes.
        throw new GeneralSecurityException("Legacy SQL profile key unavailable.");
    }

    private SecretKeySpec machineKey() throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The user name, home directory and OS name are joined with a fixed suffix and hashed with
        // SHA-256 into 32 bytes. The key is stable for one account and changes if any of these
        // properties changes.
        String material = System.getProperty("user.name", "")
            + "|"
            + System.getProperty("user.home", "")
            + "|"
            + System.getProperty("os.name", "")
            + "|DHub2 SQL profiles";
        return new SecretKeySpec(digest.digest(material.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    private String normalizeKey(String value) {
        // Locale.ROOT keeps lowercasing the same on every system locale.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
