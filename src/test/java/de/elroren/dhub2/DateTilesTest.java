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
    private final TileRegistry registry = new TileRegistry();
    private final FlowGraph graph = new FlowGraph();

    @Test
    void plusDaysCrossesTheMonthEnd() {
        Tile plus = tile("date.plus-days");
        link(constant(ValueType.DATE, LocalDate.of(2024, 1, 31)), plus, "date");
        link(constant(ValueType.NUMBER, 2L), plus, "amount");
        assertEquals(LocalDate.of(2024, 2, 2), result(plus, "date").getValue());
    }

    @Test
    void plusHoursKeepsTheFractionAndFormatterFormatsTheDateTime() {
        Tile plus = tile("time.plus-hours");
        Tile format = tile("time.formatter");
        link(constant(ValueType.DATETIME, LocalDateTime.of(2024, 3, 5, 23, 7, 9)), plus, "datetime");
        link(constant(ValueType.DECIMAL, new BigDecimal("1.5")), plus, "amount");
        link(plus, "datetime", format, "datetime");
        graph.setValue(format, port(format, "format"), new TypedValue(ValueType.STRING, "dd.MM.yyyy HH:mm:ss"));
        assertEquals("06.03.2024 00:37:09", result(format, "text").getValue());
    }

    @Test
    void sntpGivesTheTimeOfTheLocalResponder() throws Exception {
        long serverAhead = 60_000;
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Thread responder = new Thread(() -> answerOnce(server, serverAhead));
            responder.start();
            Tile sntp = tile("time.sntp");
            graph.setValue(sntp, port(sntp, "server"), new TypedValue(ValueType.STRING, "127.0.0.1:" + server.getLocalPort()));
            graph.setValue(sntp, port(sntp, "timeout"), new TypedValue(ValueType.NUMBER, 3000L));
            Tile offsetSink = tile("flow.output");
            link(sntp, "offset", offsetSink, "value");
            LocalDateTime time = (LocalDateTime) result(sntp, "datetime").getValue();
            responder.join(5000);
            long offset = (Long) graph.getPlanRunner().getValue(new PortKey(offsetSink, port(offsetSink, "value"))).getValue();
            assertEquals(serverAhead, offset, 500);
            assertEquals(0, Duration.between(LocalDateTime.now().plusSeconds(60), time).getSeconds(), 2);
            assertEquals(true, graph.getPlanRunner().getStorageValue(sntp.getUid(), "success"));
        }
    }

    @Test
    void badDateTextFailsTheStepWithAnException() {
        Tile plus = tile("date.plus-days");
        link(constant(ValueType.DATE, "2024-02-30"), plus, "date");
        link(constant(ValueType.NUMBER, 1L), plus, "amount");
        assertNull(result(plus, "date"));
        assertTrue(graph.getMessages().stream().anyMatch(message -> message.severity() == Severity.EXCEPTION
                && plus.getUid().equals(message.tileUid()) && message.text().contains("2024-02-30")));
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
            reply[1] = 1;
            ByteBuffer buffer = ByteBuffer.wrap(reply);
            buffer.putLong(24, ByteBuffer.wrap(request.getData()).getLong(40));
            buffer.putLong(32, DateTiles.toNtpTime(System.currentTimeMillis() + ahead));
            buffer.putLong(40, DateTiles.toNtpTime(System.currentTimeMillis() + ahead));
            server.send(new DatagramPacket(reply, 48, request.getSocketAddress()));
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    private Tile tile(String id) {
        return graph.addTile(registry.findTile(id), 0, 0);
    }

    private Tile constant(ValueType type, Object value) {
        Tile constant = tile("data.constant");
        graph.setValue(constant, constant.getDefinition().getOutputPorts().get(0), new TypedValue(type, value));
        return constant;
    }

    private Port port(Tile tile, String name) {
        return tile.getDefinition().getInputPorts().stream().filter(port -> port.getName().equals(name)).findFirst().orElseThrow();
    }

    private void link(Tile from, Tile to, String input) {
        link(from, "value", to, input);
    }

    private void link(Tile from, String output, Tile to, String input) {
        Port out = from.getDefinition().getOutputPorts().stream().filter(port -> port.getName().equals(output)).findFirst().orElseThrow();
        assertNotNull(graph.connect(from, out, to, port(to, input)));
    }

    /**
     * Runs passes until the given output of the tile reaches a sink, and returns that value.
     */
    private TypedValue result(Tile tile, String output) {
        Tile sink = tile("flow.output");
        link(tile, output, sink, "value");
        for (int i = 0; i < 10; i++) {
            graph.step();
            TypedValue value = graph.getPlanRunner().getValue(new PortKey(sink, port(sink, "value")));
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
