/*
 * Resolves the directories the application uses, under two roots: an install directory for bundled
 * tools and JDBC drivers, and a per-user data directory for options and profiles. Tool and driver
 * directories first check a system property or environment variable through resolveDirOverride,
 * then fall back to getInstallDir, which walks up the directory tree looking for marker entries.
 * Every call reads the properties and environment again, so nothing is cached.
 */
package de.elroren.dhub2;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

public final class DhubPaths {
    private static final String APP_DIR_NAME = "DHub";

    private DhubPaths() {
    }

    public static Path getInstallDir() {
        // The system property is checked before the environment variables, which are tried in the
        // order listed.
        Path overridden = resolveDirOverride("dhub.install.dir", "DHUB_INSTALL_DIR", "DHUB_HOME");
        if (overridden != null) {
            return overridden;
        }

        try {
            // A null code source throws NullPointerException here, and the RuntimeException catch
            // turns that into the working-directory fallback.
            File codeSource = new File(DhubPaths.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // When running from a jar, the location is the jar file, so the search starts at its
            // folder; when running from class directories, it starts at that directory.
            File candidate = codeSource.isFile() ? codeSource.getParentFile() : codeSource;
            if (candidate != null) {
                Path installRoot = findInstallRoot(candidate.toPath());
                if (installRoot != null) {
                    return installRoot;
                }
            }
        } catch (URISyntaxException | RuntimeException ignored) {
            // fall back to the working directory
        }

        Path workingDir = Path.of(".").toAbsolutePath().normalize();
        Path workingDirRoot = findInstallRoot(workingDir);
        // If no marker is found above the working directory, the working directory itself is
        // returned, so this method never returns null.
        return workingDirRoot != null ? workingDirRoot : workingDir;
    }

    public static Path getAppDataDir() {
        // APPDATA is checked before the OS name, so any system that defines it uses it.
        String appData = System.getenv("APPDATA");
        if (appData != null && !appData.isBlank()) {
            return Path.of(appData, APP_DIR_NAME).toAbsolutePath().normalize();
        }

        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String home = System.getProperty("user.home", ".");
        if (os.contains("mac")) {
            return Path.of(home, "Library", "Application Support", APP_DIR_NAME).toAbsolutePath().normalize();
        }
        if (os.contains("win")) {
            return Path.of(home, APP_DIR_NAME).toAbsolutePath().normalize();
        }
        return Path.of(home, ".config", APP_DIR_NAME).toAbsolutePath().normalize();
    }

    public static Path getOptionsFile() {
        return getAppDataDir().resolve("options.properties");
    }

    public static Path getProfilesDir() {
        return getAppDataDir().resolve("profiles");
    }

    public static Path getProfileFile(String fileName) {
        return getProfilesDir().resolve(fileName);
    }

    /**
     * An existing target is returned untouched. A legacy file is copied with its attributes and
     * left in place. With neither present, the target path is still returned even though no file
     * exists there.
     */
    public static Path ensureProfileFile(String fileName) throws IOException {
        Path target = getProfileFile(fileName);
        if (Files.exists(target)) {
            return target;
        }

        Path legacy = getLegacyProfileFile(fileName);
        if (Files.exists(legacy)) {
            Files.createDirectories(target.getParent());
            Files.copy(legacy, target, StandardCopyOption.COPY_ATTRIBUTES);
        }
        return target;
    }

    public static Path getLegacyProfileFile(String fileName) {
        return Path.of(System.getProperty("user.home", "."), ".dhub2", fileName);
    }

    public static Path getJdbcDriversDir() {
        Path overridden = resolveDirOverride("dhub.jdbc.drivers.dir", "DHUB_JDBC_DRIVERS_DIR");
        if (overridden != null) {
            return overridden;
        }
        return getInstallDir().resolve("drivers").resolve("jdbc");
    }

    public static Path getJdbcDriverDir(String driverName) {
        // Null becomes an empty name, and resolving an empty path gives the drivers directory
        // itself; " MyDriver " maps to "mydriver".
        String safeName = driverName == null ? "" : driverName.trim().toLowerCase(Locale.ROOT);
        return getJdbcDriversDir().resolve(safeName);
    }

    public static Path getToolsDir() {
        Path overridden = resolveDirOverride("dhub.tools.dir", "DHUB_TOOLS_DIR");
        if (overridden != null) {
            return overridden;
        }
        return getInstallDir().resolve("tools");
    }

    public static Path getKositValidatorDir() {
        return getToolsDir().resolve("kosit-validator");
    }

    /**
     * Blank values count as unset, and relative values are made absolute against the working
     * directory; returns null when nothing is set.
     */
    private static Path resolveDirOverride(String systemProperty, String... environmentVariables) {
        String value = System.getProperty(systemProperty, "");
        if (!value.isBlank()) {
            return Path.of(value).toAbsolutePath().normalize();
        }

        for (String name : environmentVariables) {
            value = System.getenv(name);
            if (value != null && !value.isBlank()) {
                return Path.of(value).toAbsolutePath().normalize();
            }
        }
        return null;
    }

    private static Path findInstallRoot(Path start) {
        // Walks from start up to the filesystem root and returns the first directory that
        // isInstallRoot accepts, or null.
        Path current = start == null ? null : start.toAbsolutePath().normalize();
        while (current != null) {
            if (isInstallRoot(current)) {
                return current;
            }
            current = current.getParent();
        }
        return null;
    }

    private static boolean isInstallRoot(Path candidate) {
        // Any single marker is enough, so the root of a Gradle project with a settings file also
        // counts.
        return Files.isDirectory(candidate.resolve("tools"))
                || Files.isDirectory(candidate.resolve("drivers"))
                || Files.isRegularFile(candidate.resolve("settings.gradle"))
                || Files.isRegularFile(candidate.resolve("settings.gradle.kts"));
    }
}
