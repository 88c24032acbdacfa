/*
 * Implements the network tiles: sending and receiving email through Jakarta Mail with a stored
 * email profile, reading RSS and Atom feeds with the JDK HTTP client and a DOM parser, reading web
 * pages with jsoup, and SNMP v2c get and walk with SNMP4J. register maps tile ids to these
 * methods. Each reads its inputs from the ExecutionContext, makes blocking network calls bounded
 * by timeouts and writes map, list or scalar outputs to the running tile. Failures are logged as
 * errors. The email and SNMP tiles then still write a success flag of false, while the feed and
 * page tiles write no output. Only Receive Email keeps state between runs: its last poll time,
 * stored in the tile's properties.
 */
package de.elroren.dhub2;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.CommunityTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Behaviours of the tiles TileRegistry registers in its registerWebTiles.
 */
final class WebTiles {
    /**
     * Used for the HTTP connect and request timeouts, for jsoup's timeout, and for the mail
     * connect and read timeouts.
     */
    private static final int HTTP_TIMEOUT_MS = 30_000;
    /**
     * Receive Email has only optional inputs, so the engine runs it on every pass; without a new
     * input it asks the server again only after this interval.
     */
    private static final long POLL_INTERVAL_MS = 60_000;
    /**
     * Default for Receive Email's count input when it is not a number.
     */
    private static final long DEFAULT_MESSAGE_COUNT = 10;
    /**
     * Default cap on the number of entries an SNMP walk collects when maxEntries is not a number.
     */
    private static final long DEFAULT_WALK_ENTRIES = 1000;

