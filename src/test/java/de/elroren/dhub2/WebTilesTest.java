/*
 * Runs the mail, web page, feed and SNMP tiles through the engine against loopback peers that
 * start once for the class. startPeers brings up a GreenMail server for SMTP, IMAP and POP3, a JDK
 * HttpServer serving fixed page and feed bodies, and a small snmp4j agent answering from a fixed
 * OID tree. It also points user.home at a temp folder; stopPeers stops the peers and restores
 * user.home. Each test builds TileTestGraph graphs whose tiles get stored input values, runs them
 * and reads outputs directly or through watch keys. Mail tests store a profile built by account()
 * and send through email(). SNMP tests reach the agent by host and port or through a saved
 * profile.
 */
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
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Web tiles run through the engine against mail, HTTP and SNMP peers on 127.0.0.1. */
class WebTilesTest {
    /**
     * The story div holds more text than the aside, so the content tile is expected to pick it.
     * The page reader should report the title, the description meta, both headings and the nav
     * link made absolute against base.
     */
    private static final String PAGE = "<html><head><title>Test Page</title><meta name=\"description\" content=\"A served page\"></head>"
            + "<body><nav><a href=\"/home\">Home</a></nav><h1>Welcome</h1><div class=\"aside\"><p>Short aside.</p></div>"
            + "<div class=\"story\"><h2>Story</h2><p>The first paragraph of the story.</p><p>The second paragraph, longer than the aside.</p></div>"
            + "<footer>Footer text</footer></body></html>";
    /**
     * Carries a DOCTYPE, so the feed reader must parse documents that declare one.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><!DOCTYPE rss><rss version=\"2.0\"><channel><title>News</title><link>http://news.test/</link>"
            + "<description>Local news</description><item><title>First</title><link>http://news.test/1</link><description>One</description></item>"
            + "<item><title>Second</title><link>http://news.test/2</link><description>Two</description></item></channel></rss>";
    /**
     * The self link comes first, yet the expected feed link is the plain one, so the reader skips
     * rel self. updated is expected back as the entry's date text.
     */
    private static final String ATOM = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Blog</title>"
            + "<link rel=\"self\" href=\"http://blog.test/atom\"/><link href=\"http://blog.test/\"/>"
            + "<entry><title>Post</title><link href=\"http://blog.test/post\"/><summary>Hello</summary><updated>2026-01-02T03:04:05Z</updated></entry></feed>";

    /**
     * Set once in startPeers and shared by all tests and helpers.
     */
    private static Path home;
    private static String userHome;
    private static GreenMail mail;
    private static HttpServer http;
    private static String base;
    private static Snmp agent;
    private static int agentPort;

