/*
 * Builds a runnable JAR from three sources: the newest dhub2.jar under target, the compiled
 * classes under target/classes, and an exported runtime file. exportStandalone first checks that
 * the runtime file exists and that the base JAR contains the launcher class. It then opens the
 * output with a fresh manifest naming that launcher and copies the base JAR's entries, skipping
 * its manifest, the three generated entry names and every path also present in target/classes.
 * After that it adds the classes directory, then the runtime bytes, a JSON descriptor and a short
 * readme. Every path is relative to the working directory. An IOException is rethrown as a
 * RuntimeException, and precondition failures raise IllegalArgumentException or
 * IllegalStateException.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

public class StandaloneExporter {
    /**
     * Must name the same class whose file path is MAIN_CLASS_ENTRY, because only that path is
     * checked inside the base JAR.
     */
    private static final String MAIN_CLASS = "de.elroren.dhub2.ProgramRunnerApp";
    private static final String MAIN_CLASS_ENTRY = "de/elroren/dhub2/ProgramRunnerApp.class";
    /**
     * The three generated entry names are both written by exportStandalone and skipped when
     * copying the base JAR, so each appears exactly once in the output.
     */
    private static final String RUNTIME_ENTRY = "dhub2/runtime.dhr";
    private static final String DESCRIPTOR_ENTRY = "dhub2/standalone.json";
    private static final String README_ENTRY = "dhub2/STANDALONE.txt";

    /**
     * The exporter sets this to plain JSON output with prototypes disabled. As a result, libGDX
     * writes every descriptor field, including those still at their default values.
     */
    private final Json json = new Json();

    public StandaloneExporter() {
        json.setOutputType(JsonWriter.OutputType.json);
        json.setUsePrototypes(false);
    }

    /**
     * summary must be non-null because buildDescriptor reads its counters. An existing file at
     * outputFile is overwritten. The returned JAR size is read after the stream has closed, so it
     * is the final file length.
     */
    public ExportResult exportStandalone(FlowGraph project, FileHandle runtimeFile, FileHandle outputFile, RuntimeExporter.ExportSummary summary) {
        if (runtimeFile == null || !runtimeFile.exists()) {
            throw new IllegalArgumentException("Runtime export file is missing.");
        }
        File baseJarFile = findServiceJar();
        if (!hasEntry(baseJarFile, MAIN_CLASS_ENTRY)) {
            throw new IllegalStateException("Standalone launcher is missing in " + baseJarFile.getName() + ". Build :service:jar before generating standalone apps.");
        }

        outputFile.parent().mkdirs();

        // Read once; the same bytes become the runtime entry and supply the size recorded in the
        // descriptor and the result.
        byte[] runtimeBytes = runtimeFile.readBytes();
        StandaloneDescriptor descriptor = buildDescriptor(project, runtimeFile, runtimeBytes.length, summary);
        byte[] descriptorBytes = json.prettyPrint(descriptor).getBytes(StandardCharsets.UTF_8);
        byte[] readmeBytes = readmeText().getBytes(StandardCharsets.UTF_8);
        // JarOutputStream writes this manifest as its first entry. The base JAR's own manifest is
        // therefore skipped, since a second entry with the same name would make the zip stream
        // throw.
        Manifest manifest = buildManifest(project);

        File outFile = outputFile.file();
        // The service JAR is the base; freshly compiled classes replace its entries of the same name.
        try (JarFile baseJar = new JarFile(baseJarFile);
             JarOutputStream out = new JarOutputStream(new FileOutputStream(outFile), manifest)) {
            File classesDir = classesDirectory();
            // The paths must be collected before the base JAR is copied. A zip stream rejects a
            // duplicate entry name, so any class present in both places has to be left out of the
            // base copy.
            Set<String> classesRelativePaths = listRelativePaths(classesDir);
            copyBaseEntries(baseJar, out, classesRelativePaths);
            writeDirectory(classesDir, out);
            writeEntry(out, RUNTIME_ENTRY, runtimeBytes);
            writeEntry(out, DESCRIPTOR_ENTRY, descriptorBytes);
            writeEntry(out, README_ENTRY, readmeBytes);
        } catch (IOException e) {
            throw new RuntimeException("Standalone app export failed.", e);
        }

        return new ExportResult(outputFile.name(), MAIN_CLASS, runtimeBytes.length, outFile.length(), baseJarFile.getName());
    }

    private File classesDirectory() {
        // Resolved against the working directory, so the export only finds compiled classes when
        // it runs from the project root.
        return new File("target/classes");
    }

    /**
     * Picks the most recently modified runnable jar (dhub2.jar) of the build under a path relative
     * to the working directory. On equal timestamps the first listed JAR is kept. The name match
     * ignores case.
     */
    private File findServiceJar() {
        File libsDir = new File("target");
        // listFiles returns null when target is missing or is not a directory; that case is
        // reported the same way as finding no matching JAR.
        File[] jars = libsDir.listFiles(file ->
                file.isFile()
                        && file.getName().toLowerCase(Locale.ROOT).equals("dhub2.jar"));
        if (jars == null || jars.length == 0) {
            throw new IllegalStateException("Service base JAR not found. Build :service:jar before generating standalone apps.");
        }
        File newest = jars[0];
        for (File jar : jars) {
            if (jar.lastModified() > newest.lastModified()) {
                newest = jar;
            }
        }
        return newest;
    }

    private boolean hasEntry(File jarFile, String entryName) {
        // An unreadable or corrupt JAR also yields false, which exportStandalone reports as a
        // missing launcher.
        try (JarFile jar = new JarFile(jarFile)) {
            return jar.getEntry(entryName) != null;
        } catch (IOException e) {
            return false;
        }
    }

    private void copyBaseEntries(JarFile baseJar, JarOutputStream out, Set<String> skipEntries) throws IOException {
        Enumeration<JarEntry> entries = baseJar.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String name = entry.getName();
            // The manifest name is matched ignoring case, but the other skip names must match
            // exactly.
            if ("META-INF/MANIFEST.MF".equalsIgnoreCase(name)
                    || RUNTIME_ENTRY.equals(name)
                    || DESCRIPTOR_ENTRY.equals(name)
                    || README_ENTRY.equals(name)
                    || skipEntries.contains(name)) {
                continue;
            }
            // Each entry is copied under a fresh JarEntry with only its name and timestamp, so the
            // output stream computes size and checksum for the newly compressed data. Directory
            // entries get no content.
            JarEntry copy = new JarEntry(name);
            copy.setTime(entry.getTime());
            out.putNextEntry(copy);
            if (!entry.isDirectory()) {
                baseJar.getInputStream(entry).transferTo(out);
            }
            out.closeEntry();
        }
    }

    private Set<String> listRelativePaths(File root) throws IOException {
        Set<String> result = new HashSet<>();
        // A missing classes directory yields an empty set, so nothing in the base JAR is skipped
        // on that account.
        if (root == null || !root.isDirectory()) {
            return result;
        }
        Path rootPath = root.toPath();
        try (Stream<Path> paths = Files.walk(rootPath)) {
            paths.filter(Files::isRegularFile).forEach(path ->
                    result.add(rootPath.relativize(path).toString().replace(File.separatorChar, '/')));
        }
        return result;
    }

    private void writeDirectory(File root, JarOutputStream out) throws IOException {
        if (root == null || !root.isDirectory()) {
            return;
        }
        Path rootPath = root.toPath();
        try (Stream<Path> paths = Files.walk(rootPath)) {
            // Uses the same name conversion as listRelativePaths, so each name written here is one
            // that copyBaseEntries skipped. Only files get entries, not directories, and each
            // keeps its file modification time.
            for (Path path : paths.filter(Files::isRegularFile).toList()) {
                String relativeName = rootPath.relativize(path).toString().replace(File.separatorChar, '/');
                JarEntry entry = new JarEntry(relativeName);
                entry.setTime(Files.getLastModifiedTime(path).toMillis());
                out.putNextEntry(entry);
                Files.copy(path, out);
                out.closeEntry();
            }
        }
    }

    private Manifest buildManifest(FlowGraph project) {
        Manifest manifest = new Manifest();
        Attributes attrs = manifest.getMainAttributes();
        attrs.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Main-Class lets "java -jar" start the launcher directly. The custom DHub attributes
        // record the format version, the runtime entry's path and the project name.
        attrs.put(Attributes.Name.MAIN_CLASS, MAIN_CLASS);
        attrs.putValue("DHub-Standalone-Version", "1");
        attrs.putValue("DHub-Runtime-Entry", RUNTIME_ENTRY);
        // Manifest header values cannot contain line breaks, so the name passes through
        // sanitizeProjectName first.
        attrs.putValue("DHub-Project", sanitizeProjectName(project.getProjectInfo().getName()));
        return manifest;
    }

    private StandaloneDescriptor buildDescriptor(FlowGraph project, FileHandle runtimeFile, int runtimeBytes,
                                                 RuntimeExporter.ExportSummary summary) {
        ProjectInfo meta = project.getProjectInfo();
        StandaloneDescriptor descriptor = new StandaloneDescriptor();
        // Local time without a zone, in the ISO-style form produced by LocalDateTime.toString.
        descriptor.exportedAt = LocalDateTime.now().toString();
        descriptor.projectName = meta.getName();
        descriptor.projectUser = meta.getUser();
        // Created and changed timestamps are dereferenced directly. Only the last-generated
        // timestamp is null-checked, and a null one becomes an empty string.
        descriptor.projectCreatedAt = meta.getCreatedAt().toString();
        descriptor.projectChangedAt = meta.getChangedAt().toString();
        descriptor.projectLastGeneratedAt = meta.getLastGeneratedAt() == null ? "" : meta.getLastGeneratedAt().toString();
        descriptor.runtimeEntry = RUNTIME_ENTRY;
        descriptor.runtimeFileName = runtimeFile.name();
        descriptor.runtimeBytes = runtimeBytes;
        descriptor.mainClass = MAIN_CLASS;
        descriptor.executableStatus = summary.getExecutableStatus();
        descriptor.tileCount = summary.getTileCount();
        descriptor.connectionCount = summary.getConnectionCount();
        descriptor.stepCount = summary.getStepCount();
        descriptor.valueCount = summary.getValueCount();
        descriptor.requiredFeatureCount = summary.getRequiredFeatureCount();
        descriptor.unsupportedTileCount = summary.getUnsupportedTileCount();
        descriptor.blockerCount = summary.getBlockerCount();
        // Adds a single warning when either the blocker count or the unsupported-tile count is
        // above zero. The export still proceeds.
        if (summary.getBlockerCount() > 0 || summary.getUnsupportedTileCount() > 0) {
            descriptor.warnings.add("The executable plan has blockers or unsupported tiles. The UI may not produce results.");
        }
        return descriptor;
    }

    private void writeEntry(JarOutputStream out, String entryName, byte[] bytes) throws IOException {
        JarEntry entry = new JarEntry(entryName);
        // Generated entries take the current time, while copied and compiled entries keep their
        // source timestamps.
        entry.setTime(System.currentTimeMillis());
        out.putNextEntry(entry);
        out.write(bytes);
        out.closeEntry();
    }

    private String readmeText() {
        return "DHub Standalone Program\n\n" +
                "Start:\n" +
                "- java -jar < file>-app.jar\n" +
                "- or double click the JAR if Java is associated with .jar files\n";
    }

    private String sanitizeProjectName(String value) {
        // Line breaks become spaces, and a null or blank name falls back to "DHub Project"; for
        // example, " My\nFlow " becomes "My Flow".
        String safe = value == null ? "" : value.replace('\r', ' ').replace('\n', ' ').trim();
        return safe.isEmpty() ? "DHub Project" : safe;
    }

    public static class ExportResult {
        private final String fileName;
        private final String mainClass;
        private final long runtimeBytes;
        private final long jarBytes;
        private final String baseJarName;

        /**
         * The constructor is private, so only the exporter creates these results.
         */
        private ExportResult(String fileName, String mainClass, long runtimeBytes, long jarBytes, String baseJarName) {
            this.fileName = fileName;
            this.mainClass = mainClass;
            this.runtimeBytes = runtimeBytes;
            this.jarBytes = jarBytes;
            this.baseJarName = baseJarName;
        }

        public String getFileName() {
            return fileName;
        }

        public String getMainClass() {
            return mainClass;
        }

        public long getRuntimeBytes() {
            return runtimeBytes;
        }

        public long getJarBytes() {
            return jarBytes;
        }

        public String getBaseJarName() {
            return baseJarName;
        }
    }

    /**
     * Public fields with defaults so libGDX Json serializes them directly; format and version are
     * fixed values that identify the descriptor file.
     */
    public static class StandaloneDescriptor {
        public String format = "DHub Standalone App";
        public int version = 1;
        public String exportedAt = "";
        public String projectName = "";
        public String projectUser = "";
        public String projectCreatedAt = "";
        public String projectChangedAt = "";
        public String projectLastGeneratedAt = "";
        public String runtimeEntry = "";
        public String runtimeFileName = "";
        public int runtimeBytes;
        public String mainClass = "";
        public String executableStatus = "";
        public int tileCount;
        public int connectionCount;
        public int stepCount;
        public int valueCount;
        public int requiredFeatureCount;
        public int unsupportedTileCount;
        public int blockerCount;
        public ArrayList<String> warnings = new ArrayList<>();
    }
}
