/*
 * Keeps the mail account profiles in one shared, locked map and stores them as AES-GCM encrypted
 * JSON in a data file. The constructor loads the file once. load decrypts and parses text into the
 * map, while save and removeProfile change the map and rewrite the file through exportText, which
 * serializes and encrypts the whole map. Profiles are keyed by their trimmed, lower-cased id, so
 * ids that differ only in case or outer spaces name one profile. Encryption always uses the key in
 * the key file; decryption also tries the legacy key file and a key derived from system
 * properties.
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

public class EmailProfileStore {
    /**
     * Created when the class is initialized, so the data file is read on first use of the class.
     */
    private static final EmailProfileStore INSTANCE = new EmailProfileStore();
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    private static final int KEY_LENGTH_BYTES = 32;
    private static final String VERSION_PREFIX = "v2:";
    private static final String KEY_FILE_NAME = "email-profiles.key";
    private static final String DATA_FILE_NAME = "email-profiles.dat";

    /**
     * Keyed by normalizeKey(id); insertion order sets the order of getProfiles, getFirst and the
     * serialized array.
     */
    private final LinkedHashMap<String, EmailAccount> profiles = new LinkedHashMap<>();
    private final Json json = new Json();
    /**
     * The last encrypted text read or produced, kept so that text that could not be decrypted can
     * be handed back unchanged.
     */
    private String storedText = "";
    private String lastError = "";

    public static EmailProfileStore getInstance() {
        return INSTANCE;
    }

    private EmailProfileStore() {
        json.setOutputType(JsonWriter.OutputType.json);
        // The encrypted text lives in the profiles folder beside the key file; no file means no
        // profiles yet.
        try {
            Path dataFile = DhubPaths.ensureProfileFile(DATA_FILE_NAME);
            if (Files.exists(dataFile)) {
                load(Files.readString(dataFile, StandardCharsets.UTF_8));
            }
        } catch (IOException exception) {
            // A read failure leaves the store empty with the message in lastError, instead of
            // failing class initialization.
            lastError = String.valueOf(exception.getMessage());
        }
    }

    public synchronized void load(String encryptedText) {
        storedText = encryptedText == null ? "" : encryptedText.trim();
        lastError = "";
        // State is reset first, so a failure below never leaves profiles from an earlier load.
        profiles.clear();
        if (storedText.isBlank()) {
            return;
        }
        try {
            // A wrong key, damaged text or invalid JSON throws here, and either failure empties
            // the whole map, so a load is all or nothing.
            String decoded = decryptText(storedText);
            JsonValue rows = new JsonReader().parse(decoded);
            for (JsonValue row = rows.child; row != null; row = row.next) {
                EmailAccount profile = EmailAccount.fromMap(parseProfile(row));
                // Rows without an id are dropped; a later row with the same normalized id replaces
                // the earlier value but keeps its place in the order.
                if (!profile.getId().isBlank()) {
                    profiles.put(normalizeKey(profile.getId()), profile);
                }
            }
        } catch (RuntimeException | GeneralSecurityException exception) {
            lastError = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
            profiles.clear();
        }
    }

    public synchronized String exportText() {
        // True only after a failed load, and exporting then returns the unreadable text instead of
        // an empty list. save and removeProfile clear lastError first, so after either of them the
        // current map is encrypted and replaces the stored text.
        if (!lastError.isBlank() && profiles.isEmpty() && !storedText.isBlank()) {
            return storedText;
        }
        try {
            // A new random IV is drawn on each call, so the same profiles give different text
            // every time.
            storedText = encrypt(serialize());
        } catch (GeneralSecurityException exception) {
            // If encryption fails, the last stored text is kept, so saving it loses no profile.
            lastError = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
        }
        return storedText;
    }

    public synchronized EmailAccount getProfile(String id) {
        return profiles.get(normalizeKey(id));
    }

    public synchronized EmailAccount getFirst() {
        return profiles.isEmpty() ? null : profiles.values().iterator().next();
    }

    public synchronized List<EmailAccount> getProfiles() {
        return new ArrayList<>(profiles.values());
    }

    public synchronized String getLastError() {
        return lastError;
    }

    public synchronized void save(EmailAccount profile) {
        if (profile == null || profile.getId().isBlank()) {
            return;
        }
        lastError = "";
        // A profile whose id matches an existing one after normalization replaces it in place.
        profiles.put(normalizeKey(profile.getId()), profile);
        writeDataFile();
    }

    public synchronized void removeProfile(String id) {
        lastError = "";
        profiles.remove(normalizeKey(id));
        writeDataFile();
    }

    private void writeDataFile() {
        try {
            // Runs inside the caller's lock; exportText takes the same lock again, which Java's
            // reentrant monitors allow.
            Path dataFile = DhubPaths.getProfileFile(DATA_FILE_NAME);
            Files.createDirectories(dataFile.getParent());
            Files.writeString(dataFile, exportText(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            lastError = "Profiles could not be saved: " + exception.getMessage();
        }
    }

    /**
     * Builds the JSON array by hand, writing every value as a JSON string and booleans as "true"
     * or "false"; EmailAccount.fromMap accepts that text when load reads it back. Example: one
     * profile gives [{"id":"work","host":"",...,"receiveSsl":"true"}].
     */
    private String serialize() {
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        int index = 0;
        for (EmailAccount profile : profiles.values()) {
            if (index > 0) {
                builder.append(',');
            }
            builder.append('{');
            appendField(builder, "id", profile.getId(), true);
            appendField(builder, "host", profile.getHost(), false);
            appendField(builder, "port", profile.getPort(), false);
            appendField(builder, "from", profile.getFrom(), false);
            appendField(builder, "user", profile.getUser(), false);
            appendField(builder, "password", profile.getPassword(), false);
            appendField(builder, "ssl", String.valueOf(profile.isSsl()), false);
            appendField(builder, "startTls", String.valueOf(profile.isStartTls()), false);
            appendField(builder, "receiveProtocol", profile.getReceiveProtocol(), false);
            appendField(builder, "receiveHost", profile.getReceiveHost(), false);
            appendField(builder, "receivePort", profile.getReceivePort(), false);
            appendField(builder, "receiveSsl", String.valueOf(profile.isReceiveSsl()), false);
            builder.append('}');
            index++;
        }
        builder.append(']');
        return builder.toString();
    }

    private void appendField(StringBuilder builder, String key, String value, boolean first) {
        if (!first) {
            builder.append(',');
        }
        // json.toJson writes the key and the value as quoted, escaped JSON strings; a null value
        // becomes an empty string.
        builder.append(json.toJson(key)).append(':').append(json.toJson(value == null ? "" : value));
    }

    private LinkedHashMap<String, Object> parseProfile(JsonValue row) {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        // Walks the fields through the child and next links, storing each value as text under its
        // JSON name.
        for (JsonValue field = row.child; field != null; field = field.next) {
            values.put(field.name, jsonValueToString(field));
        }
        return values;
    }

    private String jsonValueToString(JsonValue value) {
        if (value == null || value.isNull()) {
            return "";
        }
        // Numbers and booleans become their text, so "ssl":true and "ssl":"true" read the same.
        if (value.isString() || value.isNumber() || value.isBoolean()) {
            return value.asString();
        }
        // An object with a value child is unwrapped, so {"value":"x"} gives x; any other object or
        // array is kept as its JSON text.
        if (value.isObject() && value.has("value")) {
            return jsonValueToString(value.get("value"));
        }
        return value.toJson(JsonWriter.OutputType.json);
    }

    private String encrypt(String plainText) throws GeneralSecurityException {
        // Payload layout: 12 random IV bytes, then the GCM output, which ends in the 16-byte tag.
        // Example: the plain text [] is 2 bytes, giving 18 encrypted bytes, a 30-byte payload and
        // 40 Base64 characters after the prefix.
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getPrimaryKey(), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] payload = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, payload, 0, iv.length);
        System.arraycopy(encrypted, 0, payload, iv.length, encrypted.length);
        return VERSION_PREFIX + Base64.getEncoder().encodeToString(payload);
    }

    private String decryptText(String encryptedText) throws GeneralSecurityException {
        String value = encryptedText == null ? "" : encryptedText.trim();
        // Text without VERSION_PREFIX is decrypted the same way, as there is no prefix to remove.
        if (value.startsWith(VERSION_PREFIX)) {
            return decryptWithFallbacks(value.substring(VERSION_PREFIX.length()));
        }
        return decryptWithFallbacks(value);
    }

    // Tries the current key file, then the legacy key file, then the machine-derived key.
    private String decryptWithFallbacks(String encryptedBase64) throws GeneralSecurityException {
        try {
            // getPrimaryKey runs before decryption is tried, so reading data when no usable key
            // file exists already writes a new key file.
            return decryptWith(encryptedBase64, getPrimaryKey());
        } catch (RuntimeException | GeneralSecurityException primaryException) {
            try {
                return decryptWith(encryptedBase64, getLegacyKey());
            } catch (RuntimeException | GeneralSecurityException legacyException) {
                // Only the fallback key's failure leaves this method; the two earlier failures are
                // dropped.
                return decryptWith(encryptedBase64, getFallbackKey());
            }
        }
    }

    private String decryptWith(String encryptedBase64, SecretKeySpec key) throws GeneralSecurityException {
        byte[] payload = Base64.getDecoder().decode(encryptedBase64);
        // A payload no longer than the IV holds no ciphertext, so it reads as an empty list
        // without using the key; the bare prefix, for example, decodes to 0 bytes.
        if (payload.length <= IV_LENGTH) {
            return "[]";
        }
        byte[] iv = new byte[IV_LENGTH];
        byte[] encrypted = new byte[payload.length - IV_LENGTH];
        System.arraycopy(payload, 0, iv, 0, iv.length);
        System.arraycopy(payload, iv.length, encrypted, 0, encrypted.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        // doFinal checks the GCM tag, so a wrong key or altered text throws AEADBadTagException
        // here instead of returning garbage.
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    private SecretKeySpec getPrimaryKey() throws GeneralSecurityException {
        try {
            Path keyFile = DhubPaths.ensureProfileFile(KEY_FILE_NAME);
            if (Files.exists(keyFile)) {
                String encoded = Files.readString(keyFile, StandardCharsets.UTF_8).trim();
                byte[] decoded = Base64.getDecoder().decode(encoded);
                // A key file whose content does not decode to 32 bytes is treated as absent.
                if (decoded.length == KEY_LENGTH_BYTES) {
                    return new SecretKeySpec(decoded, "AES");
                }
            }
            // The new random key overwrites the file, so text encrypted under the key it replaces
            // no longer decrypts with the primary key.
            byte[] created = new byte[KEY_LENGTH_BYTES];
            new SecureRandom().nextBytes(created);
            Files.createDirectories(keyFile.getParent());
            Files.writeString(keyFile, Base64.getEncoder().encodeToString(created), StandardCharsets.UTF_8);
            return new SecretKeySpec(created, "AES");
        } catch (IOException | RuntimeException exception) {
            GeneralSecurityException wrapped = new GeneralSecurityException("Email profile key unavailable.");
            wrapped.initCause(exception);
            throw wrapped;
        }
    }

    /**
     * Only reads the key file: unlike getPrimaryKey, it never creates one.
     */
    private SecretKeySpec getLegacyKey() throws GeneralSecurityException {
        try {
            Path legacyKeyFile = DhubPaths.getLegacyProfileFile(KEY_FILE_NAME);
            if (Files.exists(legacyKeyFile)) {
                String encoded = Files.readString(legacyKeyFile, StandardCharsets.UTF_8).trim();
                byte[] decoded = Base64.getDecoder().decode(encoded);
                if (decoded.length == KEY_LENGTH_BYTES) {
                    return new SecretKeySpec(decoded, "AES");
                }
            }
            // The catch below takes only IOException and RuntimeException, so this exception
            // leaves as it is, without a cause.
            throw new GeneralSecurityException("Legacy email profile key unavailable.");
        } catch (IOException | RuntimeException exception) {
            GeneralSecurityException wrapped = new GeneralSecurityException("Legacy email profile key unavailable.");
            wrapped.initCause(exception);
            throw wrapped;
        }
    }

    private SecretKeySpec getFallbackKey() throws GeneralSecurityException {
        // SHA-256 gives 32 bytes, an AES-256 key. The key depends only on these system properties,
        // so it is the same on every run for one account on one system.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        String seed = System.getProperty("user.name", "") + "|"
                + System.getProperty("user.home", "") + "|"
                + System.getProperty("os.name", "") + "|DHub2 Email profiles";
        byte[] key = digest.digest(seed.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(key, "AES");
    }

    private String normalizeKey(String id) {
        // Null gives the empty key, which never holds a profile because blank ids are never
        // stored, so getProfile(null) returns null.
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }
}
