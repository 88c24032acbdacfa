/*
 * Registers the Date and Time tile behaviours into the shared id-to-TileNode map; each reads its
 * inputs from the ExecutionContext and writes a typed result on its tile's output port.
 * Comparisons, shifts and formatters share the helpers date, dateTime, amount and formatter, which
 * accept a native java.time or BigDecimal value or else parse its text. The SNTP tile alone keeps
 * state: it queries a server over UDP through querySntp, which converts clocks with toNtpTime and
 * fromNtpTime, and keeps the result in node properties so later passes reuse it without asking
 * again.
 */
package de.elroren.dhub2;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;

/**
 * Behaviours of the tiles TileRegistry registers in its registerDateTiles: the Date and the Time
 * category.
 */
final class DateTiles {
    /**
     * Used when neither the "server" input nor the stored "server" property gives a non-empty
     * address.
     */
    private static final String DEFAULT_SNTP_SERVER = "pool.ntp.org";
    /**
     * Port used when the address has no ":port" suffix.
     */
    private static final int DEFAULT_SNTP_PORT = 123;
    /**
     * Used when no "timeout" input arrived on this pass; it becomes the socket's receive timeout.
     */
    private static final long DEFAULT_SNTP_TIMEOUT_MS = 5000;
    // Seconds from 1900-01-01 (NTP era 0) to 1970-01-01.
    private static final long NTP_EPOCH_OFFSET_SECONDS = 2208988800L;

    private DateTiles() {
    }

    /**
     * Both categories put into the same map, so an id put twice keeps only the later behaviour.
     */
    static void register(Map<String, TileNode> nodes) {
        registerDate(nodes);
        registerTime(nodes);
    }

    private static void registerDate(Map<String, TileNode> nodes) {
        // Reads the system clock in the default time zone on every run, so the output follows the
        // current day.
        nodes.put("date.today", context -> context.setOutput(context.getTile(), "date",
                new TypedValue(ValueType.DATE, LocalDate.now())));
        // Both operands go through date, so text operands must be ISO dates, and equal dates give
        // false because isBefore is strict.
        nodes.put("date.before", context -> context.setOutput(context.getTile(), "before",
                new TypedValue(ValueType.BOOLEAN, date(context, "date").isBefore(date(context, "other")))));
        nodes.put("date.after", context -> context.setOutput(context.getTile(), "after",
                new TypedValue(ValueType.BOOLEAN, date(context, "date").isAfter(date(context, "other")))));
        // A decimal amount is truncated: a date has no fractions of a day.
        putDateShift(nodes, "date.plus-days", ChronoUnit.DAYS, 1);
        putDateShift(nodes, "date.plus-months", ChronoUnit.MONTHS, 1);
        putDateShift(nodes, "date.plus-years", ChronoUnit.YEARS, 1);
        // A sign of -1 negates the amount, so minus-days with amount 3 adds -3 days.
        putDateShift(nodes, "date.minus-days", ChronoUnit.DAYS, -1);
        putDateShift(nodes, "date.minus-months", ChronoUnit.MONTHS, -1);
        putDateShift(nodes, "date.minus-years", ChronoUnit.YEARS, -1);
        // The "format" input is a DateTimeFormatter pattern; a pattern with time fields such as HH
        // cannot be applied to a LocalDate and makes format throw.
        nodes.put("date.formatter", context -> context.setOutput(context.getTile(), "text",
                new TypedValue(ValueType.STRING, formatter(context).format(date(context, "date")))));
    }

    private static void registerTime(Map<String, TileNode> nodes) {
        // LocalDateTime.now carries no zone; it is the wall clock of the system default zone.
        nodes.put("date.local-time", context -> context.setOutput(context.getTile(), "datetime",
                new TypedValue(ValueType.DATETIME, LocalDateTime.now())));
        nodes.put("time.sntp", DateTiles::sntp);
        // Strict comparison as with dates: equal date-times give false on both tiles.
        nodes.put("time.before", context -> context.setOutput(context.getTile(), "before",
                new TypedValue(ValueType.BOOLEAN, dateTime(context, "datetime").isBefore(dateTime(context, "other")))));
        nodes.put("time.after", context -> context.setOutput(context.getTile(), "after",
                new TypedValue(ValueType.BOOLEAN, dateTime(context, "datetime").isAfter(dateTime(context, "other")))));
        putTimeShift(nodes, "time.plus-seconds", ChronoUnit.SECONDS, 1);
        putTimeShift(nodes, "time.plus-minutes", ChronoUnit.MINUTES, 1);
        putTimeShift(nodes, "time.plus-hours", ChronoUnit.HOURS, 1);
        putTimeShift(nodes, "time.plus-days", ChronoUnit.DAYS, 1);
        putTimeShift(nodes, "time.minus-seconds", ChronoUnit.SECONDS, -1);
        putTimeShift(nodes, "time.minus-minutes", ChronoUnit.MINUTES, -1);
        putTimeShift(nodes, "time.minus-hours", ChronoUnit.HOURS, -1);
        putTimeShift(nodes, "time.minus-days", ChronoUnit.DAYS, -1);
        // Same pattern input as date.formatter, applied to a LocalDateTime, so time fields are
        // available here.
        nodes.put("time.formatter", context -> context.setOutput(context.getTile(), "text",
                new TypedValue(ValueType.STRING, formatter(context).format(dateTime(context, "datetime")))));
    }

