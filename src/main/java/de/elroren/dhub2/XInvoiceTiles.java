/*
 * Provides the behaviours of two tiles. One checks an invoice file with an external validator
 * tool, and the other turns an invoice into HTML and PDF copies. register maps each tile key to a
 * method. The validate path starts a child Java process, waits for it with a time limit and reads
 * the XML report it writes into a map of outputs. The visualize path parses UBL or CII XML into an
 * Invoice record and renders that record twice. Both paths use the same local-name lookup helpers
 * and report every failure through fail, and no state is shared between calls.
 */
package de.elroren.dhub2;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Behaviours of the tiles TileRegistry registers in its registerXInvoiceTiles.
 */
final class XInvoiceTiles {
    /**
     * Used when the timeout input is missing or is not a Number; 120_000 ms is two minutes.
     */
    private static final long DEFAULT_TIMEOUT_MS = 120_000;
    /**
     * Resolved inside the tool folder only when the scenario input is blank.
     */
    private static final String SCENARIO_FILE_NAME = "scenarios.xml";

    private XInvoiceTiles() {
    }

    /**
     * Map.put replaces any earlier behaviour stored under the same key, so calling this again just
     * rebinds both keys.
     */
    static void register(Map<String, TileNode> nodes) {
        nodes.put("xinvoice.validator", XInvoiceTiles::validate);
        nodes.put("xinvoice.visualizer", XInvoiceTiles::visualize);
    }

