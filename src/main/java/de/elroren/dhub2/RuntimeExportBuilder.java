/*
 * Checks a flow graph for runtime export and records the outcome in an ExecutablePlan. The plan
 * holds the generated class name and its two artifacts, blockers for missing or unnamed inputs and
 * outputs, tiles that cannot run, and the required tile implementations, features and profiles.
 * buildExport makes one pass over the tiles, collecting per-tile findings and flags, then applies
 * graph-wide checks from those flags. Status is chosen last, so blockers outrank unsupported
 * tiles. Each call builds a fresh plan, and the builder keeps no fields.
 */
package de.elroren.dhub2;

import java.util.ArrayList;
import java.util.Locale;

class RuntimeExportBuilder {

  /**
   * Example: a project named "my flow-app" yields main class
   * de.elroren.dhub2.generated.DHubProgramMyFlowApp and artifacts DHubProgramMyFlowApp.java and
   * DHubProgramMyFlowApp.jar.
   */
  RuntimeExporter.ExecutablePlan buildExport(FlowGraph graph) {
    var plan = new RuntimeExporter.ExecutablePlan();
    plan.generatedSource.packageName = "de.elroren.dhub2.generated";
    plan.generatedSource.className = toClassName(graph.getProjectInfo().getName());
    plan.generatedSource.mainClass =
        plan.generatedSource.packageName + "." + plan.generatedSource.className;
    plan.generatedSource.entryInterface = "DHubProgram";
    plan.artifacts.add(createArtifact("java-source", plan.generatedSource.className + ".java"));
    plan.artifacts.add(createArtifact("runnable-jar", plan.generatedSource.className + ".jar"));

    boolean hasInput = false;
    boolean hasInputWithExternalId = false;
    boolean hasOutput = false;
    boolean hasOutputWithExternalId = false;
    boolean hasEnd = false;
    for (var tile : graph.getTiles()) {
      var def = tile.getDefinition();
      // Constant tiles count as inputs but, unlike Input tiles, get no blocker without an external
      // id. A graph whose only inputs are constants without ids still fails with INPUT_ID_REQUIRED
      // below.
      if (tile.isFlowInput() || tile.isConstant()) {
        hasInput = true;
        hasInputWithExternalId |= hasExternalId(tile);
        if (tile.isFlowInput() && !hasExternalId(tile)) {
          addBlocker(plan, "INPUT_ID_MISSING", "Input tile needs an external id.", tile.getUid());
        }
      } else if (tile.isFlowOutput()) {
        hasOutput = true;
        hasOutputWithExternalId |= hasExternalId(tile);
        // Each Output tile without an id blocks, even when an End tile already satisfies the
        // graph-wide output check.
        if (!hasExternalId(tile)) {
          addBlocker(plan, "OUTPUT_ID_MISSING", "Output tile needs an external id.", tile.getUid());
        }
      } else if ("flow.end".equals(def.getId())) {
        hasEnd = true;
      }
      // Runs for every tile, inputs and outputs included, so each definition id appears once, in
      // first-seen order.
      addUnique(plan.requiredTileImplementations, def.getId());
      addFeatureForDefinition(plan, def.getId());
      addRequiredProfiles(plan, graph, tile);
      if (!def.isImplemented()) {
        var unsupported = new RuntimeExporter.UnsupportedTile();
        unsupported.tileUid = tile.getUid();
        unsupported.definitionId = def.getId();
        unsupported.name = def.getName();
        unsupported.reason = "Tile has no runtime implementation.";
        plan.unsupportedTiles.add(unsupported);
      } else if ("flow.stop".equals(def.getId())) {
        var unsupported = new RuntimeExporter.UnsupportedTile();
        unsupported.tileUid = tile.getUid();
        unsupported.definitionId = def.getId();
        unsupported.name = def.getName();
        unsupported.reason = "Editor-only tile.";
        plan.unsupportedTiles.add(unsupported);
      }
    }

    // Each pair reports at most one blocker: either no tile of that kind exists, or none of them
    // has an id. An End tile alone satisfies the output rule.
    if (!hasInput) {
      addBlocker(plan, "INPUT_TILE_MISSING", "Runtime export needs at least one Input tile with an external id.", "");
    } else if (!hasInputWithExternalId) {
      addBlocker(plan, "INPUT_ID_REQUIRED", "Runtime export needs at least one Input tile with an external id.", "");
    }
    if (!hasEnd && !hasOutput) {
      addBlocker(plan, "OUTPUT_OR_END_MISSING", "Runtime export needs at least one Output tile with an external id or one End tile.", "");
    } else if (!hasEnd && !hasOutputWithExternalId) {
      addBlocker(plan, "OUTPUT_ID_REQUIRED", "Runtime export needs at least one Output tile with an external id or one End tile.", "");
    }
    // A plan with both blockers and unsupported tiles is BLOCKED_VALIDATION and gets no
    // unsupported-tiles warning.
    if (!plan.blockers.isEmpty()) {
      plan.status = "BLOCKED_VALIDATION";
    } else if (!plan.unsupportedTiles.isEmpty()) {
      plan.status = "BLOCKED_UNSUPPORTED_TILES";
      plan.warnings.add("Generated executable cannot be built until all used tiles have runtime implementations.");
    } else {
      plan.status = "READY_FOR_CODE_GENERATION";
    }
    // Feature warnings are added whatever the status.
    if (plan.requiredFeatures.contains("SHELL")) {
      plan.warnings.add("Shell commands require explicit service permissions.");
    }
    if (plan.requiredFeatures.contains("SQL") || plan.requiredFeatures.contains("EMAIL")) {
      plan.warnings.add("Profiles and secrets must be resolved by the service, not embedded in the export.");
    }
    return plan;
  }

