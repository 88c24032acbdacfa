/*
 * Stand-in for the X invoice validation tool (KoSIT validator), which no registry reachable here
 * serves. It is NOT that tool: it only checks the XML Schema steps of a scenario configuration,
 * with the JDK, and runs no Schematron rules. Build it into validator-<version>-standalone.jar
 * (Main-Class ValidatorStandIn) and install it in tools/kosit-validator beside scenarios.xml.
 *
 * Command line, as the xinvoice.validator tile runs the real tool:
 *   java -jar validator-<version>-standalone.jar -s <scenarios.xml> -r <repository> -o <output dir> <file>...
 * For each file it picks the first scenario whose match XPath holds for the document, validates
 * the file against that scenario's schemas (locations relative to the repository) and writes
 * <output dir>/<file name without extension>-report.xml with each finding and an accept or reject
 * assessment. The exit code is the number of rejected files.
 */

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

/**
 * Reads the scenario configuration once, then for each input file parses it, takes the first
 * scenario whose match expression holds, builds one schema from all of that scenario's schema
 * resources, and validates the file against it. Findings from a parse failure and from the
 * validator's error handler go into a single list as five-field arrays (level, code, line, column,
 * text), and the report loop turns each into a numbered message. A file is accepted only when a
 * scenario matched and no finding has level error, so a file that cannot be parsed or fits no
 * scenario is always rejected. The helpers look only at direct child elements and compare local
 * names, ignoring their namespace.
 */
public final class ValidatorStandIn {
    private static final String SCENARIOS_NS = "http://www.xoev.de/de/validator/framework/1/scenarios";
    private static final String REPORT_NS = "http://www.xoev.de/de/validator/varl/1";

    private ValidatorStandIn() {
    }

