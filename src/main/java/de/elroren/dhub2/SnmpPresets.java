/*
 * Supplies built-in OID lists and attaches them to SNMP profiles whose id names a preset.
 * applyPreset requires an empty OID list, matches the id case-insensitively against two preset
 * names, and returns a new SnmpProfile with the same connection settings plus the matching list.
 * Any other profile, and null, comes back unchanged. Each list method builds a fresh ArrayList of
 * SnmpOid rows through addOid.
 */
package de.elroren.dhub2;

import java.util.ArrayList;
import java.util.List;

/** Built-in SNMP profile presets for common device types. */
public final class SnmpPresets
{
    private SnmpPresets()
    {
    }

    /**
     * Fills in the preset OID list when a profile without OIDs is named after a known preset;
     * all other profiles are returned unchanged.
     */
    public static SnmpProfile applyPreset(SnmpProfile profile)
    {
        // A profile that already lists OIDs is never overwritten, even if its id matches a preset;
        // a null profile skips straight to the final return.
        if (profile != null && profile.getOids().isEmpty())
        {
            // The id comparison ignores case, so an upper-case spelling of the id also matches.
            if ("samsung-printer".equalsIgnoreCase(profile.getId()))
            {
                // A new profile is built rather than changing the old one, and it copies id,
                // host, port, community and timeout unchanged.
                return new SnmpProfile(profile.getId(), profile.getHost(), profile.getPort(),
                    profile.getCommunity(), profile.getTimeoutMs(), samsungPrinterOids());
            }

            // The NAS preset id is matched the same way and copies the same fields.
            if ("home-nas".equalsIgnoreCase(profile.getId()))
            {
                return new SnmpProfile(profile.getId(), profile.getHost(), profile.getPort(),
                    profile.getCommunity(), profile.getTimeoutMs(), synologyNasOids());
            }
            // A profile with no OIDs and any other id is returned as is, still without OIDs.
            return profile;
        }
        return profile;
    }

    /** Returns the Samsung printer-focused OID set. */
    public static List<SnmpOid> samsungPrinterOids()
    {
        // Each call returns a new mutable list, so editing one profile's OIDs does not change
        // another's.
        List<SnmpOid> oids = new ArrayList<SnmpOid>();
        // Rows keep insertion order; the first four system rows are identical to those at the
        // start of the NAS preset.
        addOid(oids, ".1.3.6.1.2.1.1.1.0", "System Description", "String");
        addOid(oids, ".1.3.6.1.2.1.1.3.0", "System Uptime", "Ticks");
        addOid(oids, ".1.3.6.1.2.1.1.5.0", "System Name", "String");
        addOid(oids, ".1.3.6.1.2.1.1.6.0", "System Location", "String");
        addOid(oids, ".1.3.6.1.2.1.43.5.1.1.16.1", "Printer Name", "String");
        addOid(oids, ".1.3.6.1.2.1.43.5.1.1.17.1", "Serial Number", "String");
        addOid(oids, ".1.3.6.1.2.1.43.5.1.1.18.1", "Critical Alerts", "Counter");
        addOid(oids, ".1.3.6.1.2.1.43.5.1.1.19.1", "All Alerts", "Counter");
        addOid(oids, ".1.3.6.1.2.1.43.10.2.1.4.1.1", "Total Pages", "Counter");
        addOid(oids, ".1.3.6.1.2.1.43.8.2.1.13.1.1", "Input Tray 1", "String");
        addOid(oids, ".1.3.6.1.2.1.43.8.2.1.10.1.1", "Input Tray 1 Level", "Level");
        addOid(oids, ".1.3.6.1.2.1.43.11.1.1.6.1.1", "Black Toner", "String");
        addOid(oids, ".1.3.6.1.2.1.43.11.1.1.8.1.1", "Black Toner Capacity", "Capacity");
        addOid(oids, ".1.3.6.1.2.1.43.11.1.1.9.1.1", "Black Toner Level", "Level");
        addOid(oids, ".1.3.6.1.2.1.43.11.1.1.6.1.2", "Cyan Toner", "String");
        addOid(oids, ".1.3.6.1.2.1.43.11.1.1.8.1.2", "Cyan Toner Capacity", "Capacity");
        addOid(oids, ".1.3.6.1.2.1.43.11.1.1.9.1.2", "Cyan Toner Level", "Level");
        addOid(oids, ".1.3.6.1.2.1.43.11.1.1.6.1.3", "Magenta Toner", "String");
        addOid(oids, ".1.3.6.1.2.1.43.11.1.1.8.1.3", "Magenta Toner Capacity", "Capacity");
        addOid(oids, ".1.3.6.1.2.1.43.11.1.1.9.1.3", "Magenta Toner Level", "Level");
        addOid(oids, ".1.3.6.1.2.1.43.11.1.1.6.1.4", "Yellow Toner", "String");
        addOid(oids, ".1.3.6.1.2.1.43.11.1.1.8.1.4", "Yellow Toner Capacity", "Capacity");
        addOid(oids, ".1.3.6.1.2.1.43.11.1.1.9.1.4", "Yellow Toner Level", "Level");
        addOid(oids, ".1.3.6.1.2.1.43.11.1.1.6.1.5", "Waste Toner", "String");
        addOid(oids, ".1.3.6.1.2.1.43.11.1.1.8.1.5", "Waste Toner Capacity", "Capacity");
        addOid(oids, ".1.3.6.1.2.1.43.11.1.1.9.1.5", "Waste Toner Level", "Level");
        addOid(oids, ".1.3.6.1.2.1.25.3.2.1.3.1", "Device Description", "String");
        addOid(oids, ".1.3.6.1.2.1.2.2.1.6.1", "MAC Address", "String");
        // The last row's value is "Walk base", marking the oid as a subtree root rather than a
        // single value, as SnmpOid's getOid comment describes.
        addOid(oids, ".1.3.6.1.2.1.43", "Printer MIB Walk", "Walk base");
        return oids;
    }

