/*
 * Each test builds a small TileTestGraph net and gives SQL tiles a connector, either linked from a
 * connector tile or set directly as a SQL_CONNECTOR map. It then runs a set number of passes and
 * reads tile outputs, the inputs of flow.output tiles, and the ERROR and EXCEPTION messages.
 * Several tests use two nets on one H2 file URL: the first creates and fills the schema, the
 * second queries it, so the data lives in the file and not in a net. State is shared across tests
 * through system properties, set in @BeforeAll and restored in @AfterAll, and through the
 * SqlProfileStore singleton and its key and profile files.
 */
package de.elroren.dhub2;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The SQL tiles through the engine. H2 and the PostgreSQL driver are not on the test classpath:
 * their jars are copied into drivers/jdbc/&lt;id&gt;/ as a user would, and DhubPaths is pointed at a
 * temp dir. The PostgreSQL test needs the server .ci/run starts on 127.0.0.1
 * (DHUB_TEST_POSTGRESQL_URL overrides its URL).
 */
class SqlTilesTest {
    /**
     * Static so the driver folders and the H2 database files persist for the whole class.
     */
    @TempDir
    static Path dir;
    /**
     * The user.home value before the class ran, put back in restore.
     */
    private static String savedHome;

    /**
     * Points user.home at the temp dir, so the profile and key files written later land there, and
     * sets the drivers folder property. It then copies each jar named by the h2.jar and
     * postgresql.jar system properties into the folder for that driver id.
     */
    @BeforeAll
    static void placeDrivers() throws IOException {
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", dir.resolve("home").toString());
        System.setProperty("dhub.jdbc.drivers.dir", dir.resolve("drivers/jdbc").toString());
        for (String id : List.of("h2", "postgresql")) {
            Path jar = Path.of(System.getProperty(id + ".jar"));
            // Runs after the properties are set, so each driver id gets its own folder under the
            // temp dir.
            Files.createDirectories(DhubPaths.getJdbcDriverDir(id));
            Files.copy(jar, DhubPaths.getJdbcDriverDir(id).resolve(jar.getFileName()));
        }
    }

    /**
     * Undoes the changes from placeDrivers, so later test classes see the original home and no
     * driver folder override.
     */
    @AfterAll
    static void restore() {
        System.setProperty("user.home", savedHome);
        System.clearProperty("dhub.jdbc.drivers.dir");
    }

