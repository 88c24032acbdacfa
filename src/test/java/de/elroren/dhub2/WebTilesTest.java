package de.elroren.dhub2;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Web tiles run through the engine against mail, HTTP and SNMP peers on 127.0.0.1. */
class WebTilesTest {
    private static final TileRegistry REGISTRY = new TileRegistry();
    private static final String PAGE = "<html><head><title>Test Page</title><meta name=\"description\" content=\"A served page\"></head>"
            + "<body><nav><a href=\"/home\">Home</a></nav><h1>Welcome</h1><div class=\"aside\"><p>Short aside.</p></div>"
            + "<div class=\"story\"><h2>Story</h2><p>The first paragraph of the story.</p><p>The second paragraph, longer than the aside.</p></div>"
            + "<footer>Footer text</footer></body></html>";
    private static final String RSS = "<?xml version=\"1.0\"?><!DOCTYPE rss><rss version=\"2.0\"><channel><title>News</title><link>http://news.test/</link>"
            + "<description>Local news</description><item><title>First</title><link>http://news.test/1</link><description>One</description></item>"
            + "<item><title>Second</title><link>http://news.test/2</link><description>Two</description></item></channel></rss>";
    private static final String ATOM = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Blog</title>"
            + "<link rel=\"self\" href=\"http://blog.test/atom\"/><link href=\"http://blog.test/\"/>"
            + "<entry><title>Post</title><link href=\"http://blog.test/post\"/><summary>Hello</summary><updated>2026-01-02T03:04:05Z</updated></entry></feed>";

    private static Path home;
    private static String userHome;
    private static GreenMail mail;
    private static HttpServer http;
    private static String base;
    private static Snmp agent;
    private static int agentPort;
    private static Map<String, Map<String, Object>> lastRun;

    @BeforeAll
    static void startPeers() throws IOException {
        home = Files.createTempDirectory("dhub-web");
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());

        mail = new GreenMail(new ServerSetup[] {new ServerSetup(3025, "127.0.0.1", "smtp").dynamicPort(),
                new ServerSetup(3143, "127.0.0.1", "imap").dynamicPort(), new ServerSetup(3110, "127.0.0.1", "pop3").dynamicPort()});
        mail.start();
        mail.setUser("dhub@localhost", "dhub", "secret");

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/page.html", "text/html", PAGE);
        serve("/news.rss", "application/rss+xml", RSS);
        serve("/blog.atom", "application/atom+xml", ATOM);
        serve("/notes.xml", "application/xml", "<?xml version=\"1.0\"?><notes><note>Hi</note></notes>");
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();