    /**
     * Runs the validation tool installed in the kosit-validator tools folder as
     * java -jar validator-*-standalone.jar -s scenarios -r repository -o output file, then reads
     * the report it writes into the output folder.
     */
    private static void validate(ExecutionContext context) {
        try {
            // An empty file input becomes the working directory, which is not a regular file, so
            // it ends in the not-found IOException below.
            Path invoice = Path.of(TextTiles.text(context, "file").trim()).toAbsolutePath();
            if (!Files.isRegularFile(invoice)) {
                throw new IOException("Invoice file not found: " + invoice);
            }
            Path toolDir = DhubPaths.getKositValidatorDir();
            // Throws an IOException when the tool folder or its jar is absent, before any process
            // is started.
            Path jar = findToolJar(toolDir);
            Path scenario = TextTiles.text(context, "scenario").trim().isEmpty() ? toolDir.resolve(SCENARIO_FILE_NAME)
                    : Path.of(TextTiles.text(context, "scenario").trim()).toAbsolutePath();
            if (!Files.isRegularFile(scenario)) {
                throw new IOException("Validator scenario configuration not found: " + scenario);
            }
            // A fresh temporary folder per run means the report search below can only see files
            // written by this run; the folder is not removed here.
            Path output = Files.createTempDirectory("dhub-xinvoice");
            Path log = output.resolve("validator.log");
            // The child runs on the same JVM binary as this program via java.home, so no java on
            // the PATH is needed; the repository argument is the scenario file's own folder, and
            // both output streams go to the log file, so nothing has to drain pipes while waiting.
            Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar", jar.toString(),
                    "-s", scenario.toString(), "-r", scenario.getParent().toString(), "-o", output.toString(), invoice.toString())
                    .redirectErrorStream(true).redirectOutput(log.toFile()).start();
            TypedValue timeoutValue = context.getInput("timeout");
            // Only a Number input counts: 5000 gives a five-second limit, while the text "5000"
            // falls back to the default.
            long timeout = timeoutValue != null && timeoutValue.getValue() instanceof Number number ? number.longValue() : DEFAULT_TIMEOUT_MS;
            // waitFor returns false when the limit passes; the process is then killed so it cannot
            // keep running after the tile has failed.
            if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                throw new IOException("Validator timed out after " + timeout + " ms.");
            }
            // The tool's exit code counts rejected files, so only a missing report is a failure.
            Path reportFile = null;
            // If several files match, the last one the directory stream yields is kept, and that
            // order is not defined.
            try (DirectoryStream<Path> reports = Files.newDirectoryStream(output, "*-report.xml")) {
                for (Path candidate : reports) {
                    reportFile = candidate;
                }
            }
            if (reportFile == null) {
                // exitValue is safe to call here because waitFor has already confirmed the process
                // ended; the log text is added to explain why there is no report.
                throw new IOException("Validator wrote no report (exit code " + process.exitValue() + "): "
                        + Files.readString(log, StandardCharsets.UTF_8).trim());
            }
            Map<String, Object> result = readReport(reportFile);
            // Boolean.TRUE.equals also turns a missing or non-Boolean entry into false.
            boolean valid = Boolean.TRUE.equals(result.get("valid"));
            FileSystemTiles.output(context, "valid", ValueType.BOOLEAN, valid);
            FileSystemTiles.output(context, "report", ValueType.MAP, result.get("report"));
            FileSystemTiles.output(context, "issues", ValueType.LIST, result.get("issues"));
            FileSystemTiles.output(context, "summary", ValueType.STRING, result.get("summary"));
            FileSystemTiles.output(context, "reportFile", ValueType.FILE, reportFile.toString());
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that waitFor cleared, so callers further up can still
            // see the interruption.
            Thread.currentThread().interrupt();
            fail(context, "valid", "Validation interrupted.");
        } catch (IOException | RuntimeException exception) {
            // RuntimeException is caught too, for example an invalid path string from Path.of; a
            // null message falls back to the exception's toString.
            fail(context, "valid", exception.getMessage() == null ? exception.toString() : exception.getMessage());
        }
    }

    /**
     * Returns the first *-standalone.jar the directory stream yields; a missing folder and a
     * folder with no match both end in the same IOException.
     */
    private static Path findToolJar(Path toolDir) throws IOException {
        if (Files.isDirectory(toolDir)) {
            try (DirectoryStream<Path> jars = Files.newDirectoryStream(toolDir, "*-standalone.jar")) {
                for (Path jar : jars) {
                    return jar;
                }
            }
        }
        throw new IOException("X invoice validator is not installed: no *-standalone.jar in " + toolDir);
    }

    /**
     * Reads a validation report: valid from the assessment (accept or reject), else from the
     * report's valid attribute; every message becomes an issue with its level, code, text and
     * position, and the report map counts errors and warnings.
     */
    static Map<String, Object> readReport(Path reportFile) throws IOException {
        Element root = parse(reportFile);
        Element assessment = descendant(root, "assessment");
        // A report with an assessment element is valid only if that element has a direct accept
        // child; without an assessment, only a root attribute valid equal to the exact text "true"
        // counts.
        boolean valid = assessment != null ? child(assessment, "accept") != null : "true".equals(root.getAttribute("valid"));
        Element scenario = descendant(root, "scenario");
        // name is read as a direct child of the first scenario element found anywhere in the
        // report.
        String scenarioName = scenario == null ? "" : path(scenario, "name");
        List<Object> issues = new ArrayList<>();
        long errors = 0;
        long warnings = 0;
        // Messages are collected in document order at any depth, so issues keep the order of the
        // report.
        for (Element message : descendants(root, "message", new ArrayList<>())) {
            LinkedHashMap<String, Object> issue = new LinkedHashMap<>();
            String level = message.getAttribute("level");
            issue.put("level", level);
            issue.put("code", message.getAttribute("code"));
            issue.put("message", message.getTextContent().trim());
            // Blank or non-numeric positions are stored as null rather than 0, so consumers must
            // allow null line and column values.
            issue.put("line", number(message.getAttribute("lineNumber")));
            issue.put("column", number(message.getAttribute("columnNumber")));
            issue.put("location", message.getAttribute("xpathLocation"));
            // DOM getAttribute returns "" for a missing attribute, so a parent without an id gives
            // an empty step.
            issue.put("step", message.getParentNode() instanceof Element step ? step.getAttribute("id") : "");
            issues.add(issue);
            // Levels are compared exactly and case-sensitively; any other level, or a differently
            // spelled one, is listed as an issue but counted in neither total.
            errors += "error".equals(level) ? 1 : 0;
            warnings += "warning".equals(level) ? 1 : 0;
        }
        Element document = descendant(root, "documentReference");
        LinkedHashMap<String, Object> report = new LinkedHashMap<>();
        report.put("valid", valid);
        report.put("scenario", scenarioName);
        report.put("document", document == null ? "" : document.getTextContent().trim());
        report.put("engine", path(root, "engine/name"));
        report.put("errors", errors);
        report.put("warnings", warnings);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("valid", valid);
        result.put("report", report);
        result.put("issues", issues);
        // For example, a rejected report for a scenario named S with 2 errors and 1 warning gives
        // "Rejected (S): 2 error(s), 1 warning(s)".
        result.put("summary", (valid ? "Accepted" : "Rejected") + " (" + (scenarioName.isEmpty() ? "no matching scenario" : scenarioName)
                + "): " + errors + " error(s), " + warnings + " warning(s)");
        return result;
    }

    /**
     * Returns null for blank or unparsable text, so " 7 " gives 7 and "7a" gives null.
     */
    private static Long number(String text) {
        try {
            return text.isBlank() ? null : Long.valueOf(text.trim());
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /** Writes a plain HTML and PDF rendering of a UBL or CII invoice next to it or at target. */
    private static void visualize(ExecutionContext context) {
        try {
            Path invoice = Path.of(TextTiles.text(context, "file").trim()).toAbsolutePath();
            // Parsing and reading happen before any output path is worked out, so an unreadable
            // invoice writes nothing.
            Invoice data = readInvoice(parse(invoice));
            String target = TextTiles.text(context, "target").trim();
            String fileName = invoice.getFileName().toString();
            // Only the last extension is removed: "a.b.xml" gives "a.b", and a name with no dot is
            // kept whole.
            String baseName = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
            Path base = invoice.resolveSibling(baseName);
            if (!target.isEmpty()) {
                Path targetPath = Path.of(target).toAbsolutePath();
                String targetName = targetPath.getFileName().toString();
                // An existing folder receives the invoice's base name; any other target, existing
                // or not, is used as a base with its extension removed, so out/copy.pdf yields
                // out/copy.html and out/copy.pdf.
                base = Files.isDirectory(targetPath) ? targetPath.resolve(baseName)
                        : targetPath.resolveSibling(targetName.contains(".") ? targetName.substring(0, targetName.lastIndexOf('.')) : targetName);
            }
            // The base is absolute, so getParent is not null here; missing folders of a new target
            // are created.
            Files.createDirectories(base.getParent());
            Path html = base.resolveSibling(base.getFileName() + ".html");
            Path pdf = base.resolveSibling(base.getFileName() + ".pdf");
            // The HTML is written first, so if the PDF step then fails the HTML file stays behind
            // while success is reported as false.
            Files.writeString(html, renderHtml(data), StandardCharsets.UTF_8);
            renderPdf(data, pdf);
            FileSystemTiles.output(context, "htmlFile", ValueType.FILE, html.toString());
            FileSystemTiles.output(context, "pdfFile", ValueType.FILE, pdf.toString());
            FileSystemTiles.output(context, "success", ValueType.BOOLEAN, true);
        } catch (IOException | RuntimeException exception) {
            fail(context, "success", exception.getMessage() == null ? exception.toString() : exception.getMessage());
        }
    }

    /**
     * Each field is "" when the source has no such value, never null, because it is built from
     * path results.
     */
    private record Party(String name, String address, String vatId) {
    }

    /**
     * Each entry in lines holds five cells (number, item, quantity, price, amount), and each entry
     * in totals holds a label and an amount.
     */
    private record Invoice(String kind, String number, String issueDate, String dueDate, String currency, Party seller,
                           Party buyer, List<String[]> lines, List<String[]> totals) {
    }

    /**
     * Elements are found by paths of local names, so prefixes do not matter: UBL (Invoice or
     * CreditNote root) and CII (CrossIndustryInvoice root) each have their own paths.
     */
    private static Invoice readInvoice(Element root) throws IOException {
        // getLocalName is only set because parse is namespace-aware; it lets prefixed and
        // unprefixed roots match alike.
        String kind = root.getLocalName();
        boolean ubl = "Invoice".equals(kind) || "CreditNote".equals(kind);
        if (!ubl && !"CrossIndustryInvoice".equals(kind)) {
            throw new IOException("Not a UBL or CII invoice: root element " + root.getNodeName());
        }
        List<String[]> lines = new ArrayList<>();
        List<String[]> totals = new ArrayList<>();
        if (ubl) {
            // Only direct children named InvoiceLine or CreditNoteLine are taken, matching the
            // root kind.
            for (Element line : children(root, kind + "Line")) {
                Element quantity = descendant(line, "Invoice".equals(kind) ? "InvoicedQuantity" : "CreditedQuantity");
                // Quantity and unit code are joined and then trimmed, so a quantity "3" with no
                // unitCode gives "3" with no trailing space.
                lines.add(new String[] {path(line, "ID"), path(line, "Item/Name"),
                        quantity == null ? "" : (quantity.getTextContent().trim() + " " + quantity.getAttribute("unitCode")).trim(),
                        path(line, "Price/PriceAmount"), path(line, "LineExtensionAmount")});
            }
            // addTotal drops empty amounts, so totals can hold anywhere from zero to four rows.
            addTotal(totals, "Net amount", path(root, "LegalMonetaryTotal/LineExtensionAmount"));
            addTotal(totals, "Tax", path(root, "TaxTotal/TaxAmount"));
            addTotal(totals, "Total", path(root, "LegalMonetaryTotal/TaxInclusiveAmount"));
            addTotal(totals, "Amount due", path(root, "LegalMonetaryTotal/PayableAmount"));
            return new Invoice("Invoice".equals(kind) ? "Invoice" : "Credit note", path(root, "ID"), path(root, "IssueDate"),
                    path(root, "DueDate"), path(root, "DocumentCurrencyCode"),
                    ublParty(root, "AccountingSupplierParty/Party"), ublParty(root, "AccountingCustomerParty/Party"), lines, totals);
        }
        Element transaction = descendant(root, "SupplyChainTradeTransaction");
        // A CII file without a transaction element yields no lines instead of failing.
        for (Element line : transaction == null ? List.<Element>of() : children(transaction, "IncludedSupplyChainTradeLineItem")) {
            Element quantity = descendant(line, "BilledQuantity");
            lines.add(new String[] {path(line, "AssociatedDocumentLineDocument/LineID"), path(line, "SpecifiedTradeProduct/Name"),
                    quantity == null ? "" : (quantity.getTextContent().trim() + " " + quantity.getAttribute("unitCode")).trim(),
                    path(line, "SpecifiedLineTradeAgreement/NetPriceProductTradePrice/ChargeAmount"),
                    path(line, "SpecifiedLineTradeSettlement/SpecifiedTradeSettlementLineMonetarySummation/LineTotalAmount")});
        }
        String settlement = "SupplyChainTradeTransaction/ApplicableHeaderTradeSettlement/";
        String summation = settlement + "SpecifiedTradeSettlementHeaderMonetarySummation/";
        addTotal(totals, "Net amount", path(root, summation + "LineTotalAmount"));
        addTotal(totals, "Tax", path(root, summation + "TaxTotalAmount"));
        addTotal(totals, "Total", path(root, summation + "GrandTotalAmount"));
        addTotal(totals, "Amount due", path(root, summation + "DuePayableAmount"));
        String agreement = "SupplyChainTradeTransaction/ApplicableHeaderTradeAgreement/";
        // CII documents are always labelled "Invoice" here, whatever the document type code says.
        return new Invoice("Invoice", path(root, "ExchangedDocument/ID"), path(root, "ExchangedDocument/IssueDateTime/DateTimeString"),
                path(root, settlement + "SpecifiedTradePaymentTerms/DueDateDateTime/DateTimeString"), path(root, settlement + "InvoiceCurrencyCode"),
                ciiParty(root, agreement + "SellerTradeParty"), ciiParty(root, agreement + "BuyerTradeParty"), lines, totals);
    }

    private static Party ublParty(Element root, String partyPath) {
        String party = partyPath + "/";
        // The legal registration name is preferred; the trading name under PartyName is used only
        // when it is empty.
        String name = path(root, party + "PartyLegalEntity/RegistrationName");
        return new Party(name.isEmpty() ? path(root, party + "PartyName/Name") : name,
                address(path(root, party + "PostalAddress/StreetName"), path(root, party + "PostalAddress/PostalZone"),
                        path(root, party + "PostalAddress/CityName"), path(root, party + "PostalAddress/Country/IdentificationCode")),
                path(root, party + "PartyTaxScheme/CompanyID"));
    }

    private static Party ciiParty(Element root, String partyPath) {
        String party = partyPath + "/";
        return new Party(path(root, party + "Name"),
                address(path(root, party + "PostalTradeAddress/LineOne"), path(root, party + "PostalTradeAddress/PostcodeCode"),
                        path(root, party + "PostalTradeAddress/CityName"), path(root, party + "PostalTradeAddress/CountryID")),
                path(root, party + "SpecifiedTaxRegistration/ID"));
    }

    private static String address(String street, String postcode, String city, String country) {
        // Empty parts are dropped, so street "", postcode "10115", city "Berlin" and country "DE"
        // give "10115 Berlin, DE".
        return String.join(", ", List.of(street, (postcode + " " + city).trim(), country).stream().filter(part -> !part.isEmpty()).toList());
    }

    private static void addTotal(List<String[]> totals, String label, String amount) {
        if (!amount.isEmpty()) {
            totals.add(new String[] {label, amount});
        }
    }

    /**
     * Builds three tables in order (header facts, lines, totals), passing every value through
     * escape before it enters the markup.
     */
    private static String renderHtml(Invoice invoice) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(escape(invoice.kind() + " " + invoice.number())).append("</title></head><body>\n<h1>")
                .append(escape(invoice.kind() + " " + invoice.number())).append("</h1>\n<table>\n");
        for (String[] row : header(invoice)) {
            html.append("<tr><th>").append(escape(row[0])).append("</th><td>").append(escape(row[1])).append("</td></tr>\n");
        }
        html.append("</table>\n<h2>Lines</h2>\n<table border=\"1\">\n<tr><th>No.</th><th>Item</th><th>Quantity</th><th>Price</th><th>Amount</th></tr>\n");
        for (String[] line : invoice.lines()) {
            html.append("<tr>");
            // Each line row has exactly five cells, matching the five column headings written
            // above.
            for (String cell : line) {
                html.append("<td>").append(escape(cell)).append("</td>");
            }
            html.append("</tr>\n");
        }
        html.append("</table>\n<h2>Totals</h2>\n<table>\n");
        for (String[] total : invoice.totals()) {
            // The currency code follows every amount; an empty currency leaves a trailing space
            // inside the cell.
            html.append("<tr><th>").append(escape(total[0])).append("</th><td>").append(escape(total[1] + " " + invoice.currency()))
                    .append("</td></tr>\n");
        }
        return html.append("</table>\n</body></html>\n").toString();
    }

    /**
     * Fixed order of five rows, shared by the HTML and PDF renderers so both show the same header.
     */
    private static List<String[]> header(Invoice invoice) {
        return List.of(new String[] {"Issue date", invoice.issueDate()}, new String[] {"Due date", invoice.dueDate()},
                new String[] {"Currency", invoice.currency()},
                new String[] {"Seller", partyText(invoice.seller())}, new String[] {"Buyer", partyText(invoice.buyer())});
    }

    private static String partyText(Party party) {
        // For name A, address B and VAT id C this gives "A, B (VAT C)"; empty address or VAT parts
        // are left out with their separators.
        return party.name() + (party.address().isEmpty() ? "" : ", " + party.address())
                + (party.vatId().isEmpty() ? "" : " (VAT " + party.vatId() + ")");
    }

    private static void renderPdf(Invoice invoice, Path target) throws IOException {
        // Everything is flattened into plain text rows first, so the drawing loop only has to
        // place one string per row.
        List<String> rows = new ArrayList<>();
        for (String[] row : header(invoice)) {
            rows.add(row[0] + ": " + row[1]);
        }
        rows.add("");
        rows.add("Lines");
        for (String[] line : invoice.lines()) {
            // A row reads like "1  Widget  2 PCE x 5.00 = 10.00"; empty cells leave their
            // separators standing.
            rows.add(line[0] + "  " + line[1] + "  " + line[2] + " x " + line[3] + " = " + line[4]);
        }
        rows.add("");
        for (String[] total : invoice.totals()) {
            rows.add(total[0] + ": " + total[1] + " " + invoice.currency());
        }
        try (PDDocument document = new PDDocument()) {
            PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDPageContentStream stream = null;
            float y = 0;
            try {
                // Index -1 draws the title in bold 16 pt and moves down 28 points; every real row
                // uses 10 pt and a 14-point step.
                for (int i = -1; i < rows.size(); i++) {
                    // The first pass has no stream yet and opens page one; later a new A4 page
                    // starts once y drops below 60. A4 is about 842 points high, so y restarts at
                    // about 782, and the first page holds the title plus 50 rows.
                    if (stream == null || y < 60) {
                        if (stream != null) {
                            // Each page's stream is closed before the next page gets one, so no
                            // earlier page's content is left open when the document is saved.
                            stream.close();
                        }
                        PDPage page = new PDPage(PDRectangle.A4);
                        document.addPage(page);
                        stream = new PDPageContentStream(document, page);
                        y = page.getMediaBox().getHeight() - 60;
                    }
                    stream.beginText();
                    stream.setFont(i < 0 ? bold : font, i < 0 ? 16 : 10);
                    stream.newLineAtOffset(50, y);
                    // pdfText limits the text to the characters the standard fonts can encode
                    // before showText sees it.
                    stream.showText(pdfText(i < 0 ? invoice.kind() + " " + invoice.number() : rows.get(i)));
                    stream.endText();
                    y -= i < 0 ? 28 : 14;
                }
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
            document.save(target.toFile());
        }
    }

    /** The standard PDF fonts know Latin-1 and the euro sign; other characters print as '?'. */
    private static String pdfText(String text) {
        StringBuilder result = new StringBuilder();
        for (char character : text.toCharArray()) {
            result.append(character == '\u20AC' || (character >= ' ' && character <= '~') || (character >= '\u00A0' && character <= '\u00FF')
                    ? character : '?');
        }
        return result.toString();
    }

    private static String escape(String text) {
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Element parse(Path file) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required for getLocalName, on which every lookup in this
            // class depends.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(file.toFile()).getDocumentElement();
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException exception) {
            // Parser errors are rethrown as IOException so the callers' single catch turns them
            // into a tile failure with the file name.
            throw new IOException("Not readable XML: " + file + ": " + exception.getMessage(), exception);
        }
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Only direct element children are matched, and by local name alone, so any namespace
            // prefix is accepted.
            if (node instanceof Element element && localName.equals(element.getLocalName())) {
                result.add(element);
            }
        }
        return result;
    }

    private static Element child(Element parent, String localName) {
        List<Element> found = children(parent, localName);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The trimmed text at a path of child local names, or "" when a step is missing. */
    private static String path(Element start, String localNames) {
        Element current = start;
        for (String name : localNames.split("/")) {
            current = current == null ? null : child(current, name);
        }
        return current == null ? "" : current.getTextContent().trim();
    }

    /**
     * Returns the first match in depth-first document order, which can lie at any depth below the
     * parent.
     */
    private static Element descendant(Element parent, String localName) {
        List<Element> found = descendants(parent, localName, new ArrayList<>());
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<Element> descendants(Element parent, String localName, List<Element> found) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element) {
                // A match is recorded before its own subtree is searched, so nested matches follow
                // their ancestor, and every call adds to the one shared list.
                if (localName.equals(element.getLocalName())) {
                    found.add(element);
                }
                descendants(element, localName, found);
            }
        }
        return found;
    }

    /**
     * Logs the error, sets the given flag port to false and writes the text to the error port;
     * both tiles use this, with valid or success as the flag.
     */
    private static void fail(ExecutionContext context, String flagPort, String error) {
        context.logMessage(Severity.ERROR, error);
        FileSystemTiles.output(context, flagPort, ValueType.BOOLEAN, false);
        FileSystemTiles.output(context, "error", ValueType.STRING, error);
    }
}
