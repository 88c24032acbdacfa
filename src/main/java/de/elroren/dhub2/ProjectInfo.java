/*
 * The constructor normalizes every argument, so each with-method passes one changed value through
 * it and gets the same defaults applied again.
 */
package de.elroren.dhub2;

import java.time.LocalDateTime;

/**
 * Project name, user, dates and executed steps. Immutable; the with-methods give changed copies.
 */
public class ProjectInfo {
    /**
     * Also the fallback for a null or blank name.
     */
    public static final String DEFAULT_NAME = "Untitled DHub Project";

    private final String name;
    private final String user;
    private final LocalDateTime createdAt;
    private final LocalDateTime changedAt;
    private final LocalDateTime lastGeneratedAt;
    private final int executedSteps;

    public ProjectInfo(String name, String user, LocalDateTime createdAt, LocalDateTime changedAt,
                       LocalDateTime lastGeneratedAt, int executedSteps) {
        // now is read once, so when both dates are null, createdAt and changedAt get the same
        // instant.
        LocalDateTime now = LocalDateTime.now();
        this.name = name == null || name.isBlank() ? DEFAULT_NAME : name;
        this.user = user == null ? "" : user;
        this.createdAt = createdAt == null ? now : createdAt;
        // Falls back to the resolved createdAt, not to now, so a fresh info shows no change since
        // creation.
        this.changedAt = changedAt == null ? this.createdAt : changedAt;
        // Null means not generated yet; unlike the other dates it gets no default.
        this.lastGeneratedAt = lastGeneratedAt;
        // Not checked, so a negative count is kept as given.
        this.executedSteps = executedSteps;
    }

    public static ProjectInfo createDefault() {
        LocalDateTime now = LocalDateTime.now();
        // The user is the JVM's user.name property, or "User" when it is unset.
        return new ProjectInfo(DEFAULT_NAME, System.getProperty("user.name", "User"), now, now, null, 0);
    }

    public String getName() {
        return name;
    }

    public String getUser() {
        return user;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public LocalDateTime getChangedAt() {
        return changedAt;
    }

    public LocalDateTime getLastGeneratedAt() {
        return lastGeneratedAt;
    }

    public int getExecutedSteps() {
        return executedSteps;
    }

    public ProjectInfo withName(String newName) {
        // A null or blank name gives DEFAULT_NAME, not the old name.
        return new ProjectInfo(newName, user, createdAt, changedAt, lastGeneratedAt, executedSteps);
    }

    public ProjectInfo withChangedAt(LocalDateTime time) {
        // A null time resets changedAt to createdAt.
        return new ProjectInfo(name, user, createdAt, time, lastGeneratedAt, executedSteps);
    }

    public ProjectInfo withLastGeneratedAt(LocalDateTime time) {
        return new ProjectInfo(name, user, createdAt, changedAt, time, executedSteps);
    }

    public ProjectInfo withExecutedSteps(int steps) {
        return new ProjectInfo(name, user, createdAt, changedAt, lastGeneratedAt, steps);
    }
}