  private boolean hasExternalId(Tile tile) {
    return tile.getExternalIdValue() != null && !tile.getExternalIdValue().isBlank();
  }

  /**
   * Graph-wide blockers pass "" as tileUid, and null is also stored as "".
   */
  private void addBlocker(RuntimeExporter.ExecutablePlan plan, String code, String message, String tileUid) {
    var blocker = new RuntimeExporter.Blocker();
    blocker.code = code;
    blocker.message = message;
    blocker.tileUid = tileUid == null ? "" : tileUid;
    plan.blockers.add(blocker);
  }

  private RuntimeExporter.Artifact createArtifact(String type, String fileName) {
    var artifact = new RuntimeExporter.Artifact();
    artifact.kind = type;
    artifact.fileName = fileName;
    return artifact;
  }

  private void addFeatureForDefinition(RuntimeExporter.ExecutablePlan plan, String definitionId) {
    String feature = featureFor(definitionId);
    if (!feature.isEmpty()) {
      addUnique(plan.requiredFeatures, feature);
    }
  }

  /**
   * The first matching prefix wins. web.email ids are tested inside the web branch, so
   * "web.emailSend" gives EMAIL and "web.fetch" gives WEB. Only the exact id data.shell yields
   * SHELL, and unmatched ids give "", which addFeatureForDefinition skips.
   */
  private String featureFor(String definitionId) {
    if (definitionId == null) {
      return "";
    }
    if (definitionId.startsWith("sql.")) {
      return "SQL";
    }
    if (definitionId.startsWith("fs.")) {
      return "FILESYSTEM";
    }
    if (definitionId.startsWith("web.")) {
      return definitionId.startsWith("web.email") ? "EMAIL" : "WEB";
    }
    if (definitionId.startsWith("image.")) {
      return "IMAGE";
    }
    if (definitionId.startsWith("pdf.")) {
      return "PDF";
    }
    if (definitionId.startsWith("crypt.")) {
      return "CRYPTO";
    }
    if (definitionId.equals("data.shell")) {
      return "SHELL";
    }
    return "";
  }

  /**
   * Profile ids come from the graph's port value map, keyed by tile and port, so only values set
   * on this tile count.
   */
  private void addRequiredProfiles(RuntimeExporter.ExecutablePlan plan, FlowGraph graph, Tile tile) {
    for (var port : tile.getDefinition().getInputPorts()) {
      // Only an input port named "profileId" or "profile" holding a non-blank value adds a requirement.
      if (port.getDirection() == PortDirection.INPUT && ("profileId".equals(port.getId()) || "profile".equals(port.getId()))) {
        var value = graph.getPortValues().get(new PortKey(tile, port));
        if (value != null && value.getValue() != null && !String.valueOf(value.getValue()).isBlank()) {
          var profile = new RuntimeExporter.RequiredProfile();
          profile.kind = profileKindOf(tile.getDefinition().getId());
          // Trimmed so " main " and "main" count as the same profile in addProfileRequirement.
          profile.id = String.valueOf(value.getValue()).trim();
          profile.tileUid = tile.getUid();
          addProfileRequirement(plan, profile);
        }
      }
    }
  }

  /**
   * Unlike featureFor, this returns PROFILE rather than "" for other tiles.
   */
  private String profileKindOf(String definitionId) {
    if (definitionId != null && definitionId.startsWith("sql.")) {
      return "SQL";
    }
    if (definitionId != null && definitionId.startsWith("web.email")) {
      return "EMAIL";
    }
    return "PROFILE";
  }

  /**
   * Deduplicates by kind and id, and the first tile asking for a profile keeps its tileUid.
   */
  private void addProfileRequirement(RuntimeExporter.ExecutablePlan plan, RuntimeExporter.RequiredProfile profile) {
    for (var existing : plan.requiredProfiles) {
      if (existing.kind.equals(profile.kind) && existing.id.equals(profile.id)) {
        return;
      }
    }
    plan.requiredProfiles.add(profile);
  }

  private void addUnique(ArrayList<String> values, String value) {
    if (value != null && !value.isBlank() && !values.contains(value)) {
      values.add(value);
    }
  }

  /**
   * Appends the name's letter and digit runs to "DHubProgram", each run starting upper case; a
   * blank or null name gives just DHubProgram. The cut to 80 happens before non-ASCII letters are
   * stripped, so "über plan" becomes DHubProgramberPlan, and the result can end up shorter than
   * 80. The fixed prefix keeps the result non-empty for substring.
   */
  private String toClassName(String value) {
    String safe = value == null ? "" : value.trim();
    StringBuilder out = new StringBuilder("DHubProgram");
    boolean upper = true;
    for (int i = 0; i < safe.length(); i++) {
      char c = safe.charAt(i);
      if (Character.isLetterOrDigit(c)) {
        out.append(upper ? Character.toUpperCase(c) : c);
        upper = false;
      } else {
        upper = true;
      }
    }
    String result = out.toString();
    if (result.length() > 80) {
      result = result.substring(0, 80);
    }
    result = result.replaceAll("[^A-Za-z0-9]", "");
    return result.substring(0, 1).toUpperCase(Locale.ROOT) + result.substring(1);
  }

}
