/*
 * Registers six PDF tile behaviours in a map keyed by tile id. Each behaviour is wrapped in
 * FileSystemTiles.guarded, reads its inputs from the ExecutionContext through FileSystemTiles
 * helpers, opens the source with PDFBox inside try-with-resources, and writes typed outputs back
 * to the context. pages() is the page-range parser shared by text extraction, OCR and split.
 * writeText gives text extraction and OCR the same pair of outputs: the joined text and the list
 * of per-page strings.
 */
package de.elroren.dhub2;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Behaviours of the tiles TileRegistry registers in its registerPdfTiles (Apache PDFBox). Page
 * ranges such as "1-3,5" count from 1; a blank range means every page.
 */
final class PdfTiles {
    /**
     * Render resolution OCR uses when the "dpi" input is absent.
     */
    private static final int DEFAULT_DPI = 300;

    private PdfTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
        nodes.put("pdf.page-count", FileSystemTiles.guarded(context -> {
            try (PDDocument document = load(context, "file")) {
                // The count is widened to long, as info does for its "pages" entry.
                FileSystemTiles.output(context, "pages", ValueType.NUMBER, (long) document.getNumberOfPages());
            }
        }));
        nodes.put("pdf.info", FileSystemTiles.guarded(PdfTiles::info));
        nodes.put("pdf.text-extract", FileSystemTiles.guarded(PdfTiles::textExtract));
        nodes.put("pdf.ocr", FileSystemTiles.guarded(PdfTiles::ocr));
        nodes.put("pdf.merge", FileSystemTiles.guarded(PdfTiles::merge));
        nodes.put("pdf.split", FileSystemTiles.guarded(PdfTiles::split));
    }

    private static void info(ExecutionContext context) throws IOException {
        Path file = FileSystemTiles.existing(context, "file");
        // Insertion order fixes the key order of the output map. Absent metadata fields are left
        // out by putText and putDate, so the map can begin directly with "version".
        Map<String, Object> info = new LinkedHashMap<>();
        try (PDDocument document = Loader.loadPDF(file.toFile())) {
            PDDocumentInformation meta = document.getDocumentInformation();
            putText(info, "title", meta.getTitle());
            putText(info, "author", meta.getAuthor());
            putText(info, "subject", meta.getSubject());
            putText(info, "keywords", meta.getKeywords());
            putText(info, "creator", meta.getCreator());
            putText(info, "producer", meta.getProducer());
            putDate(info, "created", meta.getCreationDate());
            putDate(info, "modified", meta.getModificationDate());
            // Going through Float.toString gives the short decimal form: 1.7f becomes 1.7 rather
            // than the binary expansion 1.7000000476837158203125 that new BigDecimal(float) would
            // produce.
            info.put("version", CollectionTiles.typed(new BigDecimal(Float.toString(document.getVersion()))));
            info.put("encrypted", CollectionTiles.typed(document.isEncrypted()));
            info.put("pages", CollectionTiles.typed((long) document.getNumberOfPages()));
        }
        info.put("fileSize", CollectionTiles.typed(Files.size(file)));
        FileSystemTiles.output(context, "info", ValueType.MAP, info);
    }

    private static void textExtract(ExecutionContext context) throws IOException {
        try (PDDocument document = load(context, "file")) {
            PDFTextStripper stripper = new PDFTextStripper();
            List<Object> pages = new LinkedList<>();
            // One stripper is reused, with start and end both set to the same page so each call
            // returns one page's text. Pages follow the order of the range, duplicates included,
            // so "1,1" extracts page 1 twice.
            for (int page : pages(FileSystemTiles.text(context, "pages"), document.getNumberOfPages())) {
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                pages.add(new TypedValue(ValueType.STRING, stripper.getText(document)));
            }
            writeText(context, pages);
        }
    }

    /**
     * Renders each selected page (or takes an image file as it is) and runs the tesseract program:
     * the "tesseract" input, else one under the tools folder, else the one on the PATH.
     */
    private static void ocr(ExecutionContext context) throws IOException, InterruptedException {
        Path file = FileSystemTiles.existing(context, "file");
        String language = FileSystemTiles.text(context, "language");
        String psm = FileSystemTiles.text(context, "psm");
        Double dpi = FileSystemTiles.number(context, "dpi");
        // Holds the rendered pages and tesseract's output file. The finally block removes it even
        // when rendering or OCR fails.
        Path work = Files.createTempDirectory("dhub-ocr");
        try {
            List<Path> images = new ArrayList<>();
            // The extension check ignores case, so ".PDF" also counts. Any other file goes to
            // tesseract unchanged as an image, and "pages" and "dpi" are then ignored.
            if (file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                try (PDDocument document = Loader.loadPDF(file.toFile())) {
                    PDFRenderer renderer = new PDFRenderer(document);
                    for (int page : pages(FileSystemTiles.text(context, "pages"), document.getNumberOfPages())) {
                        Path image = work.resolve("page" + page + ".png");
                        // PDFBox indexes pages from 0, hence page - 1.
                        ImageIO.write(renderer.renderImageWithDPI(page - 1, dpi == null ? DEFAULT_DPI : dpi.floatValue(),
                                ImageType.GRAY), "png", image.toFile());
                        images.add(image);
                    }
                }
            } else {
                images.add(file);
            }
            List<Object> pages = new LinkedList<>();
            for (Path image : images) {
                // Tesseract appends ".txt" to the output base, which is why out.txt is read below.
                // Every image reuses the same base, so out.txt is overwritten for each image and
                // read right after that image's run.
                List<String> command = new ArrayList<>(List.of(tesseract(context), image.toString(),
                        work.resolve("out").toString(), "-l", language == null ? "eng" : language));
                if (psm != null) {
                    command.addAll(List.of("--psm", psm));
                }
                // Standard error is merged into standard output, and all of it is read before
                // waitFor, so the process cannot stall on a full pipe. The captured text becomes
                // the failure message.
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (process.waitFor() != 0) {
                    throw new IOException("tesseract failed: " + log.trim());
                }
                pages.add(new TypedValue(ValueType.STRING, Files.readString(work.resolve("out.txt")).trim()));
            }
            writeText(context, pages);
            // Written only after every image has been recognised; a failure throws before reaching
            // this line.
            FileSystemTiles.output(context, "success", ValueType.BOOLEAN, true);
        } finally {
            // Files.walk lists a directory before its contents. Sorting in reverse puts
            // work/page1.png ahead of work, so each directory is already empty when it is deleted.
            // The results of delete are ignored.
            try (var paths = Files.walk(work)) {
                paths.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    private static String tesseract(ExecutionContext context) {
        if (FileSystemTiles.text(context, "tesseract") != null) {
            return FileSystemTiles.path(context, "tesseract").toString();
        }
        Path tools = DhubPaths.getToolsDir();
        // Tools-folder candidates: tesseract or tesseract.exe directly in the folder, then the
        // same names inside a tesseract subfolder. The first regular, executable file wins.
        for (Path candidate : List.of(tools.resolve("tesseract"), tools.resolve("tesseract.exe"),
                tools.resolve("tesseract").resolve("tesseract"), tools.resolve("tesseract").resolve("tesseract.exe"))) {
            if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                return candidate.toString();
            }
        }
        // A bare name is resolved by ProcessBuilder against the PATH.
        return "tesseract";
    }

    private static void merge(ExecutionContext context) throws IOException {
        Path target = FileSystemTiles.path(context, "target");
        PDFMergerUtility merger = new PDFMergerUtility();
        // Each item is unwrapped, turned into an absolute path and checked. One missing or
        // non-regular file aborts the merge before anything is written. Sources are merged in list
        // order.
        for (Object item : FileSystemTiles.list(context, "files")) {
            Path file = Path.of(String.valueOf(FileSystemTiles.raw(item))).toAbsolutePath();
            if (!Files.isRegularFile(file)) {
                throw new NoSuchFileException(file.toString());
            }
            merger.addSource(file.toFile());
        }
        // A bare file name has no parent, so there is nothing to create.
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        merger.setDestinationFileName(target.toString());
        // The merge is buffered entirely in memory, with no scratch files.
        merger.mergeDocuments(IOUtils.createMemoryOnlyStreamCache());
        FileSystemTiles.output(context, "file", ValueType.FILE, target.toString());
    }

    /**
     * Writes each selected page as prefix + page number + ".pdf"; the prefix defaults to the
     * source's name and "_".
     */
    private static void split(ExecutionContext context) throws IOException {
        Path source = FileSystemTiles.existing(context, "file");
        // Returns the directory and does not fail if it already exists.
        Path directory = Files.createDirectories(FileSystemTiles.path(context, "target"));
        String prefix = FileSystemTiles.text(context, "prefix");
        if (prefix == null) {
            // Strips a trailing ".pdf" regardless of case: for "Report.PDF", page 3 is written as
            // Report_3.pdf.
            prefix = source.getFileName().toString().replaceFirst("(?i)\\.pdf$", "") + "_";
        }
        List<Object> files = new LinkedList<>();
        // The source stays open for the whole loop because each page is imported from it into a
        // fresh single-page document.
        try (PDDocument document = Loader.loadPDF(source.toFile())) {
            for (int page : pages(FileSystemTiles.text(context, "pages"), document.getNumberOfPages())) {
                Path target = directory.resolve(prefix + page + ".pdf");
                try (PDDocument single = new PDDocument()) {
                    single.importPage(document.getPage(page - 1));
                    single.save(target.toFile());
                }
                files.add(new TypedValue(ValueType.FILE, target.toString()));
            }
        }
        FileSystemTiles.output(context, "files", ValueType.LIST, files);
    }

    /**
     * Parses a page range such as "1-3,5" into page numbers from 1 to the page count.
     */
    static List<Integer> pages(String range, int pageCount) {
        List<Integer> pages = new ArrayList<>();
        // Only null selects every page here; a page count of zero then gives an empty list.
        if (range == null) {
            for (int page = 1; page <= pageCount; page++) {
                pages.add(page);
            }
            return pages;
        }
        // Parts are split on commas or semicolons, and spaces around a dash are allowed. Limit -1
        // keeps trailing empty strings, so "3-" gives ["3", ""] and fails to parse instead of
        // silently becoming page 3.
        for (String part : range.split("[,;]")) {
            String[] bounds = part.trim().split("\\s*-\\s*", -1);
            int first;
            int last;
            try {
                first = Integer.parseInt(bounds[0]);
                last = bounds.length == 2 ? Integer.parseInt(bounds[1]) : first;
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("Invalid page range: " + range);
            }
            // Rejects "1-2-3" (three bounds), 0, reversed ranges such as "5-3", and pages beyond
            // the count. With 5 pages, "1-3,5" yields [1, 2, 3, 5]. Overlaps are kept, so "1-3,2"
            // yields [1, 2, 3, 2].
            if (bounds.length > 2 || first < 1 || first > last || last > pageCount) {
                throw new IllegalArgumentException("Invalid page range: " + range + " (" + pageCount + " pages)");
            }
            for (int page = first; page <= last; page++) {
                pages.add(page);
            }
        }
        return pages;
    }

    private static PDDocument load(ExecutionContext context, String port) throws IOException {
        return Loader.loadPDF(FileSystemTiles.existing(context, port).toFile());
    }

    private static void writeText(ExecutionContext context, List<Object> pages) {
        StringBuilder text = new StringBuilder();
        for (Object page : pages) {
            // Pages are joined by newlines with no leading newline; raw unwraps each TypedValue to
            // its string.
            text.append(text.length() == 0 ? "" : "\n").append(FileSystemTiles.raw(page));
        }
        FileSystemTiles.output(context, "text", ValueType.STRING, text.toString());
        FileSystemTiles.output(context, "pages", ValueType.LIST, pages);
    }

    /**
     * Null fields are skipped rather than stored as null entries.
     */
    private static void putText(Map<String, Object> info, String key, String value) {
        if (value != null) {
            info.put(key, CollectionTiles.typed(value));
        }
    }

    private static void putDate(Map<String, Object> info, String key, Calendar value) {
        if (value != null) {
            // Converted in the JVM's default time zone, so the same file can show different times
            // on machines set to other zones.
            info.put(key, CollectionTiles.typed(LocalDateTime.ofInstant(value.toInstant(), ZoneId.systemDefault())));
        }
    }
}