    @BeforeAll
    static void startPeers() throws IOException {
        home = Files.createTempDirectory("dhub-web");
        // userHome keeps the old user.home value so stopPeers can restore it.
        userHome = System.getProperty("user.home");
        // From here on, anything in this JVM resolved from user.home lands in the temp folder,
        // until stopPeers restores it.
        System.setProperty("user.home", home.toString());

        // dynamicPort lets each of the three servers bind a free port rather than the given
        // number. Tests read the real ports from getSmtp, getImap and getPop3.
        mail = new GreenMail(new ServerSetup[] {new ServerSetup(3025, "127.0.0.1", "smtp").dynamicPort(),
                new ServerSetup(3143, "127.0.0.1", "imap").dynamicPort(), new ServerSetup(3110, "127.0.0.1", "pop3").dynamicPort()});
        mail.start();
        // One mailbox user; account() repeats the same login and password for both sending and
        // receiving.
        mail.setUser("dhub@localhost", "dhub", "secret");

        // Port 0 picks a free port, which is read back into base once the server runs; backlog 0
        // means the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/page.html", "text/html", PAGE);
        serve("/news.rss", "application/rss+xml", RSS);
        serve("/blog.atom", "application/atom+xml", ATOM);
        serve("/notes.xml", "application/xml", "<?xml version=\"1.0\"?><notes><note>Hi</note></notes>");
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();

        // A TreeMap keeps OIDs in order, which GETNEXT relies on. Four entries lie under the
        // subtree the walks start from and the fifth lies outside it, so a full walk yields 4
        // entries.
        TreeMap<OID, Variable> mib = new TreeMap<>();
        mib.put(new OID("1.3.6.1.2.1.1.1.0"), new OctetString("DHub test agent"));
        mib.put(new OID("1.3.6.1.2.1.1.3.0"), new TimeTicks(4242));
        mib.put(new OID("1.3.6.1.2.1.1.5.0"), new OctetString("test-agent"));
        mib.put(new OID("1.3.6.1.2.1.1.6.0"), new OctetString("lab"));
        mib.put(new OID("1.3.6.1.2.1.2.1.0"), new Integer32(2));
        // UDP port 0 picks a free port, which is read back after listen.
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
        // The server is shared by all tests, so mailboxes are emptied to make message counts start
        // at zero.
        mail.purgeEmailFromAllMailboxes();
        EmailProfileStore.getInstance().save(account("work", "IMAP", mail.getImap().getPort()));
        Path attachment = Files.writeString(home.resolve("report.txt"), "attached text");

        // Each mail is sent from its own graph; only the first carries an attachment, given as a
        // FILE value in a list.
        TileTestGraph first = new TileTestGraph();
        Tile firstMail = email(first, "work", "First mail", List.of(new TypedValue(ValueType.FILE, attachment.toString())));
        first.run();
        TileTestGraph second = new TileTestGraph();
        Tile secondMail = email(second, "work", "Second mail", null);
        second.run();
        assertEquals(true, first.value(firstMail, "success"));
        assertEquals(true, second.value(secondMail, "success"));
        // Waits up to 5 seconds for both mails to arrive.
        assertTrue(mail.waitForIncomingEmail(5000, 2));

        TileTestGraph net = new TileTestGraph();
        // Only the profile id is stored. success is an optional output, so it is read through a
        // watch key.
        Tile receive = net.add("web.email-receive", "profileId", ValueType.STRING, "work");
        PortKey success = net.watch(receive, "success");
        net.run();
        assertEquals(true, net.value(success));
        List<?> messages = (List<?>) net.value(receive, "messages");
        assertEquals(2, messages.size());
        // Messages come newest first, so index 0 is the second mail sent.
        Map<?, ?> newest = (Map<?, ?>) messages.get(0);
        Map<?, ?> oldest = (Map<?, ?>) messages.get(1);
        assertEquals("Second mail", newest.get("subject"));
        assertEquals("dhub@localhost", newest.get("from"));
        // Trimmed, since the received body may carry line breaks around the sent text.
        assertEquals("Body of Second mail", newest.get("text").toString().trim());
        assertEquals(List.of(), newest.get("attachments"));
        assertEquals("First mail", oldest.get("subject"));
        // Attachments are listed by file name only, without the folder.
        assertEquals(List.of("report.txt"), oldest.get("attachments"));

        // The store keeps its profiles encrypted in the profiles folder.
        String stored = Files.readString(DhubPaths.getProfileFile("email-profiles.dat"));
        // The profile file starts with v2: and holds no clear-text password.
        assertTrue(stored.startsWith("v2:"));
        assertFalse(stored.contains("secret"));
        // A key that cannot be read leaves the stored profiles as they are and says why.
        Path key = DhubPaths.getProfileFile("email-profiles.key");
        // Replacing the key file with a folder makes the key unreadable. The next save must then
        // leave the profile file byte for byte as it was and set getLastError.
        Files.delete(key);
        Files.createDirectory(key);
        EmailProfileStore.getInstance().save(account("other", "IMAP", 1));
        assertEquals(stored, Files.readString(DhubPaths.getProfileFile("email-profiles.dat")));
        assertFalse(EmailProfileStore.getInstance().getLastError().isBlank());
    }

