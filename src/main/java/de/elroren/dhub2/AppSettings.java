package de.elroren.dhub2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Editor and document settings. Setters clamp numbers into the MIN and MAX range, replace a null
 * enum with its default, and turn null text into empty text.
 */
public class AppSettings {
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
    public static final Theme2 DEFAULT_THEME = Theme2.DARK;
    public static final String EMPTY_TITLE = "";
    public static final String EMPTY_SUBTITLE = "";
    public static final String EMPTY_AUTHOR = "";
    public static final String EMPTY_LANGUAGE = "";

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
    private Theme2 theme = DEFAULT_THEME;
    private String title = EMPTY_TITLE;
    private String subtitle = EMPTY_SUBTITLE;
    private String author = EMPTY_AUTHOR;
    private String language = EMPTY_LANGUAGE;
    private String footer = "";
    private String header = "";
    private String notes = "";
    private final List<String> tags = new ArrayList<>();

    public float getHandleSize() {
        return handleSize;
    }

    public void setHandleSize(float handleSize) {
        // Clamps to 1..100; NaN becomes 1.0, since Math.min and Math.max return NaN for it.
        this.handleSize = Math.max(MIN_HANDLE_SIZE, Math.min(MAX_HANDLE_SIZE, handleSize));
    }

    public int getCurveSubdivisions() {
        return curveSubdivisions;
    }

    public void setCurveSubdivisions(int curveSubdivisions) {
        this.curveSubdivisions = Math.max(MIN_CURVE_SUBDIVISIONS, Math.min(MAX_CURVE_SUBDIVISIONS, curveSubdivisions));
    }

    public int getMaxNodes() {
        return maxNodes;
    }

    public void setMaxNodes(int maxNodes) {
        // Clamps to 1..10,000,000; for example, 0 becomes 1.
        this.maxNodes = Math.max(MIN_MAX_NODES, Math.min(MAX_MAX_NODES, maxNodes));
    }

    public int getMaxHistory() {
        return maxHistory;
    }

    public void setMaxHistory(int maxHistory) {
        // Clamps to 10..100,000, so 5 becomes 10.
        this.maxHistory = Math.max(MIN_MAX_HISTORY, Math.min(MAX_MAX_HISTORY, maxHistory));
    }

    public int getPollIntervalMs() {
        return pollIntervalMs;
    }

    public void setPollIntervalMs(int pollIntervalMs) {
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
        this.curveType = curveType == null ? DEFAULT_CURVE_TYPE : curveType;
    }

    public Theme2 getTheme() {
        return theme;
    }

    public void setTheme(Theme2 theme) {
        this.theme = theme == null ? DEFAULT_THEME : theme;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Title, subtitle, author and language are trimmed; footer, header and notes keep their
        // whitespace.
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
        // Read-only view backed by the live list, so later setTags calls show through it.
        return Collections.unmodifiableList(tags);
    }

    /**
     * Keeps the first copy of each tag in order and skips null and blank ones. Duplicates are
     * matched exactly, so case and spacing count.
     */
    public void setTags(List<String> values) {
        tags.clear();
        if (values == null) {
            return;
        }
        for (String value : values) {
            if (value != null && !value.isBlank() && !tags.contains(value)) {
                tags.add(value);
            }
        }
    }
}
