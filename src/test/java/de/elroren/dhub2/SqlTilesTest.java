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
    @TempDir
    static Path dir;
    private static String savedHome;
    private final TileRegistry registry = new TileRegistry();

    @BeforeAll
    static void placeDrivers() throws IOException {
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", dir.resolve("home").toString());
        System.setProperty("dhub.jdbc.drivers.dir", dir.resolve("drivers/jdbc").toString());
        for (String id : List.of("h2", "postgresql")) {
            Path jar = Path.of(System.getProperty(id + ".jar"));
            Files.createDirectories(DhubPaths.getJdbcDriverDir(id));
            Files.copy(jar, DhubPaths.getJdbcDriverDir(id).resolve(jar.getFileName()));
        }
    }

    @AfterAll
    static void restore() {
        System.setProperty("user.home", savedHome);
        System.clearProperty("dhub.jdbc.drivers.dir");
    }

    @Test
    void connectorExecuteAndQueriesGiveTheRows() {
        String url = "jdbc:h2:" + dir.resolve("shop");
        FlowGraph setup = new FlowGraph();
        Tile connector = connector(setup, "h2", url);
        Tile execute = add(setup, "sql.run-state");
        link(setup, connector, "connector", execute, "connector");
        set(setup, execute, "sql", ValueType.STRING, "CREATE TABLE people(id INT PRIMARY KEY, name VARCHAR(40), "
                + "born DATE, score DECIMAL(5,2), notes CLOB); INSERT INTO people VALUES "
                + "(1, 'Ada', DATE '1815-12-10', 9.50, 'first'), (2, 'Alan', NULL, NULL, NULL)");
        step(setup, 3);
        assertEquals(true, live(setup, execute, "success").getValue());
        assertNoErrors(setup);

        FlowGraph graph = new FlowGraph();
        connector = connector(graph, "h2", url);
        Tile resultSet = add(graph, "sql.result-set");
        Tile rowSet = add(graph, "sql.row-set");
        Tile tables = add(graph, "sql.table-list");
        Tile columns = add(graph, "sql.column-list");
        for (Tile tile : List.of(resultSet, rowSet, tables, columns)) {
            link(graph, connector, "connector", tile, "connector");
        }
        set(graph, resultSet, "sql", ValueType.STRING, "SELECT * FROM people ORDER BY id");
        set(graph, rowSet, "sql", ValueType.STRING, "SELECT name, born FROM people WHERE id = 1");
        set(graph, columns, "table", ValueType.STRING, "people");
        step(graph, 3);
        assertNoErrors(graph);

        TypedValue rows = live(graph, resultSet, "result");
        assertEquals(ValueType.LIST, rows.getType());
        Map<String, Object> ada = new LinkedHashMap<>();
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

        TypedValue row = live(graph, rowSet, "result");
        assertEquals(ValueType.MAP, row.getType());
        assertEquals(Map.of("NAME", "Ada", "BORN", LocalDate.of(1815, 12, 10)), row.getValue());

        List<?> tableList = (List<?>) live(graph, tables, "result").getValue();
        assertTrue(tableList.stream().anyMatch(t -> "PEOPLE".equals(((Map<?, ?>) t).get("name"))), tableList.toString());

        List<?> columnList = (List<?>) live(graph, columns, "result").getValue();
        assertEquals(List.of("ID", "NAME", "BORN", "SCORE", "NOTES"),
                columnList.stream().map(c -> ((Map<?, ?>) c).get("name")).toList());
        Map<?, ?> id = (Map<?, ?>) columnList.get(0);
        assertEquals("PEOPLE", id.get("table"));
        assertEquals("INTEGER", id.get("type"));
        assertEquals(false, id.get("nullable"));
        assertEquals(true, ((Map<?, ?>) columnList.get(1)).get("nullable"));
    }

    @Test
    void testConnectionIsTrueForAGoodUrlAndFalseWithInfoForABadOne() {
        FlowGraph graph = new FlowGraph();
        Tile good = add(graph, "sql.test-connection");
        Tile bad = add(graph, "sql.test-connection");
        Tile goodInfo = add(graph, "flow.output");
        Tile badInfo = add(graph, "flow.output");
        link(graph, good, "info", goodInfo, "value");
        link(graph, bad, "info", badInfo, "value");
        set(graph, good, "connector", ValueType.SQL_CONNECTOR, settings("h2", "jdbc:h2:" + dir.resolve("probe")));
        set(graph, bad, "connector", ValueType.SQL_CONNECTOR,
                settings("h2", "jdbc:h2:" + dir.resolve("absent") + ";IFEXISTS=TRUE"));
        // pass 1 runs the tests, pass 2 routes the info maps to the outputs' inputs
        step(graph, 2);

        assertEquals(true, live(graph, good, "success").getValue());
        Map<?, ?> info = (Map<?, ?>) liveInput(graph, goodInfo, "value").getValue();
        assertEquals("H2", info.get("product"));
        assertEquals("jdbc:h2:" + dir.resolve("probe"), info.get("url"));

        assertEquals(false, live(graph, bad, "success").getValue());
        Map<?, ?> badMap = (Map<?, ?>) liveInput(graph, badInfo, "value").getValue();
        assertTrue(String.valueOf(badMap.get("error")).contains("not found"), badMap.toString());
        assertNoErrors(graph);
    }

    @Test
    void driverListReportsTheDriversFolder() {
        FlowGraph graph = new FlowGraph();
        Tile list = add(graph, "sql.driver-list");
        step(graph, 1);
        Map<?, ?> drivers = (Map<?, ?>) live(graph, list, "drivers").getValue();
        Map<?, ?> h2 = (Map<?, ?>) drivers.get("h2");
        assertEquals(true, h2.get("available"));
        assertEquals(List.of(Path.of(System.getProperty("h2.jar")).getFileName().toString()), h2.get("jars"));
        assertEquals("jdbc:h2:{file}", h2.get("urlTemplate"));
        Map<?, ?> mysql = (Map<?, ?>) drivers.get("mysql");
        assertEquals(false, mysql.get("available"));
        assertEquals(List.of(), mysql.get("jars"));
    }

    @Test
    void profileUrlBuildsTheConnectorFromTheStoredProfile() throws IOException {
        String file = dir.resolve("profiled").toString();
        SqlProfileStore store = SqlProfileStore.getInstance();
        store.saveProfile(new ConnectionProfile("Shop", "h2", "", "", "", file, "sa", "", ";MODE=PostgreSQL"));
        Path profiles = DhubPaths.getProfileFile(SqlTiles.PROFILE_FILE_NAME);
        Files.createDirectories(profiles.getParent());
        Files.writeString(profiles, store.exportEncrypted());
        store.removeProfile("Shop");
        assertTrue(Files.readString(profiles).startsWith("v2:"));
        assertFalse(Files.readString(profiles).contains(file));
        assertTrue(Files.exists(DhubPaths.getProfileFile("sql-profiles.key")));

        FlowGraph graph = new FlowGraph();
        Tile profile = add(graph, "sql.profile-url");
        Tile execute = add(graph, "sql.run-state");
        link(graph, profile, "connector", execute, "connector");
        set(graph, profile, "profile", ValueType.STRING, " shop ");
        set(graph, execute, "sql", ValueType.STRING, "CREATE TABLE t(x INT)");
        step(graph, 3);
        assertNoErrors(graph);
        assertEquals("jdbc:h2:" + file + ";MODE=PostgreSQL", live(graph, profile, "url").getValue());
        assertEquals(true, live(graph, execute, "success").getValue());

        // the URL override is the template; options with a leading separator are added as written
        FlowGraph override = new FlowGraph();
        profile = add(override, "sql.profile-url");
        set(override, profile, "profile", ValueType.STRING, "shop");
        set(override, profile, "url", ValueType.STRING, "jdbc:h2:{file};IFEXISTS=TRUE");
        Tile missing = add(override, "sql.profile-url");
        set(override, missing, "profile", ValueType.STRING, "nope");
        step(override, 1);
        assertEquals("jdbc:h2:" + file + ";IFEXISTS=TRUE;MODE=PostgreSQL", live(override, profile, "url").getValue());
        assertEquals(Map.of("driver", "h2", "url", "jdbc:h2:" + file + ";IFEXISTS=TRUE;MODE=PostgreSQL",
                "user", "sa", "password", ""), live(override, profile, "connector").getValue());
        assertNull(live(override, missing, "url"));
        assertTrue(errors(override).contains("SQL profile not found: nope"), errors(override).toString());
    }

    @Test
    void exportListsTheProfileOfAProfileUrlTile() {
        FlowGraph graph = new FlowGraph();
        Tile profile = add(graph, "sql.profile-url");
        set(graph, profile, "profile", ValueType.STRING, "shop");
        List<RuntimeExporter.RequiredProfile> required = new RuntimeExportBuilder().buildExport(graph).requiredProfiles;
        assertEquals(1, required.size());
        assertEquals("SQL", required.get(0).kind);
        assertEquals("shop", required.get(0).id);
    }

    @Test
    void generatorWritesInsertTextThatExecutes() {
        Map<String, Object> first = new LinkedHashMap<>();
        first.put("id", new TypedValue(ValueType.NUMBER, 1L));
        first.put("name", "O'Brien");
        first.put("born", LocalDate.of(1990, 5, 17));
        Map<String, Object> second = new LinkedHashMap<>();
        second.put("id", 2L);
        second.put("active", true);

        FlowGraph graph = new FlowGraph();
        Tile create = add(graph, "sql.run-state");
        set(graph, create, "connector", ValueType.SQL_CONNECTOR, settings("h2", "jdbc:h2:" + dir.resolve("generated")));
        set(graph, create, "sql", ValueType.STRING, "CREATE TABLE members(id INT, name VARCHAR(20), born DATE, active BOOLEAN)");
        step(graph, 1);
        assertEquals(true, live(graph, create, "success").getValue());

        graph = new FlowGraph();
        Tile generator = add(graph, "sql.generator");
        Tile execute = add(graph, "sql.run-state");
        link(graph, generator, "statement", execute, "sql");
        Tile statementCopy = add(graph, "flow.output");
        link(graph, generator, "statement", statementCopy, "value");
        set(graph, generator, "connector", ValueType.SQL_CONNECTOR, settings("h2", "jdbc:h2:" + dir.resolve("generated")));
        set(graph, execute, "connector", ValueType.SQL_CONNECTOR, settings("h2", "jdbc:h2:" + dir.resolve("generated")));
        set(graph, generator, "statementType", ValueType.STRING, "insert");
        set(graph, generator, "tableName", ValueType.STRING, "members");
        set(graph, generator, "values", ValueType.LIST, List.of(first, new TypedValue(ValueType.MAP, second)));
        step(graph, 2);
        assertEquals("INSERT INTO members (id, name, born, active) VALUES (1, 'O''Brien', DATE '1990-05-17', NULL), "
                + "(2, NULL, NULL, TRUE)", liveInput(graph, statementCopy, "value").getValue());
        step(graph, 1);
        assertEquals(true, live(graph, execute, "success").getValue());
        assertNoErrors(graph);
    }

    @Test
    void generatorUpdateWhereAndQuotingRules() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("name", "back\\slash 'q'");
        values.put("score", new BigDecimal("1E+3"));
        values.put("seen", java.time.LocalDateTime.of(2026, 1, 2, 3, 4, 5));
        Map<String, Object> where = new LinkedHashMap<>();
        where.put("id", 7L);
        where.put("deleted", null);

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

        assertNull(generate("h2", "DELETE", new TypedValue(ValueType.MAP, values), null));
        assertNull(generate("h2", "INSERT", new TypedValue(ValueType.LIST, List.of(values, "text")), null));
        assertNull(generate("h2", "INSERT", new TypedValue(ValueType.LIST, List.of()), null));
    }

    @Test
    void sqlFailuresAreReported() {
        FlowGraph graph = new FlowGraph();
        String url = "jdbc:h2:" + dir.resolve("failures");
        Tile execute = add(graph, "sql.run-state");
        Tile info = add(graph, "flow.output");
        link(graph, execute, "info", info, "value");
        set(graph, execute, "connector", ValueType.SQL_CONNECTOR, settings("h2", url));
        set(graph, execute, "sql", ValueType.STRING, "INSERT INTO nowhere VALUES (1)");
        Tile query = add(graph, "sql.result-set");
        set(graph, query, "connector", ValueType.SQL_CONNECTOR, settings("h2", url));
        set(graph, query, "sql", ValueType.STRING, "SELECT * FROM nowhere");
        Tile noDriver = add(graph, "sql.table-list");
        set(graph, noDriver, "connector", ValueType.SQL_CONNECTOR, settings("mysql", "jdbc:mysql://localhost/x"));
        step(graph, 2);

        assertEquals(false, live(graph, execute, "success").getValue());
        assertTrue(String.valueOf(((Map<?, ?>) liveInput(graph, info, "value").getValue()).get("error")).contains("NOWHERE"));
        assertNull(live(graph, query, "result"));
        assertNull(live(graph, noDriver, "result"));
        List<String> errors = errors(graph);
        assertEquals(3, errors.size(), errors.toString());
        assertTrue(errors.stream().anyMatch(e -> e.contains("jdbc:mysql://localhost/x")), errors.toString());
    }

    @Test
    void urlTemplateAndOptionsRules() {
        SqlProfileStore store = SqlProfileStore.getInstance();
        SqlDriverRegistry.DriverDefinition postgresql = SqlDriverRegistry.find("PostgreSQL");
        ConnectionProfile plain = new ConnectionProfile("a", "postgresql", "db.local", "5432", "sales", "", "u", "p", "");
        assertEquals("jdbc:postgresql://db.local:5432/sales", store.buildUrl(plain, "", postgresql));
        assertEquals("jdbc:postgresql://db.local:5432/sales?ssl=true&tcpKeepAlive=true",
                store.buildUrl(withOptions(plain, "ssl=true&tcpKeepAlive=true"), null, postgresql));
        assertEquals("jdbc:x://db.local/sales?a=1&ssl=true",
                store.buildUrl(withOptions(plain, "ssl=true"), " jdbc:x://{host}/{database}?a=1 ", postgresql));
        assertEquals("jdbc:postgresql://db.local:5432/sales;x=1",
                store.buildUrl(withOptions(plain, ";x=1"), "", postgresql));

        ConnectionProfile mssql = new ConnectionProfile("b", "MSSQL", "db.local", "1433", "Sales", "", "", "",
                "encrypt=true&trustServerCertificate=true");
        assertEquals("jdbc:sqlserver://db.local:1433;databaseName=Sales;encrypt=true;trustServerCertificate=true",
                store.buildUrl(mssql, "", SqlDriverRegistry.find("mssql")));

        ConnectionProfile sqlite = new ConnectionProfile("c", "sqlite", "", "", "", "/data/app.db", "", "", "");
        ConnectionSettings settings = store.buildConnection(sqlite, "", SqlDriverRegistry.find("sqlite"));
        assertEquals("jdbc:sqlite:/data/app.db", settings.getUrl());
        assertEquals("sqlite", settings.getDriverId());
    }

    @Test
    void postgresqlThroughTheTiles() {
        String url = System.getenv().getOrDefault("DHUB_TEST_POSTGRESQL_URL", "jdbc:postgresql://127.0.0.1:5432/dhub");
        Assumptions.assumeTrue(reachable(url), "no PostgreSQL at " + url);
        FlowGraph graph = new FlowGraph();
        Tile connector = connector(graph, "postgresql", url);
        set(graph, connector, "user", ValueType.STRING, "dhub");
        set(graph, connector, "password", ValueType.STRING, "dhub");
        Tile execute = add(graph, "sql.run-state");
        link(graph, connector, "connector", execute, "connector");
        set(graph, execute, "sql", ValueType.STRING, "DROP TABLE IF EXISTS dhub_items; "
                + "CREATE TABLE dhub_items(id BIGINT, label TEXT, price NUMERIC(6,2)); "
                + "INSERT INTO dhub_items VALUES (1, 'tea', 2.50), (2, 'cake', 3.00)");
        step(graph, 3);
        assertNoErrors(graph);
        assertEquals(true, live(graph, execute, "success").getValue());

        graph = new FlowGraph();
        connector = connector(graph, "postgresql", url);
        set(graph, connector, "user", ValueType.STRING, "dhub");
        set(graph, connector, "password", ValueType.STRING, "dhub");
        Tile rows = add(graph, "sql.result-set");
        Tile columns = add(graph, "sql.column-list");
        link(graph, connector, "connector", rows, "connector");
        link(graph, connector, "connector", columns, "connector");
        set(graph, rows, "sql", ValueType.STRING, "SELECT label, price FROM dhub_items ORDER BY id");
        set(graph, columns, "table", ValueType.STRING, "DHUB_ITEMS");
        step(graph, 3);
        assertNoErrors(graph);
        assertEquals(List.of(Map.of("label", "tea", "price", new BigDecimal("2.50")),
                Map.of("label", "cake", "price", new BigDecimal("3.00"))), live(graph, rows, "result").getValue());
        assertEquals(List.of("id", "label", "price"), ((List<?>) live(graph, columns, "result").getValue()).stream()
                .map(c -> ((Map<?, ?>) c).get("name")).toList());
    }

    private String generate(String driver, String type, TypedValue values, TypedValue where) {
        FlowGraph graph = new FlowGraph();
        Tile generator = add(graph, "sql.generator");
        set(graph, generator, "connector", ValueType.SQL_CONNECTOR, settings(driver, "jdbc:unused"));
        set(graph, generator, "statementType", ValueType.STRING, type);
        set(graph, generator, "tableName", ValueType.STRING, "t");
        graph.setValue(generator, in(generator, "values"), values);
        if (where != null) {
            graph.setValue(generator, in(generator, "where"), where);
        }
        step(graph, 1);
        TypedValue statement = live(graph, generator, "statement");
        assertEquals(statement == null ? 1 : 0, errors(graph).size());
        return statement == null ? null : (String) statement.getValue();
    }

    private static ConnectionProfile withOptions(ConnectionProfile p, String options) {
        return new ConnectionProfile(p.getId(), p.getDriverId(), p.getHost(), p.getPort(), p.getDatabase(), p.getFile(),
                p.getUser(), p.getPassword(), options);
    }

    private static boolean reachable(String url) {
        java.net.URI uri = java.net.URI.create(url.substring("jdbc:".length()));
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 2000);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    private static Map<String, Object> settings(String driver, String url) {
        return new ConnectionSettings(driver, url, "", "").toMap();
    }

    private Tile connector(FlowGraph graph, String driver, String url) {
        Tile connector = add(graph, "sql.connector");
        set(graph, connector, "driver", ValueType.STRING, driver);
        set(graph, connector, "url", ValueType.STRING, url);
        return connector;
    }

    private Tile add(FlowGraph graph, String id) {
        return graph.addTile(registry.findTile(id), 0, 0);
    }

    private static void link(FlowGraph graph, Tile from, String output, Tile to, String input) {
        assertNotNull(graph.connect(from, out(from, output), to, in(to, input)));
    }

    private static void set(FlowGraph graph, Tile tile, String input, ValueType type, Object value) {
        graph.setValue(tile, in(tile, input), new TypedValue(type, value));
    }

    private static void step(FlowGraph graph, int passes) {
        for (int i = 0; i < passes; i++) {
            graph.step();
        }
    }

    private static TypedValue live(FlowGraph graph, Tile tile, String output) {
        return graph.getPlanRunner().getValue(new PortKey(tile, out(tile, output)));
    }

    private static TypedValue liveInput(FlowGraph graph, Tile tile, String input) {
        return graph.getPlanRunner().getValue(new PortKey(tile, in(tile, input)));
    }

    private static List<String> errors(FlowGraph graph) {
        return graph.getMessages().stream().filter(m -> m.severity() == Severity.ERROR || m.severity() == Severity.EXCEPTION)
                .map(FlowGraph.Message::text).toList();
    }

    private static void assertNoErrors(FlowGraph graph) {
        assertEquals(List.of(), errors(graph));
    }

    private static Port in(Tile tile, String id) {
        return tile.getDefinition().getInputPorts().stream().filter(p -> p.getId().equals(id)).findFirst().orElseThrow();
    }

    private static Port out(Tile tile, String id) {
        return tile.getDefinition().getOutputPorts().stream().filter(p -> p.getId().equals(id)).findFirst().orElseThrow();
    }
}