    private static void putDateShift(Map<String, TileNode> nodes, String id, ChronoUnit unit, int sign) {
        nodes.put(id, context -> {
            // longValue truncates toward zero, so 2.9 shifts by 2 units and -2.9 by -2; month and
            // year shifts keep the date valid by moving to the month's last day, e.g. Jan 31 plus
            // one month.
            long amount = amount(context).longValue() * sign;
            context.setOutput(context.getTile(), "date", new TypedValue(ValueType.DATE, date(context, "date").plus(amount, unit)));
        });
    }

    /**
     * A decimal amount keeps its fraction, so 1.5 hours adds 90 minutes.
     */
    private static void putTimeShift(Map<String, TileNode> nodes, String id, ChronoUnit unit, int sign) {
        nodes.put(id, context -> {
            BigDecimal amount = amount(context).multiply(BigDecimal.valueOf(sign));
            long whole = amount.longValue();
            // Example: amount 1.5, HOURS, sign -1 gives -1.5, whole -1, remainder -0.5 times 3 600
            // 000 000 000 ns, i.e. -30 minutes; any fraction below a nanosecond is dropped by
            // longValue.
            long nanos = amount.subtract(BigDecimal.valueOf(whole))
                    .multiply(BigDecimal.valueOf(unit.getDuration().toNanos())).longValue();
            LocalDateTime shifted = dateTime(context, "datetime").plus(whole, unit).plusNanos(nanos);
            context.setOutput(context.getTile(), "datetime", new TypedValue(ValueType.DATETIME, shifted));
        });
    }

    /**
     * Asks the server once when an input arrives (or on the first pass), keeps the offset in node
     * state and outputs the corrected local clock on every later pass, because a tile whose inputs
     * are all optional runs on every pass.
     */
    private static void sntp(ExecutionContext context) {
        TypedValue server = context.getInput("server");
        TypedValue timeout = context.getInput("timeout");
        if (server != null) {
            // Stored trimmed so that later passes without a "server" input still ask the same
            // host.
            context.setProperty("server", String.valueOf(server.getValue()).trim());
        }
        // Reuse path: no input arrived and an earlier attempt exists. After a success the stored
        // offset corrects the clock again; after a failure nothing is written until a new input
        // arrives.
        if (server == null && timeout == null && context.getProperty("success") != null) {
            if (Boolean.TRUE.equals(context.getProperty("success"))) {
                writeSntp(context, (Long) context.getProperty("offset"), (Long) context.getProperty("delay"));
            }
            return;
        }
        // The stored server survives between passes; an absent or empty one falls back to the
        // default.
        String address = (String) context.getProperty("server");
        if (address == null || address.isEmpty()) {
            address = DEFAULT_SNTP_SERVER;
        }
        // The timeout is not stored, so it applies only to the query triggered on this pass.
        long timeoutMs = timeout == null ? DEFAULT_SNTP_TIMEOUT_MS : ((Number) timeout.getValue()).longValue();
        try {
            // Port parse errors (NumberFormatException) and socket timeouts both end in the catch
            // below.
            long[] offsetAndDelay = querySntp(address, (int) timeoutMs);
            // Properties are set before writing, so the next pass takes the reuse path.
            context.setProperty("success", true);
            context.setProperty("offset", offsetAndDelay[0]);
            context.setProperty("delay", offsetAndDelay[1]);
            writeSntp(context, offsetAndDelay[0], offsetAndDelay[1]);
        } catch (IOException | RuntimeException exception) {
            // Storing false makes later passes without input skip the query and leave the outputs
            // untouched.
            context.setProperty("success", false);
            context.logMessage(Severity.ERROR, "SNTP request to " + address + " failed: " + exception.getMessage());
            context.setOutput(context.getTile(), "success", new TypedValue(ValueType.BOOLEAN, false));
        }
    }

