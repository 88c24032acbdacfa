package de.elroren.dhub2;

import java.util.List;

/** Immutable SNMP v2c device settings with the OID rows to read. */
public class SnmpProfile
{
    private final String id;
    private final String host;
    /**
     * Port and timeout stay as the text typed and are not parsed here.
     */
    private final String port;
    private final String community;
    private final String timeoutMs;
    private final List<SnmpOid> oids;

    /** Keeps the raw field text trimmed and a copy of the OID rows. */
    public SnmpProfile(String id, String host, String port, String community, String timeoutMs, List<SnmpOid> oids)
    {
        // Nulls become blank, so the getters never return null.
        this.id = trimmed(id);
        this.host = trimmed(host);
        this.port = trimmed(port);
        this.community = trimmed(community);
        this.timeoutMs = trimmed(timeoutMs);
        // Later changes to the caller's list are not seen, and getOids returns a list that cannot
        // be changed.
        this.oids = oids == null ? List.of() : List.copyOf(oids);
    }

    /** A profile with blank fields and no OIDs; the dialog shows its defaults for the blanks. */
    public static SnmpProfile empty()
    {
        return new SnmpProfile("", "", "", "", "", List.of());
    }

    public String getId()
    {
        return id;
    }

    public String getHost()
    {
        return host;
    }

    public String getPort()
    {
        return port;
    }

    public String getCommunity()
    {
        return community;
    }

    public String getTimeoutMs()
    {
        return timeoutMs;
    }

    public List<SnmpOid> getOids()
    {
        return oids;
    }

    private static String trimmed(String value)
    {
        return value == null ? "" : value.trim();
    }
}