    @Test
    void connectorExecuteAndQueriesGiveTheRows() {
        // A file-based H2 URL under the temp dir; the second net below opens the same file.
        String url = "jdbc:h2:" + dir.resolve("shop");
        TileTestGraph setup = new TileTestGraph();
        Tile connector = connector(setup, "h2", url);
        Tile execute = setup.add("sql.run-state");
        setup.link(connector, "connector", execute, "connector");
        // Several statements in one string; the second row leaves born, score and notes NULL to
        // test null mapping.
        setup.set(execute, "sql", ValueType.STRING, "CREATE TABLE people(id INT PRIMARY KEY, name VARCHAR(40), "
                + "born DATE, score DECIMAL(5,2), notes CLOB); INSERT INTO people VALUES "
                + "(1, 'Ada', DATE '1815-12-10', 9.50, 'first'), (2, 'Alan', NULL, NULL, NULL)");
        // Several passes let the connector's value cross the link before the execute tile runs.
        setup.run(3);
        assertEquals(true, setup.out(execute, "success").getValue());
        assertNoErrors(setup.graph);

        TileTestGraph net = new TileTestGraph();
        connector = connector(net, "h2", url);
        Tile resultSet = net.add("sql.result-set");
        Tile rowSet = net.add("sql.row-set");
        Tile tables = net.add("sql.table-list");
        Tile columns = net.add("sql.column-list");
        // One connector feeds four different tiles.
        for (Tile tile : List.of(resultSet, rowSet, tables, columns)) {
            net.link(connector, "connector", tile, "connector");
        }
        net.set(resultSet, "sql", ValueType.STRING, "SELECT * FROM people ORDER BY id");
        net.set(rowSet, "sql", ValueType.STRING, "SELECT name, born FROM people WHERE id = 1");
        net.set(columns, "table", ValueType.STRING, "people");
        net.run(3);
        assertNoErrors(net.graph);

        TypedValue rows = net.out(resultSet, "result");
        assertEquals(ValueType.LIST, rows.getType());
        // LinkedHashMap because Map.of cannot hold the null values in Alan's row; list equality
        // then compares each row map by content.
        Map<String, Object> ada = new LinkedHashMap<>();
        // Unquoted H2 names come back upper case. INT reads as Long, DATE as LocalDate, DECIMAL as
        // BigDecimal keeping the scale of 9.50, and CLOB as String.
        ada.put("ID", 1L);
        ada.put("NAME", "Ada");
        ada.put("BORN", LocalDate.of(1815, 12, 10));
        ada.put("SCORE", new BigDecimal("9.50"));
        ada.put("NOTES", "first");
        Map<String, Object> alan = new LinkedHashMap<>();
        alan.put("ID", 2L);
        alan.put("NAME", "Alan");
        alan.put("BORN", null);
        alan.put("SCORE", null);
        alan.put("NOTES", null);
        assertEquals(List.of(ada, alan), rows.getValue());

        // A row-set query gives the single matching row as a MAP, not a list.
        TypedValue row = net.out(rowSet, "result");
        assertEquals(ValueType.MAP, row.getType());
        assertEquals(Map.of("NAME", "Ada", "BORN", LocalDate.of(1815, 12, 10)), row.getValue());

        List<?> tableList = (List<?>) net.out(tables, "result").getValue();
        // The table list is a list of maps; the created table is found by its upper-case name.
        assertTrue(tableList.stream().anyMatch(t -> "PEOPLE".equals(((Map<?, ?>) t).get("name"))), tableList.toString());

        List<?> columnList = (List<?>) net.out(columns, "result").getValue();
        // Columns come back in declaration order, each as a map with name, table, type and
        // nullable.
        assertEquals(List.of("ID", "NAME", "BORN", "SCORE", "NOTES"),
                columnList.stream().map(c -> ((Map<?, ?>) c).get("name")).toList());
        Map<?, ?> id = (Map<?, ?>) columnList.get(0);
        assertEquals("PEOPLE", id.get("table"));
        assertEquals("INTEGER", id.get("type"));
        // The primary key column is not nullable, while NAME is.
        assertEquals(false, id.get("nullable"));
        assertEquals(true, ((Map<?, ?>) columnList.get(1)).get("nullable"));
    }

    @Test
    void testConnectionIsTrueForAGoodUrlAndFalseWithInfoForABadOne() {
        TileTestGraph net = new TileTestGraph();
        Tile good = net.add("sql.test-connection");
        Tile bad = net.add("sql.test-connection");
        Tile goodInfo = net.add("flow.output");
        Tile badInfo = net.add("flow.output");
        net.link(good, "info", goodInfo, "value");
        net.link(bad, "info", badInfo, "value");
        // The connectors are set directly as maps. The good URL names a file that H2 can create;
        // the bad one adds IFEXISTS=TRUE for a file that does not exist, so its connection fails.
        net.set(good, "connector", ValueType.SQL_CONNECTOR, settings("h2", "jdbc:h2:" + dir.resolve("probe")));
        net.set(bad, "connector", ValueType.SQL_CONNECTOR,
                settings("h2", "jdbc:h2:" + dir.resolve("absent") + ";IFEXISTS=TRUE"));
        // pass 1 runs the tests, pass 2 routes the info maps to the outputs' inputs
        net.run(2);

        assertEquals(true, net.out(good, "success").getValue());
        Map<?, ?> info = (Map<?, ?>) net.in(goodInfo, "value").getValue();
        assertEquals("H2", info.get("product"));
        assertEquals("jdbc:h2:" + dir.resolve("probe"), info.get("url"));

        // A failed test sets success to false and puts the error text into the info map.
        assertEquals(false, net.out(bad, "success").getValue());
        Map<?, ?> badMap = (Map<?, ?>) net.in(badInfo, "value").getValue();
        assertTrue(String.valueOf(badMap.get("error")).contains("not found"), badMap.toString());
        // A failed connection test is not recorded as an error message.
        assertNoErrors(net.graph);
    }