    public static void main(String[] args) throws Exception {
        Path scenarios = null;
        Path repository = null;
        Path output = Path.of(".");
        List<Path> files = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-s" -> scenarios = Path.of(args[++i]);
                case "-r" -> repository = Path.of(args[++i]);
                case "-o" -> output = Path.of(args[++i]);
                default -> files.add(Path.of(args[i]));
            }
        }
        if (scenarios == null || files.isEmpty()) {
            System.err.println("usage: -s <scenarios.xml> [-r <repository>] [-o <output dir>] <file>...");
            System.exit(255);
        }
        repository = repository == null ? scenarios.toAbsolutePath().getParent() : repository;
        Element configuration = parse(scenarios.toFile()).getDocumentElement();
        Files.createDirectories(output);
        int rejected = 0;
        for (Path file : files) {
            String name = file.getFileName().toString();
            Path report = output.resolve((name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name) + "-report.xml");
            boolean accepted = validate(configuration, repository, file, report);
            System.out.println(name + ": " + (accepted ? "accepted" : "rejected") + ", report " + report);
            rejected += accepted ? 0 : 1;
        }
        System.exit(rejected);
    }

    private static boolean validate(Element configuration, Path repository, Path file, Path reportFile) throws Exception {
        List<String[]> messages = new ArrayList<>();
        Element scenario = null;
        try {
            Document document = parse(file.toFile());
            for (Element candidate : children(configuration, "scenario")) {
                if (matches(candidate, document)) {
                    scenario = candidate;
                    break;
                }
            }
        } catch (Exception exception) {
            messages.add(finding("error", "parse", exception));
        }
        StringBuilder steps = new StringBuilder();
        if (scenario != null) {
            List<Source> schemas = new ArrayList<>();
            for (Element step : children(scenario, "validateWithXmlSchema")) {
                for (Element resource : children(step, "resource")) {
                    schemas.add(new StreamSource(repository.resolve(text(resource, "location")).toFile()));
                }
            }
            Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                    .newSchema(schemas.toArray(new Source[0])).newValidator();
            validator.setErrorHandler(new ErrorHandler() {
                @Override
                public void warning(SAXParseException exception) {
                    messages.add(finding("warning", "", exception));
                }

                @Override
                public void error(SAXParseException exception) {
                    messages.add(finding("error", "", exception));
                }

                @Override
                public void fatalError(SAXParseException exception) {
                    messages.add(finding("error", "", exception));
                }
            });
            try {
                validator.validate(new StreamSource(file.toFile()));
            } catch (SAXParseException exception) {
                // Already recorded by fatalError.
            }
            steps.append("<rep:scenarioMatched><s:scenario><s:name>").append(escape(text(scenario, "name")))
                    .append("</s:name></s:scenario>");
        }
        boolean accepted = scenario != null && messages.stream().noneMatch(message -> "error".equals(message[0]));
        steps.append("<rep:validationStepResult id=\"val-xsd\" valid=\"").append(accepted).append("\">");
        for (int i = 0; i < messages.size(); i++) {
            String[] message = messages.get(i);
            steps.append("<rep:message id=\"val-xsd.").append(i + 1).append("\" level=\"").append(message[0])
                    .append("\" code=\"").append(escape(message[1])).append("\" lineNumber=\"").append(message[2])
                    .append("\" columnNumber=\"").append(message[3]).append("\">").append(escape(message[4])).append("</rep:message>");
        }
        steps.append("</rep:validationStepResult>");
        steps.append(scenario != null ? "</rep:scenarioMatched>" : "<rep:noScenarioMatched/>");
        String report = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rep:report xmlns:rep=\"" + REPORT_NS + "\" xmlns:s=\"" + SCENARIOS_NS
                + "\" valid=\"" + accepted + "\"><rep:engine><rep:name>Validator stand-in</rep:name></rep:engine>"
                + "<rep:documentIdentification><rep:documentReference>" + escape(file.getFileName().toString())
                + "</rep:documentReference></rep:documentIdentification>" + steps
                + "<rep:assessment>" + (accepted ? "<rep:accept/>" : "<rep:reject/>") + "</rep:assessment></rep:report>\n";
        Files.writeString(reportFile, report, StandardCharsets.UTF_8);
        return accepted;
    }

    /** A scenario matches when its match XPath, with the scenario's namespace prefixes, is true. */
    private static boolean matches(Element scenario, Document document) throws Exception {
        Map<String, String> namespaces = new HashMap<>();
        for (Element namespace : children(scenario, "namespace")) {
            namespaces.put(namespace.getAttribute("prefix"), namespace.getTextContent().trim());
        }
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new NamespaceContext() {
            @Override
            public String getNamespaceURI(String prefix) {
                return namespaces.getOrDefault(prefix, XMLConstants.NULL_NS_URI);
            }

            @Override
            public String getPrefix(String namespaceUri) {
                return null;
            }

            @Override
            public Iterator<String> getPrefixes(String namespaceUri) {
                return null;
            }
        });
        return (Boolean) xpath.evaluate("boolean(" + text(scenario, "match") + ")", document, XPathConstants.BOOLEAN);
    }

    private static String[] finding(String level, String code, Exception exception) {
        String text = exception.getMessage() == null ? exception.toString() : exception.getMessage();
        String line = "";
        String column = "";
        if (exception instanceof SAXParseException parse) {
            line = String.valueOf(parse.getLineNumber());
            column = String.valueOf(parse.getColumnNumber());
            // Schema messages start with their rule code, e.g. "cvc-complex-type.2.4.a: ...".
            int colon = text.indexOf(": ");
            code = colon > 0 && text.startsWith("cvc-") ? text.substring(0, colon) : code;
        }
        return new String[] {level, code, line, column, text};
    }

    private static Document parse(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(file);
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && localName.equals(element.getLocalName())) {
                result.add(element);
            }
        }
        return result;
    }

    private static String text(Element parent, String localName) {
        List<Element> found = children(parent, localName);
        return found.isEmpty() ? "" : found.get(0).getTextContent().trim();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