        TreeMap<OID, Variable> mib = new TreeMap<>();
        mib.put(new OID("1.3.6.1.2.1.1.1.0"), new OctetString("DHub test agent"));
        mib.put(new OID("1.3.6.1.2.1.1.3.0"), new TimeTicks(4242));
        mib.put(new OID("1.3.6.1.2.1.1.5.0"), new OctetString("test-agent"));
        mib.put(new OID("1.3.6.1.2.1.1.6.0"), new OctetString("lab"));
        mib.put(new OID("1.3.6.1.2.1.2.1.0"), new Integer32(2));
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        agent = new Snmp(transport);
        agent.addCommandResponder(new TestAgent(mib));
        agent.listen();
        agentPort = transport.getListenAddress().getPort();
    }

    @AfterAll
    static void stopPeers() throws IOException {
        mail.stop();
        http.stop(0);
        agent.close();
        System.setProperty("user.home", userHome);
    }

    @Test
    void sendsTwoMailsThroughStoredProfileAndReceivesThemBack() throws Exception {
        mail.purgeEmailFromAllMailboxes();
        EmailProfileStore.getInstance().save(account("work", "IMAP", mail.getImap().getPort()));
        Path attachment = Files.writeString(home.resolve("report.txt"), "attached text");

        Map<String, Object> first = run(email("work", "First mail", List.of(new TypedValue(ValueType.FILE, attachment.toString()))));
        Map<String, Object> second = run(email("work", "Second mail", null));
        assertEquals(true, first.get("success"));
        assertEquals(true, second.get("success"));
        assertTrue(mail.waitForIncomingEmail(5000, 2));

        FlowGraph graph = new FlowGraph();
        Tile receive = add(graph, "web.email-receive");
        set(graph, receive, "profileId", ValueType.STRING, "work");
        Map<String, Object> received = run(graph, receive);
        assertEquals(true, received.get("success"));
        List<?> messages = (List<?>) received.get("messages");
        assertEquals(2, messages.size());
        Map<?, ?> newest = (Map<?, ?>) messages.get(0);
        Map<?, ?> oldest = (Map<?, ?>) messages.get(1);
        assertEquals("Second mail", newest.get("subject"));
        assertEquals("dhub@localhost", newest.get("from"));
        assertEquals("Body of Second mail", newest.get("text").toString().trim());
        assertEquals(List.of(), newest.get("attachments"));
        assertEquals("First mail", oldest.get("subject"));
        assertEquals(List.of("report.txt"), oldest.get("attachments"));

        // The store keeps its profiles encrypted in the profiles folder.
        String stored = Files.readString(DhubPaths.getProfileFile("email-profiles.dat"));
        assertTrue(stored.startsWith("v2:"));
        assertFalse(stored.contains("secret"));
    }

    @Test
    void receivesPerProfileProtocolAndRefusesUnknownProfile() throws Exception {
        mail.purgeEmailFromAllMailboxes();
        EmailProfileStore.getInstance().save(account("pop", "POP3", mail.getPop3().getPort()));
        run(email("pop", "Via POP3", null));
        assertTrue(mail.waitForIncomingEmail(5000, 1));

        FlowGraph graph = new FlowGraph();
        Tile receive = add(graph, "web.email-receive");
        set(graph, receive, "profileId", ValueType.STRING, "POP");
        set(graph, receive, "count", ValueType.NUMBER, 1L);
        Map<String, Object> received = run(graph, receive);
        assertEquals(true, received.get("success"));
        List<?> messages = (List<?>) received.get("messages");
        assertEquals(1, messages.size());
        assertEquals("Via POP3", ((Map<?, ?>) messages.get(0)).get("subject"));
        // With no new input the tile does not ask the server again on the third pass.
        assertNull(graph.getPlanRunner().getValue(new PortKey(receive, receive.getDefinition().getOutputPorts().get(0))));

        FlowGraph unknown = email("nobody", "Lost", null);
        assertEquals(false, run(unknown).get("success"));
        assertTrue(hasMessage(unknown, "Email profile not found: nobody"));
    }

    @Test
    void readsServedPageAndItsContentArea() {
        FlowGraph graph = new FlowGraph();
        Tile reader = add(graph, "web.site-reader");
        Tile content = add(graph, "web.site-content");
        set(graph, reader, "url", ValueType.STRING, base + "/page.html");
        set(graph, content, "url", ValueType.STRING, base + "/page.html");
        Map<?, ?> page = (Map<?, ?>) run(graph, reader).get("content");
        Map<?, ?> area = (Map<?, ?>) capture(content).get("content");

        assertEquals(200L, page.get("status"));
        assertEquals("Test Page", page.get("title"));
        assertEquals(Map.of("description", "A served page"), page.get("meta"));
        assertEquals(List.of(Map.of("level", 1L, "text", "Welcome"), Map.of("level", 2L, "text", "Story")), page.get("headings"));
        assertEquals(List.of(Map.of("text", "Home", "href", base + "/home")), page.get("links"));
        assertTrue(page.get("text").toString().contains("Footer text"));

        assertEquals("Test Page", area.get("title"));
        assertTrue(area.get("html").toString().startsWith("<div class=\"story\">"));
        assertEquals("Story The first paragraph of the story. The second paragraph, longer than the aside.", area.get("text"));
    }

    @Test
    void readsServedFeedWithTwoItems() {
        FlowGraph graph = new FlowGraph();
        Tile rss = add(graph, "web.rss-reader");
        set(graph, rss, "url", ValueType.STRING, base + "/news.rss");
        Map<?, ?> feed = (Map<?, ?>) run(graph, rss).get("feed");
        assertEquals("News", feed.get("title"));
        assertEquals("http://news.test/", feed.get("link"));
        List<?> items = (List<?>) feed.get("items");
        assertEquals(2, items.size());
        assertEquals("First", ((Map<?, ?>) items.get(0)).get("title"));
        assertEquals("http://news.test/2", ((Map<?, ?>) items.get(1)).get("link"));
        assertEquals("Two", ((Map<?, ?>) items.get(1)).get("description"));
    }

    @Test
    void readsAtomFeedAndRejectsPageThatIsNoFeed() {
        FlowGraph graph = new FlowGraph();
        Tile atom = add(graph, "web.rss-reader");
        set(graph, atom, "url", ValueType.STRING, base + "/blog.atom");
        Map<?, ?> feed = (Map<?, ?>) run(graph, atom).get("feed");
        assertEquals("http://blog.test/", feed.get("link"));
        Map<?, ?> entry = (Map<?, ?>) ((List<?>) feed.get("items")).get(0);
        assertEquals("http://blog.test/post", entry.get("link"));
        assertEquals("Hello", entry.get("description"));
        assertEquals("2026-01-02T03:04:05Z", entry.get("date"));

        FlowGraph notFeed = new FlowGraph();
        Tile page = add(notFeed, "web.rss-reader");
        set(notFeed, page, "url", ValueType.STRING, base + "/notes.xml");
        assertNull(run(notFeed, page).get("feed"));
        assertTrue(hasMessage(notFeed, "not an RSS or Atom feed (root element notes)"));
    }

    @Test
    void getsAndWalksSystemValuesWithInputs() {
        FlowGraph graph = new FlowGraph();
        Tile get = snmpTile(graph, "web.snmp-get", "1.3.6.1.2.1.1.5.0");
        set(graph, get, "host", ValueType.STRING, "127.0.0.1");
        set(graph, get, "port", ValueType.NUMBER, (long) agentPort);
        set(graph, get, "community", ValueType.STRING, "public");
        Tile walk = snmpTile(graph, "web.snmp-walk", ".1.3.6.1.2.1.1");
        set(graph, walk, "host", ValueType.STRING, "127.0.0.1");
        set(graph, walk, "port", ValueType.NUMBER, (long) agentPort);
        Map<String, Object> got = run(graph, get);
        Map<String, Object> walked = capture(walk);

        assertEquals("test-agent", got.get("value"));
        assertEquals("OCTET STRING", got.get("type"));
        assertEquals(true, got.get("success"));
        assertEquals(Map.of("oid", "1.3.6.1.2.1.1.5.0", "value", "test-agent", "type", "OCTET STRING", "success", true), got.get("result"));
        assertEquals(4L, walked.get("count"));
        List<?> entries = (List<?>) walked.get("entries");
        assertEquals(Map.of("oid", "1.3.6.1.2.1.1.3.0", "value", 4242L, "type", "TimeTicks"), entries.get(1));
        assertEquals("1.3.6.1.2.1.1.6.0", ((Map<?, ?>) entries.get(3)).get("oid"));
    }

    @Test
    void getsAndWalksThroughSavedProfileWhosePresetNameFillsTheOids() throws IOException {
        ProfileStore.getInstance().save(new SnmpProfile("Home-NAS", "127.0.0.1", String.valueOf(agentPort), "public", "2000", List.of()));
        SnmpProfile saved = ProfileStore.getInstance().findById(" home-nas ");
        assertEquals(SnmpPresets.synologyNasOids().size(), saved.getOids().size());
        assertTrue(Files.readString(DhubPaths.getProfileFile("snmp-profiles.json")).contains("Synology Temperature"));

        FlowGraph graph = new FlowGraph();
        Tile get = snmpTile(graph, "web.snmp-get", "System Name");
        set(graph, get, "profileId", ValueType.STRING, "home-nas");
        Tile walk = snmpTile(graph, "web.snmp-walk", "1.3.6.1.2.1.1");
        set(graph, walk, "profileId", ValueType.STRING, "home-nas");
        set(graph, walk, "maxEntries", ValueType.NUMBER, 2L);
        Map<String, Object> got = run(graph, get);
        Map<String, Object> walked = capture(walk);
        assertEquals("test-agent", got.get("value"));
        assertEquals(2L, walked.get("count"));
        assertEquals("DHub test agent", ((Map<?, ?>) ((List<?>) walked.get("entries")).get(0)).get("value"));
    }

    @Test
    void snmpReportsUnknownProfileAndSilentAgent() throws IOException {
        FlowGraph graph = new FlowGraph();
        Tile unknown = snmpTile(graph, "web.snmp-get", "1.3.6.1.2.1.1.5.0");
        set(graph, unknown, "profileId", ValueType.STRING, "missing");
        Map<String, Object> result = run(graph, unknown);
        assertEquals(false, result.get("success"));
        assertEquals("SNMP profile not found: missing", result.get("error"));

        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            FlowGraph timeoutGraph = new FlowGraph();
            Tile walk = snmpTile(timeoutGraph, "web.snmp-walk", "1.3.6.1.2.1.1");
            set(timeoutGraph, walk, "host", ValueType.STRING, "127.0.0.1");
            set(timeoutGraph, walk, "port", ValueType.NUMBER, (long) silent.getLocalPort());
            set(timeoutGraph, walk, "timeout", ValueType.NUMBER, 300L);
            Map<String, Object> walked = run(timeoutGraph, walk);
            assertEquals(false, walked.get("success"));
            assertEquals(List.of(), walked.get("entries"));
            assertTrue(walked.get("error").toString().contains("timed out after 300 ms"));
        }
    }

    // ---- helpers --------------------------------------------------------------------------

    private static EmailAccount account(String id, String protocol, int receivePort) {
        return new EmailAccount(id, "127.0.0.1", String.valueOf(mail.getSmtp().getPort()), "dhub@localhost", "dhub", "secret",
                false, false, protocol, "127.0.0.1", String.valueOf(receivePort), false);
    }

    private static FlowGraph email(String profileId, String subject, List<Object> attachments) {
        FlowGraph graph = new FlowGraph();
        Tile send = add(graph, "web.email");
        set(graph, send, "profileId", ValueType.STRING, profileId);
        set(graph, send, "recipient", ValueType.STRING, "dhub@localhost");
        set(graph, send, "subject", ValueType.STRING, subject);
        set(graph, send, "text", ValueType.STRING, "Body of " + subject);
        if (attachments != null) {
            set(graph, send, "attachments", ValueType.LIST, attachments);
        }
        return graph;
    }

    private static Map<String, Object> run(FlowGraph graph) {
        return run(graph, graph.getTiles().get(0));
    }

    private static Tile snmpTile(FlowGraph graph, String typeId, String oid) {
        Tile tile = add(graph, typeId);
        set(graph, tile, "oid", ValueType.STRING, oid);
        return tile;
    }

    static Tile add(FlowGraph graph, String typeId) {
        return graph.addTile(REGISTRY.findTile(typeId), 0, 0);
    }

    static void set(FlowGraph graph, Tile tile, String portId, ValueType type, Object value) {
        for (Port port : tile.getDefinition().getInputPorts()) {
            if (port.getId().equals(portId)) {
                graph.setValue(tile, port, new TypedValue(type, value));
                return;
            }
        }
        throw new IllegalArgumentException(portId);
    }

    /** Links every output to an output tile, steps the engine and returns what the tile's outputs held. */
    static Map<String, Object> run(FlowGraph graph, Tile tile) {
        for (Tile other : graph.getTiles().toArray(new Tile[0])) {
            if (!"flow.output".equals(other.getDefinition().getId())) {
                for (Port port : other.getDefinition().getOutputPorts()) {
                    Tile sink = add(graph, "flow.output");
                    graph.connect(other, port, sink, sink.getDefinition().getInputPorts().get(0));
                }
            }
        }
        Map<String, Map<String, Object>> seen = new LinkedHashMap<>();
        for (int i = 0; i < 3; i++) {
            graph.step();
            for (Tile other : graph.getTiles()) {
                for (Port port : other.getDefinition().getOutputPorts()) {
                    TypedValue value = graph.getPlanRunner().getValue(new PortKey(other, port));
                    if (value != null) {
                        seen.computeIfAbsent(other.getUid(), ignored -> new LinkedHashMap<>()).put(port.getId(), value.getValue());
                    }
                }
            }
        }
        lastRun = seen;
        return capture(tile);
    }

    /** What another tile of the graph last run gave. */
    static Map<String, Object> capture(Tile tile) {
        return lastRun.getOrDefault(tile.getUid(), Map.of());
    }

    static boolean hasMessage(FlowGraph graph, String text) {
        return graph.getMessages().stream().anyMatch(message -> message.text().contains(text));
    }

    private static void serve(String path, String type, String body) {
        http.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /** A minimal SNMP v2c agent: answers GET and GETNEXT for community "public" from a fixed tree. */
    private static final class TestAgent implements CommandResponder {
        private final TreeMap<OID, Variable> mib;

        TestAgent(TreeMap<OID, Variable> mib) {
            this.mib = mib;
        }

        @Override
        public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
            PDU request = event.getPDU();
            if (request == null || !"public".equals(new String(event.getSecurityName(), StandardCharsets.UTF_8))) {
                return;
            }
            PDU response = new PDU();
            response.setType(PDU.RESPONSE);
            response.setRequestID(request.getRequestID());
            for (VariableBinding binding : request.getVariableBindings()) {
                if (request.getType() == PDU.GETNEXT) {
                    Map.Entry<OID, Variable> next = mib.higherEntry(binding.getOid());
                    response.add(next == null ? new VariableBinding(binding.getOid(), Null.endOfMibView) : new VariableBinding(next.getKey(), next.getValue()));
                } else {
                    Variable value = mib.get(binding.getOid());
                    response.add(new VariableBinding(binding.getOid(), value == null ? Null.noSuchObject : value));
                }
            }
            try {
                event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                        event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                        event.getStateReference(), new StatusInformation());
            } catch (MessageException exception) {
                throw new IllegalStateException(exception);
            }
            event.setProcessed(true);
        }
    }
}