    @Test
    void driverListReportsTheDriversFolder() {
        TileTestGraph net = new TileTestGraph();
        Tile list = net.add("sql.driver-list");
        net.run(1);
        Map<?, ?> drivers = (Map<?, ?>) net.out(list, "drivers").getValue();
        Map<?, ?> h2 = (Map<?, ?>) drivers.get("h2");
        assertEquals(true, h2.get("available"));
        // The h2 entry lists only the jar copied in by placeDrivers, by file name.
        assertEquals(List.of(Path.of(System.getProperty("h2.jar")).getFileName().toString()), h2.get("jars"));
        assertEquals("jdbc:h2:{file}", h2.get("urlTemplate"));
        Map<?, ?> mysql = (Map<?, ?>) drivers.get("mysql");
        // No jar was copied for mysql, so it is unavailable and its jar list is empty.
        assertEquals(false, mysql.get("available"));
        assertEquals(List.of(), mysql.get("jars"));
    }

    @Test
    void profileUrlBuildsTheConnectorFromTheStoredProfile() throws IOException {
        String file = dir.resolve("profiled").toString();
        SqlProfileStore store = SqlProfileStore.getInstance();
        // A profile named "Shop" for a file-based H2 database with user sa and options that start
        // with ";".
        store.saveProfile(new ConnectionProfile("Shop", "h2", "", "", "", file, "sa", "", ";MODE=PostgreSQL"));
        Path profiles = DhubPaths.getProfileFile(SqlTiles.PROFILE_FILE_NAME);
        Files.createDirectories(profiles.getParent());
        // The encrypted export is written to the profile file in the redirected home. The profile
        // is then removed from memory, so the tile has to find it through that file.
        Files.writeString(profiles, store.exportEncrypted());
        store.removeProfile("Shop");
        assertTrue(Files.readString(profiles).startsWith("v2:"));
        // The file starts with the v2 prefix and does not contain the database path in plain text.
        assertFalse(Files.readString(profiles).contains(file));
        Path key = DhubPaths.getProfileFile("sql-profiles.key");
        assertTrue(Files.exists(key));
        // A key that cannot be read gives back the last export and says why.
        String exported = store.exportEncrypted();
        // The key is moved aside and a directory put in its place, so the key cannot be read as a
        // file.
        Files.move(key, dir.resolve("key"));
        Files.createDirectory(key);
        assertEquals(exported, store.exportEncrypted());
        assertFalse(store.getError().isBlank());
        // Puts the real key back so the tiles below can decrypt the profile file.
        Files.delete(key);
        Files.move(dir.resolve("key"), key);

        TileTestGraph net = new TileTestGraph();
        Tile profile = net.add("sql.profile-url");
        Tile execute = net.add("sql.run-state");
        net.link(profile, "connector", execute, "connector");
        // " shop " with spaces and in lower case still finds the profile "Shop".
        net.set(profile, "profile", ValueType.STRING, " shop ");
        net.set(execute, "sql", ValueType.STRING, "CREATE TABLE t(x INT)");
        net.run(3);
        assertNoErrors(net.graph);
        // The h2 template's {file} takes the profile's file, and the options are appended as
        // written.
        assertEquals("jdbc:h2:" + file + ";MODE=PostgreSQL", net.out(profile, "url").getValue());
        assertEquals(true, net.out(execute, "success").getValue());

        // the URL override is the template; options with a leading separator are added as written
        TileTestGraph override = new TileTestGraph();
        profile = override.add("sql.profile-url");
        override.set(profile, "profile", ValueType.STRING, "shop");
        // The url input replaces the driver's template; its {file} placeholder is filled from the
        // profile.
        override.set(profile, "url", ValueType.STRING, "jdbc:h2:{file};IFEXISTS=TRUE");
        Tile missing = override.add("sql.profile-url");
        override.set(missing, "profile", ValueType.STRING, "nope");
        override.run(1);
        // The profile options come after the template's own ";IFEXISTS=TRUE".
        assertEquals("jdbc:h2:" + file + ";IFEXISTS=TRUE;MODE=PostgreSQL", override.out(profile, "url").getValue());
        // The connector map holds driver, url, user and password; an empty password stays an empty
        // string.
        assertEquals(Map.of("driver", "h2", "url", "jdbc:h2:" + file + ";IFEXISTS=TRUE;MODE=PostgreSQL",
                "user", "sa", "password", ""), override.out(profile, "connector").getValue());
        // An unknown profile gives no url output and an error that names it.
        assertNull(override.out(missing, "url"));
        assertTrue(errors(override.graph).contains("SQL profile not found: nope"), errors(override.graph).toString());
    }

