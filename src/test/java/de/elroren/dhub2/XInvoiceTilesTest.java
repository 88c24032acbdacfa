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

import static de.elroren.dhub2.WebTilesTest.add;
import static de.elroren.dhub2.WebTilesTest.capture;
import static de.elroren.dhub2.WebTilesTest.run;
import static de.elroren.dhub2.WebTilesTest.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The X Invoice tiles through the engine, with the validator stand-in installed as a user installs the tool. */
class XInvoiceTilesTest {
    private static final Path DATA = Path.of("src/test/resources/xinvoice");
    private static Path work;

    /** Builds stubs/kosit-validator into a standalone jar and installs it with the scenarios in tools/kosit-validator. */
    @BeforeAll
    static void installValidator() throws IOException {
        work = Files.createTempDirectory("dhub-xinvoice-test");
        Path classes = Files.createDirectories(work.resolve("classes"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", classes.toString(), "stubs/kosit-validator/ValidatorStandIn.java"));
        Path tool = Files.createDirectories(work.resolve("tools/kosit-validator/resources"));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "ValidatorStandIn");
        try (OutputStream file = Files.newOutputStream(tool.resolveSibling("validator-1.0.0-standalone.jar"));
             JarOutputStream jar = new JarOutputStream(file, manifest);
             var compiled = Files.list(classes)) {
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
        System.setProperty("dhub.tools.dir", work.resolve("tools").toString());
    }

    @AfterAll
    static void uninstall() {
        System.clearProperty("dhub.tools.dir");
    }

    @Test
    void validatorAcceptsValidInvoiceRejectsBrokenOneAndReportsMissingTool() throws IOException {
        Map<String, Object> valid = validate(DATA.resolve("valid-invoice.xml"));
        assertEquals(true, valid.get("valid"));
        assertEquals(List.of(), valid.get("issues"));
        assertEquals("Accepted (UBL invoice (test)): 0 error(s), 0 warning(s)", valid.get("summary"));
        assertEquals("valid-invoice.xml", ((Map<?, ?>) valid.get("report")).get("document"));
        assertTrue(Files.isRegularFile(Path.of(valid.get("reportFile").toString())));

        Map<String, Object> broken = validate(DATA.resolve("broken-invoice.xml"));
        assertEquals(false, broken.get("valid"));
        List<?> issues = (List<?>) broken.get("issues");
        assertFalse(issues.isEmpty());
        Map<?, ?> first = (Map<?, ?>) issues.get(0);
        assertEquals("error", first.get("level"));
        assertTrue(first.get("code").toString().startsWith("cvc-"));
        assertEquals(5L, first.get("line"));
        assertTrue(issues.stream().anyMatch(issue -> ((Map<?, ?>) issue).get("message").toString().contains("soon")));
        assertTrue(broken.get("summary").toString().startsWith("Rejected (UBL invoice (test)): " + issues.size() + " error(s)"));

        System.setProperty("dhub.tools.dir", work.resolve("empty-tools").toString());
        try {
            Map<String, Object> missing = validate(DATA.resolve("valid-invoice.xml"));
            assertEquals(false, missing.get("valid"));
            assertTrue(missing.get("error").toString().startsWith("X invoice validator is not installed"));
        } finally {
            System.setProperty("dhub.tools.dir", work.resolve("tools").toString());
        }
    }

    @Test
    void visualizerWritesHtmlAndPdfWithNumberAndTotal() throws IOException {
        Path invoice = Files.copy(DATA.resolve("valid-invoice.xml"), work.resolve("valid-invoice.xml"));
        Path cii = DATA.resolve("cii-invoice.xml");
        FlowGraph graph = new FlowGraph();
        Tile ubl = add(graph, "xinvoice.visualizer");
        set(graph, ubl, "file", ValueType.FILE, invoice.toString());
        Tile crossIndustry = add(graph, "xinvoice.visualizer");
        set(graph, crossIndustry, "file", ValueType.FILE, cii.toString());
        set(graph, crossIndustry, "target", ValueType.FILE, Files.createDirectories(work.resolve("rendered")).toString());
        Map<String, Object> result = run(graph, ubl);
        Map<String, Object> ciiResult = capture(crossIndustry);

        assertEquals(true, result.get("success"));
        assertEquals(work.resolve("valid-invoice.html").toString(), result.get("htmlFile"));
        String html = Files.readString(work.resolve("valid-invoice.html"));
        assertTrue(html.contains("<h1>Invoice INV-2026-001</h1>"));
        assertTrue(html.contains("<tr><th>Total</th><td>119.00 EUR</td></tr>"));
        assertTrue(html.contains("Seller GmbH, Hauptstr. 1, 10115 Berlin, DE (VAT DE123456789)"));
        assertTrue(html.contains("<td>Widget</td><td>2 H87</td><td>30.00</td><td>60.00</td>"));
        String pdf = pdfText(Path.of(result.get("pdfFile").toString()));
        assertTrue(pdf.contains("Invoice INV-2026-001"));
        assertTrue(pdf.contains("Total: 119.00 EUR"));

        assertEquals(work.resolve("rendered/cii-invoice.pdf").toString(), ciiResult.get("pdfFile"));
        String ciiHtml = Files.readString(work.resolve("rendered/cii-invoice.html"));
        assertTrue(ciiHtml.contains("<h1>Invoice CII-77</h1>"));
        assertTrue(ciiHtml.contains("<tr><th>Total</th><td>595.00 EUR</td></tr>"));
        assertTrue(ciiHtml.contains("<td>Consulting</td><td>2 HUR</td><td>250.00</td><td>500.00</td>"));
        assertTrue(pdfText(work.resolve("rendered/cii-invoice.pdf")).contains("Total: 595.00 EUR"));
    }

    @Test
    void reportParsingTakesAssessmentFirstAndCountsLevels() throws IOException {
        Path rejected = Files.writeString(work.resolve("a-report.xml"), "<rep:report xmlns:rep=\"http://www.xoev.de/de/validator/varl/1\""
                + " xmlns:s=\"http://www.xoev.de/de/validator/framework/1/scenarios\" valid=\"true\"><rep:scenarioMatched>"
                + "<s:scenario><s:name>XRechnung</s:name></s:scenario><rep:validationStepResult id=\"val-sch.1\" valid=\"false\">"
                + "<rep:message id=\"m1\" level=\"error\" code=\"BR-01\" xpathLocation=\"/Invoice\" lineNumber=\"x\"> Missing ID </rep:message>"
                + "<rep:message id=\"m2\" level=\"warning\" code=\"BR-W\" lineNumber=\"7\" columnNumber=\"3\">Odd</rep:message>"
                + "<rep:message id=\"m3\" level=\"information\" code=\"I\">Note</rep:message></rep:validationStepResult></rep:scenarioMatched>"
                + "<rep:assessment><rep:reject/></rep:assessment></rep:report>");
        Map<String, Object> result = XInvoiceTiles.readReport(rejected);
        assertEquals(false, result.get("valid"));
        assertEquals("Rejected (XRechnung): 1 error(s), 1 warning(s)", result.get("summary"));
        List<?> issues = (List<?>) result.get("issues");
        assertEquals(3, issues.size());
        Map<?, ?> first = (Map<?, ?>) issues.get(0);
        assertEquals("Missing ID", first.get("message"));
        assertEquals("/Invoice", first.get("location"));
        assertEquals("val-sch.1", first.get("step"));
        assertEquals(null, first.get("line"));
        assertEquals(7L, ((Map<?, ?>) issues.get(1)).get("line"));

        Path noAssessment = Files.writeString(work.resolve("b-report.xml"),
                "<rep:report xmlns:rep=\"http://www.xoev.de/de/validator/varl/1\" valid=\"true\"><rep:noScenarioMatched/></rep:report>");
        Map<String, Object> fallback = XInvoiceTiles.readReport(noAssessment);
        assertEquals(true, fallback.get("valid"));
        assertEquals("Accepted (no matching scenario): 0 error(s), 0 warning(s)", fallback.get("summary"));
    }

    private static Map<String, Object> validate(Path invoice) {
        FlowGraph graph = new FlowGraph();
        Tile validator = add(graph, "xinvoice.validator");
        set(graph, validator, "file", ValueType.FILE, invoice.toString());
        set(graph, validator, "timeout", ValueType.NUMBER, 60_000L);
        return run(graph, validator);
    }

    private static String pdfText(Path pdf) throws IOException {
        try (PDDocument document = Loader.loadPDF(pdf.toFile())) {
            return new PDFTextStripper().getText(document);
        }
    }
}
