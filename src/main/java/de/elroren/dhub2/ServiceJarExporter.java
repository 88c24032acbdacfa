/*
 * Packs an existing runtime export file into a runnable JAR together with the launcher class, a
 * JSON metadata descriptor and a short readme. exportServiceJar checks that the runtime file
 * exists and reads every input into memory. It then builds metadata from the project info and the
 * RuntimeExporter summary, writes a manifest that names the launcher as the main class, and adds
 * the four entries. I/O failures are rethrown as unchecked exceptions, and the result reports the
 * file name, main class, runtime size and JAR size.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

import de.elroren.dhub2.service.ServiceJarMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class ServiceJarExporter {

    /**
     * MAIN_CLASS and MAIN_CLASS_ENTRY must name the same class: the entry is the binary name with
     * slashes and a .class suffix, as the JVM looks it up from the manifest.
     */
    private static final String MAIN_CLASS = "de.elroren.dhub2.service.ServiceJarMain";
    private static final String MAIN_CLASS_ENTRY = "de/elroren/dhub2/service/ServiceJarMain.class";
    /**
     * The same path is written into the manifest attribute, the metadata and the readme, so
     * changing it here changes all three.
     */
    private static final String RUNTIME_ENTRY = "dhub2/runtime.dhr";
    private static final String DESCRIPTOR_ENTRY = "dhub2/service.json";
    private static final String README_ENTRY = "dhub2/README.txt";

    private final Json json = new Json();

    public ServiceJarExporter() {
        json.setOutputType(JsonWriter.OutputType.json);
        json.setUsePrototypes(false);
    }

    /**
     * The summary counts are copied as given and are not recomputed from runtimeFile. A null or
     * missing runtime file fails before any directory or file is touched.
     */
    public JarResult exportServiceJar(FlowGraph flowGraph, FileHandle runtimeFile, FileHandle targetJar, RuntimeExporter.ExportSummary summary) {
        if (runtimeFile == null || !runtimeFile.exists()) {
            throw new IllegalArgumentException("Runtime export file is missing.");
        }
        // Creates the target directory chain if needed, so the FileOutputStream below can open the
        // file.
        targetJar.parent().mkdirs();
        // All inputs are read and built before the output stream opens, so a failure in any of
        // them leaves no new or truncated JAR behind.
        byte[] runtimeBytes = runtimeFile.readBytes();
        byte[] mainClassBytes = readServiceMainClass();
        ExportMetadata metadata = buildMetadata(flowGraph, runtimeFile, runtimeBytes.length, summary);
        byte[] jsonBytes = json.prettyPrint(metadata).getBytes(StandardCharsets.UTF_8);
        byte[] readmeBytes = readmeText().getBytes(StandardCharsets.UTF_8);
        Manifest manifest = buildManifest(flowGraph);
        File jarFile = targetJar.file();
        // Passing the manifest to the constructor writes it as the first entry,
        // META-INF/MANIFEST.MF, before the four entries below.
        try (JarOutputStream output = new JarOutputStream(new FileOutputStream(jarFile), manifest)) {
            writeEntry(output, MAIN_CLASS_ENTRY, mainClassBytes);
            writeEntry(output, RUNTIME_ENTRY, runtimeBytes);
            writeEntry(output, DESCRIPTOR_ENTRY, jsonBytes);
            writeEntry(output, README_ENTRY, readmeBytes);
        } catch (IOException e) {
            throw new RuntimeException("Service JAR export failed.", e);
        }
        // The file length is read after try-with-resources has closed the stream, so it includes
        // the finished JAR directory.
        return new JarResult(targetJar.name(), MAIN_CLASS, runtimeBytes.length, jarFile.length());
    }

    private byte[] readServiceMainClass() {
        // The launcher reads its own class file from the classpath; it is then stored under
        // MAIN_CLASS_ENTRY.
        try (InputStream input = ServiceJarMain.class.getResourceAsStream("ServiceJarMain.class")) {
            // getResourceAsStream returns null rather than throwing when the class file cannot be
            // found as a resource.
            if (input == null) {
                throw new IllegalStateException("ServiceJarMain.class resource not found.");
            }
            return input.readAllBytes();
        } catch (IOException e) {
            throw new RuntimeException("Service JAR main class could not be read.", e);
        }
    }

    private Manifest buildManifest(FlowGraph flowGraph) {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.put(Attributes.Name.MAIN_CLASS, MAIN_CLASS);
        attributes.putValue("DHub-Service-Version", "1");
        attributes.putValue("DHub-Runtime-Entry", RUNTIME_ENTRY);
        // Manifest values must fit on one line, so line breaks in the project name are replaced
        // with spaces.
        attributes.putValue("DHub-Project", sanitizeProjectName(flowGraph.getProjectInfo().getName()));
        return manifest;
    }

    private ExportMetadata buildMetadata(FlowGraph flowGraph, FileHandle runtimeFile, int runtimeBytes, RuntimeExporter.ExportSummary summary) {
        ProjectInfo project = flowGraph.getProjectInfo();
        ExportMetadata metadata = new ExportMetadata();
        metadata.exportedAt = LocalDateTime.now().toString();
        metadata.projectName = project.getName();
        metadata.projectUser = project.getUser();
        metadata.projectCreatedAt = project.getCreatedAt().toString();
        metadata.projectChangedAt = project.getChangedAt().toString();
        metadata.projectLastGeneratedAt = project.getLastGeneratedAt() == null ? "" : project.getLastGeneratedAt().toString();
        metadata.runtimeEntry = RUNTIME_ENTRY;
        metadata.runtimeFileName = runtimeFile.name();
        metadata.runtimeBytes = runtimeBytes;
        metadata.mainClass = MAIN_CLASS;
        // The status and counts are copied as given from the summary of the runtime export.
        metadata.executableStatus = summary.getExecutableStatus();
        metadata.tileCount = summary.getTileCount();
        metadata.connectionCount = summary.getConnectionCount();
        metadata.stepCount = summary.getStepCount();
        metadata.valueCount = summary.getValueCount();
        metadata.requiredFeatureCount = summary.getRequiredFeatureCount();
        metadata.unsupportedTileCount = summary.getUnsupportedTileCount();
        metadata.blockerCount = summary.getBlockerCount();
        metadata.warnings.add("This service JAR embeds the DHub runtime descriptor. The service runtime can load " + RUNTIME_ENTRY + " from this JAR.");
        // A second warning is added only when the summary reports at least one blocker or
        // unsupported tile.
        if (summary.getBlockerCount() > 0 || summary.getUnsupportedTileCount() > 0) {
            metadata.warnings.add("The executable plan is not ready. Inspect the embedded .dhr executable section.");
        }
        return metadata;
    }

    private void writeEntry(JarOutputStream output, String name, byte[] data) throws IOException {
        JarEntry entry = new JarEntry(name);
        // Each entry gets the current time when it is written, so the four entries can differ by a
        // few milliseconds.
        entry.setTime(System.currentTimeMillis());
        output.putNextEntry(entry);
        output.write(data);
        output.closeEntry();
    }

    private String readmeText() {
        return "DHub Service JAR\n\n"
                + "Contents:\n"
                + "- " + RUNTIME_ENTRY + ": exported runtime descriptor\n"
                + "- " + DESCRIPTOR_ENTRY + ": service metadata\n\n"
                + "Commands:\n"
                + "- java -jar < file>.jar --print-manifest\n"
                + "- java -jar < file>.jar --extract-runtime <target.dhr>\n";
    }

    private String sanitizeProjectName(String value) {
        // Example: null becomes "" and then the fallback "DHub Project"; "  My\nFlow " becomes "My
        // Flow".
        String result = value == null ? "" : value.replace('\r', ' ').replace('\n', ' ').trim();
        return result.isEmpty() ? "DHub Project" : result;
    }

    /**
     * Immutable report of a finished export; jarBytes is the size of the file on disk after
     * writing.
     */
    public static class JarResult {

        private final String fileName;
        private final String mainClass;
        private final long runtimeBytes;
        private final long jarBytes;

        private JarResult(String fileName, String mainClass, long runtimeBytes, long jarBytes) {
            this.fileName = fileName;
            this.mainClass = mainClass;
            this.runtimeBytes = runtimeBytes;
            this.jarBytes = jarBytes;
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
    }

    /**
     * Serialized with prototypes off into dhub2/service.json, so every field appears, including
     * zero counts and empty strings.
     */
    public static class ExportMetadata {
        public String format = "DHub Service JAR";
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