    @Test
    void exportListsTheProfileOfAProfileUrlTile() {
        TileTestGraph net = new TileTestGraph();
        Tile profile = net.add("sql.profile-url");
        net.set(profile, "profile", ValueType.STRING, "shop");
        // Building the export scans the graph and lists one SQL profile per profile-url tile, with
        // the id as written.
        List<RuntimeExporter.RequiredProfile> required = new RuntimeExportBuilder().buildExport(net.graph).requiredProfiles;
        assertEquals(1, required.size());
        assertEquals("SQL", required.get(0).kind);
        assertEquals("shop", required.get(0).id);
    }

    @Test
    void generatorWritesInsertTextThatExecutes() {
        Map<String, Object> first = new LinkedHashMap<>();
        // Row values may be TypedValues or raw objects. The second row has different keys, so the
        // statement uses the union of columns in first-seen order.
        first.put("id", new TypedValue(ValueType.NUMBER, 1L));
        first.put("name", "O'Brien");
        first.put("born", LocalDate.of(1990, 5, 17));
        Map<String, Object> second = new LinkedHashMap<>();
        second.put("id", 2L);
        second.put("active", true);

        TileTestGraph net = new TileTestGraph();
        Tile create = net.add("sql.run-state");
        // A separate net first creates the members table in the "generated" database.
        net.set(create, "connector", ValueType.SQL_CONNECTOR, settings("h2", "jdbc:h2:" + dir.resolve("generated")));
        net.set(create, "sql", ValueType.STRING, "CREATE TABLE members(id INT, name VARCHAR(20), born DATE, active BOOLEAN)");
        net.run(1);
        assertEquals(true, net.out(create, "success").getValue());

        net = new TileTestGraph();
        Tile generator = net.add("sql.generator");
        Tile execute = net.add("sql.run-state");
        // The statement goes both to the execute tile and to a flow.output tile, whose input is
        // read as a copy of the text.
        net.link(generator, "statement", execute, "sql");
        Tile statementCopy = net.add("flow.output");
        net.link(generator, "statement", statementCopy, "value");
        net.set(generator, "connector", ValueType.SQL_CONNECTOR, settings("h2", "jdbc:h2:" + dir.resolve("generated")));
        net.set(execute, "connector", ValueType.SQL_CONNECTOR, settings("h2", "jdbc:h2:" + dir.resolve("generated")));
        net.set(generator, "statementType", ValueType.STRING, "insert");
        net.set(generator, "tableName", ValueType.STRING, "members");
        net.set(generator, "values", ValueType.LIST, List.of(first, new TypedValue(ValueType.MAP, second)));
        // After two passes the statement has reached the copy. The expected text shows the doubled
        // quote, the DATE literal, NULL for each missing key and TRUE for the boolean.
        net.run(2);
        assertEquals("INSERT INTO members (id, name, born, active) VALUES (1, 'O''Brien', DATE '1990-05-17', NULL), "
                + "(2, NULL, NULL, TRUE)", net.in(statementCopy, "value").getValue());
        // One more pass lets the execute tile run the generated INSERT.
        net.run(1);
        assertEquals(true, net.out(execute, "success").getValue());
        assertNoErrors(net.graph);
    }

