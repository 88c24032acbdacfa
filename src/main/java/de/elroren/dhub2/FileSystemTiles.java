/*
 * Registers file-system tile behaviours (transfers, listing, deletion, opening, printing, writing,
 * metadata and checksums) into the shared id-to-TileNode map. Each is wrapped by guarded, so
 * checked exceptions, IllegalArgumentException and UncheckedIOException become an ERROR log plus a
 * false "success" and an "error" text, while other runtime exceptions propagate. Inputs are read
 * through text, path, existing, number and list, which trim text, make paths absolute and
 * normalized and throw on missing values; results go out through output as TypedValues on the
 * current tile.
 */
package de.elroren.dhub2;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.OrientationRequested;

/**
 * Behaviours of the tiles TileRegistry registers in its registerFileSystemTiles. The helpers at the
 * end are shared with the image, PDF and office tiles: a failing file action logs an ERROR on the
 * tile and answers on its "success" or "error" output where the tile has one.
 */
final class FileSystemTiles {
    /**
     * Used when no "algorithm" input is given; any name MessageDigest accepts can replace it.
     */
    private static final String DEFAULT_ALGORITHM = "SHA-256";

    private FileSystemTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
        nodes.put("fs.copy", guarded(context -> transfer(context, false)));
        nodes.put("fs.move", guarded(context -> transfer(context, true)));
        // Uses path rather than existing, so the file need not exist; only its path text is split.
        nodes.put("fs.file-to-dir", guarded(context ->
                output(context, "directory", ValueType.DIR, path(context, "file").getParent().toString())));
        nodes.put("fs.file-name", guarded(FileSystemTiles::fileName));
        nodes.put("fs.list", guarded(FileSystemTiles::list));
        // deleteIfExists returns false when nothing was there, so false here means the file was
        // absent; a non-empty directory throws an IOException that guarded reports.
        nodes.put("fs.delete", guarded(context ->
                output(context, "success", ValueType.BOOLEAN, Files.deleteIfExists(path(context, "file")))));
        nodes.put("fs.open", guarded(FileSystemTiles::open));
        nodes.put("fs.print", guarded(FileSystemTiles::print));
        nodes.put("fs.write", guarded(FileSystemTiles::write));
        nodes.put("fs.create", guarded(FileSystemTiles::create));
        // The modification time is shown in the system default zone.
        nodes.put("fs.modified", guarded(context -> output(context, "modified", ValueType.DATETIME,
                toDateTime(Files.getLastModifiedTime(existing(context, "file"))))));
        nodes.put("fs.attributes", guarded(FileSystemTiles::attributes));
        nodes.put("fs.checksum", guarded(context ->
                output(context, "checksum", ValueType.STRING, checksum(context))));
        nodes.put("fs.verify-checksum", guarded(FileSystemTiles::verifyChecksum));
    }

    private static void transfer(ExecutionContext context, boolean move) throws IOException {
        Path source = existing(context, "file");
        // The target directory and any missing parents are created before the transfer.
        Path directory = Files.createDirectories(path(context, "target"));
        String name = text(context, "filename");
        // text turns a blank filename into null, so a blank name keeps the source's own name.
        Path target = directory.resolve(name == null ? source.getFileName().toString() : name);
        if (move) {
            // REPLACE_EXISTING overwrites a same-named file in the target directory instead of
            // failing.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
        output(context, "file", ValueType.FILE, target.toString());
        output(context, "success", ValueType.BOOLEAN, true);
    }

    private static void fileName(ExecutionContext context) {
        String fullName = path(context, "file").getFileName().toString();
        // dot > 0 keeps names that only start with a dot whole: "archive.tar.gz" gives
        // "archive.tar" and "gz", ".bashrc" gives ".bashrc" and "".
        int dot = fullName.lastIndexOf('.');
        output(context, "fullname", ValueType.STRING, fullName);
        output(context, "name", ValueType.STRING, dot > 0 ? fullName.substring(0, dot) : fullName);
        output(context, "extension", ValueType.STRING, dot > 0 ? fullName.substring(dot + 1) : "");
    }

    private static void list(ExecutionContext context) throws IOException {
        List<Object> entries = new LinkedList<>();
        try (Stream<Path> paths = Files.list(existing(context, "directory"))) {
            // Sorted in Path order; each entry is typed DIR or FILE and, since the directory is
            // absolute, holds an absolute path.
            paths.sorted().forEach(entry -> entries.add(new TypedValue(
                    Files.isDirectory(entry) ? ValueType.DIR : ValueType.FILE, entry.toString())));
        }
        // An empty directory yields an empty list.
        output(context, "file", ValueType.LIST, entries);
    }

    /**
     * Hands the file to the desktop where it can open files; a headless machine only passes it on.
     */
    private static void open(ExecutionContext context) throws IOException {
        Path file = existing(context, "file");
        // Both the desktop and its OPEN action must be supported; otherwise the file is only
        // passed on.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(file.toFile());
        }
        output(context, "file", ValueType.FILE, file.toString());
    }

    /**
     * Prints through javax.print on the named printer, else the default one.
     */
    private static void print(ExecutionContext context) throws Exception {
        Path file = existing(context, "file");
        String printerName = text(context, "printer");
        PrintService service = PrintServiceLookup.lookupDefaultPrintService();
        if (printerName != null) {
            service = null;
            // All services are scanned with a case-insensitive name match; if several match, the
            // last one wins.
            for (PrintService candidate : PrintServiceLookup.lookupPrintServices(null, null)) {
                if (candidate.getName().equalsIgnoreCase(printerName)) {
                    service = candidate;
                }
            }
        }
        // A named printer that is not found fails even when a default printer exists.
        if (service == null) {
            throw new IOException("Printer not found: " + (printerName == null ? "no default printer" : printerName));
        }
        PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
        Double copies = number(context, "copies");
        if (copies != null) {
            // number parses the text as a double: 2.7 becomes 2 copies, and 0 or less becomes 1.
            attributes.add(new Copies(Math.max(1, copies.intValue())));
        }
        String orientation = text(context, "orientation");
        if (orientation != null) {
            // Any text starting with "land" in any case means landscape; every other text means
            // portrait.
            attributes.add(orientation.toLowerCase(Locale.ROOT).startsWith("land")
                    ? OrientationRequested.LANDSCAPE : OrientationRequested.PORTRAIT);
        }
        TypedValue color = context.getInput("color");
        if (color != null) {
            // Only a Boolean true selects colour; any other value, including the text "true",
            // selects monochrome.
            attributes.add(Boolean.TRUE.equals(color.getValue()) ? Chromaticity.COLOR : Chromaticity.MONOCHROME);
        }
        try (InputStream data = Files.newInputStream(file)) {
            // AUTOSENSE leaves format detection to the print service; the stream closes once print
            // returns.
            service.createPrintJob().print(new SimpleDoc(data, DocFlavor.INPUT_STREAM.AUTOSENSE, null), attributes);
        }
        output(context, "success", ValueType.BOOLEAN, true);
        // An optional "value" input is passed through unchanged after printing.
        TypedValue value = context.getInput("value");
        if (value != null) {
            context.setOutput(context.getTile(), "value", value);
        }
    }

    private static void write(ExecutionContext context) throws IOException {
        Path file = path(context, "file");
        List<String> lines = new ArrayList<>();
        // Each item is unwrapped by raw and written as its text on its own line.
        for (Object item : list(context, "content")) {
            lines.add(String.valueOf(raw(item)));
        }
        TypedValue append = context.getInput("append");
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        // CREATE and WRITE make the file if needed; APPEND adds after existing lines,
        // TRUNCATE_EXISTING empties the file first.
        Files.write(file, lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                append != null && Boolean.TRUE.equals(append.getValue())
                        ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
        output(context, "success", ValueType.BOOLEAN, true);
    }

    private static void create(ExecutionContext context) throws IOException {
        // The directory and its parents are created before the name is resolved in it.
        Path file = Files.createDirectories(path(context, "directory")).resolve(text(context, "name"));
        // An existing file is left untouched, so repeated runs output the same path without
        // emptying it.
        if (!Files.exists(file)) {
            Files.createFile(file);
        }
        output(context, "file", ValueType.FILE, file.toString());
    }

    private static void attributes(ExecutionContext context) throws IOException {
        Path file = existing(context, "file");
        BasicFileAttributes basic = Files.readAttributes(file, BasicFileAttributes.class);
        // LinkedHashMap keeps the keys in the order they are put.
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("name", CollectionTiles.typed(file.getFileName().toString()));
        attributes.put("size", CollectionTiles.typed(basic.size()));
        attributes.put("created", CollectionTiles.typed(toDateTime(basic.creationTime())));
        attributes.put("modified", CollectionTiles.typed(toDateTime(basic.lastModifiedTime())));
        attributes.put("accessed", CollectionTiles.typed(toDateTime(basic.lastAccessTime())));
        attributes.put("directory", CollectionTiles.typed(basic.isDirectory()));
        attributes.put("regularFile", CollectionTiles.typed(basic.isRegularFile()));
        attributes.put("symbolicLink", CollectionTiles.typed(basic.isSymbolicLink()));
        attributes.put("hidden", CollectionTiles.typed(Files.isHidden(file)));
        attributes.put("readable", CollectionTiles.typed(Files.isReadable(file)));
        attributes.put("writable", CollectionTiles.typed(Files.isWritable(file)));
        attributes.put("executable", CollectionTiles.typed(Files.isExecutable(file)));
        attributes.put("owner", CollectionTiles.typed(Files.getOwner(file).getName()));
        output(context, "attributes", ValueType.MAP, attributes);
    }

    private static void verifyChecksum(ExecutionContext context) throws IOException, NoSuchAlgorithmException {
        String actual = checksum(context);
        // Comparison ignores case, so an upper-case hex checksum still matches; a missing
        // "checksum" input gives null and so false.
        output(context, "valid", ValueType.BOOLEAN, actual.equalsIgnoreCase(text(context, "checksum")));
        output(context, "checksum", ValueType.STRING, actual);
    }

    /**
     * Lower-case hex digest; "sha256" and "SHA-256" both name SHA-256, which is also the default.
     */
    private static String checksum(ExecutionContext context) throws IOException, NoSuchAlgorithmException {
        Path file = existing(context, "file");
        String algorithm = text(context, "algorithm");
        // Upper-casing turns "sha256" into "SHA256" for the retry below.
        algorithm = algorithm == null ? DEFAULT_ALGORITHM : algorithm.toUpperCase(Locale.ROOT);
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException exception) {
            // The retry inserts a hyphen after a leading SHA or MD before a digit, so "SHA256"
            // becomes "SHA-256"; if that also fails the exception reaches guarded.
            digest = MessageDigest.getInstance(algorithm.replaceFirst("^(SHA|MD)(\\d)", "$1-$2"));
        }
        try (InputStream data = Files.newInputStream(file)) {
            byte[] buffer = new byte[8192];
            // Reads 8 KiB chunks until read returns -1, so a large file is never held in memory at
            // once.
            for (int read = data.read(buffer); read >= 0; read = data.read(buffer)) {
                digest.update(buffer, 0, read);
            }
        }
        // HexFormat.of formats lower-case digits without separators.
        return HexFormat.of().formatHex(digest.digest());
    }

    interface FileAction {
        /**
         * Unlike a plain lambda body, run may throw checked exceptions, which guarded catches.
         */
        void run(ExecutionContext context) throws Exception;
    }

    /**
     * Runs a file action; I/O failures and bad arguments become an ERROR message on the tile and a
     * false "success" or a text on "error", where the tile has those outputs.
     */
    static TileNode guarded(FileAction action) {
        return context -> {
            try {
                action.run(context);
            } catch (RuntimeException exception) {
                // Other runtime exceptions, such as NullPointerException, are rethrown unchanged
                // past guarded.
                if (!(exception instanceof IllegalArgumentException || exception instanceof UncheckedIOException)) {
                    throw exception;
                }
                fail(context, describe(exception));
            } catch (Exception exception) {
                fail(context, describe(exception));
            }
        };
    }

    static void fail(ExecutionContext context, String text) {
        // Logged first, then both outputs are written.
        context.logMessage(Severity.ERROR, text);
        output(context, "success", ValueType.BOOLEAN, false);
        output(context, "error", ValueType.STRING, text);
    }

    private static String describe(Exception exception) {
        // The message of a NoSuchFileException thrown by existing is the absolute path, so the
        // text reads "File not found: " plus the path.
        if (exception instanceof NoSuchFileException) {
            return "File not found: " + exception.getMessage();
        }
        // Falls back to the simple class name when the exception has no message.
        return exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
    }

    static boolean output(ExecutionContext context, String port, ValueType type, Object value) {
        // Returns setOutput's result; the callers here ignore it.
        return context.setOutput(context.getTile(), port, new TypedValue(type, value));
    }

    /**
     * The input as trimmed text, or null when it is absent or blank.
     */
    static String text(ExecutionContext context, String port) {
        TypedValue value = context.getInput(port);
        Object raw = value == null ? null : raw(value.getValue());
        // raw unwraps a TypedValue held inside, and whitespace-only text becomes null.
        String text = raw == null ? "" : String.valueOf(raw).trim();
        return text.isEmpty() ? null : text;
    }

    static Path path(ExecutionContext context, String port) {
        String text = text(context, port);
        if (text == null) {
            throw new IllegalArgumentException("No path on " + port + ".");
        }
        // Relative text resolves against the working directory and normalize removes "." and "..",
        // so "a/../b.txt" ends as b.txt there.
        return Path.of(text).toAbsolutePath().normalize();
    }

    static Path existing(ExecutionContext context, String port) throws NoSuchFileException {
        Path path = path(context, port);
        // Files.exists follows links, so a broken link counts as missing.
        if (!Files.exists(path)) {
            throw new NoSuchFileException(path.toString());
        }
        return path;
    }

    /**
     * The target input, else a file beside the source named with a suffix and the given extension.
     */
    static Path target(ExecutionContext context, Path source, String suffix, String extension) {
        // A non-blank "target" input wins over the derived name.
        if (text(context, "target") != null) {
            return path(context, "target");
        }
        String name = source.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        // Example: photo.jpg with suffix "small" and no extension gives photo_small.jpg beside it;
        // README gives README_small.png.
        return source.resolveSibling(base + "_" + suffix + "." + (extension != null ? extension
                : dot > 0 ? name.substring(dot + 1) : "png"));
    }

    static Double number(ExecutionContext context, String port) {
        String text = text(context, port);
        // Double.valueOf throws NumberFormatException on non-numeric text, which guarded reports
        // as an IllegalArgumentException.
        return text == null ? null : Double.valueOf(text);
    }

    static List<?> list(ExecutionContext context, String port) {
        TypedValue value = context.getInput(port);
        // The pattern binds items only when the value is a List; anything else fails with the
        // port's name.
        if (value == null || !(value.getValue() instanceof List<?> items)) {
            throw new IllegalArgumentException("No list on " + port + ".");
        }
        return items;
    }

    static Object raw(Object item) {
        // Unwraps one level only; other items are returned as they are.
        return item instanceof TypedValue value ? value.getValue() : item;
    }

    static LocalDateTime toDateTime(FileTime time) {
        // File times are shown in the system default zone.
        return LocalDateTime.ofInstant(time.toInstant(), ZoneId.systemDefault());
    }
}
