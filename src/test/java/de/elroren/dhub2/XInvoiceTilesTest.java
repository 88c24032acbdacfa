/*
 * Runs the X invoice validator and visualizer tiles end to end, and the static report reader on
 * hand-written reports. Before any test, installValidator compiles ValidatorStandIn with the JDK
 * compiler and packs it into a runnable jar. It lays the jar, scenarios.xml and two schema files
 * out under a temp tools folder and points the dhub.tools.dir system property there, so every test
 * depends on that layout. Tests add tiles to a TileTestGraph and watch ports before run(), then
 * read the values afterwards. The missing-tool case switches the property to an empty folder and
 * restores it in a finally block.
 */
package de.elroren.dhub2;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The X Invoice tiles through the engine, with the validator stand-in installed as a user installs the tool. */
class XInvoiceTilesTest {
    /**
     * Relative path, so the tests must run with the project root as working directory; it holds
     * the sample invoices, scenarios.xml and the schemas.
     */
    private static final Path DATA = Path.of("src/test/resources/xinvoice");
    /**
     * Temp folder shared by every test of the class; the visualizer test also writes its HTML and
     * PDF output into it.
     */
    private static Path work;

    /** Builds stubs/kosit-validator into a standalone jar and installs it with the scenarios in tools/kosit-validator. */
    @BeforeAll
    static void installValidator() throws IOException {
        work = Files.createTempDirectory("dhub-xinvoice-test");
        Path classes = Files.createDirectories(work.resolve("classes"));
        // A nonzero status means the source did not compile, and setup fails there. The compiler
        // is only present on a JDK: getSystemJavaCompiler returns null on a bare runtime.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", classes.toString(), "stubs/kosit-validator/ValidatorStandIn.java"));
        // resolveSibling on this resources folder places the jar and scenarios.xml one level up,
        // directly in tools/kosit-validator, while the schemas go into resources.
        Path tool = Files.createDirectories(work.resolve("tools/kosit-validator/resources"));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The Main-Class entry lets the jar be started with java -jar. The class is named without
        // a package, so it sits at the jar's root.
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "ValidatorStandIn");
        try (OutputStream file = Files.newOutputStream(tool.resolveSibling("validator-1.0.0-standalone.jar"));
             JarOutputStream jar = new JarOutputStream(file, manifest);
             var compiled = Files.list(classes)) {
            // Entries use the bare file name because the compiled classes have no package folder.
            // Files.list sees only the top level of classes, which also holds any nested class
            // files compiled beside the main one.
            for (Path entry : compiled.toList()) {
                jar.putNextEntry(new JarEntry(entry.getFileName().toString()));
                jar.write(Files.readAllBytes(entry));
                jar.closeEntry();
            }
        }
        Files.copy(DATA.resolve("scenarios.xml"), tool.resolveSibling("scenarios.xml"));
        for (String schema : List.of("ubl-invoice.xsd", "ubl-cbc.xsd")) {
            Files.copy(DATA.resolve("resources").resolve(schema), tool.resolve(schema));
        }
        // Set last, so the property only ever names a folder whose install is complete; the tiles
        // resolve the validator through it at run time.
        System.setProperty("dhub.tools.dir", work.resolve("tools").toString());
    }

    @AfterAll
    static void uninstall() {
        // Clears the property instead of restoring an earlier value, so any value set before the
        // class ran is lost.
        System.clearProperty("dhub.tools.dir");
    }

    @Test
    void validatorAcceptsValidInvoiceRejectsBrokenOneAndReportsMissingTool() throws IOException {
        // Both validator tiles run in the same graph and the same run() call, and their ports are
        // watched before running so they can be read afterwards.
        TileTestGraph net = new TileTestGraph();
        Tile valid = validator(net, DATA.resolve("valid-invoice.xml"));
        PortKey validIssues = net.watch(valid, "issues");
        PortKey validSummary = net.watch(valid, "summary");
        PortKey report = net.watch(valid, "report");
        PortKey reportFile = net.watch(valid, "reportFile");
        Tile broken = validator(net, DATA.resolve("broken-invoice.xml"));
        PortKey brokenIssues = net.watch(broken, "issues");
        PortKey brokenSummary = net.watch(broken, "summary");
        net.run();
        assertEquals(true, net.value(valid, "valid"));
        assertEquals(List.of(), net.value(validIssues));
        // The summary reads "Accepted (<scenario name>): <errors> error(s), <warnings>
        // warning(s)", with the scenario name taken from the installed scenarios.xml.
        assertEquals("Accepted (UBL invoice (test)): 0 error(s), 0 warning(s)", net.value(validSummary));
        assertEquals("valid-invoice.xml", ((Map<?, ?>) net.value(report)).get("document"));
        // reportFile comes back as a path string naming a file the tile wrote.
        assertTrue(Files.isRegularFile(Path.of(net.value(reportFile).toString())));

        assertEquals(false, net.value(broken, "valid"));
        List<?> issues = (List<?>) net.value(brokenIssues);
        assertFalse(issues.isEmpty());
        Map<?, ?> first = (Map<?, ?>) issues.get(0);
        assertEquals("error", first.get("level"));
        assertTrue(first.get("code").toString().startsWith("cvc-"));
        assertEquals(5L, first.get("line"));
        assertTrue(issues.stream().anyMatch(issue -> ((Map<?, ?>) issue).get("message").toString().contains("soon")));
        // The error count in the summary equals issues.size(), so every issue reported for the
        // broken invoice is counted as an error.
        assertTrue(net.value(brokenSummary).toString().startsWith("Rejected (UBL invoice (test)): " + issues.size() + " error(s)"));

        // This folder is never created, so the tool lookup fails. The finally block puts the
        // working folder back even when an assertion fails, so tests that run later still find the
        // validator.
        System.setProperty("dhub.tools.dir", work.resolve("empty-tools").toString());
        try {
            TileTestGraph missing = new TileTestGraph();
            Tile validator = validator(missing, DATA.resolve("valid-invoice.xml"));
            PortKey error = missing.watch(validator, "error");
            missing.run();
            assertEquals(false, missing.value(validator, "valid"));
            // With no tool installed, the tile sets valid to false and reports an error message
            // instead of throwing.
            assertTrue(missing.value(error).toString().startsWith("X invoice validator is not installed"));
        } finally {
            System.setProperty("dhub.tools.dir", work.resolve("tools").toString());
        }
    }

    @Test
    void visualizerWritesHtmlAndPdfWithNumberAndTotal() throws IOException {
        // Copying the invoice into the temp folder makes the default output, written next to the
        // input, land there instead of in the test resources. For example, valid-invoice.xml gives
        // work/valid-invoice.html.
        Path invoice = Files.copy(DATA.resolve("valid-invoice.xml"), work.resolve("valid-invoice.xml"));
        Path cii = DATA.resolve("cii-invoice.xml");
        TileTestGraph net = new TileTestGraph();
        // add takes the tile id and then triples of port name, value type and value.
        Tile ubl = net.add("xinvoice.visualizer", "file", ValueType.FILE, invoice.toString());
        PortKey success = net.watch(ubl, "success");
        PortKey htmlFile = net.watch(ubl, "htmlFile");
        PortKey pdfFile = net.watch(ubl, "pdfFile");
        // With a target folder set, the output is named after the input's base name inside that
        // folder: cii-invoice.xml gives rendered/cii-invoice.html and rendered/cii-invoice.pdf.
        Tile crossIndustry = net.add("xinvoice.visualizer", "file", ValueType.FILE, cii.toString(),
                "target", ValueType.FILE, Files.createDirectories(work.resolve("rendered")).toString());
        PortKey ciiPdfFile = net.watch(crossIndustry, "pdfFile");
        net.run();

        assertEquals(true, net.value(success));
        assertEquals(work.resolve("valid-invoice.html").toString(), net.value(htmlFile));
        String html = Files.readString(work.resolve("valid-invoice.html"));
        assertTrue(html.contains("<h1>Invoice INV-2026-001</h1>"));
        assertTrue(html.contains("<tr><th>Total</th><td>119.00 EUR</td></tr>"));
        assertTrue(html.contains("Seller GmbH, Hauptstr. 1, 10115 Berlin, DE (VAT DE123456789)"));
        // Line row columns are name, quantity with unit code, unit price and line amount; for
        // example 2 × 30.00 = 60.00.
        assertTrue(html.contains("<td>Widget</td><td>2 H87</td><td>30.00</td><td>60.00</td>"));
        // The PDF is checked through its extracted text, since its raw bytes need not contain the
        // strings as written.
        String pdf = pdfText(Path.of(net.value(pdfFile).toString()));
        assertTrue(pdf.contains("Invoice INV-2026-001"));
        assertTrue(pdf.contains("Total: 119.00 EUR"));

        assertEquals(work.resolve("rendered/cii-invoice.pdf").toString(), net.value(ciiPdfFile));
        String ciiHtml = Files.readString(work.resolve("rendered/cii-invoice.html"));
        assertTrue(ciiHtml.contains("<h1>Invoice CII-77</h1>"));
        assertTrue(ciiHtml.contains("<tr><th>Total</th><td>595.00 EUR</td></tr>"));
        // Same column order for the CII invoice: 2 × 250.00 gives the 500.00 line amount.
        assertTrue(ciiHtml.contains("<td>Consulting</td><td>2 HUR</td><td>250.00</td><td>500.00</td>"));
        assertTrue(pdfText(work.resolve("rendered/cii-invoice.pdf")).contains("Total: 595.00 EUR"));
    }

    @Test
    void reportParsingTakesAssessmentFirstAndCountsLevels() throws IOException {
        // The root says valid="true" but the assessment is reject, so the expected false shows
        // that the assessment wins over the root attribute. The report also holds a non-numeric
        // lineNumber, message text with surrounding spaces, and one message each of error, warning
        // and information level.
        Path rejected = Files.writeString(work.resolve("a-report.xml"), "<rep:report xmlns:rep=\"http://www.xoev.de/de/validator/varl/1\""
                + " xmlns:s=\"http://www.xoev.de/de/validator/framework/1/scenarios\" valid=\"true\"><rep:scenarioMatched>"
                + "<s:scenario><s:name>XRechnung</s:name></s:scenario><rep:validationStepResult id=\"val-sch.1\" valid=\"false\">"
                + "<rep:message id=\"m1\" level=\"error\" code=\"BR-01\" xpathLocation=\"/Invoice\" lineNumber=\"x\"> Missing ID </rep:message>"
                + "<rep:message id=\"m2\" level=\"warning\" code=\"BR-W\" lineNumber=\"7\" columnNumber=\"3\">Odd</rep:message>"
                + "<rep:message id=\"m3\" level=\"information\" code=\"I\">Note</rep:message></rep:validationStepResult></rep:scenarioMatched>"
                + "<rep:assessment><rep:reject/></rep:assessment></rep:report>");
        // readReport is static and reads only the given file, so no installed tool is needed.
        Map<String, Object> result = XInvoiceTiles.readReport(rejected);
        assertEquals(false, result.get("valid"));
        // The information message is kept in issues (three in all) but the summary counts only
        // errors and warnings: 1 and 1.
        assertEquals("Rejected (XRechnung): 1 error(s), 1 warning(s)", result.get("summary"));
        List<?> issues = (List<?>) result.get("issues");
        assertEquals(3, issues.size());
        Map<?, ?> first = (Map<?, ?>) issues.get(0);
        assertEquals("Missing ID", first.get("message"));
        assertEquals("/Invoice", first.get("location"));
        assertEquals("val-sch.1", first.get("step"));
        // lineNumber="x" gives null instead of an exception, while "7" on the second message
        // parses to 7L.
        assertEquals(null, first.get("line"));
        assertEquals(7L, ((Map<?, ?>) issues.get(1)).get("line"));

        // Without an assessment element, validity falls back to the root valid attribute, and the
        // scenario name becomes "no matching scenario".
        Path noAssessment = Files.writeString(work.resolve("b-report.xml"),
                "<rep:report xmlns:rep=\"http://www.xoev.de/de/validator/varl/1\" valid=\"true\"><rep:noScenarioMatched/></rep:report>");
        Map<String, Object> fallback = XInvoiceTiles.readReport(noAssessment);
        assertEquals(true, fallback.get("valid"));
        assertEquals("Accepted (no matching scenario): 0 error(s), 0 warning(s)", fallback.get("summary"));
    }

    /**
     * Each validator tile gets the invoice as a FILE and a 60 000 ms timeout as a NUMBER held as a
     * long.
     */
    private static Tile validator(TileTestGraph net, Path invoice) {
        return net.add("xinvoice.validator", "file", ValueType.FILE, invoice.toString(), "timeout", ValueType.NUMBER, 60_000L);
    }

    private static String pdfText(Path pdf) throws IOException {
        // try-with-resources closes the loaded document after its text is extracted.
        try (PDDocument document = Loader.loadPDF(pdf.toFile())) {
            return new PDFTextStripper().getText(document);
        }
    }
}