    @Test
    void generatorUpdateWhereAndQuotingRules() {
        Map<String, Object> values = new LinkedHashMap<>();
        // A backslash and single quotes, to check the quoting rules per driver.
        values.put("name", "back\\slash 'q'");
        // 1E+3 is written in plain form as 1000.
        values.put("score", new BigDecimal("1E+3"));
        values.put("seen", java.time.LocalDateTime.of(2026, 1, 2, 3, 4, 5));
        Map<String, Object> where = new LinkedHashMap<>();
        where.put("id", 7L);
        where.put("deleted", null);

        // For H2 only the single quotes are doubled; the backslash is kept as one character, and
        // the LocalDateTime becomes a TIMESTAMP literal.
        assertEquals("UPDATE t SET name = 'back\\slash ''q''', score = 1000, seen = TIMESTAMP '2026-01-02 03:04:05'"
                + " WHERE id = 7 AND deleted IS NULL", generate("h2", "UPDATE", new TypedValue(ValueType.MAP, values),
                new TypedValue(ValueType.MAP, where)));
        // MySQL and MariaDB read a backslash in a string as an escape
        assertEquals("UPDATE t SET name = 'back\\\\slash ''q''', score = 1000, seen = TIMESTAMP '2026-01-02 03:04:05'"
                + " WHERE id = 1", generate("mariadb", "update", new TypedValue(ValueType.MAP, values),
                new TypedValue(ValueType.STRING, " id = 1 ")));
        // a list gives one UPDATE per row; without where every row is updated
        assertEquals("UPDATE t SET a = 1;\nUPDATE t SET a = 2", generate("h2", "UPDATE",
                new TypedValue(ValueType.LIST, List.of(Map.of("a", 1L), Map.of("a", 2L))), null));

        // Three cases produce no statement, and generate checks that each one records exactly one
        // error: a DELETE with values and no where, a list holding a non-map entry, and an empty
        // list.
        assertNull(generate("h2", "DELETE", new TypedValue(ValueType.MAP, values), null));
        assertNull(generate("h2", "INSERT", new TypedValue(ValueType.LIST, List.of(values, "text")), null));
        assertNull(generate("h2", "INSERT", new TypedValue(ValueType.LIST, List.of()), null));
    }

    @Test
    void sqlFailuresAreReported() {
        TileTestGraph net = new TileTestGraph();
        String url = "jdbc:h2:" + dir.resolve("failures");
        Tile execute = net.add("sql.run-state");
        Tile info = net.add("flow.output");
        net.link(execute, "info", info, "value");
        net.set(execute, "connector", ValueType.SQL_CONNECTOR, settings("h2", url));
        // The table does not exist in this database, so both the INSERT and the SELECT below fail.
        net.set(execute, "sql", ValueType.STRING, "INSERT INTO nowhere VALUES (1)");
        Tile query = net.add("sql.result-set");
        net.set(query, "connector", ValueType.SQL_CONNECTOR, settings("h2", url));
        net.set(query, "sql", ValueType.STRING, "SELECT * FROM nowhere");
        Tile noDriver = net.add("sql.table-list");
        // No mysql jar was copied, so this tile has no driver to load.
        net.set(noDriver, "connector", ValueType.SQL_CONNECTOR, settings("mysql", "jdbc:mysql://localhost/x"));
        net.run(2);

        assertEquals(false, net.out(execute, "success").getValue());
        // H2 names the missing table in upper case in its message.
        assertTrue(String.valueOf(((Map<?, ?>) net.in(info, "value").getValue()).get("error")).contains("NOWHERE"));
        assertNull(net.out(query, "result"));
        assertNull(net.out(noDriver, "result"));
        List<String> errors = errors(net.graph);
        // The three failing tiles leave three error messages in total, and one of them carries the
        // mysql URL.
        assertEquals(3, errors.size(), errors.toString());
        assertTrue(errors.stream().anyMatch(e -> e.contains("jdbc:mysql://localhost/x")), errors.toString());
    }