    /** Returns the Synology NAS-focused OID set. */
    public static List<SnmpOid> synologyNasOids()
    {
        // Single-value rows come first, followed by seven rows marked "Walk base".
        List<SnmpOid> oids = new ArrayList<SnmpOid>();
        addOid(oids, ".1.3.6.1.2.1.1.1.0", "System Description", "String");
        // This preset has two uptime rows, this one and Host Uptime below, each with its own
        // label.
        addOid(oids, ".1.3.6.1.2.1.1.3.0", "SNMP Uptime", "Ticks");
        addOid(oids, ".1.3.6.1.2.1.1.5.0", "System Name", "String");
        addOid(oids, ".1.3.6.1.2.1.1.6.0", "System Location", "String");
        addOid(oids, ".1.3.6.1.2.1.25.1.1.0", "Host Uptime", "Ticks");
        addOid(oids, ".1.3.6.1.2.1.25.2.2.0", "Memory Size", "KB");
        addOid(oids, ".1.3.6.1.4.1.2021.10.1.3.1", "Load Average 1m", "String");
        addOid(oids, ".1.3.6.1.4.1.2021.10.1.3.2", "Load Average 5m", "String");
        addOid(oids, ".1.3.6.1.4.1.2021.10.1.3.3", "Load Average 15m", "String");
        addOid(oids, ".1.3.6.1.4.1.2021.11.9.0", "CPU User", "Percent");
        addOid(oids, ".1.3.6.1.4.1.2021.11.10.0", "CPU System", "Percent");
        addOid(oids, ".1.3.6.1.4.1.2021.11.11.0", "CPU Idle", "Percent");
        addOid(oids, ".1.3.6.1.4.1.6574.1.1.0", "Synology System Status", "Status");
        addOid(oids, ".1.3.6.1.4.1.6574.1.2.0", "Synology Temperature", "Celsius");
        addOid(oids, ".1.3.6.1.4.1.6574.1.3.0", "Synology Power Status", "Status");
        addOid(oids, ".1.3.6.1.4.1.6574.1.4.1.0", "Synology System Fan", "Status");
        addOid(oids, ".1.3.6.1.4.1.6574.2.1.1", "Synology Disk Table", "Walk base");
        addOid(oids, ".1.3.6.1.4.1.6574.3.1.1", "Synology RAID Table", "Walk base");
        addOid(oids, ".1.3.6.1.4.1.6574.101", "Synology Storage Walk", "Walk base");
        addOid(oids, ".1.3.6.1.2.1.25.2.3.1", "Host Storage Table", "Walk base");
        addOid(oids, ".1.3.6.1.2.1.2.2.1", "Network Interfaces", "Walk base");
        addOid(oids, ".1.3.6.1.2.1.31.1.1.1", "Extended Interfaces", "Walk base");
        addOid(oids, ".1.3.6.1.4.1.6574", "Synology Enterprise Walk", "Walk base");
        return oids;
    }

    /** Adds one predefined OID entry to a preset set. */
    private static void addOid(List<SnmpOid> oids, String code, String label, String value)
    {
        // SnmpOid's constructor trims all three strings, so surrounding spaces in these arguments
        // would be removed.
        oids.add(new SnmpOid(code, label, value));
    }
}
