/*
 * Blocking HTTP/JSON client for the service at baseUrl, which defaults to local port 8765. Every
 * public call goes through send, which builds the request, rejects any status outside 2xx and
 * returns the body text. Calls that change or read the configuration decode the reply with the
 * ServiceConfigStore codec. Run, output and event calls parse it with JsonReader into the nested
 * RunResult, OutputValue and ServiceEvent types. Program and trigger bodies are written by hand
 * through escapeJson, and baseUrl is the only mutable state, shared by all calls.
 */
package de.elroren.dhub2.servicemanager;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import de.elroren.dhub2.ProgramConfig;
import de.elroren.dhub2.ServiceConfig;
import de.elroren.dhub2.ServiceConfigStore;
import de.elroren.dhub2.Trigger;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServiceManagerClient {

  /**
   * A single HttpClient is reused for all requests.
   */
  private final HttpClient httpClient = HttpClient.newHttpClient();
  private final ServiceConfigStore codec = new ServiceConfigStore(null);
  /**
   * Stored without a trailing slash because every request path starts with "/".
   */
  private String baseUrl = "http://127.0.0.1:8765";

  public String getBaseUrl() {
    return baseUrl;
  }

  public void setBaseUrl(String baseUrl) {
    String url = baseUrl == null ? "" : baseUrl.trim();
    if (url.isEmpty()) {
      url = "http://127.0.0.1:8765";
    }
    if (url.endsWith("/")) {
      url = url.substring(0, url.length() - 1);
    }
    this.baseUrl = url;
  }

  /**
   * Returns the raw body unparsed; a non-2xx status surfaces as an IOException from send.
   */
  public String checkHealth() throws IOException, InterruptedException {
    return send("GET", "/health", "");
  }

  public ServiceConfig getConfig() throws IOException, InterruptedException {
    return codec.parse(send("GET", "/config", ""));
  }

  public ServiceConfig updateConfig(ServiceConfig config) throws IOException, InterruptedException {
    // The returned config is decoded from the server's reply, not taken from the argument.
    return codec.parse(send("PUT", "/config", codec.toJson(config)));
  }

  public ServiceConfig addProgram(ProgramConfig program) throws IOException, InterruptedException {
    return codec.parse(send("POST", "/programs", programToJson(program)));
  }

  public ServiceConfig deleteProgram(String programId) throws IOException, InterruptedException {
    // The id is URL-encoded so that slashes or spaces stay inside one path segment. URLEncoder
    // uses form encoding, so a space becomes "+", and a null id gives an empty segment.
    return codec.parse(send("DELETE", "/programs/" + urlEncode(programId), ""));
  }

  public ServiceConfig addTrigger(Trigger trigger) throws IOException, InterruptedException {
    return codec.parse(send("POST", "/triggers", triggerToJson(trigger)));
  }

  public ServiceConfig deleteTrigger(String triggerId) throws IOException, InterruptedException {
    return codec.parse(send("DELETE", "/triggers/" + urlEncode(triggerId), ""));
  }

  /**
   * Counters missing from the reply default to 0 and a missing reason to "". The outputs are then
   * copied into the result's own map.
   */
  public RunResult runProgram(String programId) throws IOException, InterruptedException {
    String text = send("POST", "/run/" + urlEncode(programId), "");
    JsonValue root = new JsonReader().parse(text);
    RunResult result = new RunResult(
        root.getInt("requestedSteps", 0),
        root.getInt("executedSteps", 0),
        root.getInt("actions", 0),
        root.getInt("messages", 0),
        root.getString("reason", ""));
    result.outputs.putAll(parseOutputs(root.get("outputs")));
    return result;
  }

  public Map<String, OutputValue> getOutputs(String programId) throws IOException, InterruptedException {
    String text = send("GET", "/outputs/" + urlEncode(programId), "");
    JsonValue root = new JsonReader().parse(text);
    return parseOutputs(root.get("outputs"));
  }

  /**
   * Fetches the whole event list on every call and filters it here, keeping only ids strictly
   * greater than lastEventId, in server order. Example: with lastEventId 5 and ids 4,5,6,7, this
   * returns 6 and 7. An event without an id gets 0, so it is kept only when lastEventId is
   * negative.
   */
  public List<ServiceEvent> getEventsSince(long lastEventId) throws IOException, InterruptedException {
    String text = send("GET", "/events", "");
    JsonValue root = new JsonReader().parse(text);
    JsonValue events = root.get("events");
    List<ServiceEvent> result = new ArrayList<>();
    if (events == null) {
      return result;
    }
    for (JsonValue value = events.child; value != null; value = value.next) {
      ServiceEvent event = new ServiceEvent(
          value.getLong("id", 0L),
          value.getString("time", ""),
          value.getString("level", "INFO"),
          value.getString("message", ""));
      if (event.id > lastEventId) {
        result.add(event);
      }
    }
    return result;
  }

  /**
   * GET and DELETE carry no body. Any other method sends body as UTF-8 JSON. Any status below 200
   * or from 300 up throws an IOException holding the status and body, so callers only ever parse
   * success replies.
   */
  private String send(String method, String path, String body) throws IOException, InterruptedException {
    HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl + path))
        .header("Accept", "application/json");
    if ("GET".equals(method)) {
      builder.GET();
    } else if ("DELETE".equals(method)) {
      builder.DELETE();
    } else {
      builder.method(method, HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
          .header("Content-Type", "application/json; charset=utf-8");
    }

    HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    if (response.statusCode() < 200 || response.statusCode() >= 300) {
      throw new IOException("HTTP " + response.statusCode() + ": " + response.body());
    }
    return response.body();
  }

  /**
   * Strings are escaped and quoted, while booleans and numbers are appended bare. Inputs are
   * written in the map's iteration order.
   */
  private String programToJson(ProgramConfig program) {
    StringBuilder out = new StringBuilder();
    out.append("{")
        .append("\"id\":\"").append(escapeJson(program.id)).append("\",")
        .append("\"path\":\"").append(escapeJson(program.path)).append("\",")
        .append("\"enabled\":").append(program.enabled).append(',')
        .append("\"maxSteps\":").append(program.maxSteps).append(',')
        .append("\"uiX\":").append(program.uiX).append(',')
        .append("\"uiY\":").append(program.uiY).append(',')
        .append("\"uiCanvasW\":").append(program.uiCanvasW).append(',')
        .append("\"uiCanvasH\":").append(program.uiCanvasH).append(',')
        .append("\"inputs\":{");
    int index = 0;
    for (Map.Entry<String, String> entry : program.inputs.entrySet()) {
      // The post-increment puts a comma before every entry except the first.
      if (index++ > 0) {
        out.append(',');
      }
      out.append("\"").append(escapeJson(entry.getKey())).append("\":\"")
          .append(escapeJson(entry.getValue())).append("\"");
    }
    out.append("}}");
    return out.toString();
  }

  private String triggerToJson(Trigger trigger) {
    // Null string fields come out as "" rather than JSON null, because escapeJson maps null to "".
    return "{"
        + "\"id\":\"" + escapeJson(trigger.id) + "\","
        + "\"programId\":\"" + escapeJson(trigger.programId) + "\","
        + "\"type\":\"" + escapeJson(trigger.type) + "\","
        + "\"enabled\":" + trigger.enabled + ","
        + "\"intervalMillis\":" + trigger.intervalMillis + ","
        + "\"timerMode\":\"" + escapeJson(trigger.timerMode) + "\","
        + "\"timerTime\":\"" + escapeJson(trigger.timerTime) + "\","
        + "\"timerDaysOfWeek\":\"" + escapeJson(trigger.timerDaysOfWeek) + "\","
        + "\"timerDayOfMonth\":" + trigger.timerDayOfMonth + ","
        + "\"timerMonth\":" + trigger.timerMonth + ","
        + "\"timerWeekOfMonth\":" + trigger.timerWeekOfMonth + ","
        + "\"timerDayOfWeek\":\"" + escapeJson(trigger.timerDayOfWeek) + "\","
        + "\"afterProgramId\":\"" + escapeJson(getAfterProgramId(trigger)) + "\","
        + "\"hotfolder\":\"" + escapeJson(trigger.hotfolder) + "\","
        + "\"hotfolderIncludeSubdirectories\":" + trigger.hotfolderIncludeSubdirectories + ","
        + "\"condition\":\"" + escapeJson(trigger.condition) + "\","
        + "\"uiX\":" + trigger.uiX + ","
        + "\"uiY\":" + trigger.uiY + ","
        + "\"uiCanvasW\":" + trigger.uiCanvasW + ","
        + "\"uiCanvasH\":" + trigger.uiCanvasH
        + "}";
  }

  // Reads the after-program id reflectively; any lookup failure yields an empty string.
  private String getAfterProgramId(Trigger trigger) {
    if (trigger == null) {
      return "";
    }
    try {
      // getField finds only public fields; an absent field throws NoSuchFieldException, which the
      // catch below turns into "".
      Object value = Trigger.class.getField("afterProgramId").get(trigger);
      return value == null ? "" : String.valueOf(value);
    } catch (ReflectiveOperationException e) {
      return "";
    }
  }

  private String urlEncode(String value) {
    // A null value is encoded as the empty string.
    return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
  }

  private String escapeJson(String value) {
    if (value == null) {
      return "";
    }
    // Backslashes are doubled first so the backslashes added for quotes and line breaks are not
    // doubled again. Example: a"b\ becomes a\"b\\. Other control characters pass through
    // unchanged.
    return value.replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\r", "\\r")
        .replace("\n", "\\n")
        .replace("\t", "\\t");
  }

  /**
   * A JSON null output becomes type "ANY" with text "", and its value is also "" because the
   * two-argument constructor reuses the text. Otherwise the type defaults to "ANY", and a missing
   * "value" gives text "" and value null.
   */
  private Map<String, OutputValue> parseOutputs(JsonValue outputs) {
    Map<String, OutputValue> result = new LinkedHashMap<>();
    if (outputs == null) {
      return result;
    }
    for (JsonValue output = outputs.child; output != null; output = output.next) {
      if (output.isNull()) {
        result.put(output.name, new OutputValue("ANY", ""));
        continue;
      }
      JsonValue value = output.get("value");
      result.put(output.name, new OutputValue(output.getString("type", "ANY"), valueToString(value), toJavaValue(value)));
    }
    return result;
  }

  /**
   * Builds display text, showing at most 8 children of an array or object and adding ", ..." when
   * there are more. Example: an array of 1 through 10 gives "[1, 2, 3, 4, 5, 6, 7, 8, ...]".
   */
  private String valueToString(JsonValue value) {
    if (value == null || value.isNull()) {
      return "";
    }
    if (value.isString()) {
      return value.asString();
    }
    if (value.isBoolean()) {
      return String.valueOf(value.asBoolean());
    }
    // Testing long before double lets integral numbers print without a ".0" suffix.
    if (value.isLong()) {
      return String.valueOf(value.asLong());
    }
    if (value.isDouble()) {
      return String.valueOf(value.asDouble());
    }
    if (value.isArray()) {
      List<String> items = new ArrayList<>();
      int index = 0;
      for (JsonValue item = value.child; item != null && index < 8; item = item.next, index++) {
        items.add(valueToString(item));
      }
      return "[" + String.join(", ", items) + (value.size > index ? ", ..." : "") + "]";
    }
    if (value.isObject()) {
      List<String> items = new ArrayList<>();
      int index = 0;
      for (JsonValue item = value.child; item != null && index < 8; item = item.next, index++) {
        items.add(item.name + "=" + valueToString(item));
      }
      return "{" + String.join(", ", items) + (value.size > index ? ", ..." : "") + "}";
    }
    return String.valueOf(value);
  }

  /**
   * Unlike valueToString, this converts the full depth without truncation. Arrays become
   * ArrayList, objects become LinkedHashMap in key order, and null becomes null.
   */
  private Object toJavaValue(JsonValue value) {
    if (value == null || value.isNull()) {
      return null;
    }
    if (value.isString()) {
      return value.asString();
    }
    if (value.isBoolean()) {
      return value.asBoolean();
    }
    if (value.isLong()) {
      return value.asLong();
    }
    if (value.isDouble()) {
      return value.asDouble();
    }
    if (value.isArray()) {
      List<Object> list = new ArrayList<>();
      for (JsonValue item = value.child; item != null; item = item.next) {
        list.add(toJavaValue(item));
      }
      return list;
    }
    if (value.isObject()) {
      Map<String, Object> map = new LinkedHashMap<>();
      for (JsonValue item = value.child; item != null; item = item.next) {
        map.put(item.name, toJavaValue(item));
      }
      return map;
    }
    return null;
  }

  /**
   * Immutable record of one service log event, as filtered by getEventsSince.
   */
  public static class ServiceEvent {

    public final long id;
    public final String time;
    public final String level;
    public final String message;

    public ServiceEvent(long id, String time, String level, String message) {
      this.id = id;
      this.time = time;
      this.level = level;
      this.message = message;
    }
  }

  /**
   * The counters are fixed at construction, while outputs starts empty and is filled afterwards by
   * runProgram.
   */
  public static class RunResult {

    public final int requestedSteps;
    public final int executedSteps;
    public final int actions;
    public final int messages;
    public final String reason;
    public final Map<String, OutputValue> outputs = new LinkedHashMap<>();

    public RunResult(int requestedSteps, int executedSteps, int actions, int messages, String reason) {
      this.requestedSteps = requestedSteps;
      this.executedSteps = executedSteps;
      this.actions = actions;
      this.messages = messages;
      this.reason = reason == null ? "" : reason;
    }

    /**
     * Example: executed 3 of 10 requested, 2 actions, 0 messages, reason "done" gives "steps=3/10
     * | actions=2 | messages=0 | reason=done".
     */
    public String summary() {
      return "steps=" + executedSteps + "/" + requestedSteps
          + " | actions=" + actions
          + " | messages=" + messages
          + " | reason=" + reason;
    }
  }

  /**
   * Holds an output's normalized type name, its display text and the converted Java value.
   */
  public static class OutputValue {

    public final String type;
    public final String text;
    public final Object value;

    /**
     * With no separate value, the text itself serves as the value.
     */
    public OutputValue(String type, String text) {
      this(type, text, text);
    }

    public OutputValue(String type, String text, Object value) {
      // Example: " number " becomes "NUMBER", and null or blank becomes "ANY".
      this.type = type == null || type.isBlank() ? "ANY" : type.trim().toUpperCase();
      this.text = text == null ? "" : text;
      this.value = value;
    }

    public String describe() {
      return type + ": " + text;
    }
  }
}
