package de.elroren.dhub2;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.stream.Stream;

/**
 * The JDBC drivers, by id. A driver's jars are loaded at run time from
 * DhubPaths.getJdbcDriverDir(id) (drivers/jdbc/&lt;id&gt;/*.jar) in a class loader of their own, so
 * they win over a copy on the classpath; without jars there the classpath is used.
 */
public final class SqlDriverRegistry {
    // id -> display name, driver class, URL template with {host}, {port}, {database} and {file}
    private static final Map<String, String[]> KNOWN_DRIVERS = new LinkedHashMap<>();
    /**
     * The key is the id plus the list of jar paths, so adding or removing jars gives a new loader.
     * Earlier loaders are kept.
     */
    private static final Map<String, URLClassLoader> LOADERS = new HashMap<>();

    static {
        KNOWN_DRIVERS.put("h2", new String[] {"H2", "org.h2.Driver", "jdbc:h2:{file}"});
        KNOWN_DRIVERS.put("sqlite", new String[] {"SQLite", "org.sqlite.JDBC", "jdbc:sqlite:{file}"});
        KNOWN_DRIVERS.put("postgresql", new String[] {"PostgreSQL", "org.postgresql.Driver",
            "jdbc:postgresql://{host}:{port}/{database}"});
        KNOWN_DRIVERS.put("mariadb", new String[] {"MariaDB", "org.mariadb.jdbc.Driver",
            "jdbc:mariadb://{host}:{port}/{database}"});
        KNOWN_DRIVERS.put("mysql", new String[] {"MySQL", "com.mysql.cj.jdbc.Driver",
            "jdbc:mysql://{host}:{port}/{database}"});
        KNOWN_DRIVERS.put("mssql", new String[] {"Microsoft SQL Server",
            "com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver://{host}:{port};databaseName={database}"});
        KNOWN_DRIVERS.put("oracle", new String[] {"Oracle", "oracle.jdbc.OracleDriver",
            "jdbc:oracle:thin:@//{host}:{port}/{database}"});
    }

    private SqlDriverRegistry() {
    }

    /**
     * The known drivers first, then every other folder found under the drivers directory.
     */
    public static List<DriverDefinition> getDefinitions() {
        // Known ids keep their declared order. Folder ids follow, sorted, and a folder with a
        // known id is not added twice.
        LinkedHashSet<String> ids = new LinkedHashSet<>(KNOWN_DRIVERS.keySet());
        try (Stream<Path> folders = Files.list(DhubPaths.getJdbcDriversDir())) {
            // Folder names go through the same normalize as ids, so "H2" and "h2" are the same
            // driver.
            folders.filter(Files::isDirectory).map(folder -> normalize(folder.getFileName().toString()))
                .sorted().forEach(ids::add);
        } catch (IOException ignored) {
            // no drivers directory: only the known drivers, from the classpath
        }
        List<DriverDefinition> definitions = new ArrayList<>();
        for (String id : ids) {
            definitions.add(find(id));
        }
        return definitions;
    }

    /**
     * An id that is not known gets a definition with a blank driver class and URL template.
     */
    public static DriverDefinition find(String driverId) {
        String id = normalize(driverId);
        // For an unknown id, the id itself serves as the display name.
        String[] known = KNOWN_DRIVERS.getOrDefault(id, new String[] {id, "", ""});
        List<Path> jars = findJars(id);
        ClassLoader loader = loaderFor(id, jars);
        List<String> jarNames = new ArrayList<>();
        jars.forEach(jar -> jarNames.add(jar.getFileName().toString()));
        LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
        properties.put("name", known[0]);
        properties.put("driverClass", known[1]);
        properties.put("urlTemplate", known[2]);
        properties.put("jars", jarNames);
        // Without a driver class, available only means that jars exist. Otherwise the class must
        // be found by that id's loader.
        properties.put("available", known[1].isEmpty() ? !jars.isEmpty() : isLoadable(known[1], loader));
        return new DriverDefinition(id, properties, loader);
    }

    /**
     * Asks each driver of the settings' driver id whether it takes the URL. DriverManager is the
     * last resort, for drivers registered by hand.
     */
    public static Connection connect(ConnectionSettings settings) throws SQLException {
        Properties info = new Properties();
        // A blank user or password is left out of the properties entirely.
        if (!settings.getUser().isEmpty()) {
            info.setProperty("user", settings.getUser());
        }
        if (!settings.getPassword().isEmpty()) {
            info.setProperty("password", settings.getPassword());
        }
        // Drivers are found through ServiceLoader in the id's own loader, because DriverManager
        // skips drivers that the caller's class loader cannot see.
        for (Driver driver : ServiceLoader.load(Driver.class, find(settings.getDriverId()).loader)) {
            if (driver.acceptsURL(settings.getUrl())) {
                Connection connection = driver.connect(settings.getUrl(), info);
                // Per JDBC, connect returns null for a URL it does not handle, and then the next
                // driver is tried.
                if (connection != null) {
                    return connection;
                }
            }
        }
        // This throws SQLException when no registered driver takes the URL.
        return DriverManager.getConnection(settings.getUrl(), info);
    }

    private static List<Path> findJars(String id) {
        Path folder = DhubPaths.getJdbcDriverDir(id);
        // A blank id never has jars.
        if (id.isEmpty() || !Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(folder)) {
            // The jars are sorted so the loader key and class path order stay the same between
            // calls. The ".JAR" extension counts too.
            return files.filter(file -> file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                .sorted().toList();
        } catch (IOException ex) {
            return List.of();
        }
    }

    /**
     * One loader per id and set of jars, kept for the life of the program, since drivers hold
     * on to their classes.
     */
    private static synchronized ClassLoader loaderFor(String id, List<Path> jars) {
        if (jars.isEmpty()) {
            // With no jars, this is the application's own loader, which sees the classpath.
            return SqlDriverRegistry.class.getClassLoader();
        }
        return LOADERS.computeIfAbsent(id + jars, key -> {
            URL[] urls = new URL[jars.size()];
            for (int i = 0; i < urls.length; i++) {
                try {
                    urls[i] = jars.get(i).toUri().toURL();
                } catch (MalformedURLException ex) {
                    // The exception is wrapped because the computeIfAbsent function cannot throw a
                    // checked exception.
                    throw new IllegalStateException(ex);
                }
            }
            // The parent is the platform loader rather than the application loader, so a copy on
            // the classpath cannot shadow the jars.
            return new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
        });
    }

    private static boolean isLoadable(String className, ClassLoader loader) {
        try {
            // With initialize set to false, the class is only located and its static initialiser
            // does not run.
            Class.forName(className, false, loader);
            return true;
        } catch (ClassNotFoundException | LinkageError ex) {
            return false;
        }
    }

    private static String normalize(String id) {
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    public static final class DriverDefinition {
        private final String id;
        private final LinkedHashMap<String, Object> properties;
        private final ClassLoader loader;

        private DriverDefinition(String id, LinkedHashMap<String, Object> properties, ClassLoader loader) {
            this.id = id;
            this.properties = properties;
            this.loader = loader;
        }

        public String getId() {
            return id;
        }

        /**
         * name, driverClass, urlTemplate, jars (file names) and available.
         */
        public Map<String, Object> getProperties() {
            return properties;
        }
    }
}