    private static void writeSntp(ExecutionContext context, long offset, long delay) {
        Tile tile = context.getTile();
        // The corrected clock is recomputed from the system clock on each call, so it keeps
        // advancing between queries.
        LocalDateTime now = LocalDateTime.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis() + offset), ZoneId.systemDefault());
        context.setOutput(tile, "datetime", new TypedValue(ValueType.DATETIME, now));
        context.setOutput(tile, "offset", new TypedValue(ValueType.NUMBER, offset));
        context.setOutput(tile, "delay", new TypedValue(ValueType.NUMBER, delay));
        context.setOutput(tile, "success", new TypedValue(ValueType.BOOLEAN, true));
    }

    /**
     * One SNTP exchange (RFC 4330) with "host" or "host:port". Returns the clock offset and the
     * round-trip delay in milliseconds.
     */
    static long[] querySntp(String address, int timeoutMs) throws IOException {
        // Splits at the last colon, so "host:1234" uses port 1234 and a plain host the default.
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        int port = colon < 0 ? DEFAULT_SNTP_PORT : Integer.parseInt(address.substring(colon + 1).trim());
        // All bytes but the first stay zero; the packet is the fixed 48-byte SNTP header.
        byte[] request = new byte[48];
        request[0] = 0x23; // leap indicator 0, version 4, mode 3 (client)
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMs);
            long sent = System.currentTimeMillis();
            // The client's send time goes into the transmit timestamp field, which starts at byte
            // 40.
            ByteBuffer.wrap(request).putLong(40, toNtpTime(sent));
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(host), port));
            DatagramPacket response = new DatagramPacket(new byte[48], 48);
            // Blocks until a reply or the timeout; a SocketTimeoutException is an IOException.
            socket.receive(response);
            long received = System.currentTimeMillis();
            ByteBuffer reply = ByteBuffer.wrap(response.getData());
            // Bytes 32 and 40 of the reply hold the server's receive and transmit timestamps.
            long serverReceived = fromNtpTime(reply.getLong(32));
            long serverSent = fromNtpTime(reply.getLong(40));
            // Example: sent 1000, server received 1600, server sent 1610, received 1020 gives
            // offset (600 + 590) / 2 = 595 and delay 20 - 10 = 10.
            long offset = ((serverReceived - sent) + (serverSent - received)) / 2;
            long delay = (received - sent) - (serverSent - serverReceived);
            return new long[]{offset, delay};
        }
    }

    static long toNtpTime(long millis) {
        // floorDiv and floorMod keep the fraction non-negative for times before 1970; 500 ms
        // becomes 500 * 2^32 / 1000 = 0x80000000, half of the 32-bit fraction.
        long seconds = Math.floorDiv(millis, 1000) + NTP_EPOCH_OFFSET_SECONDS;
        long fraction = Math.floorMod(millis, 1000) * 0x100000000L / 1000;
        return (seconds << 32) | fraction;
    }

    static long fromNtpTime(long ntpTime) {
        // Unsigned shift, so a set top bit is not sign-extended into the seconds.
        long seconds = ntpTime >>> 32;
        long fraction = ntpTime & 0xFFFFFFFFL;
        // Era 1 starts in 2036, when the 32-bit seconds wrap; a clear top bit marks it.
        if ((seconds & 0x80000000L) == 0) {
            seconds += 0x100000000L;
        }
        // The fraction scales back to milliseconds: 0x80000000 * 1000 / 2^32 = 500.
        return (seconds - NTP_EPOCH_OFFSET_SECONDS) * 1000 + fraction * 1000 / 0x100000000L;
    }

    private static DateTimeFormatter formatter(ExecutionContext context) {
        // A new formatter per run from the input text; ofPattern throws IllegalArgumentException
        // on an invalid pattern.
        return DateTimeFormatter.ofPattern(String.valueOf(context.getInput("format").getValue()));
    }

    private static BigDecimal amount(ExecutionContext context) {
        Object raw = context.getInput("amount").getValue();
        // Other values go through their text, so a Long 3 becomes 3 and text "1.5" becomes 1.5;
        // non-numeric text throws NumberFormatException.
        return raw instanceof BigDecimal decimal ? decimal : new BigDecimal(String.valueOf(raw));
    }

    /**
     * A date held as text (e.g. read from a file) is parsed as ISO text, so bad text fails the step.
     */
    private static LocalDate date(ExecutionContext context, String port) {
        Object raw = context.getInput(port).getValue();
        return raw instanceof LocalDate date ? date : LocalDate.parse(String.valueOf(raw).trim());
    }

    private static LocalDateTime dateTime(ExecutionContext context, String port) {
        Object raw = context.getInput(port).getValue();
        // Text must be an ISO local date-time, with a T between date and time.
        return raw instanceof LocalDateTime dateTime ? dateTime : LocalDateTime.parse(String.valueOf(raw).trim());
    }
}
