/*
 * Tests the date and time tiles: adding days and fractional hours, formatting, an SNTP query
 * against a one-shot responder on the loopback address, and a bad date text. In the SNTP test the
 * responder runs on its own thread and fills the reply's timestamps with DateTiles.toNtpTime.
 */
package de.elroren.dhub2;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;

import static org.junit.jupiter.api.Assertions.*;

class DateTilesTest {
    @Test
    void plusDaysCrossesTheMonthEnd() {
        TileTestGraph g = new TileTestGraph();
        Tile plus = g.add("date.plus-days");
        g.feed(plus, "date", ValueType.DATE, LocalDate.of(2024, 1, 31));
        g.feed(plus, "amount", ValueType.NUMBER, 2L);
        g.run();
        // The month's last day plus two days must roll over into the next month, not stop at the
        // month end.
        assertEquals(LocalDate.of(2024, 2, 2), g.value(plus, "date"));
    }

    @Test
    void plusHoursKeepsTheFractionAndFormatterFormatsTheDateTime() {
        TileTestGraph g = new TileTestGraph();
        Tile plus = g.add("time.plus-hours");
        Tile format = g.add("time.formatter");
        g.feed(plus, "datetime", ValueType.DATETIME, LocalDateTime.of(2024, 3, 5, 23, 7, 9));
        // 1.5 hours is 90 minutes: 23:07:09 plus 1:30 gives 00:37:09 on the next day, which the
        // formatted text checks, so the fraction must not be dropped.
        g.feed(plus, "amount", ValueType.DECIMAL, new BigDecimal("1.5"));
        g.link(plus, "datetime", format, "datetime");
        g.feed(format, "format", ValueType.STRING, "dd.MM.yyyy HH:mm:ss");
        g.run();
        assertEquals("06.03.2024 00:37:09", g.value(format, "text"));
    }

    @Test
    void sntpGivesTheTimeOfTheLocalResponder() throws Exception {
        // The responder's clock runs 60 000 ms ahead. The offset check allows 500 ms either way,
        // and the time check allows 2 seconds.
        long serverAhead = 60_000;
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Thread responder = new Thread(() -> answerOnce(server, serverAhead));
            responder.start();
            TileTestGraph g = new TileTestGraph();
            Tile sntp = g.add("time.sntp");
            // Stored input values reach the tile on the first pass, before it would ask the default server.
            Port serverPort = sntp.getDefinition().getInputPorts().get(0);
            g.graph.setValue(sntp, serverPort, new TypedValue(ValueType.STRING, "127.0.0.1:" + server.getLocalPort()));
            g.run();
            // Waits at most five seconds for the responder thread to finish.
            responder.join(5000);
            assertEquals(true, g.graph.getPlanRunner().getStorageValue(sntp.getUid(), "success"));
            assertEquals(serverAhead, (Long) g.graph.getPlanRunner().getStorageValue(sntp.getUid(), "offset"), 500);
            LocalDateTime time = (LocalDateTime) g.value(sntp, "datetime");
            assertEquals(0, Duration.between(LocalDateTime.now().plusSeconds(60), time).getSeconds(), 2);
        }
    }

    @Test
    void badDateTextFailsTheStepWithAnException() {
        TileTestGraph g = new TileTestGraph();
        Tile plus = g.add("date.plus-days");
        // A DATE port is fed a text naming a day the month does not have. The tile fails with an
        // exception message quoting that text and leaves no date.
        g.feed(plus, "date", ValueType.DATE, "2024-02-30");
        g.feed(plus, "amount", ValueType.NUMBER, 1L);
        g.run();
        assertNull(g.value(plus, "date"));
        assertTrue(g.hasMessage(plus, Severity.EXCEPTION, "2024-02-30"));
    }

    /**
     * A small NTP server: answers one request with its clock set ahead by the given milliseconds.
     */
    private static void answerOnce(DatagramSocket server, long ahead) {
        try {
            DatagramPacket request = new DatagramPacket(new byte[48], 48);
            server.receive(request);
            byte[] reply = new byte[48];
            reply[0] = 0x24; // version 4, mode 4 (server)
            // Byte 1 is the stratum field of the NTP header.
            reply[1] = 1;
            ByteBuffer buffer = ByteBuffer.wrap(reply);
            // Copies the request's transmit timestamp into the originate field, so the client can
            // match the reply to its request. The receive and transmit fields carry the shifted
            // clock.
            buffer.putLong(24, ByteBuffer.wrap(request.getData()).getLong(40));
            buffer.putLong(32, DateTiles.toNtpTime(System.currentTimeMillis() + ahead));
            buffer.putLong(40, DateTiles.toNtpTime(System.currentTimeMillis() + ahead));
            server.send(new DatagramPacket(reply, 48, request.getSocketAddress()));
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }
}