    @Test
    void urlTemplateAndOptionsRules() {
        SqlProfileStore store = SqlProfileStore.getInstance();
        SqlDriverRegistry.DriverDefinition postgresql = SqlDriverRegistry.find("PostgreSQL");
        ConnectionProfile plain = new ConnectionProfile("a", "postgresql", "db.local", "5432", "sales", "", "u", "p", "");
        // The default PostgreSQL URL is built from host, port and database; an empty override
        // keeps the template.
        assertEquals("jdbc:postgresql://db.local:5432/sales", store.buildUrl(plain, "", postgresql));
        // A null override acts like an empty one; "&"-joined options follow a "?".
        assertEquals("jdbc:postgresql://db.local:5432/sales?ssl=true&tcpKeepAlive=true",
                store.buildUrl(withOptions(plain, "ssl=true&tcpKeepAlive=true"), null, postgresql));
        // The override is trimmed and already has a "?", so the options join it with "&".
        assertEquals("jdbc:x://db.local/sales?a=1&ssl=true",
                store.buildUrl(withOptions(plain, "ssl=true"), " jdbc:x://{host}/{database}?a=1 ", postgresql));
        // Options that begin with ";" are appended as written, with no "?".
        assertEquals("jdbc:postgresql://db.local:5432/sales;x=1",
                store.buildUrl(withOptions(plain, ";x=1"), "", postgresql));

        // The driver id is given in upper case, and the registry lookup below uses lower case.
        ConnectionProfile mssql = new ConnectionProfile("b", "MSSQL", "db.local", "1433", "Sales", "", "", "",
                "encrypt=true&trustServerCertificate=true");
        // For SQL Server the database and each "&" option become ";"-separated properties.
        assertEquals("jdbc:sqlserver://db.local:1433;databaseName=Sales;encrypt=true;trustServerCertificate=true",
                store.buildUrl(mssql, "", SqlDriverRegistry.find("mssql")));

        ConnectionProfile sqlite = new ConnectionProfile("c", "sqlite", "", "", "", "/data/app.db", "", "", "");
        // A file-based driver needs only the file; buildConnection returns settings that carry
        // both the URL and the driver id.
        ConnectionSettings settings = store.buildConnection(sqlite, "", SqlDriverRegistry.find("sqlite"));
        assertEquals("jdbc:sqlite:/data/app.db", settings.getUrl());
        assertEquals("sqlite", settings.getDriverId());
    }

    @Test
    void postgresqlThroughTheTiles() {
        // The URL comes from the environment variable when set, otherwise the default local
        // server.
        String url = System.getenv().getOrDefault("DHUB_TEST_POSTGRESQL_URL", "jdbc:postgresql://127.0.0.1:5432/dhub");
        // The test is skipped, not failed, when no TCP connection to the server's host and port
        // can be made.
        Assumptions.assumeTrue(reachable(url), "no PostgreSQL at " + url);
        TileTestGraph net = new TileTestGraph();
        Tile connector = connector(net, "postgresql", url);
        net.set(connector, "user", ValueType.STRING, "dhub");
        net.set(connector, "password", ValueType.STRING, "dhub");
        Tile execute = net.add("sql.run-state");
        net.link(connector, "connector", execute, "connector");
        // DROP TABLE IF EXISTS makes the test rerunnable against a database that persists between
        // runs.
        net.set(execute, "sql", ValueType.STRING, "DROP TABLE IF EXISTS dhub_items; "
                + "CREATE TABLE dhub_items(id BIGINT, label TEXT, price NUMERIC(6,2)); "
                + "INSERT INTO dhub_items VALUES (1, 'tea', 2.50), (2, 'cake', 3.00)");
        net.run(3);
        assertNoErrors(net.graph);
        assertEquals(true, net.out(execute, "success").getValue());

        net = new TileTestGraph();
        connector = connector(net, "postgresql", url);
        net.set(connector, "user", ValueType.STRING, "dhub");
        net.set(connector, "password", ValueType.STRING, "dhub");
        Tile rows = net.add("sql.result-set");
        Tile columns = net.add("sql.column-list");
        net.link(connector, "connector", rows, "connector");
        net.link(connector, "connector", columns, "connector");
        net.set(rows, "sql", ValueType.STRING, "SELECT label, price FROM dhub_items ORDER BY id");
        // The table is named in upper case, yet the columns come back lower case, as PostgreSQL
        // stores unquoted names.
        net.set(columns, "table", ValueType.STRING, "DHUB_ITEMS");
        net.run(3);
        assertNoErrors(net.graph);
        // Keys are lower case here; NUMERIC(6,2) values come back as BigDecimal with scale 2, so
        // 3.00 keeps its zeros.
        assertEquals(List.of(Map.of("label", "tea", "price", new BigDecimal("2.50")),
                Map.of("label", "cake", "price", new BigDecimal("3.00"))), net.out(rows, "result").getValue());
        assertEquals(List.of("id", "label", "price"), ((List<?>) net.out(columns, "result").getValue()).stream()
                .map(c -> ((Map<?, ?>) c).get("name")).toList());
    }

