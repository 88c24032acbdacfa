/*
 * Keeps SNMP profiles in an insertion-ordered map keyed by the normalized id, so they are listed
 * in file order and a re-saved id keeps its place. getInstance creates the single instance and
 * runs load once. save and deleteById change the map, then write rewrites the whole JSON array.
 * Public instance methods synchronize on the store, so the map and lastError are not seen
 * half-changed. Read and write failures are not thrown; they are recorded for getLastError.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide store of SNMP profiles, loaded on first use from snmp-profiles.json in the
 * profiles folder and written back there on every change. Ids match trimmed and ignoring case.
 */
public final class ProfileStore
{
    private static final String FILE_NAME = "snmp-profiles.json";
    /**
     * Null until the first getInstance call, which sets it under the class lock.
     */
    private static ProfileStore instance;

    /**
     * Key is normalizeKey(id), so "  Router1 " is stored under "router1"; the value keeps the id
     * as the profile holds it.
     */
    private final LinkedHashMap<String, SnmpProfile> profiles = new LinkedHashMap<>();
    /**
     * Set by a failed load or write and cleared only by a successful write; a successful load
     * leaves it as it was.
     */
    private String lastError = "";

    private ProfileStore()
    {
    }

    public static synchronized ProfileStore getInstance()
    {
        if (instance == null)
        {
            instance = new ProfileStore();
            // load runs inside the synchronized getInstance, so no caller gets the store before
            // the file has been read.
            instance.load();
        }
        return instance;
    }

    public synchronized SnmpProfile findById(String id)
    {
        // A null id becomes "", which save and load never store, since they skip blank ids, so the
        // result is null.
        return profiles.get(normalizeKey(id));
    }

    public synchronized List<SnmpProfile> getProfiles()
    {
        // A copy, so callers can iterate while save or deleteById change the map; the profiles
        // themselves are shared.
        return new ArrayList<>(profiles.values());
    }

    public synchronized String getLastError()
    {
        return lastError;
    }

    /** Saves or replaces by id; a profile named after a preset and without OIDs gets the preset's. */
    public synchronized void save(SnmpProfile profile)
    {
        // A null profile or a blank id is dropped silently, with no write and no change to
        // lastError.
        if (profile == null || profile.getId().isBlank())
        {
            return;
        }
        // Stores whatever applyPreset returns; an existing key is replaced but keeps its position
        // in the list.
        profiles.put(normalizeKey(profile.getId()), SnmpPresets.applyPreset(profile));
        write();
    }

    public synchronized void deleteById(String id)
    {
        // The file is rewritten only when something was removed; an unknown id changes nothing.
        if (profiles.remove(normalizeKey(id)) != null)
        {
            write();
        }
    }

    private void load()
    {
        try
        {
            Path file = DhubPaths.ensureProfileFile(FILE_NAME);
            if (!Files.exists(file))
            {
                // A missing file is not an error: the store stays empty and lastError stays blank.
                return;
            }
            JsonValue rows = new JsonReader().parse(Files.readString(file, StandardCharsets.UTF_8));
            for (JsonValue row = rows.child; row != null; row = row.next)
            {
                List<SnmpOid> oids = new ArrayList<>();
                JsonValue oidRows = row.get("oids");
                // Rows without an "oids" entry get an empty OID list; missing oid fields default
                // to "".
                for (JsonValue oid = oidRows == null ? null : oidRows.child; oid != null; oid = oid.next)
                {
                    oids.add(new SnmpOid(oid.getString("oid", ""), oid.getString("label", ""), oid.getString("value", "")));
                }
                SnmpProfile profile = new SnmpProfile(row.getString("id", ""), row.getString("host", ""),
                    row.getString("port", ""), row.getString("community", ""), row.getString("timeoutMs", ""), oids);
                // Rows with a blank id are skipped; a later row with the same id, in any case,
                // replaces the earlier one.
                if (!profile.getId().isBlank())
                {
                    profiles.put(normalizeKey(profile.getId()), profile);
                }
            }
        }
        catch (IOException | RuntimeException exception)
        {
            // Any read or parse failure also drops the rows read so far, so the store is either
            // fully loaded or empty.
            profiles.clear();
            // An exception without a message falls back to its class name, such as
            // NullPointerException.
            lastError = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
        }
    }

    private void write()
    {
        // The file is rebuilt from the map in insertion order each time, not patched.
        JsonValue rows = new JsonValue(JsonValue.ValueType.array);
        for (SnmpProfile profile : profiles.values())
        {
            JsonValue row = new JsonValue(JsonValue.ValueType.object);
            row.addChild("id", new JsonValue(profile.getId()));
            row.addChild("host", new JsonValue(profile.getHost()));
            row.addChild("port", new JsonValue(profile.getPort()));
            row.addChild("community", new JsonValue(profile.getCommunity()));
            row.addChild("timeoutMs", new JsonValue(profile.getTimeoutMs()));
            JsonValue oids = new JsonValue(JsonValue.ValueType.array);
            for (SnmpOid oid : profile.getOids())
            {
                JsonValue oidRow = new JsonValue(JsonValue.ValueType.object);
                oidRow.addChild("oid", new JsonValue(oid.getOid()));
                oidRow.addChild("label", new JsonValue(oid.getLabel()));
                oidRow.addChild("value", new JsonValue(oid.getValue()));
                oids.addChild(oidRow);
            }
            row.addChild("oids", oids);
            rows.addChild(row);
        }
        try
        {
            Path file = DhubPaths.getProfileFile(FILE_NAME);
            Files.createDirectories(file.getParent());
            Files.writeString(file, rows.toJson(JsonWriter.OutputType.json), StandardCharsets.UTF_8);
            // Also clears an error left by an earlier failed load.
            lastError = "";
        }
        catch (IOException exception)
        {
            // The map still holds the change, so memory and file differ until the next successful
            // write.
            lastError = "Profiles could not be saved: " + exception.getMessage();
        }
    }

    private static String normalizeKey(String id)
    {
        // Locale.ROOT keeps the lowercasing the same under every default locale, so "ID" never
        // turns into a dotless i.
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }
}
