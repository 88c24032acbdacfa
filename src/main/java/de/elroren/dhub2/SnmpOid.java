package de.elroren.dhub2;

import java.util.LinkedHashMap;
import java.util.Map;

/** One configurable SNMP OID row. */
public class SnmpOid
{
    private final String oid;
    private final String label;
    private final String value;

    /** Creates an OID row with trimmed oid, label and value. */
    public SnmpOid(String oid, String label, String value)
    {
        // A null argument becomes an empty string, so the getters never return null.
        this.oid = trimmed(oid);
        this.label = trimmed(label);
        this.value = trimmed(value);
    }

    /** Returns the OID or walk base. */
    public String getOid()
    {
        return oid;
    }

    /** Returns the display label. */
    public String getLabel()
    {
        return label;
    }

    /** Returns the value. */
    public String getValue()
    {
        return value;
    }

    /** Converts the row to a config-friendly map. */
    public LinkedHashMap<String, Object> toMap()
    {
        LinkedHashMap<String, Object> result = new LinkedHashMap<String, Object>();
        // The key names must match those read in fromMap, or a saved row will not load back.
        result.put("oid", oid);
        result.put("label", label);
        result.put("value", value);
        return result;
    }

    /** Creates an OID row from config or handles null input. */
    public static SnmpOid fromMap(Map<String, Object> data)
    {
        if (data == null)
        {
            // Null config gives a row with three empty strings rather than null, so callers can
            // skip null checks.
            return new SnmpOid("", "", "");
        }
        // Missing keys become empty strings, and values that are not strings are turned into text
        // with String.valueOf before trimming.
        return new SnmpOid(stringOf(data.get("oid")), stringOf(data.get("label")),
            stringOf(data.get("value")));
    }

    /** Converts nullable config values to strings. */
    private static String stringOf(Object value)
    {
        return value == null ? "" : String.valueOf(value);
    }

    /** Applies null-safe trimming. */
    private static String trimmed(String value)
    {
        return value == null ? "" : value.trim();
    }
}