    /**
     * Runs one sql.generator on table t for the given driver and returns its statement, or null
     * when it produced none.
     */
    private String generate(String driver, String type, TypedValue values, TypedValue where) {
        TileTestGraph net = new TileTestGraph();
        Tile generator = net.add("sql.generator");
        // The driver id selects the quoting rules; the URL only fills the connector map.
        net.set(generator, "connector", ValueType.SQL_CONNECTOR, settings(driver, "jdbc:unused"));
        net.set(generator, "statementType", ValueType.STRING, type);
        net.set(generator, "tableName", ValueType.STRING, "t");
        net.set(generator, "values", values.getType(), values.getValue());
        if (where != null) {
            net.set(generator, "where", where.getType(), where.getValue());
        }
        net.run(1);
        TypedValue statement = net.out(generator, "statement");
        // A missing statement must come with exactly one error, and a produced statement with
        // none.
        assertEquals(statement == null ? 1 : 0, errors(net.graph).size());
        return statement == null ? null : (String) statement.getValue();
    }

    /**
     * Copies a profile, changing only its options.
     */
    private static ConnectionProfile withOptions(ConnectionProfile p, String options) {
        return new ConnectionProfile(p.getId(), p.getDriverId(), p.getHost(), p.getPort(), p.getDatabase(), p.getFile(),
                p.getUser(), p.getPassword(), options);
    }

    private static boolean reachable(String url) {
        // Removes the "jdbc:" prefix so the rest parses as a URI with a host and port.
        java.net.URI uri = java.net.URI.create(url.substring("jdbc:".length()));
        try (Socket socket = new Socket()) {
            // A plain TCP connect with a two-second timeout; any IOException counts as not
            // reachable.
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 2000);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    private static Map<String, Object> settings(String driver, String url) {
        // A connector map with an empty user and password, in the form the tiles take on a
        // SQL_CONNECTOR input.
        return new ConnectionSettings(driver, url, "", "").toMap();
    }

    private static Tile connector(TileTestGraph net, String driver, String url) {
        // A sql.connector tile given its driver and URL as STRING inputs; tests add the user and
        // password when needed.
        return net.add("sql.connector", "driver", ValueType.STRING, driver, "url", ValueType.STRING, url);
    }

    private static List<String> errors(FlowGraph graph) {
        // Keeps only ERROR and EXCEPTION messages, as their text.
        return graph.getMessages().stream().filter(m -> m.severity() == Severity.ERROR || m.severity() == Severity.EXCEPTION)
                .map(FlowGraph.Message::text).toList();
    }

    private static void assertNoErrors(FlowGraph graph) {
        // Comparing against an empty list makes a failure print every error text.
        assertEquals(List.of(), errors(graph));
    }
}
