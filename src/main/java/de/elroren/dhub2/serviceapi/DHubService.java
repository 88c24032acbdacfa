package de.elroren.dhub2.serviceapi;

import java.nio.file.Path;
import java.util.Map;

/**
 * A loaded DHub program run as a service: load it, set its inputs, step or run it, read its outputs.
 */
public interface DHubService {

  ServiceProgramInfo load(Path serviceFile);

  void setInput(String externalId, ServiceValue value);

  ServiceStepResult step();

  /**
   * maxSteps caps the steps of one run. The result reports both the requested and the executed
   * count.
   */
  ServiceRunResult run(int maxSteps);

  ServiceValue getOutput(String externalId);

  Map<String, ServiceValue> getOutputs();
}
