/*
 * register maps each SQL tile id to a lambda that reads its inputs from the ExecutionContext and
 * sets its outputs. A connector is the map from ConnectionSettings.toMap, read back by settings.
 * Each tile that uses the database opens and closes its own connection within one run, through
 * SqlDriverRegistry.connect. The query tiles run through withConnection and convert each JDBC
 * value with toValue. sql.generator only builds SQL text from literals and never connects.
 * SQLExceptions are caught: test-connection and run-state report them in their success and info
 * outputs, the other tiles log them.
 */
package de.elroren.dhub2;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Behaviours of the tiles TileRegistry registers in its registerSqlTiles.
 */
final class SqlTiles {
    /**
     * The SQL profiles as SqlProfileStore exports them, encrypted, beside its key file.
     */
    static final String PROFILE_FILE_NAME = "sql-profiles.dat";

    private SqlTiles() {
    }

    /**
     * Any id already in nodes is replaced by these entries.
     */
    static void register(Map<String, TileNode> nodes) {
        // Only wraps the four text inputs into a connector map; nothing is connected or checked
        // here.
        nodes.put("sql.connector", context -> context.setOutput(context.getTile(), "connector",
                connector(new ConnectionSettings(TextTiles.text(context, "driver"), TextTiles.text(context, "url"),
                        TextTiles.text(context, "user"), TextTiles.text(context, "password")))));

        nodes.put("sql.test-connection", context -> {
            LinkedHashMap<String, Object> info = new LinkedHashMap<>();
            boolean success;
            // The connection is closed as soon as its metadata has been read.
            try (Connection connection = connect(context)) {
                DatabaseMetaData meta = connection.getMetaData();
                info.put("product", meta.getDatabaseProductName());
                info.put("version", meta.getDatabaseProductVersion());
                info.put("driver", meta.getDriverName() + " " + meta.getDriverVersion());
                info.put("url", meta.getURL());
                success = true;
            } catch (SQLException ex) {
                info.put("error", message(ex));
                success = false;
            }
            // Both outputs are set on success and on failure; on failure info holds only "error".
            context.setOutput(context.getTile(), "success", new TypedValue(ValueType.BOOLEAN, success));
            context.setOutput(context.getTile(), "info", new TypedValue(ValueType.MAP, info));
        });

        nodes.put("sql.driver-list", context -> {
            // A source: it runs every pass, so the folders are read again only once the last
            // list has been passed on.
            if (context.hasOutput("drivers")) {
                return;
            }
            LinkedHashMap<String, Object> drivers = new LinkedHashMap<>();
            for (SqlDriverRegistry.DriverDefinition driver : SqlDriverRegistry.getDefinitions()) {
                // The properties are copied into a new map, so the output does not share the
                // definition's own map.
                drivers.put(driver.getId(), new LinkedHashMap<>(driver.getProperties()));
            }
            context.setOutput(context.getTile(), "drivers", new TypedValue(ValueType.MAP, drivers));
        });

        nodes.put("sql.profile-url", context -> {
            SqlProfileStore store = SqlProfileStore.getInstance();
            try {
                // The profile file is read again on every run of this tile; a missing file is
                // passed to load as an empty string.
                Path file = DhubPaths.ensureProfileFile(PROFILE_FILE_NAME);
                store.load(Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "");
            } catch (IOException ex) {
                context.logMessage(Severity.ERROR, "SQL profiles could not be read: " + message(ex));
                return;
            }
            ConnectionProfile profile = store.getProfile(TextTiles.text(context, "profile"));
            // Tells an unknown profile name apart from a failed load by whether the store reports
            // an error.
            if (profile == null) {
                context.logMessage(Severity.ERROR, store.getError().isBlank()
                        ? "SQL profile not found: " + TextTiles.text(context, "profile")
                        : "SQL profiles could not be loaded: " + store.getError());
                return;
            }
            SqlDriverRegistry.DriverDefinition driver = SqlDriverRegistry.find(profile.getDriverId());
            // The tile's "url" input is the template for both builders, so the url output and the
            // connector use the same template.
            String template = TextTiles.text(context, "url");
            context.setOutput(context.getTile(), "url",
                    new TypedValue(ValueType.STRING, store.buildUrl(profile, template, driver)));
            context.setOutput(context.getTile(), "connector",
                    connector(store.buildConnection(profile, template, driver)));
        });

        nodes.put("sql.run-state", context -> {
            LinkedHashMap<String, Object> info = new LinkedHashMap<>();
            boolean success;
            // The statement closes first, then the connection, once the single statement has run.
            try (Connection connection = connect(context); Statement statement = connection.createStatement()) {
                // execute returns true when the first result is a result set; its rows are not
                // read.
                info.put("resultSet", statement.execute(TextTiles.text(context, "sql")));
                // JDBC gives -1 when the result is a result set or there are no more results.
                info.put("updateCount", (long) statement.getUpdateCount());
                success = true;
            } catch (SQLException ex) {
                info.put("error", message(ex));
                context.logMessage(Severity.ERROR, "SQL failed: " + message(ex));
                success = false;
            }
            context.setOutput(context.getTile(), "success", new TypedValue(ValueType.BOOLEAN, success));
            context.setOutput(context.getTile(), "info", new TypedValue(ValueType.MAP, info));
        });

        nodes.put("sql.generator", SqlTiles::generate);

        nodes.put("sql.table-list", context -> withConnection(context, connection -> {
            LinkedList<Object> tables = new LinkedList<>();
            // Current catalog, any schema, every table name, and null for types, which lists every
            // type.
            try (ResultSet rows = connection.getMetaData().getTables(connection.getCatalog(), null, "%", null)) {
                while (rows.next()) {
                    LinkedHashMap<String, Object> table = new LinkedHashMap<>();
                    table.put("catalog", rows.getString("TABLE_CAT"));
                    table.put("schema", rows.getString("TABLE_SCHEM"));
                    table.put("name", rows.getString("TABLE_NAME"));
                    table.put("type", rows.getString("TABLE_TYPE"));
                    tables.add(table);
                }
            }
            return new TypedValue(ValueType.LIST, tables);
        }));

        nodes.put("sql.column-list", context -> withConnection(context, connection -> {
            DatabaseMetaData meta = connection.getMetaData();
            String table = TextTiles.text(context, "table").trim();
            // The name is a metadata pattern, so % and _ act as wildcards; a blank name lists the
            // columns of every table.
            LinkedList<Object> columns = listColumns(connection, table.isEmpty() ? "%" : table);
            // A name typed as it was in CREATE TABLE is found in the case the database stores it.
            if (columns.isEmpty() && meta.storesUpperCaseIdentifiers()) {
                // An empty first lookup for orders is retried as ORDERS; a database that stores
                // mixed case gets no retry.
                columns = listColumns(connection, table.toUpperCase(Locale.ROOT));
            } else if (columns.isEmpty() && meta.storesLowerCaseIdentifiers()) {
                columns = listColumns(connection, table.toLowerCase(Locale.ROOT));
            }
            return new TypedValue(ValueType.LIST, columns);
        }));

        nodes.put("sql.result-set", context -> withConnection(context, connection ->
                new TypedValue(ValueType.LIST, query(connection, TextTiles.text(context, "sql"), 0))));

        nodes.put("sql.row-set", context -> withConnection(context, connection -> {
            // query stops after one row here; no rows gives an empty map.
            List<Object> rows = query(connection, TextTiles.text(context, "sql"), 1);
            return new TypedValue(ValueType.MAP, rows.isEmpty() ? new LinkedHashMap<String, Object>() : rows.get(0));
        }));
    }