    @Test
    void receivesPerProfileProtocolAndRefusesUnknownProfile() throws Exception {
        mail.purgeEmailFromAllMailboxes();
        // Same mailbox, now reached through POP3 under a new profile id.
        EmailProfileStore.getInstance().save(account("pop", "POP3", mail.getPop3().getPort()));
        TileTestGraph sending = new TileTestGraph();
        email(sending, "pop", "Via POP3", null);
        sending.run();
        assertTrue(mail.waitForIncomingEmail(5000, 1));

        TileTestGraph net = new TileTestGraph();
        // Asks for profile POP although pop was stored, so email profile lookup ignores case;
        // count limits the result to one message.
        Tile receive = net.add("web.email-receive", "profileId", ValueType.STRING, "POP", "count", ValueType.NUMBER, 1L);
        PortKey success = net.watch(receive, "success");
        Tile received = net.add("flow.output");
        // messages is linked here, so its value is read on the output tile's input rather than on
        // receive's own output.
        net.link(receive, "messages", received, "value");
        net.run();
        assertEquals(true, net.value(success));
        List<?> messages = (List<?>) net.in(received, "value").getValue();
        assertEquals(1, messages.size());
        assertEquals("Via POP3", ((Map<?, ?>) messages.get(0)).get("subject"));
        // With no new input the tile does not ask the server again on later passes.
        assertNull(net.out(receive, "messages"));

        // A missing profile gives success false and an error message naming the id.
        TileTestGraph unknown = new TileTestGraph();
        Tile lost = email(unknown, "nobody", "Lost", null);
        unknown.run();
        assertEquals(false, unknown.value(lost, "success"));
        assertTrue(unknown.hasMessage(lost, Severity.ERROR, "Email profile not found: nobody"));
    }

    @Test
    void readsServedPageAndItsContentArea() {
        TileTestGraph net = new TileTestGraph();
        // Both tiles fetch the same page in one graph.
        Tile reader = net.add("web.site-reader", "url", ValueType.STRING, base + "/page.html");
        Tile content = net.add("web.site-content", "url", ValueType.STRING, base + "/page.html");
        net.run();
        Map<?, ?> page = (Map<?, ?>) net.value(reader, "content");
        Map<?, ?> area = (Map<?, ?>) net.value(content, "content");

        // Numbers come back as Long: status 200 here, and the heading levels below.
        assertEquals(200L, page.get("status"));
        assertEquals("Test Page", page.get("title"));
        assertEquals(Map.of("description", "A served page"), page.get("meta"));
        assertEquals(List.of(Map.of("level", 1L, "text", "Welcome"), Map.of("level", 2L, "text", "Story")), page.get("headings"));
        // The relative nav href comes back made absolute against base.
        assertEquals(List.of(Map.of("text", "Home", "href", base + "/home")), page.get("links"));
        assertTrue(page.get("text").toString().contains("Footer text"));

        assertEquals("Test Page", area.get("title"));
        assertTrue(area.get("html").toString().startsWith("<div class=\"story\">"));
        // The area's text joins the story div's heading and paragraphs with single spaces.
        assertEquals("Story The first paragraph of the story. The second paragraph, longer than the aside.", area.get("text"));
    }

    @Test
    void readsServedFeedWithTwoItems() {
        TileTestGraph net = new TileTestGraph();
        Tile rss = net.add("web.rss-reader", "url", ValueType.STRING, base + "/news.rss");
        net.run();
        // The feed map carries the channel title and link, plus one map per item in document
        // order.
        Map<?, ?> feed = (Map<?, ?>) net.value(rss, "feed");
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
        TileTestGraph net = new TileTestGraph();
        Tile atom = net.add("web.rss-reader", "url", ValueType.STRING, base + "/blog.atom");
        // A served XML document that is no feed: its feed output stays null and an error message
        // names its root element.
        Tile page = net.add("web.rss-reader", "url", ValueType.STRING, base + "/notes.xml");
        net.run();
        Map<?, ?> feed = (Map<?, ?>) net.value(atom, "feed");
        assertEquals("http://blog.test/", feed.get("link"));
        Map<?, ?> entry = (Map<?, ?>) ((List<?>) feed.get("items")).get(0);
        assertEquals("http://blog.test/post", entry.get("link"));
        assertEquals("Hello", entry.get("description"));
        // updated is passed through as text, not reformatted.
        assertEquals("2026-01-02T03:04:05Z", entry.get("date"));

        assertNull(net.value(page, "feed"));
        assertTrue(net.hasMessage(page, Severity.ERROR, "not an RSS or Atom feed (root element notes)"));
    }

