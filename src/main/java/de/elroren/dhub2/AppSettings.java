/*
 * Holds the editor's options as checked fields and moves them to and from a properties file. Each
 * typed setter keeps its field valid: numbers are clamped to the MIN_ and MAX_ constants, a null
 * enum falls back to its default, and null text becomes empty. The string-keyed get and set turn
 * each field named in KEYS to and from text, and load and save loop over KEYS through them, so a
 * name added to KEYS also needs a case in both switches. load only overwrites the settings the
 * file holds and leaves the rest at their current values.
 */
package de.elroren.dhub2;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class AppSettings {
    /**
     * Inclusive bounds for the numeric setters; every DEFAULT_ value below lies inside its pair,
     * e.g. 5.0 in [1.0, 100.0] and 4 in [2, 8].
     */
    public static final float MIN_HANDLE_SIZE = 1.0F;
    public static final float MAX_HANDLE_SIZE = 100.0F;
    public static final int MIN_CURVE_SUBDIVISIONS = 2;
    public static final int MAX_CURVE_SUBDIVISIONS = 8;
    public static final int MIN_MAX_NODES = 1;
    public static final int MAX_MAX_NODES = 10_000_000;
    public static final int MIN_MAX_HISTORY = 10;
    public static final int MAX_MAX_HISTORY = 100_000;
    public static final int MIN_POLL_INTERVAL_MS = 1;
    public static final int MAX_POLL_INTERVAL_MS = 10_000;
    public static final float DEFAULT_HANDLE_SIZE = 5.0F;
    public static final int DEFAULT_CURVE_SUBDIVISIONS = 4;
    public static final int DEFAULT_MAX_NODES = 100_000;
    public static final int DEFAULT_MAX_HISTORY = 200;
    public static final int DEFAULT_POLL_INTERVAL_MS = 100;
    public static final boolean DEFAULT_SNAP_TO_GRID = true;
    public static final boolean DEFAULT_SHOW_GRID = true;
    public static final boolean DEFAULT_SHOW_RULERS = true;
    public static final boolean DEFAULT_AUTO_SAVE = true;
    public static final boolean DEFAULT_SHOW_DEBUG = false;
    public static final boolean DEFAULT_EXPERIMENTAL = false;
    public static final CurveType DEFAULT_CURVE_TYPE = CurveType.BEZIER;
    public static final ThemeMode DEFAULT_THEME = ThemeMode.DARK;
    public static final String EMPTY_TITLE = "";
    public static final String EMPTY_SUBTITLE = "";
    public static final String EMPTY_AUTHOR = "";
    public static final String EMPTY_LANGUAGE = "";
    /** The names the options file keeps the settings under, in the order the Options page shows them. */
    public static final List<String> KEYS = List.of("theme", "curveType", "snapToGrid", "showGrid", "showRulers",
            "autoSave", "showDebug", "experimental", "handleSize", "curveSubdivisions", "maxNodes", "maxHistory",
            "pollIntervalMs", "title", "subtitle", "author", "language", "header", "footer", "notes", "tags");

    /**
     * The fields start at the defaults, so a new instance and one loaded from a missing file hold
     * the same settings.
     */
    private float handleSize = DEFAULT_HANDLE_SIZE;
    private int curveSubdivisions = DEFAULT_CURVE_SUBDIVISIONS;
    private int maxNodes = DEFAULT_MAX_NODES;
    private int maxHistory = DEFAULT_MAX_HISTORY;
    private int pollIntervalMs = DEFAULT_POLL_INTERVAL_MS;
    private boolean snapToGrid = DEFAULT_SNAP_TO_GRID;
    private boolean showGrid = DEFAULT_SHOW_GRID;
    private boolean showRulers = DEFAULT_SHOW_RULERS;
    private boolean autoSave = DEFAULT_AUTO_SAVE;
    private boolean showDebug = DEFAULT_SHOW_DEBUG;
    private boolean experimental = DEFAULT_EXPERIMENTAL;
    private CurveType curveType = DEFAULT_CURVE_TYPE;
    private ThemeMode theme = DEFAULT_THEME;
    private String title = EMPTY_TITLE;
    private String subtitle = EMPTY_SUBTITLE;
    private String author = EMPTY_AUTHOR;
    private String language = EMPTY_LANGUAGE;
    /**
     * Unlike title, subtitle, author and language, these three are never trimmed, so whitespace at
     * their ends survives their setters and set.
     */
    private String footer = "";
    private String header = "";
    private String notes = "";
    /**
     * setTags keeps this free of null, blank and duplicate entries, and outside code only ever
     * gets a read-only view of it.
     */
    private final List<String> tags = new ArrayList<>();

    public float getHandleSize() {
        return handleSize;
    }

    public void setHandleSize(float handleSize) {
        // Clamps into [MIN_HANDLE_SIZE, MAX_HANDLE_SIZE]: 0.5 becomes 1.0, 250 becomes 100.0, and
        // 12.5 stays.
        this.handleSize = Math.max(MIN_HANDLE_SIZE, Math.min(MAX_HANDLE_SIZE, handleSize));
    }

    public int getCurveSubdivisions() {
        return curveSubdivisions;
    }

    public void setCurveSubdivisions(int curveSubdivisions) {
        // The same clamp with integer bounds: 1 becomes 2 and 9 becomes 8.
        this.curveSubdivisions = Math.max(MIN_CURVE_SUBDIVISIONS, Math.min(MAX_CURVE_SUBDIVISIONS, curveSubdivisions));
    }

    public int getMaxNodes() {
        return maxNodes;
    }

    public void setMaxNodes(int maxNodes) {
        // -5 becomes 1, and 20,000,000 becomes 10,000,000.
        this.maxNodes = Math.max(MIN_MAX_NODES, Math.min(MAX_MAX_NODES, maxNodes));
    }

    public int getMaxHistory() {
        return maxHistory;
    }

    public void setMaxHistory(int maxHistory) {
        // 3 becomes 10, so the history never holds fewer than ten steps.
        this.maxHistory = Math.max(MIN_MAX_HISTORY, Math.min(MAX_MAX_HISTORY, maxHistory));
    }

    public int getPollIntervalMs() {
        return pollIntervalMs;
    }

    public void setPollIntervalMs(int pollIntervalMs) {
        // 0 becomes 1 and 60,000 becomes 10,000.
        this.pollIntervalMs = Math.max(MIN_POLL_INTERVAL_MS, Math.min(MAX_POLL_INTERVAL_MS, pollIntervalMs));
    }

    public boolean isSnapToGrid() {
        return snapToGrid;
    }

    public void setSnapToGrid(boolean snapToGrid) {
        this.snapToGrid = snapToGrid;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public boolean isShowRulers() {
        return showRulers;
    }

    public void setShowRulers(boolean showRulers) {
        this.showRulers = showRulers;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public boolean isShowDebug() {
        return showDebug;
    }

    public void setShowDebug(boolean showDebug) {
        this.showDebug = showDebug;
    }

    public boolean isExperimental() {
        return experimental;
    }

    public void setExperimental(boolean experimental) {
        this.experimental = experimental;
    }

    public CurveType getCurveType() {
        return curveType;
    }

    public void setCurveType(CurveType curveType) {
        // Null falls back to the default, so the field is never null and get can call name() on
        // it.
        this.curveType = curveType == null ? DEFAULT_CURVE_TYPE : curveType;
    }

    public ThemeMode getTheme() {
        return theme;
    }

    public void setTheme(ThemeMode theme) {
        this.theme = theme == null ? DEFAULT_THEME : theme;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Null becomes empty and other text is trimmed, so "  Plan  " is stored as "Plan".
        this.title = title == null ? EMPTY_TITLE : title.trim();
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle == null ? EMPTY_SUBTITLE : subtitle.trim();
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author == null ? EMPTY_AUTHOR : author.trim();
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language == null ? EMPTY_LANGUAGE : language.trim();
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        // Only null is replaced; any other text is stored exactly as given.
        this.footer = footer == null ? "" : footer;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header == null ? "" : header;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes == null ? "" : notes;
    }

    public List<String> getTags() {
        // The view is live: later changes made through setTags show in it, and any write through
        // it throws UnsupportedOperationException.
        return Collections.unmodifiableList(tags);
    }

    public void setTags(List<String> values) {
        // Read from a copy, so the view from getTags can be passed back.
        List<String> given = values == null ? null : new ArrayList<>(values);
        tags.clear();
        // A null list leaves the tags empty.
        if (given == null) {
            return;
        }
        for (String value : given) {
            // Null and blank entries are skipped, and the duplicate check is case-sensitive and
            // does not trim, so [" a", "b", "", "b", "B"] keeps " a", "b" and "B".
            if (value != null && !value.isBlank() && !tags.contains(value)) {
                tags.add(value);
            }
        }
    }

    /** The setting under one of KEYS as text, as the options file keeps it; tags are joined with commas. */
    public String get(String key) {
        // Switching on a null key throws NullPointerException, so key must not be null.
        return switch (key) {
            case "theme" -> theme.name();
            case "curveType" -> curveType.name();
            case "snapToGrid" -> String.valueOf(snapToGrid);
            case "showGrid" -> String.valueOf(showGrid);
            case "showRulers" -> String.valueOf(showRulers);
            case "autoSave" -> String.valueOf(autoSave);
            case "showDebug" -> String.valueOf(showDebug);
            case "experimental" -> String.valueOf(experimental);
            // The float prints in Java's own form, e.g. 5.0, which Float.parseFloat in set reads
            // back.
            case "handleSize" -> String.valueOf(handleSize);
            case "curveSubdivisions" -> String.valueOf(curveSubdivisions);
            case "maxNodes" -> String.valueOf(maxNodes);
            case "maxHistory" -> String.valueOf(maxHistory);
            case "pollIntervalMs" -> String.valueOf(pollIntervalMs);
            case "title" -> title;
            case "subtitle" -> subtitle;
            case "author" -> author;
            case "language" -> language;
            case "header" -> header;
            case "footer" -> footer;
            case "notes" -> notes;
            // Joined with ", " and split on "," in set, so tags a and b come back unchanged, while
            // a single tag that holds a comma comes back as two tags.
            case "tags" -> String.join(", ", tags);
            default -> throw new IllegalArgumentException("Unknown setting: " + key);
        };
    }

    /**
     * Sets the setting under one of KEYS from text through its setter, so numbers are clamped into
     * their range. Text that does not read as the setting's type (a number, true or false, a
     * constant of the enum) leaves the setting as it is, and so does an unknown key.
     */
    public void set(String key, String text) {
        // The trimmed text is parsed for the typed settings; the text settings below are given the
        // untrimmed text, so header, footer and notes keep their whitespace.
        String value = text == null ? "" : text.trim();
        try {
            switch (key) {
                // Upper-casing makes the match case-insensitive, so "dark" reads as DARK; an empty
                // or unknown name makes valueOf throw IllegalArgumentException, which the catch
                // below swallows.
                case "theme" -> setTheme(ThemeMode.valueOf(value.toUpperCase(Locale.ROOT)));
                case "curveType" -> setCurveType(CurveType.valueOf(value.toUpperCase(Locale.ROOT)));
                // The unqualified call resolves to the strict private parseBoolean below, not to
                // Boolean.parseBoolean.
                case "snapToGrid" -> setSnapToGrid(parseBoolean(value));
                case "showGrid" -> setShowGrid(parseBoolean(value));
                case "showRulers" -> setShowRulers(parseBoolean(value));
                case "autoSave" -> setAutoSave(parseBoolean(value));
                case "showDebug" -> setShowDebug(parseBoolean(value));
                case "experimental" -> setExperimental(parseBoolean(value));
                // A number out of range is clamped by the setter, so "0" gives 1.0; "abc" throws
                // NumberFormatException, and the setting stays as it was.
                case "handleSize" -> setHandleSize(Float.parseFloat(value));
                case "curveSubdivisions" -> setCurveSubdivisions(Integer.parseInt(value));
                case "maxNodes" -> setMaxNodes(Integer.parseInt(value));
                case "maxHistory" -> setMaxHistory(Integer.parseInt(value));
                case "pollIntervalMs" -> setPollIntervalMs(Integer.parseInt(value));
                case "title" -> setTitle(text);
                case "subtitle" -> setSubtitle(text);
                case "author" -> setAuthor(text);
                case "language" -> setLanguage(text);
                case "header" -> setHeader(text);
                case "footer" -> setFooter(text);
                case "notes" -> setNotes(text);
                // Example: " a, b,,a " splits and trims to "a", "b", "", "a", and setTags keeps a
                // and b. Empty text gives one empty piece, so it clears the tags.
                case "tags" -> setTags(Arrays.stream(value.split(",")).map(String::trim).toList());
                default -> {
                }
            }
        } catch (IllegalArgumentException unreadable) {
            // NumberFormatException included: the setting keeps its value.
        }
    }

    private static boolean parseBoolean(String value) {
        // Boolean.parseBoolean alone would turn "yes" or "" into false; this check makes such text
        // throw, so set leaves the setting unchanged instead.
        if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
            throw new IllegalArgumentException(value);
        }
        return Boolean.parseBoolean(value);
    }

    /** Reads the options file over these settings, key by key through set; a missing file changes nothing. */
    public void load(Path file) throws IOException {
        // The method returns before reading anything, so every current value stays.
        if (!Files.exists(file)) {
            return;
        }
        Properties properties = new Properties();
        // Read as UTF-8 through a Reader, matching the writer in save.
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        // Only names in KEYS are looked up, so other entries in the file are ignored, and a key
        // the file lacks keeps its current value.
        for (String key : KEYS) {
            if (properties.containsKey(key)) {
                set(key, properties.getProperty(key));
            }
        }
    }

    /** Writes every setting to the options file, creating its folder. */
    public void save(Path file) throws IOException {
        Properties properties = new Properties();
        for (String key : KEYS) {
            properties.setProperty(key, get(key));
        }
        // toAbsolutePath gives a bare file name a parent folder, where getParent alone would
        // return null; createDirectories does nothing when the folder already exists.
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            properties.store(writer, "DHub options");
        }
    }
}
