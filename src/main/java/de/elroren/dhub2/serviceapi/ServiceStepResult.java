package de.elroren.dhub2.serviceapi;

/**
 * Outcome of one service step.
 */
public class ServiceStepResult {

  private final int executedSteps;
  private final int actionCount;
  private final boolean stop;
  private final int messageCount;
  private final String stopReason;

  /**
   * Counts are stored as given, without range checks.
   */
  public ServiceStepResult(int executedSteps, int actionCount, boolean stop, int messageCount, String stopReason) {
    this.executedSteps = executedSteps;
    this.actionCount = actionCount;
    this.stop = stop;
    this.messageCount = messageCount;
    // A null reason becomes an empty string, so callers can call isBlank directly.
    this.stopReason = stopReason == null ? "" : stopReason;
  }

  public int getExecutedSteps() {
    return executedSteps;
  }

  /**
   * The tiles that executed or handed values on in the step.
   */
  public int getActionCount() {
    return actionCount;
  }

  public int getMessageCount() {
    return messageCount;
  }

  /**
   * Whether the run should end after this step. getStopReason is empty, never null, when no reason
   * was given.
   */
  public boolean shouldStop() {
    return stop;
  }

  public String getStopReason() {
    return stopReason;
  }
}