    @Test
    void getsAndWalksSystemValuesWithInputs() {
        TileTestGraph net = new TileTestGraph();
        // Host, port and community are given directly; the agent answers only the community
        // public.
        Tile get = net.add("web.snmp-get", "oid", ValueType.STRING, "1.3.6.1.2.1.1.5.0", "host", ValueType.STRING, "127.0.0.1",
                "port", ValueType.NUMBER, (long) agentPort, "community", ValueType.STRING, "public");
        // value, type and success are optional outputs, so they are watched.
        PortKey value = net.watch(get, "value");
        PortKey type = net.watch(get, "type");
        PortKey success = net.watch(get, "success");
        // The OID starts with a dot, which the walk accepts, as the entries below show.
        Tile walk = net.add("web.snmp-walk", "oid", ValueType.STRING, ".1.3.6.1.2.1.1", "host", ValueType.STRING, "127.0.0.1",
                "port", ValueType.NUMBER, (long) agentPort);
        PortKey count = net.watch(walk, "count");
        net.run();

        assertEquals("test-agent", net.value(value));
        assertEquals("OCTET STRING", net.value(type));
        assertEquals(true, net.value(success));
        // result bundles oid, value, type and success in one map.
        assertEquals(Map.of("oid", "1.3.6.1.2.1.1.5.0", "value", "test-agent", "type", "OCTET STRING", "success", true), net.value(get, "result"));
        assertEquals(4L, net.value(count));
        List<?> entries = (List<?>) net.value(walk, "entries");
        // Entry 1 is the TimeTicks value, returned as Long 4242 with type TimeTicks. Entry 3 is
        // the last entry inside the walked subtree.
        assertEquals(Map.of("oid", "1.3.6.1.2.1.1.3.0", "value", 4242L, "type", "TimeTicks"), entries.get(1));
        assertEquals("1.3.6.1.2.1.1.6.0", ((Map<?, ?>) entries.get(3)).get("oid"));
    }

    @Test
    void getsAndWalksThroughSavedProfileWhosePresetNameFillsTheOids() throws IOException {
        // Saved with an empty OID list, yet a lookup with spaces and lower case still finds it.
        // Its OIDs are filled from the preset matching its name, which the saved JSON also shows.
        ProfileStore.getInstance().save(new SnmpProfile("Home-NAS", "127.0.0.1", String.valueOf(agentPort), "public", "2000", List.of()));
        SnmpProfile saved = ProfileStore.getInstance().findById(" home-nas ");
        assertEquals(SnmpPresets.synologyNasOids().size(), saved.getOids().size());
        assertTrue(Files.readString(DhubPaths.getProfileFile("snmp-profiles.json")).contains("Synology Temperature"));

        TileTestGraph net = new TileTestGraph();
        // The OID is given by its label and resolved through the profile's OID list.
        Tile get = net.add("web.snmp-get", "oid", ValueType.STRING, "System Name", "profileId", ValueType.STRING, "home-nas");
        PortKey value = net.watch(get, "value");
        // maxEntries 2 cuts the walk after two entries; the first of them is the agent's
        // description.
        Tile walk = net.add("web.snmp-walk", "oid", ValueType.STRING, "1.3.6.1.2.1.1", "profileId", ValueType.STRING, "home-nas",
                "maxEntries", ValueType.NUMBER, 2L);
        PortKey count = net.watch(walk, "count");
        net.run();
        assertEquals("test-agent", net.value(value));
        assertEquals(2L, net.value(count));
        assertEquals("DHub test agent", ((Map<?, ?>) ((List<?>) net.value(walk, "entries")).get(0)).get("value"));
    }

