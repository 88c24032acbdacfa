/*
 * Runs a long-lived service that holds a ServiceConfig loaded through a ServiceConfigStore, serves
 * it over a JSON HTTP API, and runs configured programs through ServiceRuntime. A non-daemon
 * trigger thread polls every 500 ms. It fires timer triggers when their nextDueMillis passes, and
 * hotfolder triggers once a folder snapshot has changed and then stayed the same for a settle
 * time. Each run stores its outputs in outputsByProgram, then passes them to linked programs and
 * AFTER_EXECUTION triggers, carrying an execution chain that stops cycles. A capped in-memory
 * event log records fires, skips and failures for /events. awaitStopped returns at once unless
 * start has set the running flag.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.elroren.dhub2.serviceapi.ServiceProgramInfo;
import de.elroren.dhub2.serviceapi.ServiceRunResult;
import de.elroren.dhub2.serviceapi.ServiceValue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

public class DhubDaemon {
	/**
	 * Upper bound on the event log. addEvent drops the oldest entries beyond it, so ids keep
	 * rising but only the newest 300 entries remain.
	 */
	private static final int MAX_EVENTS = 300;
	/**
	 * How long a changed hotfolder snapshot must stay identical before checkHotfolderTrigger
	 * fires. Folders are re-read no sooner than each trigger's interval (at least 1000 ms). A
	 * change therefore fires no earlier than one interval after it is first seen.
	 */
	private static final long HOTFOLDER_SETTLE_MILLIS = 750;

	private final ServiceConfigStore configStore;
	/**
	 * Volatile because PUT /config replaces the whole object from an HTTP thread while the trigger
	 * thread and program runs read it. fireProgramLinks copies it to a local so its loop works on
	 * a single config.
	 */
	private volatile ServiceConfig config;
	/**
	 * Set by start and cleared by stop or by an interrupt during a sleep. The trigger loop and
	 * awaitStopped both poll it.
	 */
	private final AtomicBoolean running = new AtomicBoolean();

	private HttpServer httpServer;
	private Thread triggerThread;

	/**
	 * Guarded by synchronizing on the deque itself. addEvent appends and trims under that lock,
	 * and eventsJson copies under the same lock.
	 */
	private final ArrayDeque<EventEntry> events = new ArrayDeque<>();

	/**
	 * Latest outputs per program id. Each run replaces the whole entry, and deleting a program
	 * removes it. Guarded by synchronizing on the map, and readers receive copies.
	 */
	private final Map<String, Map<String, ServiceValue>> outputsByProgram = new LinkedHashMap<>();

	/**
	 * The config is read from the store once here. start does not reload it, so later edits reach
	 * the daemon through PUT /config.
	 */
	public DhubDaemon(ServiceConfigStore configStore) {
		this.configStore = configStore;
		this.config = configStore.load();
	}

	/**
	 * compareAndSet makes a call while already running return without creating a second server or
	 * trigger thread.
	 */
	public void start() {
		if (!running.compareAndSet(false, true)) {
			return;
		}

		// If binding fails, startHttpServer throws before the trigger thread is created.
		startHttpServer();
		startTriggerThread();

		System.out.println("DHub daemon started.");
		System.out.println("Config: " + configStore.getConfigPath().toAbsolutePath());
		System.out.println("Config API: http://" + config.host + ":" + config.port);
	}

	/**
	 * Clears the flag first so the trigger loop exits on its next check. Then it gives the HTTP
	 * server up to 2 seconds to finish exchanges, interrupts the trigger thread to cut its 500 ms
	 * sleep short, and finally writes the current config back through the store.
	 */
	public void stop() {
		running.set(false);

		if (httpServer != null) {
			httpServer.stop(2);
		}

		if (triggerThread != null) {
			triggerThread.interrupt();
		}

		configStore.save(config);
		System.out.println("DHub daemon stopped.");
	}

	/**
	 * Blocks the caller by polling the flag once a second. An interrupt restores the thread's
	 * interrupt status and clears the flag so the loop ends, without calling stop.
	 */
	public void awaitStopped() {
		while (running.get()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				running.set(false);
			}
		}
	}

	/**
	 * Binds to config.host and config.port with the system default backlog (0). HttpServer matches
	 * contexts by path prefix, so /programs/x reaches handlePrograms. Every route goes through
	 * dispatchRequest for error mapping. The cached pool runs requests in parallel, which is why
	 * shared maps are locked or copied.
	 */
	private void startHttpServer() {
		try {
			httpServer = HttpServer.create(new InetSocketAddress(config.host, config.port), 0);
		} catch (IOException ex) {
			throw new RuntimeException("Config API could not be started.", ex);
		}

		httpServer.createContext("/health", exchange -> dispatchRequest(exchange, this::handleHealth));
		httpServer.createContext("/config", exchange -> dispatchRequest(exchange, this::handleConfig));
		httpServer.createContext("/programs", exchange -> dispatchRequest(exchange, this::handlePrograms));
		httpServer.createContext("/triggers", exchange -> dispatchRequest(exchange, this::handleTriggers));
		httpServer.createContext("/run", exchange -> dispatchRequest(exchange, this::handleRun));
		httpServer.createContext("/outputs", exchange -> dispatchRequest(exchange, this::handleOutputs));
		httpServer.createContext("/events", exchange -> dispatchRequest(exchange, this::handleEvents));

		httpServer.setExecutor(Executors.newCachedThreadPool());
		httpServer.start();
	}

	/**
	 * Seeds nextDueMillis before the loop starts. Enabled timer and hotfolder triggers get a due
	 * time; all others get 0. A hotfolder trigger gets now plus its interval, so its first
	 * snapshot is taken one interval after start.
	 */
	private void startTriggerThread() {
		long now = System.currentTimeMillis();

		for (Trigger trigger : config.triggers) {
			trigger.nextDueMillis = trigger.enabled && isScheduled(trigger) ? nextRunTime(trigger, now) : 0;
		}

		triggerThread = new Thread(this::runTriggerLoop, "dhub-service-triggers");
		// Non-daemon, so the JVM stays alive while this loop runs even after the main thread
		// returns.
		triggerThread.setDaemon(false);
		triggerThread.start();
	}

	/**
	 * Each pass reads config.triggers afresh, so a config replaced by PUT /config takes effect on
	 * the next pass. Disabled and AFTER_EXECUTION triggers are reset to 0 here, because runProgram
	 * fires AFTER_EXECUTION triggers instead. Unknown types are left untouched. Fires run
	 * synchronously on this thread, so a long program delays every other trigger.
	 */
	private void runTriggerLoop() {
		while (running.get()) {
			long now = System.currentTimeMillis();

			for (Trigger trigger : config.triggers) {
				if (!trigger.enabled) {
					trigger.nextDueMillis = 0;
					continue;
				}

				if ("TIMER".equalsIgnoreCase(trigger.type)) {
					checkTimerTrigger(trigger, now);
				} else if ("HOTFOLDER".equalsIgnoreCase(trigger.type)) {
					checkHotfolderTrigger(trigger, now);
				} else if ("AFTER_EXECUTION".equalsIgnoreCase(trigger.type)) {
					trigger.nextDueMillis = 0;
				}
			}

			sleepMillis(500);
		}
	}

	/**
	 * A due time of 0 means the trigger is not scheduled yet, so this pass only schedules it. When
	 * due, the next time is computed from now before firing, so missed slots are skipped rather
	 * than replayed. For example, with interval 60000, a trigger due at 10:00:00 seen at
	 * 10:00:00.4 becomes due at 10:01:00.4.
	 */
	private void checkTimerTrigger(Trigger trigger, long now) {
		if (trigger.nextDueMillis <= 0) {
			trigger.nextDueMillis = nextRunTime(trigger, now);
			return;
		}

		if (now >= trigger.nextDueMillis) {
			trigger.nextDueMillis = nextRunTime(trigger, now);
			fireTrigger(trigger);
		}
	}

	/**
	 * Polls the folder at most once per max(1000, intervalMillis). A blank snapshot resets all
	 * state. The first readable snapshot becomes the baseline without firing. A snapshot equal to
	 * the baseline clears any pending change. A new differing snapshot starts the settle timer.
	 * The same differing snapshot seen again after the settle time records the change kinds,
	 * becomes the baseline and fires.
	 */
	private void checkHotfolderTrigger(Trigger trigger, long now) {
		if (trigger.nextDueMillis > 0 && now < trigger.nextDueMillis) {
			return;
		}

		// The next poll time is set before the folder is read, so every early return below still
		// waits a full interval.
		trigger.nextDueMillis = now + Math.max(1000, trigger.intervalMillis);

		String currentState = hotfolderSnapshot(trigger);
		// Covers an unset, missing or unreadable folder. Clearing the baseline means that when the
		// folder comes back it only sets a new baseline instead of firing.
		if (currentState.isBlank()) {
			trigger.baselineSnapshot = "";
			trigger.pendingSnapshot = "";
			trigger.pendingSinceMillis = 0;
			trigger.changeKinds = "";
			return;
		}

		// Because the first snapshot is only recorded as the baseline, files already present at
		// that point never fire the trigger.
		if (trigger.baselineSnapshot.isBlank()) {
			trigger.baselineSnapshot = currentState;
			return;
		}

		if (currentState.equals(trigger.baselineSnapshot)) {
			trigger.pendingSnapshot = "";
			trigger.pendingSinceMillis = 0;
			trigger.changeKinds = "";
			return;
		}

		// A changed snapshot must stay unchanged for the settle time before the trigger fires.
		if (!currentState.equals(trigger.pendingSnapshot)) {
			trigger.pendingSnapshot = currentState;
			trigger.pendingSinceMillis = now;
			return;
		}

		// For example, with interval 1000 a copy that finishes between polls is seen as snapshot S
		// at t=0 and marked pending. S is seen again at t=1000, and 1000 - 0 >= 750, so the
		// trigger fires. A file still growing gives a new snapshot on each poll and restarts the
		// timer.
		if (now - trigger.pendingSinceMillis >= HOTFOLDER_SETTLE_MILLIS) {
			// changeKinds is computed before the baseline is overwritten. runTrigger then reads it
			// through conditionMatches.
			trigger.changeKinds = hotfolderChanges(trigger.baselineSnapshot, currentState);
			trigger.baselineSnapshot = currentState;
			trigger.pendingSnapshot = "";
			trigger.pendingSinceMillis = 0;

			fireTrigger(trigger);
		}
	}

	/**
	 * Timer and hotfolder fires start an empty execution chain and pass no upstream inputs.
	 */
	private void fireTrigger(Trigger trigger) {
		runTrigger(trigger, new ArrayList<>(), null);
	}

	/**
	 * Checks run in order: the trigger is enabled, its program exists, the program is enabled, and
	 * the condition matches. Each failed check logs an event and returns. RuntimeExceptions from
	 * the run are caught and logged as ERROR, so they do not escape into the trigger loop or into
	 * a calling runProgram.
	 */
	private void runTrigger(Trigger trigger, List<String> executionChain, Map<String, ServiceValue> preferredInputs) {
		if (trigger == null || !trigger.enabled) {
			return;
		}

		ProgramConfig program = findProgram(trigger.programId);
		if (program == null) {
			addEvent("ERROR", "Trigger failed: " + trigger.id + " | Program not found: " + trigger.programId);
			return;
		}

		if (!program.enabled) {
			addEvent("INFO", "Trigger skipped: " + trigger.id + " | program disabled: " + program.id + ".");
			return;
		}

		if (!conditionMatches(trigger)) {
			addEvent("INFO", "Trigger skipped: " + trigger.id + " | condition not matched.");
			return;
		}

		try {
			addEvent("INFO", "Trigger fired: " + trigger.id + " -> " + trigger.programId + ".");
			runProgram(program.id, executionChain, preferredInputs);
		} catch (RuntimeException ex) {
			addEvent("ERROR", "Trigger failed: " + trigger.id + " | " + ex.getMessage());
			System.err.println("Trigger failed: " + trigger.id + " | " + ex.getMessage());
		}
	}

	/**
	 * A blank condition or "always" passes. The hotfolder words apply only to HOTFOLDER triggers
	 * and test the kinds recorded by the last settled change. On other trigger types those words
	 * reach the unsupported case and return false. Any condition not handled below logs a warning
	 * and blocks the run.
	 */
	private boolean conditionMatches(Trigger trigger) {
		String condition = trigger.condition == null ? "" : trigger.condition.trim();
		if (condition.isBlank())
			return true;

		String normalized = condition.toLowerCase(Locale.ROOT);

		if ("always".equals(normalized))
			return true;

		if ("HOTFOLDER".equalsIgnoreCase(trigger.type)) {
			if ("created".equals(normalized) || "new".equals(normalized) || "new-files".equals(normalized)) {
				return hasChangeKind(trigger, "created");
			}

			if ("changed".equals(normalized) || "modified".equals(normalized)) {
				return hasChangeKind(trigger, "changed");
			}

			if ("deleted".equals(normalized) || "removed".equals(normalized) || "removed-files".equals(normalized)) {
				return hasChangeKind(trigger, "deleted");
			}
		}

		// Only the prefix test uses the lower-cased copy. The path is cut from the original text,
		// so its case is kept.
		if (normalized.startsWith("exists:")) {
			return Files.exists(Path.of(condition.substring("exists:".length()).trim()));
		}

		if (normalized.startsWith("not-exists:")) {
			return !Files.exists(Path.of(condition.substring("not-exists:".length()).trim()));
		}

		System.err.println("Unsupported trigger condition: " + condition);
		addEvent("WARNING", "Unsupported trigger condition: " + condition);
		return false;
	}

	/**
	 * changeKinds is a comma list such as "created,deleted". Entries are trimmed and must match
	 * exactly. A null or empty list gives false.
	 */
	private boolean hasChangeKind(Trigger trigger, String kind) {
		String message = trigger.changeKinds == null ? "" : trigger.changeKinds;
		String[] parts = message.split(",");

		for (String part : parts) {
			if (kind.equals(part.trim())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Accepts only GET and answers with a fixed 200 body.
	 */
	private void handleHealth(HttpExchange exchange) throws IOException {
		if (!"GET".equals(exchange.getRequestMethod())) {
			sendJson(exchange, 405, "{\"error\":\"method not allowed\"}");
			return;
		}

		sendJson(exchange, 200, "{\"status\":\"running\"}");
	}

	/**
	 * Maps IllegalArgumentException to 400 and other RuntimeExceptions to 500, echoing the message
	 * in the body. IllegalArgumentException is itself a RuntimeException, so it must be caught
	 * first. A null message becomes an empty string through escapeJson. IOExceptions pass on to
	 * HttpServer.
	 */
	private void dispatchRequest(HttpExchange exchange, RouteHandler routeHandler) throws IOException {
		try {
			routeHandler.handle(exchange);
		} catch (IllegalArgumentException ex) {
			sendJson(exchange, 400, "{\"error\":\"" + escapeJson(ex.getMessage()) + "\"}");
		} catch (RuntimeException ex) {
			sendJson(exchange, 500, "{\"error\":\"" + escapeJson(ex.getMessage()) + "\"}");
		}
	}

	/**
	 * PUT replaces the whole config with the parsed body, saves it, and recomputes every trigger's
	 * due time from now. If parse throws, config is never assigned and the old one stays.
	 */
	private void handleConfig(HttpExchange exchange) throws IOException {
		if ("GET".equals(exchange.getRequestMethod())) {
			sendJson(exchange, 200, configStore.toJson(config));
			return;
		}

		if ("PUT".equals(exchange.getRequestMethod())) {
			config = configStore.parse(readBody(exchange));

			configStore.save(config);
			rescheduleTriggers();

			sendJson(exchange, 200, configStore.toJson(config));
			return;
		}

		sendJson(exchange, 405, "{\"error\":\"method not allowed\"}");
	}

	/**
	 * GET lists programs. POST upserts one program from the body. DELETE /programs/{id} removes
	 * the program together with its triggers and links. POST and DELETE answer with the full
	 * config. parts[0] is the context name, so a DELETE without an id falls through to 405.
	 */
	private void handlePrograms(HttpExchange exchange) throws IOException {
		String[] parts = pathSegments(exchange);

		if ("GET".equals(exchange.getRequestMethod())) {
			sendJson(exchange, 200, programsJson());
			return;
		}

		if ("POST".equals(exchange.getRequestMethod())) {
			saveProgram(parseProgram(readBody(exchange)));
			sendJson(exchange, 200, configStore.toJson(config));
			return;
		}

		if ("DELETE".equals(exchange.getRequestMethod()) && parts.length >= 2) {
			deleteProgram(decodeSegment(parts[1]));
			sendJson(exchange, 200, configStore.toJson(config));
			return;
		}

		sendJson(exchange, 405, "{\"error\":\"method not allowed\"}");
	}

	/**
	 * Same routing as handlePrograms: GET lists triggers, POST upserts one, and DELETE
	 * /triggers/{id} removes one.
	 */
	private void handleTriggers(HttpExchange exchange) throws IOException {
		String[] parts = pathSegments(exchange);

		if ("GET".equals(exchange.getRequestMethod())) {
			sendJson(exchange, 200, triggersJson());
			return;
		}

		if ("POST".equals(exchange.getRequestMethod())) {
			saveTrigger(parseTrigger(readBody(exchange)));
			sendJson(exchange, 200, configStore.toJson(config));
			return;
		}

		if ("DELETE".equals(exchange.getRequestMethod()) && parts.length >= 2) {
			deleteTrigger(decodeSegment(parts[1]));
			sendJson(exchange, 200, configStore.toJson(config));
			return;
		}

		sendJson(exchange, 405, "{\"error\":\"method not allowed\"}");
	}

	private void handleEvents(HttpExchange exchange) throws IOException {
		if (!"GET".equals(exchange.getRequestMethod())) {
			sendJson(exchange, 405, "{\"error\":\"method not allowed\"}");
			return;
		}

		sendJson(exchange, 200, eventsJson());
	}

	/**
	 * The outputs are copied under the lock so JSON is built without holding it. An unknown id
	 * gives an empty outputs object rather than an error.
	 */
	private void handleOutputs(HttpExchange exchange) throws IOException {
		String[] parts = pathSegments(exchange);

		if ("GET".equals(exchange.getRequestMethod()) && parts.length >= 2) {
			Map<String, ServiceValue> outputs;

			synchronized (outputsByProgram) {
				outputs = new LinkedHashMap<>(outputsByProgram.getOrDefault(decodeSegment(parts[1]), Map.of()));
			}

			sendJson(exchange, 200, "{\"outputs\":" + outputsToJson(outputs) + "}");
			return;
		}

		sendJson(exchange, 405, "{\"error\":\"use GET /outputs/{programId}\"}");
	}

	/**
	 * Runs the program synchronously on this HTTP thread and returns the run counters together
	 * with the stored outputs. Any RuntimeException, not only IllegalArgumentException, becomes
	 * 400 here instead of the 500 that dispatchRequest would send.
	 */
	private void handleRun(HttpExchange exchange) throws IOException {
		String[] parts = pathSegments(exchange);

		if ("POST".equals(exchange.getRequestMethod()) && parts.length >= 2) {
			try {
				String programId = decodeSegment(parts[1]);
				ServiceRunResult result = runProgram(programId);
				Map<String, ServiceValue> outputs = outputsOf(programId);

				sendJson(exchange, 200, resultJson(result, outputs));
			} catch (RuntimeException ex) {
				sendJson(exchange, 400, "{\"error\":\"" + escapeJson(ex.getMessage()) + "\"}");
			}
			return;
		}

		sendJson(exchange, 405, "{\"error\":\"use POST /run/{programId}\"}");
	}

	/**
	 * Synchronized on the daemon, so runs from HTTP threads and from the trigger thread execute
	 * one at a time. Linked runs re-enter on the same thread, which Java monitors allow.
	 */
	private synchronized ServiceRunResult runProgram(String programId) {
		return runProgram(programId, new ArrayList<>(), null);
	}

	/**
	 * Loads the program file into a fresh ServiceRuntime, applies the configured inputs, overlays
	 * any upstream inputs, and runs up to maxSteps. It then stores the outputs, logs the run and
	 * cascades to links and triggers. A missing or disabled program throws
	 * IllegalArgumentException, which HTTP reports as 400 and runTrigger logs as ERROR.
	 */
	private synchronized ServiceRunResult runProgram(String programId, List<String> executionChain,
			Map<String, ServiceValue> preferredInputs) {
		ProgramConfig program = findProgram(programId);
		if (program == null) {
			throw new IllegalArgumentException("Program not found: " + programId);
		}

		if (!program.enabled) {
			throw new IllegalArgumentException("Program disabled: " + programId);
		}

		ServiceRuntime runtime = new ServiceRuntime();
		ServiceProgramInfo info = runtime.load(Path.of(program.path));

		// Configured inputs are strings such as "INT:5", decoded by toServiceValue.
		for (Map.Entry<String, String> input : program.inputs.entrySet()) {
			runtime.setInput(input.getKey(), toServiceValue(input.getValue()));
		}

		// Upstream values override configured ones with the same name. Any input the runtime
		// rejects with IllegalArgumentException is skipped, so an unrelated upstream output does
		// not fail the run.
		if (preferredInputs != null) {
			for (Map.Entry<String, ServiceValue> input : preferredInputs.entrySet()) {
				try {
					runtime.setInput(input.getKey(), input.getValue());
				} catch (IllegalArgumentException ignored) {
				}
			}
		}

		ServiceRunResult result = runtime.run(program.maxSteps);
		Map<String, ServiceValue> outputs = runtime.getOutputs();
		// Stored as a copy before cascading, so downstream runs and /outputs see this run's
		// values.
		synchronized (outputsByProgram) {
			outputsByProgram.put(program.id, new LinkedHashMap<>(outputs));
		}

		String message = "Program run: "
				+ program.id
				+ " | project="
				+ info.getProjectName()
				+ " | steps="
				+ result.getExecutedSteps()
				+ "/"
				+ result.getRequestedSteps()
				+ " | actions="
				+ result.getActionCount()
				+ " | outputs="
				+ outputs.size()
				+ " | reason="
				+ result.getStopReason();

		// SUCCESS only when the run performed at least one action; otherwise INFO.
		addEvent(result.getActionCount() > 0 ? "SUCCESS" : "INFO", message);

		System.out.println(message);

		// The chain lists every program run so far in this cascade, including this one, and blocks
		// loops such as A to B to A. Each runProgram copies the chain before adding itself, so
		// sibling branches do not see each other's entries. If A links to both B and C, each of
		// them receives [A]. Links fire before AFTER_EXECUTION triggers.
		List<String> nextExecutionChain = new ArrayList<>(executionChain == null ? List.of() : executionChain);
		nextExecutionChain.add(program.id);

		fireProgramLinks(program.id, outputs, nextExecutionChain);
		fireAfterExecutionTriggers(program.id, outputs, nextExecutionChain);
		return result;
	}

	/**
	 * Groups links by target so a target with several linked inputs runs only once. A link whose
	 * source output is missing is skipped with a warning, and the target may still run with its
	 * other inputs. Targets already in the chain are skipped. A failure in one target is logged
	 * and the remaining targets still run.
	 */
	private void fireProgramLinks(String sourceProgramId, Map<String, ServiceValue> outputs, List<String> executionChain) {
		ServiceConfig currentConfig = config;

		Map<String, Map<String, ServiceValue>> preparedTargets = new LinkedHashMap<>();

		for (ProgramLink link : currentConfig.programLinks) {
			if (!sourceProgramId.equals(link.sourceProgramId))
				continue;

			ServiceValue value = outputs.get(link.sourceOutputId);
			if (value == null) {
				addEvent(
						"WARNING",
						"Program link skipped: " + link.sourceProgramId + "." + link.sourceOutputId + " -> " + link.targetProgramId + "."
								+ link.targetInputId + " | output missing."
				);
				continue;
			}

			// For example, links A.out1 to B.x and A.out2 to B.y produce {B: {x, y}}, so B runs
			// once. LinkedHashMap keeps targets in config order.
			preparedTargets.computeIfAbsent(link.targetProgramId, targetProgramId -> new LinkedHashMap<>()).put(link.targetInputId, value);
		}

		for (Map.Entry<String, Map<String, ServiceValue>> target : preparedTargets.entrySet()) {
			if (executionChain.contains(target.getKey())) {
				addEvent("WARNING", "Program link skipped: " + sourceProgramId + " -> " + target.getKey() + " | cycle detected.");
				continue;
			}

			try {
				addEvent("INFO", "Program link fired: " + sourceProgramId + " -> " + target.getKey() + ".");
				runProgram(target.getKey(), executionChain, target.getValue());
			} catch (RuntimeException ex) {
				addEvent("ERROR", "Program link failed: " + sourceProgramId + " -> " + target.getKey() + " | " + ex.getMessage());
			}
		}
	}

	/**
	 * Runs each enabled AFTER_EXECUTION trigger whose afterProgramId is the finished program,
	 * passing all of its outputs as preferred inputs. runTrigger still checks the trigger's
	 * condition.
	 */
	private void fireAfterExecutionTriggers(String sourceProgramId, Map<String, ServiceValue> outputs, List<String> executionChain) {
		for (Trigger trigger : config.triggers) {
			if (!trigger.enabled)
				continue;
			if (!"AFTER_EXECUTION".equalsIgnoreCase(trigger.type))
				continue;
			if (!sourceProgramId.equals(trigger.afterProgramId))
				continue;

			// Checks the program the trigger would start. For example, a trigger after B that runs
			// A, reached with chain [A, B], is skipped.
			if (executionChain.contains(trigger.programId)) {
				addEvent(
						"WARNING",
						"After execution trigger skipped: " + trigger.id + " | cycle detected for program: " + trigger.programId + "."
				);
				continue;
			}

			runTrigger(trigger, executionChain, outputs);
		}
	}

	/**
	 * Upsert by id: any program with the same id is removed and the new one is appended at the end
	 * of the list. A missing id or path throws IllegalArgumentException, which becomes 400. When
	 * the body has no position (uiX or uiY negative, -1 by default), the stored position and
	 * canvas size are carried over. The change is saved immediately.
	 */
	private void saveProgram(ProgramConfig program) {
		if (program.id == null || program.id.isBlank()) {
			throw new IllegalArgumentException("Program id is required.");
		}

		if (program.path == null || program.path.isBlank()) {
			throw new IllegalArgumentException("Program path is required.");
		}

		ProgramConfig existing = findProgram(program.id);
		if (existing != null && (program.uiX < 0 || program.uiY < 0)) {
			program.uiX = existing.uiX;
			program.uiY = existing.uiY;
			program.uiCanvasW = existing.uiCanvasW;
			program.uiCanvasH = existing.uiCanvasH;
		}

		config.programs.removeIf(existingProgram -> existingProgram.id.equals(program.id));
		config.programs.add(program);
		configStore.save(config);
	}

	/**
	 * Cascades to triggers that run the program or wait on it, links on either side, and its
	 * stored outputs. An unknown id changes nothing but still saves.
	 */
	private void deleteProgram(String programId) {
		config.programs.removeIf(program -> program.id.equals(programId));
		config.triggers.removeIf(trigger -> programId.equals(trigger.programId) || programId.equals(trigger.afterProgramId));
		config.programLinks.removeIf(link -> programId.equals(link.sourceProgramId) || programId.equals(link.targetProgramId));

		synchronized (outputsByProgram) {
			outputsByProgram.remove(programId);
		}

		configStore.save(config);
	}

	/**
	 * Normalizes fields before storing. Type and timer mode get defaults and are upper-cased. Day
	 * of month is clamped to 1–31, month to 1–12, and week to 1–5; for example, day 0 becomes 1
	 * and day 40 becomes 31. The interval is raised to at least 1000 ms. The trigger then replaces
	 * any trigger with the same id, is appended and is saved.
	 */
	private void saveTrigger(Trigger trigger) {
		if (trigger.id == null || trigger.id.isBlank()) {
			throw new IllegalArgumentException("Trigger id is required.");
		}

		if (trigger.programId == null || trigger.programId.isBlank()) {
			throw new IllegalArgumentException("Trigger programId is required.");
		}

		trigger.type = trigger.type == null || trigger.type.isBlank() ? "TIMER" : trigger.type.toUpperCase(Locale.ROOT);
		trigger.timerMode = trigger.timerMode == null || trigger.timerMode.isBlank() ? "INTERVAL" : trigger.timerMode.toUpperCase(Locale.ROOT);
		trigger.timerTime = trigger.timerTime == null ? "" : trigger.timerTime.trim();
		trigger.timerDaysOfWeek = trigger.timerDaysOfWeek == null ? "" : trigger.timerDaysOfWeek.trim();
		trigger.timerDayOfMonth = Math.max(1, Math.min(31, trigger.timerDayOfMonth));
		trigger.timerMonth = Math.max(1, Math.min(12, trigger.timerMonth));
		trigger.timerWeekOfMonth = Math.max(1, Math.min(5, trigger.timerWeekOfMonth));
		trigger.timerDayOfWeek = trigger.timerDayOfWeek == null || trigger.timerDayOfWeek.isBlank() ? "MONDAY" : trigger.timerDayOfWeek.toUpperCase(Locale.ROOT);
		// Uses the upper-cased type, so "after_execution" is checked too.
		if ("AFTER_EXECUTION".equals(trigger.type) && (trigger.afterProgramId == null || trigger.afterProgramId.isBlank())) {
			throw new IllegalArgumentException("After execution trigger requires afterProgramId.");
		}

		Trigger existingTrigger = null;
		for (Trigger existing : config.triggers) {
			if (existing.id.equals(trigger.id)) {
				existingTrigger = existing;
				break;
			}
		}
		if (existingTrigger != null && (trigger.uiX < 0 || trigger.uiY < 0)) {
			trigger.uiX = existingTrigger.uiX;
			trigger.uiY = existingTrigger.uiY;
			trigger.uiCanvasW = existingTrigger.uiCanvasW;
			trigger.uiCanvasH = existingTrigger.uiCanvasH;
		}
		trigger.intervalMillis = Math.max(1000, trigger.intervalMillis);
		// The due time is computed from the clamped interval set just above.
		trigger.nextDueMillis = trigger.enabled && isScheduled(trigger) ? nextRunTime(trigger, System.currentTimeMillis()) : 0;

		deleteTrigger(trigger.id);
		config.triggers.add(trigger);
		configStore.save(config);
	}

	/**
	 * Removes by id and saves. It serves both DELETE requests and the replacement step in
	 * saveTrigger.
	 */
	private void deleteTrigger(String triggerId) {
		config.triggers.removeIf(trigger -> trigger.id.equals(triggerId));
		configStore.save(config);
	}

	/**
	 * Linear scan of the current config that returns the first id match, or null.
	 */
	private ProgramConfig findProgram(String programId) {
		for (ProgramConfig program : config.programs) {
			if (program.id.equals(programId)) {
				return program;
			}
		}

		return null;
	}

	/**
	 * Called after a config replacement. Disabled and unscheduled triggers get 0.
	 */
	private void rescheduleTriggers() {
		long now = System.currentTimeMillis();

		for (Trigger trigger : config.triggers) {
			trigger.nextDueMillis = trigger.enabled && isScheduled(trigger) ? nextRunTime(trigger, now) : 0;
		}
	}

	/**
	 * Missing fields fall back to defaults: enabled true, FlowGraph.DEFAULT_MAX_STEPS, and
	 * position -1, which saveProgram reads as "keep the stored position". Inputs are read by a
	 * ServiceConfigStore constructed with null, on which only parseInputs is called. A parse error
	 * from JsonReader surfaces through dispatchRequest.
	 */
	private ProgramConfig parseProgram(String json) {
		JsonValue root = new JsonReader().parse(json);

		ProgramConfig program = new ProgramConfig();
		program.id = root.getString("id", "");
		program.path = root.getString("path", "");
		program.enabled = root.getBoolean("enabled", true);
		program.maxSteps = root.getInt("maxSteps", FlowGraph.DEFAULT_MAX_STEPS);
		program.uiX = root.getFloat("uiX", -1f);
		program.uiY = root.getFloat("uiY", -1f);
		program.uiCanvasW = root.getFloat("uiCanvasW", -1f);
		program.uiCanvasH = root.getFloat("uiCanvasH", -1f);
		program.inputs = new LinkedHashMap<>(new ServiceConfigStore(null).parseInputs(root.get("inputs")));

		return program;
	}

	/**
	 * Applies the same defaulting for triggers. saveTrigger then normalizes and clamps the values.
	 */
	private Trigger parseTrigger(String json) {
		JsonValue root = new JsonReader().parse(json);

		Trigger trigger = new Trigger();
		trigger.id = root.getString("id", "");
		trigger.programId = root.getString("programId", "");
		trigger.type = root.getString("type", "TIMER");
		trigger.enabled = root.getBoolean("enabled", true);
		trigger.intervalMillis = root.getLong("intervalMillis", 60000);
		trigger.timerMode = root.getString("timerMode", "INTERVAL");
		trigger.timerTime = root.getString("timerTime", "");
		trigger.timerDaysOfWeek = root.getString("timerDaysOfWeek", "");
		trigger.timerDayOfMonth = root.getInt("timerDayOfMonth", 1);
		trigger.timerMonth = root.getInt("timerMonth", 1);
		trigger.timerWeekOfMonth = root.getInt("timerWeekOfMonth", 1);
		trigger.timerDayOfWeek = root.getString("timerDayOfWeek", "MONDAY");
		trigger.afterProgramId = root.getString("afterProgramId", "");
		trigger.hotfolder = root.getString("hotfolder", "");
		trigger.hotfolderIncludeSubdirectories = root.getBoolean("hotfolderIncludeSubdirectories", true);
		trigger.condition = root.getString("condition", "");
		trigger.uiX = root.getFloat("uiX", -1f);
		trigger.uiY = root.getFloat("uiY", -1f);
		trigger.uiCanvasW = root.getFloat("uiCanvasW", -1f);
		trigger.uiCanvasH = root.getFloat("uiCanvasH", -1f);

		return trigger;
	}

	/**
	 * Splits at the first colon, so "int:5" becomes type INT with value "5", and "path:C:/a"
	 * becomes type PATH with value "C:/a". Text without a colon, or with a colon at index 0 such
	 * as ":x", stays a whole STRING. Null gives an empty STRING. Only the type is trimmed.
	 */
	private ServiceValue toServiceValue(String encodedValue) {
		if (encodedValue == null) {
			return new ServiceValue("STRING", "");
		}

		int separator = encodedValue.indexOf(':');
		if (separator <= 0) {
			return new ServiceValue("STRING", encodedValue);
		}

		String type = encodedValue.substring(0, separator).trim();
		String value = encodedValue.substring(separator + 1);

		return new ServiceValue(type.toUpperCase(Locale.ROOT), value);
	}

	/**
	 * Serializes the full config through the store and extracts the "programs" array, so the
	 * listing matches the store's format. A missing key gives an empty array.
	 */
	private String programsJson() {
		String fullJson = configStore.toJson(config);
		JsonValue root = new JsonReader().parse(fullJson);
		JsonValue programs = root.get("programs");
		String programsJson = programs == null ? "[]" : programs.toJson(JsonWriter.OutputType.json);

		return "{\"programs\":" + programsJson + "}";
	}

	/**
	 * Same extraction as programsJson, for the "triggers" array.
	 */
	private String triggersJson() {
		String fullJson = configStore.toJson(config);
		JsonValue root = new JsonReader().parse(fullJson);
		JsonValue triggers = root.get("triggers");
		String triggersJson = triggers == null ? "[]" : triggers.toJson(JsonWriter.OutputType.json);

		return "{\"triggers\":" + triggersJson + "}";
	}

	/**
	 * Builds the run response by hand. Numbers are inserted raw and strings are escaped.
	 */
	private String resultJson(ServiceRunResult result, Map<String, ServiceValue> outputs) {
		return "{"
				+ "\"requestedSteps\":"
				+ result.getRequestedSteps()
				+ ","
				+ "\"executedSteps\":"
				+ result.getExecutedSteps()
				+ ","
				+ "\"actions\":"
				+ result.getActionCount()
				+ ","
				+ "\"messages\":"
				+ result.getMessageCount()
				+ ","
				+ "\"reason\":\""
				+ escapeJson(result.getStopReason())
				+ "\","
				+ "\"outputs\":"
				+ outputsToJson(outputs)
				+ "}";
	}

	/**
	 * Copies under the lock. An unknown id gives an empty map.
	 */
	private Map<String, ServiceValue> outputsOf(String programId) {
		synchronized (outputsByProgram) {
			return new LinkedHashMap<>(outputsByProgram.getOrDefault(programId, Map.of()));
		}
	}

	/**
	 * Each output becomes an object with "type" and "value" fields, and a null ServiceValue
	 * becomes JSON null. Keys are escaped.
	 */
	private String outputsToJson(Map<String, ServiceValue> outputs) {
		StringBuilder builder = new StringBuilder();
		builder.append("{");

		int i = 0;
		for (Map.Entry<String, ServiceValue> entry : outputs.entrySet()) {
			if (i++ > 0)
				builder.append(',');

			ServiceValue value = entry.getValue();
			builder.append("\"").append(escapeJson(entry.getKey())).append("\":");

			if (value == null) {
				builder.append("null");
			} else {
				builder.append('{');
				builder.append("\"type\":\"").append(escapeJson(value.getType())).append("\",");
				builder.append("\"value\":");
				appendJsonValue(builder, value.getValue());
				builder.append('}');
			}
		}

		builder.append("}");
		return builder.toString();
	}

	/**
	 * Recursive converter. A TypedValue becomes an object marked "__dhubDto":true with its type
	 * name. Booleans and Numbers are written raw. Maps become objects with stringified keys,
	 * Iterables become arrays, and anything else becomes an escaped String.valueOf string.
	 */
	private void appendJsonValue(StringBuilder builder, Object value) {
		if (value == null) {
			builder.append("null");
		} else if (value instanceof TypedValue) {
			TypedValue typedValue = (TypedValue) value;
			builder.append('{');
			builder.append("\"__dhubDto\":true,");
			builder.append("\"type\":\"").append(escapeJson(typedValue.getType().name())).append("\",");
			builder.append("\"value\":");
			appendJsonValue(builder, typedValue.getValue());
			builder.append('}');
		} else if (value instanceof Boolean) {
			builder.append(((Boolean) value).booleanValue() ? "true" : "false");
		} else if (value instanceof Number) {
			builder.append(value);
		} else if (value instanceof Map) {
			builder.append('{');
			int i = 0;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				if (i++ > 0)
					builder.append(',');
				builder.append("\"").append(escapeJson(String.valueOf(entry.getKey()))).append("\":");
				appendJsonValue(builder, entry.getValue());
			}
			builder.append('}');
		} else if (value instanceof Iterable) {
			builder.append('[');
			int i = 0;
			for (Object item : (Iterable<?>) value) {
				if (i++ > 0)
					builder.append(',');
				appendJsonValue(builder, item);
			}
			builder.append(']');
		} else {
			builder.append("\"").append(escapeJson(String.valueOf(value))).append("\"");
		}
	}

	/**
	 * Works from a copy taken under the lock, so formatting does not block addEvent. Entries are
	 * listed oldest first.
	 */
	private String eventsJson() {
		StringBuilder builder = new StringBuilder();
		builder.append("{\"events\":[");

		List<EventEntry> copy;
		synchronized (events) {
			copy = new ArrayList<>(events);
		}

		for (int i = 0; i < copy.size(); i++) {
			EventEntry entry = copy.get(i);
			if (i > 0)
				builder.append(',');

			builder.append('{');
			builder.append("\"id\":").append(entry.id).append(',');
			builder.append("\"time\":\"").append(escapeJson(entry.time)).append("\",");
			builder.append("\"level\":\"").append(escapeJson(entry.level)).append("\",");
			builder.append("\"message\":\"").append(escapeJson(entry.message)).append("\"");
			builder.append('}');
		}

		builder.append("]}");
		return builder.toString();
	}

	/**
	 * Ids continue from the newest entry, so they keep increasing even after trimming. For
	 * example, with ids 1 to 300 present, adding 301 removes id 1. The time is local date-time
	 * text with no zone.
	 */
	private void addEvent(String level, String message) {
		synchronized (events) {
			long id = events.isEmpty() ? 1L : events.peekLast().id + 1L;
			events.addLast(new EventEntry(id, LocalDateTime.now().toString(), level, message));

			while (events.size() > MAX_EVENTS) {
				events.removeFirst();
			}
		}
	}

	/**
	 * The snapshot is a leading ';' followed by one "path:D|F:size:mtime;" entry per item, sorted
	 * by relative path and using forward slashes. For example, a folder holding a 10-byte a.txt
	 * gives ";a.txt:F:10:<mtime>;". Directories record size 0 and mtime 0, so only their
	 * appearance or removal counts. An item that fails to read is recorded as "path:unreadable;".
	 * A walk failure returns "", which the caller treats like a missing folder.
	 */
	private String hotfolderSnapshot(Trigger trigger) {
		String hotfolder = trigger == null ? "" : trigger.hotfolder;
		if (hotfolder == null || hotfolder.isBlank()) {
			return "";
		}

		Path dir = Path.of(hotfolder);
		if (!Files.isDirectory(dir)) {
			return "";
		}

		// An existing folder's snapshot is never blank, so an empty folder is a baseline too.
		StringBuilder snapshot = new StringBuilder(";");

		// With subdirectories, Files.walk recurses to any depth. Otherwise Files.list yields only
		// direct children.
		try (Stream<Path> walk = trigger.hotfolderIncludeSubdirectories ? Files.walk(dir) : Files.list(dir)) {
			// Files.walk also yields the root itself, which this filter removes.
			walk.filter(path -> !path.equals(dir))
					.sorted(Comparator.comparing(path -> dir.relativize(path).toString()))
					.forEach(path -> {
						try {
							String relativePath = dir.relativize(path).toString().replace('\\', '/');
							boolean directory = Files.isDirectory(path);
							snapshot.append(relativePath)
									.append(':')
									.append(directory ? 'D' : 'F')
									.append(':')
									.append(Files.isRegularFile(path) ? Files.size(path) : 0)
									.append(':')
									.append(directory ? 0 : Files.getLastModifiedTime(path).toMillis())
									.append(';');
						} catch (IOException ex) {
							snapshot.append(dir.relativize(path).toString().replace('\\', '/')).append(":unreadable;");
						}
					});
		} catch (IOException | UncheckedIOException ex) {
			return "";
		}

		return snapshot.toString();
	}

	/**
	 * Compares per path. A new path marks created, the same path with a different
	 * "type:size:mtime" marks changed, and a vanished path marks deleted. Kinds are joined in the
	 * fixed order created, changed, deleted. For example, adding b.txt and removing a.txt gives
	 * "created,deleted". A rename counts as created plus deleted.
	 */
	private String hotfolderChanges(String oldState, String newState) {
		Map<String, String> oldItems = parseSnapshot(oldState);
		Map<String, String> newItems = parseSnapshot(newState);

		List<String> changes = new ArrayList<>();
		boolean created = false;
		boolean changed = false;
		boolean deleted = false;

		for (Map.Entry<String, String> newItem : newItems.entrySet()) {
			String oldValue = oldItems.get(newItem.getKey());
			if (oldValue == null) {
				created = true;
			} else if (!oldValue.equals(newItem.getValue())) {
				changed = true;
			}
		}

		for (String oldKey : oldItems.keySet()) {
			if (!newItems.containsKey(oldKey)) {
				deleted = true;
				break;
			}
		}

		if (created)
			changes.add("created");
		if (changed)
			changes.add("changed");
		if (deleted)
			changes.add("deleted");

		return String.join(",", changes);
	}

	/**
	 * Splits on ';' and then at the first ':' of each entry, so keys are relative paths and values
	 * are the remaining fields. Empty entries, such as the one before the leading ';', are
	 * skipped.
	 */
	private Map<String, String> parseSnapshot(String snapshot) {
		Map<String, String> result = new LinkedHashMap<>();

		if (snapshot == null || snapshot.isBlank()) {
			return result;
		}

		String[] entries = snapshot.split(";");
		for (String entry : entries) {
			if (entry.isBlank())
				continue;

			int separator = entry.indexOf(':');
			if (separator <= 0)
				continue;

			result.put(entry.substring(0, separator), entry.substring(separator + 1));
		}

		return result;
	}

	/**
	 * Timer triggers follow their timer mode. Any other type uses now plus the interval, with a
	 * floor of 1000 ms.
	 */
	private long nextRunTime(Trigger trigger, long now) {
		if (trigger == null) {
			return 0;
		}

		if ("TIMER".equalsIgnoreCase(trigger.type)) {
			return nextTimerTime(trigger, now);
		}

		return now + Math.max(1000, trigger.intervalMillis);
	}

	/**
	 * INTERVAL mode and any unknown mode give now plus the interval. Calendar modes use the system
	 * default zone and start from now plus 1 s, so a check landing exactly on a slot moves to the
	 * next slot. For example, DAILY at "08:30" checked at 08:30:00.2 starts from 08:30:01.2;
	 * today's 08:30 is not after that, so the result is tomorrow at 08:30. A mode returning null
	 * also falls back to the interval.
	 */
	private long nextTimerTime(Trigger trigger, long now) {
		String mode = trigger.timerMode == null || trigger.timerMode.isBlank() ? "INTERVAL" : trigger.timerMode.toUpperCase(Locale.ROOT);

		if ("INTERVAL".equals(mode)) {
			return now + Math.max(1000, trigger.intervalMillis);
		}

		LocalTime time = parseTime(trigger.timerTime);
		ZonedDateTime current = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault()).plusSeconds(1);
		ZonedDateTime next = null;

		if ("DAILY".equals(mode)) {
			next = nextDailyTime(current, time);
		} else if ("WEEKLY".equals(mode)) {
			next = nextWeeklyTime(current, time, trigger.timerDaysOfWeek);
		} else if ("MONTHLY".equals(mode)) {
			next = nextMonthlyTime(current, time, trigger.timerDayOfMonth);
		} else if ("MONTHLY_WEEKDAY".equals(mode)) {
			next = nextMonthlyWeekdayTime(current, time, trigger.timerWeekOfMonth, trigger.timerDayOfWeek);
		} else if ("YEARLY".equals(mode)) {
			next = nextYearlyTime(current, time, trigger.timerMonth, trigger.timerDayOfMonth);
		}

		return next == null ? now + Math.max(1000, trigger.intervalMillis) : next.toInstant().toEpochMilli();
	}

	/**
	 * Today at the given time if that is still ahead, otherwise the same time tomorrow.
	 */
	private ZonedDateTime nextDailyTime(ZonedDateTime current, LocalTime time) {
		ZonedDateTime next = current.toLocalDate().atTime(time).atZone(current.getZone());
		return next.isAfter(current) ? next : next.plusDays(1);
	}

	/**
	 * Scans today plus the next seven days for the first listed weekday whose time is still ahead.
	 * An empty or unparsable day list means the current weekday. For example, with days "MON,FR"
	 * at 09:00, checked on a Friday at 10:00, Friday's slot has passed, so the result is the next
	 * Monday at 09:00.
	 */
	private ZonedDateTime nextWeeklyTime(ZonedDateTime current, LocalTime time, String daysText) {
		Set<DayOfWeek> days = parseDays(daysText);
		if (days.isEmpty()) {
			days.add(current.getDayOfWeek());
		}

		for (int i = 0; i <= 7; i++) {
			LocalDate date = current.toLocalDate().plusDays(i);
			if (days.contains(date.getDayOfWeek())) {
				ZonedDateTime next = date.atTime(time).atZone(current.getZone());
				if (next.isAfter(current)) {
					return next;
				}
			}
		}

		return null;
	}

	/**
	 * Scans the current month and up to 24 following months. A day beyond the month's length is
	 * clamped to its last day, so day 31 gives the 30th in April and the 29th in a leap-year
	 * February.
	 */
	private ZonedDateTime nextMonthlyTime(ZonedDateTime current, LocalTime time, int day) {
		int targetDay = Math.max(1, Math.min(31, day));

		for (int month = 0; month <= 24; month++) {
			LocalDate monthDate = current.toLocalDate().withDayOfMonth(1).plusMonths(month);
			int usableDay = Math.min(targetDay, monthDate.lengthOfMonth());
			ZonedDateTime next = monthDate.withDayOfMonth(usableDay).atTime(time).atZone(current.getZone());

			if (next.isAfter(current)) {
				return next;
			}
		}

		return null;
	}

	/**
	 * Finds the n-th given weekday, starting with the current month. Months without that
	 * occurrence are skipped rather than clamped. For example, a week-5 setting fires only in
	 * months that have a fifth such weekday.
	 */
	private ZonedDateTime nextMonthlyWeekdayTime(ZonedDateTime current, LocalTime time, int weekOfMonth, String dayOfWeekText) {
		int targetWeek = Math.max(1, Math.min(5, weekOfMonth));
		DayOfWeek targetDay = parseDayOfWeek(dayOfWeekText);

		for (int month = 0; month <= 24; month++) {
			LocalDate monthDate = current.toLocalDate().withDayOfMonth(1).plusMonths(month);
			LocalDate date = adjustToWeekOfMonth(monthDate, targetWeek, targetDay);

			if (date == null) {
				continue;
			}

			ZonedDateTime next = date.atTime(time).atZone(current.getZone());
			if (next.isAfter(current)) {
				return next;
			}
		}

		return null;
	}

	/**
	 * Checks the target month and day in the current year and up to ten following years, clamping
	 * the day to the month's length. For example, month 2 and day 30 fires on the last day of
	 * February each year.
	 */
	private ZonedDateTime nextYearlyTime(ZonedDateTime current, LocalTime time, int month, int day) {
		int targetMonth = Math.max(1, Math.min(12, month));
		int targetDay = Math.max(1, Math.min(31, day));

		for (int year = 0; year <= 10; year++) {
			LocalDate base = LocalDate.of(current.getYear() + year, targetMonth, 1);
			int usableDay = Math.min(targetDay, base.lengthOfMonth());
			ZonedDateTime next = base.withDayOfMonth(usableDay).atTime(time).atZone(current.getZone());

			if (next.isAfter(current)) {
				return next;
			}
		}

		return null;
	}

	/**
	 * nextOrSame from the 1st gives the first matching weekday, and adding weeks - 1 gives the
	 * n-th. The result is null when that falls into the next month. For example, if the first
	 * Monday is the 2nd, week 2 gives the 9th, and week 5 gives the 30th, which exists only in
	 * months of at least 30 days.
	 */
	private LocalDate adjustToWeekOfMonth(LocalDate monthDate, int weekOfMonth, DayOfWeek dayOfWeek) {
		LocalDate first = monthDate.with(TemporalAdjusters.nextOrSame(dayOfWeek));
		LocalDate date = first.plusWeeks(weekOfMonth - 1L);

		if (date.getMonth() != monthDate.getMonth()) {
			return null;
		}

		return date;
	}

	/**
	 * Blank text means midnight. Text LocalTime.parse rejects also falls back to midnight, so a
	 * malformed time schedules 00:00 instead of failing. ISO forms such as "08:30" and "08:30:15"
	 * parse.
	 */
	private LocalTime parseTime(String text) {
		String value = text == null || text.isBlank() ? "00:00" : text.trim();

		try {
			if (value.length() == 5) {
				return LocalTime.parse(value);
			}

			return LocalTime.parse(value);
		} catch (RuntimeException ex) {
			return LocalTime.MIDNIGHT;
		}
	}

	/**
	 * Tokens are split on any run of commas, semicolons or spaces. Unknown tokens are dropped and
	 * duplicates collapse. The returned set is mutable, which nextWeeklyTime relies on when it
	 * adds the current day.
	 */
	private Set<DayOfWeek> parseDays(String text) {
		Set<DayOfWeek> result = new HashSet<>();
		if (text == null || text.isBlank()) {
			return result;
		}

		String[] parts = text.split("[,; ]+");
		for (String part : parts) {
			DayOfWeek day = toDayOfWeek(part);
			if (day != null) {
				result.add(day);
			}
		}

		return result;
	}

	/**
	 * Unknown or blank text falls back to Monday, the same default saveTrigger applies.
	 */
	private DayOfWeek parseDayOfWeek(String text) {
		DayOfWeek day = toDayOfWeek(text);
		return day == null ? DayOfWeek.MONDAY : day;
	}

	/**
	 * Matching ignores case after trimming. It accepts 1 to 7 with Monday as 1, English
	 * three-letter and full names, and German two-letter and full names. For example, "TUE"
	 * matches Tuesday but "TU" does not.
	 */
	private DayOfWeek toDayOfWeek(String text) {
		String value = text == null ? "" : text.trim().toUpperCase(Locale.ROOT);

		if ("1".equals(value) || "MON".equals(value) || "MO".equals(value) || "MONDAY".equals(value) || "MONTAG".equals(value)) {
			return DayOfWeek.MONDAY;
		}

		if ("2".equals(value) || "TUE".equals(value) || "DI".equals(value) || "TUESDAY".equals(value) || "DIENSTAG".equals(value)) {
			return DayOfWeek.TUESDAY;
		}

		if ("3".equals(value) || "WED".equals(value) || "MI".equals(value) || "WEDNESDAY".equals(value) || "MITTWOCH".equals(value)) {
			return DayOfWeek.WEDNESDAY;
		}

		if ("4".equals(value) || "THU".equals(value) || "DO".equals(value) || "THURSDAY".equals(value) || "DONNERSTAG".equals(value)) {
			return DayOfWeek.THURSDAY;
		}

		if ("5".equals(value) || "FRI".equals(value) || "FR".equals(value) || "FRIDAY".equals(value) || "FREITAG".equals(value)) {
			return DayOfWeek.FRIDAY;
		}

		if ("6".equals(value) || "SAT".equals(value) || "SA".equals(value) || "SATURDAY".equals(value) || "SAMSTAG".equals(value)) {
			return DayOfWeek.SATURDAY;
		}

		if ("7".equals(value) || "SUN".equals(value) || "SO".equals(value) || "SUNDAY".equals(value) || "SONNTAG".equals(value)) {
			return DayOfWeek.SUNDAY;
		}

		return null;
	}

	/**
	 * Only timer and hotfolder triggers get a due time. AFTER_EXECUTION and unknown types keep 0.
	 */
	private boolean isScheduled(Trigger trigger) {
		return trigger != null && ("TIMER".equalsIgnoreCase(trigger.type) || "HOTFOLDER".equalsIgnoreCase(trigger.type));
	}

	/**
	 * Reads the entire request body into memory and decodes it as UTF-8.
	 */
	private String readBody(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Sends the exact byte length rather than chunked output, and closing the body stream
	 * completes the exchange. Response headers can be sent only once per exchange, so each
	 * exchange calls this once.
	 */
	private void sendJson(HttpExchange exchange, int code, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);

		try (OutputStream output = exchange.getResponseBody()) {
			output.write(bytes);
		}
	}

	/**
	 * For example, /programs/a%2Fb splits into "programs" and "a%2Fb", and decodeSegment then
	 * gives the id "a/b". A bare "/programs" gives a single segment.
	 */
	private String[] pathSegments(HttpExchange exchange) {
		// The raw path is split before decodeSegment, so an encoded slash stays in its segment.
		String path = exchange.getRequestURI().getRawPath();
		if (path.startsWith("/")) {
			path = path.substring(1);
		}

		return path.split("/");
	}

	/**
	 * URLDecoder also turns '+' into a space, so a literal plus in an id must be sent as %2B.
	 */
	private String decodeSegment(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	/**
	 * Backslash is replaced first so the backslashes added by later replacements are not doubled.
	 * Null becomes an empty string.
	 */
	private String escapeJson(String value) {
		if (value == null) {
			return "";
		}

		return value
				.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("\r", "\\r")
				.replace("\n", "\\n")
				.replace("\t", "\\t");
	}

	/**
	 * An interrupt during the sleep, as sent by stop, restores the interrupt status and clears
	 * running so the trigger loop exits.
	 */
	private void sleepMillis(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			running.set(false);
		}
	}

	/**
	 * Same shape as an HTTP handler, so that dispatchRequest can wrap each route with its error
	 * mapping.
	 */
	private interface RouteHandler {
		void handle(HttpExchange exchange) throws IOException;
	}

	/**
	 * Immutable log record. addEvent assigns increasing ids, and time holds LocalDateTime text.
	 */
	private static class EventEntry {
		private final long id;
		private final String time;
		private final String level;
		private final String message;

		private EventEntry(long id, String time, String level, String message) {
			this.id = id;
			this.time = time;
			this.level = level;
			this.message = message;
		}
	}
}