    /**
     * Like a function from Connection to TypedValue, but allowed to throw SQLException, so
     * withConnection can catch it in one place.
     */
    private interface SqlJob {
        TypedValue run(Connection connection) throws SQLException;
    }

    /**
     * Runs the job on a connection from the tile's connector and writes its value to "result".
     * A failure is logged on the tile.
     */
    private static void withConnection(ExecutionContext context, SqlJob job) {
        try (Connection connection = connect(context)) {
            // The result output is set only when the job completes; after a failure no result is
            // written.
            context.setOutput(context.getTile(), "result", job.run(connection));
        } catch (SQLException ex) {
            context.logMessage(Severity.ERROR, "SQL failed: " + message(ex));
        }
    }

    private static LinkedList<Object> query(Connection connection, String sql, int maxRows) throws SQLException {
        LinkedList<Object> rows = new LinkedList<>();
        try (Statement statement = connection.createStatement()) {
            // In JDBC 0 means no limit, so sql.result-set reads every row into memory, and
            // sql.row-set passes 1.
            statement.setMaxRows(maxRows);
            try (ResultSet result = statement.executeQuery(sql)) {
                ResultSetMetaData meta = result.getMetaData();
                while (result.next()) {
                    LinkedHashMap<String, Object> row = new LinkedHashMap<>();
                    // Columns are keyed by label, so an AS alias is used; when two columns share a
                    // label, the row keeps only the later value.
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i), toValue(result.getObject(i)));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static LinkedList<Object> listColumns(Connection connection, String tablePattern) throws SQLException {
        LinkedList<Object> columns = new LinkedList<>();
        // Schema is not restricted, and "%" takes every column of the tables that match.
        try (ResultSet rows = connection.getMetaData().getColumns(connection.getCatalog(), null, tablePattern, "%")) {
            while (rows.next()) {
                LinkedHashMap<String, Object> column = new LinkedHashMap<>();
                column.put("table", rows.getString("TABLE_NAME"));
                column.put("name", rows.getString("COLUMN_NAME"));
                column.put("type", rows.getString("TYPE_NAME"));
                // A null size reads as 0; the int is widened to long to match the Long whole
                // numbers used elsewhere.
                column.put("size", (long) rows.getInt("COLUMN_SIZE"));
                // Only the exact text YES counts as nullable; NO and the empty unknown value give
                // false.
                column.put("nullable", "YES".equals(rows.getString("IS_NULLABLE")));
                columns.add(column);
            }
        }
        return columns;
    }

    /**
     * INSERT of one row (a map) or several (a list of maps), or one UPDATE per row. The output is
     * SQL text, so the values are written as literals, quoted for the connector's database.
     */
    private static void generate(ExecutionContext context) {
        String type = TextTiles.text(context, "statementType").trim().toUpperCase(Locale.ROOT);
        String table = TextTiles.text(context, "tableName").trim();
        // The connector's driver id is used only to choose the quoting style for literals.
        String driver = settings(context).getDriverId().toLowerCase(Locale.ROOT);
        // MySQL and MariaDB treat a backslash in a string as an escape, so literal doubles it for
        // them.
        boolean backslashEscapes = driver.equals("mysql") || driver.equals("mariadb");
        Object values = FileSystemTiles.raw(context.getInput("values"));
        List<Map<?, ?>> rows = new ArrayList<>();
        // A single value is handled as a one-item list.
        for (Object row : values instanceof List<?> list ? list : Collections.singletonList(values)) {
            // Empty maps and non-maps are left out here, and the check below then rejects any list
            // that contained one.
            if (FileSystemTiles.raw(row) instanceof Map<?, ?> map && !map.isEmpty()) {
                rows.add(map);
            }
        }
        // A list such as [{a: 1}, "x"] gives one row for two items and is refused as a whole; a
        // lone non-map gives no rows.
        if (rows.isEmpty() || values instanceof List<?> list && list.size() != rows.size()) {
            context.logMessage(Severity.ERROR, "SQL Generator needs a map or a list of maps with values.");
            return;
        }
        StringBuilder sql = new StringBuilder();
        if (type.equals("INSERT")) {
            LinkedHashSet<String> columns = new LinkedHashSet<>();
            // Columns are the union of all keys in first-seen order, and a row that lacks a column
            // gets NULL for it.
            rows.forEach(row -> row.keySet().forEach(key -> columns.add(String.valueOf(key))));
            sql.append("INSERT INTO ").append(table).append(" (").append(String.join(", ", columns)).append(") VALUES ");
            StringJoiner tuples = new StringJoiner(", ");
            // For rows {a: 1, b: "x"} and {a: 2} this builds INSERT INTO t (a, b) VALUES (1, 'x'),
            // (2, NULL).
            for (Map<?, ?> row : rows) {
                StringJoiner tuple = new StringJoiner(", ", "(", ")");
                columns.forEach(column -> tuple.add(literal(row.get(column), backslashEscapes)));
                tuples.add(tuple.toString());
            }
            sql.append(tuples);
        } else if (type.equals("UPDATE")) {
            // The same WHERE text is appended to every UPDATE, so all rows share one condition.
            String where = whereClause(context.getInput("where"), backslashEscapes);
            // Several rows give several statements separated by a semicolon and a newline, with
            // none after the last.
            StringJoiner statements = new StringJoiner(";\n");
            for (Map<?, ?> row : rows) {
                StringJoiner assignments = new StringJoiner(", ");
                // Each row sets only its own columns, in its map's order.
                row.forEach((column, value) -> assignments.add(column + " = " + literal(value, backslashEscapes)));
                statements.add("UPDATE " + table + " SET " + assignments + where);
            }
            sql.append(statements);
        } else {
            context.logMessage(Severity.ERROR, "Unknown statement type: " + type + " (INSERT or UPDATE).");
            return;
        }
        context.setOutput(context.getTile(), "statement", new TypedValue(ValueType.STRING, sql.toString()));
    }

    /**
     * A text is used as written; a map gives column = value conditions joined by AND.
     */
    private static String whereClause(TypedValue where, boolean backslashEscapes) {
        Object value = FileSystemTiles.raw(where);
        if (value instanceof Map<?, ?> map) {
            StringJoiner conditions = new StringJoiner(" AND ", " WHERE ", "");
            // Without this an empty map would still print " WHERE " with no condition.
            conditions.setEmptyValue("");
            // A null value becomes IS NULL, since column = NULL never matches in SQL.
            map.forEach((column, item) -> conditions.add(FileSystemTiles.raw(item) == null
                    ? column + " IS NULL" : column + " = " + literal(item, backslashEscapes)));
            return conditions.toString();
        }
        // Any other value is used as trimmed, unquoted text, so "id > 3" gives " WHERE id > 3".
        String text = value == null ? "" : String.valueOf(value).trim();
        return text.isEmpty() ? "" : " WHERE " + text;
    }

    private static String literal(Object value, boolean backslashEscapes) {
        Object raw = FileSystemTiles.raw(value);
        if (raw == null) {
            return "NULL";
        }
        if (raw instanceof BigDecimal decimal) {
            // Checked before Number, since toPlainString avoids exponent forms such as 1E+3 that
            // toString can give.
            return decimal.toPlainString();
        }
        if (raw instanceof Number || raw instanceof Boolean) {
            // Upper-casing turns true and false into TRUE and FALSE; digit-only numbers are
            // unaffected.
            return String.valueOf(raw).toUpperCase(Locale.ROOT);
        }
        if (raw instanceof LocalDate) {
            // LocalDate prints in ISO year-month-day form, which a SQL DATE literal accepts.
            return "DATE '" + raw + "'";
        }
        if (raw instanceof LocalDateTime) {
            // ISO text has a T between date and time, and a SQL TIMESTAMP literal needs a space
            // there.
            return "TIMESTAMP '" + raw.toString().replace('T', ' ') + "'";
        }
        String text = String.valueOf(raw);
        // For MySQL and MariaDB a\b becomes a\\b; single quotes are doubled for every database, so
        // it's becomes 'it''s'.
        if (backslashEscapes) {
            text = text.replace("\\", "\\\\");
        }
        return "'" + text.replace("'", "''") + "'";
    }

    /**
     * JDBC values as DHub values: whole numbers as Long, other numbers as BigDecimal, dates and
     * timestamps as LocalDate and LocalDateTime, anything else not a Boolean as text.
     */
    private static Object toValue(Object value) throws SQLException {
        if (value == null || value instanceof Boolean || value instanceof String || value instanceof BigDecimal
                || value instanceof LocalDate || value instanceof LocalDateTime) {
            return value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            // Every integer type is widened to Long, so an INTEGER 7 becomes 7L.
            return ((Number) value).longValue();
        }
        if (value instanceof BigInteger integer) {
            return new BigDecimal(integer);
        }
        if (value instanceof Number number) {
            // Float and Double go through their text form, so 0.1f gives 0.1 rather than the long
            // binary expansion.
            return new BigDecimal(number.toString());
        }
        if (value instanceof java.sql.Date date) {
            return date.toLocalDate();
        }
        if (value instanceof Timestamp timestamp) {
            return timestamp.toLocalDateTime();
        }
        if (value instanceof Clob clob) {
            // Reads the whole CLOB; positions start at 1, and the length is cast to int.
            return clob.getSubString(1, (int) clob.length());
        }
        return String.valueOf(value);
    }

    private static Connection connect(ExecutionContext context) throws SQLException {
        return SqlDriverRegistry.connect(settings(context));
    }

    private static ConnectionSettings settings(ExecutionContext context) {
        // Anything but a map on the connector input reaches fromMap as null.
        return ConnectionSettings.fromMap(FileSystemTiles.raw(context.getInput("connector")) instanceof Map<?, ?> map ? map : null);
    }

    private static TypedValue connector(ConnectionSettings settings) {
        // The settings map tagged SQL_CONNECTOR; settings reads it back through fromMap.
        return new TypedValue(ValueType.SQL_CONNECTOR, settings.toMap());
    }

    private static String message(Exception ex) {
        // When an exception has no message, its simple class name, such as SQLException, is used
        // instead.
        return ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
    }
}
