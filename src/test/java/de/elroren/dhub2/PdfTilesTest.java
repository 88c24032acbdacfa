/*
 * Runs the PDF tiles through a TileTestGraph on PDFs that the pdf helper writes into the JUnit
 * temp directory. The helper puts one line of text on each page, so each page's text identifies
 * it. A test adds tiles with their input values, runs the graph and reads tile outputs. In the
 * split test, links chain the tiles: the split's file list goes to the merge, and the merged file
 * goes to both the page count and the text extraction tiles.
 */
package de.elroren.dhub2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfTilesTest {
    @TempDir
    Path dir;

    @Test
    void countsPagesAndExtractsTextOfAPageRange() throws Exception {
        // Three pages, each holding only its own label, so the extracted text shows which pages
        // were read.
        Path file = pdf("three.pdf", "Page one", "Page two", "Page three");
        TileTestGraph run = new TileTestGraph();
        Tile count = run.add("pdf.page-count", "file", ValueType.FILE, file.toString());
        Tile extract = run.add("pdf.text-extract", "file", ValueType.FILE, file.toString(), "pages", ValueType.STRING, "2-3");
        // Keeps the key of the extract tile's own pages port, which is read back through the plan
        // runner after the run.
        PortKey pages = run.watch(extract, "pages");
        run.run();

        // The page count is reported as a long.
        assertEquals(3L, run.value(count, "pages"));
        String text = (String) run.value(extract, "text");
        assertTrue(text.contains("Page two") && text.contains("Page three"), text);
        assertFalse(text.contains("Page one"), text);
        // The inclusive range "2-3" resolves to a list of two pages on the pages port.
        assertEquals(2, ((List<?>) run.graph.getPlanRunner().getValue(pages).getValue()).size());
    }

    @Test
    void ocrReadsTheTextOfARenderedPage() throws Exception {
        Path file = pdf("scan.pdf", "QUICK BROWN FOX 2026");
        TileTestGraph run = new TileTestGraph();
        // The dpi goes in as a NUMBER long, which the tile uses when rendering the page before
        // reading it.
        Tile ocr = run.add("pdf.ocr", "file", ValueType.FILE, file.toString(), "dpi", ValueType.NUMBER, 150L);
        PortKey success = run.watch(ocr, "success");
        run.run();
        // The graph messages serve as the failure text, so a failed OCR run shows the reason it
        // gave.
        assertEquals(true, run.graph.getPlanRunner().getValue(success).getValue(), run.graph.getMessages().toString());
        assertTrue(((String) run.value(ocr, "text")).contains("QUICK BROWN FOX 2026"), (String) run.value(ocr, "text"));
    }

    @Test
    void splitsTheSelectedPagesAndMergesThemBack() throws Exception {
        Path file = pdf("three.pdf", "Page one", "Page two", "Page three");
        TileTestGraph run = new TileTestGraph();
        // The pages "3, 1" are written out of order with a space, and the parts go into a parts
        // folder under the temp directory with the prefix "part".
        Tile split = run.add("pdf.split", "file", ValueType.FILE, file.toString(), "target", ValueType.DIR, dir.resolve("parts").toString(),
                "pages", ValueType.STRING, "3, 1", "prefix", ValueType.STRING, "part");
        Tile merge = run.add("pdf.merge", "target", ValueType.FILE, dir.resolve("merged.pdf").toString());
        Tile count = run.add("pdf.page-count");
        Tile extract = run.add("pdf.text-extract");
        // The split's file list feeds the merge; the merged file then fans out to both the count
        // and the extract tile.
        run.link(split, "files", merge, "files");
        run.link(merge, "file", count, "file");
        run.link(merge, "file", extract, "file");
        run.run();

        // Only the two selected pages reach the merged file.
        assertEquals(2L, run.value(count, "pages"));
        // The merged text begins with page three, so the selection order "3, 1" is kept through
        // both the split and the merge.
        assertTrue(((String) run.value(extract, "text")).startsWith("Page three"));
    }

    /**
     * Builds a PDF with one page per string, each string drawn at offset (50, 650) in 28-point
     * Helvetica, and returns its path.
     */
    private Path pdf(String name, String... pages) throws Exception {
        Path file = dir.resolve(name);
        try (PDDocument document = new PDDocument()) {
            for (String text : pages) {
                PDPage page = new PDPage();
                document.addPage(page);
                // Try-with-resources closes the page's content stream before the next page is
                // added and before the document is saved.
                try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                    stream.beginText();
                    stream.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 28);
                    stream.newLineAtOffset(50, 650);
                    stream.showText(text);
                    stream.endText();
                }
            }
            document.save(file.toFile());
        }
        return file;
    }
}
