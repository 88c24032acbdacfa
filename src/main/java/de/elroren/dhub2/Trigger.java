/*
 * Settings of one trigger, whose initial values match the fallbacks parseTrigger uses for missing
 * keys, so a new Trigger and one read from an empty JSON object agree. The transient fields at the
 * end are neither written by toJson nor read by parse, so after a reload they start again at 0 or
 * an empty string.
 */
package de.elroren.dhub2;

public class Trigger {
    public String id = "";
    public String programId = "";
    public String type = "TIMER";
    public boolean enabled = true;
    public long intervalMillis = 60000L;
    public String timerMode = "INTERVAL";
    public String timerTime = "";
    public String timerDaysOfWeek = "";
    public int timerDayOfMonth = 1;
    public int timerMonth = 1;
    public int timerWeekOfMonth = 1;
    public String timerDayOfWeek = "MONDAY";
    public String afterProgramId = "";
    public String hotfolder = "";
    public boolean hotfolderIncludeSubdirectories = true;
    public String condition = "";
    public float uiX = -1f;
    public float uiY = -1f;
    public float uiCanvasW = -1f;
    public float uiCanvasH = -1f;
    public transient long nextDueMillis;
    public transient String baselineSnapshot = "";
    public transient String pendingSnapshot = "";
    public transient long pendingSinceMillis;
    public transient String changeKinds = "";
}
