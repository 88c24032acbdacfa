package de.elroren.dhub2;

import java.util.ArrayList;
import java.util.List;

/**
 * Defaults used when the config file or a field is missing: local loopback on port 8765, with no
 * programs, triggers or links.
 */
public class ServiceConfig {
    public String host = "127.0.0.1";
    public int port = 8765;
    public List<ProgramConfig> programs = new ArrayList<ProgramConfig>();
    public List<Trigger> triggers = new ArrayList<Trigger>();
    public List<ProgramLink> programLinks = new ArrayList<ProgramLink>();
}
