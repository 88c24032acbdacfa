package de.elroren.dhub2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One program of the service config: an exported .dhr or service JAR with its stored inputs, each
 * written as "TYPE:value".
 */
public class ProgramConfig {
    public String id = "";
    public String path = "";
    public boolean enabled = true;
    /**
     * This defaults to the flow graph's own step limit.
     */
    public int maxSteps = FlowGraph.DEFAULT_MAX_STEPS;
    /**
     * -1 is the default for all four layout fields when no position or canvas size is stored.
     */
    public float uiX = -1f;
    public float uiY = -1f;
    public float uiCanvasW = -1f;
    public float uiCanvasH = -1f;
    /**
     * A LinkedHashMap, so the inputs keep their insertion order.
     */
    public Map<String, String> inputs = new LinkedHashMap<String, String>();
}
