/*
 * Carries a summary of one program: its project name, tile and connection counts, the ordered ids
 * of its inputs and outputs, and a type name for each id. The constructors turn null arguments
 * into empty values and copy the collections they are given. The getters hand out read-only views,
 * and the per-id type lookups fall back to "ANY" for any id without an entry.
 */
package de.elroren.dhub2.serviceapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServiceProgramInfo {

  private final String projectName;
  private final int tileCount;
  private final int connectionCount;
  private final List<String> inputIds;
  private final List<String> outputIds;
  private final Map<String, String> inputTypes;
  private final Map<String, String> outputTypes;

  /**
   * Delegates with empty type maps, so every id built this way reads back as type "ANY".
   */
  public ServiceProgramInfo(String projectName, int tileCount, int connectionCount, List<String> inputIds, List<String> outputIds) {
    this(projectName, tileCount, connectionCount, inputIds, outputIds, Collections.emptyMap(), Collections.emptyMap());
  }

  public ServiceProgramInfo(
      String projectName,
      int tileCount,
      int connectionCount,
      List<String> inputIds,
      List<String> outputIds,
      Map<String, String> inputTypes,
      Map<String, String> outputTypes) {
    this.projectName = projectName == null ? "" : projectName;
    this.tileCount = tileCount;
    this.connectionCount = connectionCount;
    // The copy means later changes to the caller's list do not show up here.
    this.inputIds = inputIds == null ? Collections.emptyList() : new ArrayList<>(inputIds);
    this.outputIds = outputIds == null ? Collections.emptyList() : new ArrayList<>(outputIds);
    // LinkedHashMap keeps the caller's key order, so getInputTypes iterates in that same order.
    this.inputTypes = inputTypes == null ? Collections.emptyMap() : new LinkedHashMap<>(inputTypes);
    this.outputTypes = outputTypes == null ? Collections.emptyMap() : new LinkedHashMap<>(outputTypes);
  }

  public String getProjectName() {
    return projectName;
  }

  public int getTileCount() {
    return tileCount;
  }

  public int getConnectionCount() {
    return connectionCount;
  }

  public List<String> getInputIds() {
    return Collections.unmodifiableList(inputIds);
  }

  public List<String> getOutputIds() {
    return Collections.unmodifiableList(outputIds);
  }

  public Map<String, String> getInputTypes() {
    return Collections.unmodifiableMap(inputTypes);
  }

  public Map<String, String> getOutputTypes() {
    return Collections.unmodifiableMap(outputTypes);
  }

  /**
   * Ids missing from the map, or a null id, yield "ANY" rather than null.
   */
  public String getInputType(String inputId) {
    return inputTypes.getOrDefault(inputId, "ANY");
  }

  public String getOutputType(String outputId) {
    return outputTypes.getOrDefault(outputId, "ANY");
  }
}