    private WebTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
        nodes.put("web.email", WebTiles::sendEmail);
        nodes.put("web.email-receive", WebTiles::receiveEmail);
        nodes.put("web.rss-reader", WebTiles::readFeed);
        nodes.put("web.site-reader", WebTiles::readSite);
        nodes.put("web.site-content", WebTiles::readSiteContent);
        nodes.put("web.snmp-get", context -> snmp(context, false));
        nodes.put("web.snmp-walk", context -> snmp(context, true));
    }

    private static void sendEmail(ExecutionContext context) {
        // findAccount has already logged a missing profile; no message is built then, and success
        // stays false.
        EmailAccount account = findAccount(context);
        boolean success = false;
        if (account != null) {
            try {
                // With SSL the smtps transport is used directly. Otherwise plain smtp is used,
                // which the STARTTLS property below may upgrade.
                String protocol = account.isSsl() ? "smtps" : "smtp";
                Properties properties = mailProperties(protocol);
                properties.put("mail.smtp.starttls.enable", String.valueOf(account.isStartTls()));
                Session session = Session.getInstance(properties);
                MimeMessage message = new MimeMessage(session);
                // The sender is the profile's from address, or the login user when that is blank.
                message.setFrom(new InternetAddress(account.getFrom().isBlank() ? account.getUser() : account.getFrom()));
                // InternetAddress.parse accepts a comma-separated list, so several recipients can
                // be given in one text.
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(TextTiles.text(context, "recipient").trim()));
                message.setSubject(TextTiles.text(context, "subject").trim(), "UTF-8");
                String body = TextTiles.text(context, "text");
                // A missing port, or a value that is not a List, means no attachments.
                List<?> attachments = context.getInput("attachments") != null
                        && context.getInput("attachments").getValue() instanceof List<?> list ? list : List.of();
                // Without attachments the message is a single UTF-8 text body. With them, a
                // multipart holds the text first and then one part per file.
                if (attachments.isEmpty()) {
                    message.setText(body, "UTF-8");
                } else {
                    MimeMultipart parts = new MimeMultipart();
                    MimeBodyPart textPart = new MimeBodyPart();
                    textPart.setText(body, "UTF-8");
                    parts.addBodyPart(textPart);
                    for (Object attachment : attachments) {
                        MimeBodyPart filePart = new MimeBodyPart();
                        // Each list item goes through FileSystemTiles.raw and is then used as a
                        // file path. If the file cannot be read, attachFile throws IOException and
                        // the whole send is abandoned.
                        filePart.attachFile(new File(String.valueOf(FileSystemTiles.raw(attachment))));
                        parts.addBodyPart(filePart);
                    }
                    message.setContent(parts);
                }
                // saveChanges updates the message headers to match the content before it is sent.
                message.saveChanges();
                try (Transport transport = session.getTransport(protocol)) {
                    // The port falls back by mode: 465 for SSL, 587 for STARTTLS, otherwise 25.
                    // The fallback also applies when the profile's port is blank or not a number.
                    // A blank user or password is passed as null.
                    transport.connect(account.getHost(), toInt(account.getPort(), account.isSsl() ? 465 : account.isStartTls() ? 587 : 25),
                            blankToNull(account.getUser()), blankToNull(account.getPassword()));
                    // getAllRecipients returns the TO addresses set above.
                    transport.sendMessage(message, message.getAllRecipients());
                }
                success = true;
            } catch (MessagingException | IOException exception) {
                context.logMessage(Severity.ERROR, "Email not sent: " + exception.getMessage());
            }
        }
        // Written on every path; true only after the transport has sent the message.
        context.setOutput(context.getTile(), "success", new TypedValue(ValueType.BOOLEAN, success));
    }

    private static void receiveEmail(ExecutionContext context) {
        long now = System.currentTimeMillis();
        // With no new input and a previous poll less than POLL_INTERVAL_MS ago, the tile returns
        // without connecting or writing outputs; e.g. a pass 20 000 ms after the last poll does
        // nothing.
        if (context.findFirstInput() == null && context.getProperty("lastPoll") instanceof Long lastPoll
                && now - lastPoll < POLL_INTERVAL_MS) {
            return;
        }
        // The poll time is stored before connecting, so a failed attempt also waits out the
        // interval before the next one.
        context.setProperty("lastPoll", now);
        EmailAccount account = findAccount(context);
        List<Object> messages = new ArrayList<>();
        boolean success = false;
        if (account != null) {
            boolean pop3 = "POP3".equals(account.getReceiveProtocol());
            // Example: IMAP with SSL gives "imaps" and port 993; POP3 without SSL gives "pop3" and
            // port 110.
            String protocol = (pop3 ? "pop3" : "imap") + (account.isReceiveSsl() ? "s" : "");
            int defaultPort = pop3 ? (account.isReceiveSsl() ? 995 : 110) : (account.isReceiveSsl() ? 993 : 143);
            // A blank receive host falls back to the sending host.
            String host = account.getReceiveHost().isBlank() ? account.getHost() : account.getReceiveHost();
            String folderName = TextTiles.text(context, "folder").trim().isEmpty() ? "INBOX" : TextTiles.text(context, "folder").trim();
            long count = number(context, "count", DEFAULT_MESSAGE_COUNT);
            // Only a Boolean TRUE limits the result to unseen messages.
            boolean unseenOnly = context.getInput("unseenOnly") != null && Boolean.TRUE.equals(context.getInput("unseenOnly").getValue());
            try (Store store = Session.getInstance(mailProperties(protocol)).getStore(protocol)) {
                store.connect(host, toInt(account.getReceivePort(), defaultPort), account.getUser(), account.getPassword());
                Folder folder = store.getFolder(folderName);
                // Read-write, so reading a message marks it seen as a mail client does.
                folder.open(Folder.READ_WRITE);
                try {
                    Message[] all = folder.getMessages();
                    // Newest first, up to count messages.
                    for (int i = all.length - 1; i >= 0 && messages.size() < count; i--) {
                        // With unseenOnly, the scan skips seen messages and continues until count
                        // unseen ones are found or the folder runs out.
                        if (!unseenOnly || !all[i].isSet(Flags.Flag.SEEN)) {
                            messages.add(messageMap(all[i]));
                        }
                    }
                } finally {
                    // close(false) closes the folder without expunging. It runs in finally, so it
                    // also runs when reading messages fails.
                    folder.close(false);
                }
                success = true;
            } catch (MessagingException | IOException exception) {
                context.logMessage(Severity.ERROR, "Email not received: " + exception.getMessage());
            }
        }
        // Also written on failure, as an empty list with success false.
        context.setOutput(context.getTile(), "messages", new TypedValue(ValueType.LIST, messages));
        context.setOutput(context.getTile(), "success", new TypedValue(ValueType.BOOLEAN, success));
    }

    private static EmailAccount findAccount(ExecutionContext context) {
        // A blank profileId selects the first stored profile; otherwise the profile with that id
        // is looked up. When none matches, an error is logged and null returned.
        String id = TextTiles.text(context, "profileId").trim();
        EmailProfileStore store = EmailProfileStore.getInstance();
        EmailAccount account = id.isEmpty() ? store.getFirst() : store.getProfile(id);
        if (account == null) {
            context.logMessage(Severity.ERROR, id.isEmpty() ? "No email profile is stored." : "Email profile not found: " + id);
        }
        return account;
    }

    private static Properties mailProperties(String protocol) {
        Properties properties = new Properties();
        // The connect and read timeouts are keyed by the protocol name, e.g. mail.imaps.timeout,
        // because Jakarta Mail reads properties for the protocol in use.
        properties.put("mail." + protocol + ".connectiontimeout", String.valueOf(HTTP_TIMEOUT_MS));
        properties.put("mail." + protocol + ".timeout", String.valueOf(HTTP_TIMEOUT_MS));
        return properties;
    }

    private static LinkedHashMap<String, Object> messageMap(Message message) throws MessagingException, IOException {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        values.put("from", addresses(message.getFrom()));
        values.put("to", addresses(message.getRecipients(Message.RecipientType.TO)));
        values.put("subject", message.getSubject() == null ? "" : message.getSubject());
        // The sent date is rendered in the system time zone as an ISO local date-time without
        // offset; a missing date gives empty text.
        values.put("date", message.getSentDate() == null ? ""
                : message.getSentDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().toString());
        StringBuilder text = new StringBuilder();
        List<Object> attachments = new ArrayList<>();
        collectParts(message, text, attachments);
        values.put("text", text.toString());
        values.put("attachments", attachments);
        return values;
    }

    /** The first plain-text part is the text; every part with a file name is an attachment. */
    private static void collectParts(Part part, StringBuilder text, List<Object> attachments) throws MessagingException, IOException {
        // A part with a file name is recorded by name only and is not descended into, even when it
        // is itself multipart.
        if (part.getFileName() != null) {
            attachments.add(part.getFileName());
        } else if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                collectParts(multipart.getBodyPart(i), text, attachments);
            }
        } else if (part.isMimeType("text/plain") && text.isEmpty()) {
            text.append(part.getContent());
        }
    }

    private static String addresses(jakarta.mail.Address[] addresses) {
        List<String> names = new ArrayList<>();
        // A null address array yields empty text. Internet addresses contribute only the bare
        // address, without the personal name.
        for (jakarta.mail.Address address : addresses == null ? new jakarta.mail.Address[0] : addresses) {
            names.add(address instanceof InternetAddress internet ? internet.getAddress() : address.toString());
        }
        return String.join(", ", names);
    }

    private static void readFeed(ExecutionContext context) {
        String url = TextTiles.text(context, "url").trim();
        try {
            // Redirects are followed, and both connecting and the whole request are limited to
            // HTTP_TIMEOUT_MS.
            HttpResponse<byte[]> response = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
                    .connectTimeout(Duration.ofMillis(HTTP_TIMEOUT_MS)).build()
                    .send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMillis(HTTP_TIMEOUT_MS)).GET().build(),
                            HttpResponse.BodyHandlers.ofByteArray());
            // Statuses of 400 and above become an IOException so they are logged like any other
            // failure.
            if (response.statusCode() >= 400) {
                throw new IOException("HTTP status " + response.statusCode());
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed because getLocalName returns null without it, and
            // every lookup below matches by local name; e.g. rdf:RDF is recognised as RDF.
            factory.setNamespaceAware(true);
            org.w3c.dom.Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response.body())).getDocumentElement();
            context.setOutput(context.getTile(), "feed", new TypedValue(ValueType.MAP, feedMap(root)));
        } catch (InterruptedException exception) {
            // Sets the thread's interrupt flag again after the interruption ended send, so callers
            // up the stack still see it.
            Thread.currentThread().interrupt();
            context.logMessage(Severity.ERROR, "Feed not read: interrupted");
        } catch (Exception exception) {
            context.logMessage(Severity.ERROR, "Feed not read from " + url + ": " + exception.getMessage());
        }
    }

    /** RSS 2.0 (rss/channel/item), RSS 1.0 (rdf:RDF with channel and item) and Atom (feed/entry). */
    private static LinkedHashMap<String, Object> feedMap(org.w3c.dom.Element root) throws IOException {
        String kind = root.getLocalName();
        boolean atom = "feed".equals(kind);
        org.w3c.dom.Element channel = atom ? root : child(root, "channel");
        // An Atom root serves as its own channel. For RSS, a root without a channel child fails
        // here as well.
        if (!atom && !"rss".equals(kind) && !"RDF".equals(kind) || channel == null) {
            throw new IOException("not an RSS or Atom feed (root element " + root.getNodeName() + ")");
        }
        LinkedHashMap<String, Object> feed = new LinkedHashMap<>();
        // Both RSS versions report the type rss.
        feed.put("type", atom ? "atom" : "rss");
        feed.put("title", childText(channel, "title"));
        feed.put("link", link(channel));
        feed.put("description", childText(channel, atom ? "subtitle" : "description"));
        List<Object> items = new ArrayList<>();
        // RSS 1.0 places its item elements beside channel under the root, while RSS 2.0 nests them
        // inside channel.
        org.w3c.dom.Element itemParent = "RDF".equals(kind) ? root : channel;
        for (Node node = itemParent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof org.w3c.dom.Element element && (atom ? "entry" : "item").equals(element.getLocalName())) {
                LinkedHashMap<String, Object> item = new LinkedHashMap<>();
                item.put("title", childText(element, "title"));
                item.put("link", link(element));
                item.put("description", atom ? firstNonBlank(childText(element, "summary"), childText(element, "content"))
                        : childText(element, "description"));
                // For RSS 1.0 the date comes from dc:date, matched by its local name date when
                // pubDate is absent.
                item.put("date", atom ? firstNonBlank(childText(element, "updated"), childText(element, "published"))
                        : firstNonBlank(childText(element, "pubDate"), childText(element, "date")));
                item.put("id", childText(element, atom ? "id" : "guid"));
                items.add(item);
            }
        }
        feed.put("items", items);
        return feed;
    }

    private static org.w3c.dom.Element child(org.w3c.dom.Element parent, String localName) {
        // Returns the first direct child element with that local name, ignoring namespaces, or
        // null. Deeper descendants are not searched.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof org.w3c.dom.Element element && localName.equals(element.getLocalName())) {
                return element;
            }
        }
        return null;
    }

    private static String childText(org.w3c.dom.Element parent, String localName) {
        org.w3c.dom.Element element = child(parent, localName);
        // A missing element gives empty text; found text is trimmed.
        return element == null ? "" : element.getTextContent().trim();
    }

    /** RSS has the link as text; Atom has it in the href of a link whose rel is alternate or absent. */
    private static String link(org.w3c.dom.Element parent) {
        // Links are checked in document order. A link without href returns its text at once, and
        // one with another rel, such as self, is skipped. E.g. an RSS 2.0 channel with atom:link
        // rel="self" before its plain link yields the plain link's text.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof org.w3c.dom.Element element && "link".equals(element.getLocalName())) {
                if (!element.hasAttribute("href")) {
                    return element.getTextContent().trim();
                }
                String rel = element.getAttribute("rel");
                if (rel.isEmpty() || "alternate".equals(rel)) {
                    return element.getAttribute("href");
                }
            }
        }
        return "";
    }

    private static void readSite(ExecutionContext context) {
        Connection.Response response = fetchPage(context);
        // fetchPage has already logged the failure, so no output is written.
        if (response == null) {
            return;
        }
        try {
            Document document = response.parse();
            LinkedHashMap<String, Object> page = new LinkedHashMap<>();
            page.put("url", response.url().toString());
            page.put("status", (long) response.statusCode());
            page.put("title", document.title());
            LinkedHashMap<String, Object> meta = new LinkedHashMap<>();
            for (Element element : document.select("meta[content]")) {
                // Entries are keyed by name or else property, as Open Graph tags use. A later tag
                // with the same key overwrites an earlier one, and tags with neither attribute are
                // skipped.
                String name = firstNonBlank(element.attr("name"), element.attr("property"));
                if (!name.isEmpty()) {
                    meta.put(name, element.attr("content"));
                }
            }
            page.put("meta", meta);
            List<Object> headings = new ArrayList<>();
            for (Element element : document.select("h1, h2, h3, h4, h5, h6")) {
                LinkedHashMap<String, Object> heading = new LinkedHashMap<>();
                // The level is the digit in the tag name, e.g. h3 gives 3.
                heading.put("level", (long) (element.tagName().charAt(1) - '0'));
                heading.put("text", element.text());
                headings.add(heading);
            }
            page.put("headings", headings);
            List<Object> links = new ArrayList<>();
            for (Element element : document.select("a[href]")) {
                LinkedHashMap<String, Object> link = new LinkedHashMap<>();
                link.put("text", element.text());
                // absUrl resolves relative links against the page URL; an href that cannot be
                // resolved gives empty text.
                link.put("href", element.absUrl("href"));
                links.add(link);
            }
            page.put("links", links);
            page.put("text", document.body() == null ? "" : document.body().text());
            context.setOutput(context.getTile(), "content", new TypedValue(ValueType.MAP, page));
        } catch (IOException exception) {
            context.logMessage(Severity.ERROR, "Page not read: " + exception.getMessage());
        }
    }

    /**
     * The content area is the first article, main or role=main element; else the element whose
     * own paragraphs hold the most text; else the body.
     */
    private static void readSiteContent(ExecutionContext context) {
        Connection.Response response = fetchPage(context);
        if (response == null) {
            return;
        }
        try {
            Document document = response.parse();
            // Scripts, styles and templates are removed first, so their text neither counts when
            // candidates are scored nor appears in the output.
            document.select("script, style, noscript, template").remove();
            Element area = document.selectFirst("article, main, [role=main]");
            if (area == null) {
                int best = 0;
                for (Element candidate : document.select("div, section, td")) {
                    // Only direct child paragraphs count, so an outer wrapper does not win on the
                    // text of nested blocks. E.g. a div whose own p elements hold 120 characters
                    // loses to a section holding 300.
                    int length = candidate.select("> p").text().length();
                    // Strictly greater keeps the earliest candidate on a tie, and a candidate with
                    // no paragraph text never wins.
                    if (length > best) {
                        best = length;
                        area = candidate;
                    }
                }
            }
            if (area == null) {
                area = document.body();
            }
            LinkedHashMap<String, Object> content = new LinkedHashMap<>();
            content.put("url", response.url().toString());
            content.put("title", document.title());
            content.put("html", area == null ? "" : area.outerHtml());
            content.put("text", area == null ? "" : area.text());
            context.setOutput(context.getTile(), "content", new TypedValue(ValueType.MAP, content));
        } catch (IOException exception) {
            context.logMessage(Severity.ERROR, "Page not read: " + exception.getMessage());
        }
    }

    private static Connection.Response fetchPage(ExecutionContext context) {
        String url = TextTiles.text(context, "url").trim();
        try {
            // jsoup's execute reports error statuses and unsupported content types as IOException,
            // and connect rejects a malformed URL with IllegalArgumentException. Both are logged,
            // and null is returned.
            return Jsoup.connect(url).timeout(HTTP_TIMEOUT_MS).execute();
        } catch (IOException | IllegalArgumentException exception) {
            context.logMessage(Severity.ERROR, "Page not read from " + url + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * SNMP v2c. Host, port, community and timeout come from the inputs, else from the profile,
     * else 161, "public" and 3000 ms. The oid may also name the label of one of the profile's
     * OID rows.
     */
    private static void snmp(ExecutionContext context, boolean walk) {
        String profileId = TextTiles.text(context, "profileId").trim();
        // A blank profileId uses an empty profile, so only the inputs and built-in defaults apply.
        // An unknown id ends in a failure.
        SnmpProfile profile = profileId.isEmpty() ? SnmpProfile.empty() : ProfileStore.getInstance().findById(profileId);
        String oidText = TextTiles.text(context, "oid").trim();
        if (profile == null) {
            snmpFailure(context, walk, oidText, "SNMP profile not found: " + profileId);
            return;
        }
        // A case-insensitive match on a row's label replaces the oid text with that row's OID;
        // without a match the text is used as the OID itself.
        for (SnmpOid row : profile.getOids()) {
            if (row.getLabel().equalsIgnoreCase(oidText)) {
                oidText = row.getOid();
                break;
            }
        }
        String host = firstNonBlank(TextTiles.text(context, "host").trim(), profile.getHost());
        // number accepts only numeric inputs, so a port given as text falls back to the profile's
        // port or 161.
        long port = number(context, "port", toInt(profile.getPort(), 161));
        String community = firstNonBlank(TextTiles.text(context, "community").trim(), profile.getCommunity(), "public");
        long timeout = number(context, "timeout", toInt(profile.getTimeoutMs(), 3000));
        if (host.isEmpty()) {
            snmpFailure(context, walk, oidText, "No SNMP host given.");
            return;
        }
        // Try-with-resources closes the session and its UDP transport on every path.
        try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
            // listen starts the transport receiving, which send needs in order to get replies.
            snmp.listen();
            CommunityTarget<UdpAddress> target = new CommunityTarget<>(new UdpAddress(InetAddress.getByName(host), (int) port),
                    new OctetString(community));
            target.setVersion(SnmpConstants.version2c);
            target.setTimeout(timeout);
            // With no retries, each request is a single attempt bounded by timeout milliseconds.
            target.setRetries(0);
            OID root = new OID(oidText.startsWith(".") ? oidText.substring(1) : oidText);
            if (!walk) {
                VariableBinding binding = request(snmp, target, PDU.GET, root);
                // Values such as noSuchObject or noSuchInstance arrive as exception variables with
                // no error status, so they are turned into failures here.
                if (binding.getVariable().isException()) {
                    throw new IOException(binding.getVariable() + " at " + root);
                }
                LinkedHashMap<String, Object> result = entry(binding);
                result.put("success", true);
                Object value = result.get("value");
                FileSystemTiles.output(context, "result", ValueType.MAP, result);
                // The value output is typed NUMBER only when entry produced a Long; otherwise it
                // is STRING.
                FileSystemTiles.output(context, "value", value instanceof Long ? ValueType.NUMBER : ValueType.STRING, value);
                FileSystemTiles.output(context, "type", ValueType.STRING, result.get("type"));
                FileSystemTiles.output(context, "success", ValueType.BOOLEAN, true);
                return;
            }
            long maxEntries = number(context, "maxEntries", DEFAULT_WALK_ENTRIES);
            List<Object> entries = new ArrayList<>();
            OID next = root;
            // maxEntries caps the collected entries; with the default, at most 1000 are kept.
            while (entries.size() < maxEntries) {
                VariableBinding binding = request(snmp, target, PDU.GETNEXT, next);
                // The walk ends at the end of the MIB view or at the first OID outside the subtree.
                if (binding.getVariable().isException() || !binding.getOid().startsWith(root) || binding.getOid().compareTo(next) <= 0) {
                    break;
                }
                entries.add(entry(binding));
                // Each GETNEXT continues from the last OID returned.
                next = binding.getOid();
            }
            FileSystemTiles.output(context, "entries", ValueType.LIST, entries);
            FileSystemTiles.output(context, "count", ValueType.NUMBER, (long) entries.size());
            FileSystemTiles.output(context, "success", ValueType.BOOLEAN, true);
        } catch (IOException | RuntimeException exception) {
            // Runtime errors are reported the same way as I/O errors. A null message falls back to
            // the exception's toString.
            snmpFailure(context, walk, oidText, exception.getMessage() == null ? exception.toString() : exception.getMessage());
        }
    }

    private static VariableBinding request(Snmp snmp, CommunityTarget<UdpAddress> target, int type, OID oid) throws IOException {
        PDU pdu = new PDU();
        pdu.setType(type);
        pdu.add(new VariableBinding(oid));
        // send blocks until a response arrives or the target's timeout passes; a null response
        // means no answer came.
        PDU response = snmp.send(pdu, target).getResponse();
        if (response == null) {
            throw new IOException("SNMP request to " + target.getAddress() + " timed out after " + target.getTimeout() + " ms.");
        }
        // A non-zero error status, or a reply with no bindings, is an error. Only the first
        // binding is used, since a single OID was requested.
        if (response.getErrorStatus() != PDU.noError || response.size() == 0) {
            throw new IOException("SNMP error: " + response.getErrorStatusText());
        }
        return response.get(0);
    }

    /** Counters, gauges, integers and time ticks become numbers; everything else text. */
    private static LinkedHashMap<String, Object> entry(VariableBinding binding) {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        values.put("oid", binding.getOid().toDottedString());
        Variable variable = binding.getVariable();
        values.put("value", variable instanceof Integer32 || variable instanceof UnsignedInteger32 || variable instanceof Counter64
                ? (Object) variable.toLong() : variable.toString());
        // type holds the SNMP syntax name of the variable, e.g. to tell a counter from a gauge
        // after both became numbers.
        values.put("type", variable.getSyntaxString());
        return values;
    }

    private static void snmpFailure(ExecutionContext context, boolean walk, String oid, String error) {
        context.logMessage(Severity.ERROR, error);
        // Failures still write outputs in the same shape as success: a walk gets an empty list and
        // a count of 0, and a get gets a result map with success false and the error. For a get,
        // value and type are not written.
        if (walk) {
            FileSystemTiles.output(context, "entries", ValueType.LIST, new ArrayList<>());
            FileSystemTiles.output(context, "count", ValueType.NUMBER, 0L);
        } else {
            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            result.put("oid", oid);
            result.put("success", false);
            result.put("error", error);
            FileSystemTiles.output(context, "result", ValueType.MAP, result);
        }
        FileSystemTiles.output(context, "success", ValueType.BOOLEAN, false);
        FileSystemTiles.output(context, "error", ValueType.STRING, error);
    }

    private static long number(ExecutionContext context, String port, long fallback) {
        TypedValue value = context.getInput(port);
        // Only Number values count; a missing port, a null value or text gives the fallback, and
        // decimals are truncated by longValue.
        return value != null && value.getValue() instanceof Number number ? number.longValue() : fallback;
    }

    private static int toInt(String text, int fallback) {
        try {
            // Blank or unparsable text, e.g. "abc", gives the fallback; surrounding spaces are
            // trimmed before parsing.
            return text.isBlank() ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private static String firstNonBlank(String... values) {
        // Returns the first value that is non-null and not blank, or empty text when there is
        // none.
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    private static String blankToNull(String value) {
        // Blank and null both become null, as the SMTP connect call receives them for missing
        // credentials.
        return value == null || value.isBlank() ? null : value;
    }
}
