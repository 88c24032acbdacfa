package de.elroren.dhub2.serviceapi;

/**
 * Outcome of a service run over several steps.
 */
public class ServiceRunResult {

  private final int requestedSteps;
  private final int executedSteps;
  private final int actionCount;
  private final int messageCount;
  private final String stopReason;

  /**
   * Counts are stored as given; nothing here ties executedSteps to requestedSteps.
   */
  public ServiceRunResult(int requestedSteps, int executedSteps, int actionCount, int messageCount, String stopReason) {
    this.requestedSteps = requestedSteps;
    this.executedSteps = executedSteps;
    this.actionCount = actionCount;
    this.messageCount = messageCount;
    // A null reason becomes an empty string, so callers can call isBlank directly.
    this.stopReason = stopReason == null ? "" : stopReason;
  }

  public int getRequestedSteps() {
    return requestedSteps;
  }

  public int getExecutedSteps() {
    return executedSteps;
  }

  public int getActionCount() {
    return actionCount;
  }

  public int getMessageCount() {
    return messageCount;
  }

  /**
   * Empty when no reason was given, never null.
   */
  public String getStopReason() {
    return stopReason;
  }
}
