/*
 * Acts as the command-line front end of an exported service archive. With --print-manifest it
 * prints the JAR manifest and the service description. With --extract-runtime and a target file it
 * copies the bundled runtime there. With anything else it prints the bundled readme. Every entry
 * is read as a classpath resource. Any I/O or runtime failure prints one error line and exits with
 * status 1.
 */
package de.elroren.dhub2.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Launcher of an exported service JAR. The exporter copies only this class file into the JAR, so it
 * uses the JDK alone and has no nested classes.
 */
public final class ServiceJarMain {
    private ServiceJarMain() {
    }

    public static void main(String[] args) {
        try {
            if (args.length > 0 && "--print-manifest".equals(args[0])) {
                System.out.println(readText("/META-INF/MANIFEST.MF"));
                System.out.println(readText("/dhub2/service.json"));
            } else if (args.length > 1 && "--extract-runtime".equals(args[0])) {
                Path target = Path.of(args[1]).toAbsolutePath();
                // After toAbsolutePath a root path is the only case without a parent.
                if (target.getParent() != null) {
                    Files.createDirectories(target.getParent());
                }
                try (InputStream input = open("/dhub2/runtime.dhr")) {
                    Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
                }
                System.out.println("Runtime extracted: " + target);
            } else {
                System.out.println(readText("/dhub2/README.txt"));
            }
        } catch (IOException | RuntimeException exception) {
            System.err.println("ERROR: " + exception.getMessage());
            System.exit(1);
        }
    }

    private static String readText(String entry) throws IOException {
        try (InputStream input = open(entry)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static InputStream open(String entry) throws IOException {
        // The leading slash makes the name absolute within the JAR instead of relative to this
        // class's package.
        InputStream input = ServiceJarMain.class.getResourceAsStream(entry);
        if (input == null) {
            throw new IOException("Missing entry in service JAR: " + entry);
        }
        return input;
    }
}