    @Test
    void snmpReportsUnknownProfileAndSilentAgent() throws IOException {
        TileTestGraph net = new TileTestGraph();
        // An unknown profile gives success false and an error text naming the id.
        Tile unknown = net.add("web.snmp-get", "oid", ValueType.STRING, "1.3.6.1.2.1.1.5.0", "profileId", ValueType.STRING, "missing");
        PortKey success = net.watch(unknown, "success");
        PortKey error = net.watch(unknown, "error");
        net.run();
        assertEquals(false, net.value(success));
        assertEquals("SNMP profile not found: missing", net.value(error));

        // A bound socket that never answers: with a 300 ms timeout, the walk fails with empty
        // entries and an error naming the timeout. The socket stays open until the block ends, so
        // the port stays taken.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            TileTestGraph timeoutGraph = new TileTestGraph();
            Tile walk = timeoutGraph.add("web.snmp-walk", "oid", ValueType.STRING, "1.3.6.1.2.1.1", "host", ValueType.STRING, "127.0.0.1",
                    "port", ValueType.NUMBER, (long) silent.getLocalPort(), "timeout", ValueType.NUMBER, 300L);
            PortKey walkSuccess = timeoutGraph.watch(walk, "success");
            PortKey walkError = timeoutGraph.watch(walk, "error");
            timeoutGraph.run();
            assertEquals(false, timeoutGraph.value(walkSuccess));
            assertEquals(List.of(), timeoutGraph.value(walk, "entries"));
            assertTrue(timeoutGraph.value(walkError).toString().contains("timed out after 300 ms"));
        }
    }

    /**
     * Sends through the running SMTP port. protocol and receivePort choose the receive server, so
     * IMAP goes with the IMAP port and POP3 with the POP3 port.
     */
    private static EmailAccount account(String id, String protocol, int receivePort) {
        return new EmailAccount(id, "127.0.0.1", String.valueOf(mail.getSmtp().getPort()), "dhub@localhost", "dhub", "secret",
                false, false, protocol, "127.0.0.1", String.valueOf(receivePort), false);
    }

    /**
     * The body is Body of plus the subject, which the receive test compares; attachments are
     * stored only when given.
     */
    private static Tile email(TileTestGraph net, String profileId, String subject, List<Object> attachments) {
        Tile send = net.add("web.email", "profileId", ValueType.STRING, profileId, "recipient", ValueType.STRING, "dhub@localhost",
                "subject", ValueType.STRING, subject, "text", ValueType.STRING, "Body of " + subject);
        if (attachments != null) {
            net.set(send, "attachments", ValueType.LIST, attachments);
        }
        return send;
    }

    private static void serve(String path, String type, String body) {
        // Each context answers any request with status 200, the given content type and the fixed
        // body with its exact length.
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
            // Requests without a PDU or with another community get no answer at all.
            if (request == null || !"public".equals(new String(event.getSecurityName(), StandardCharsets.UTF_8))) {
                return;
            }
            PDU response = new PDU();
            // The response is a RESPONSE carrying the request's id, so the client can match it to
            // its request.
            response.setType(PDU.RESPONSE);
            response.setRequestID(request.getRequestID());
            for (VariableBinding binding : request.getVariableBindings()) {
                // GETNEXT answers with the next OID in tree order, or with endOfMibView past the
                // last one, which ends a walk. Any other request type gets an exact lookup, with
                // noSuchObject for unknown OIDs.
                if (request.getType() == PDU.GETNEXT) {
                    Map.Entry<OID, Variable> next = mib.higherEntry(binding.getOid());
                    response.add(next == null ? new VariableBinding(binding.getOid(), Null.endOfMibView) : new VariableBinding(next.getKey(), next.getValue()));
                } else {
                    Variable value = mib.get(binding.getOid());
                    response.add(new VariableBinding(binding.getOid(), value == null ? Null.noSuchObject : value));
                }
            }
            try {
                // Sent back through the dispatcher with the request's security fields. A send
                // failure is rethrown unchecked, since processPdu declares no checked exceptions.
                event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                        event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                        event.getStateReference(), new StatusInformation());
            } catch (MessageException exception) {
                throw new IllegalStateException(exception);
            }
            // Marks the request as handled.
            event.setProcessed(true);
        }
    }
}
