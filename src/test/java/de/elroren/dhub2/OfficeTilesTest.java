/*
 * Runs one write-and-read-back scenario for both spreadsheet formats by swapping the tile-type
 * prefix. A first graph creates the file with one sheet; a second writes another sheet into it and
 * reads a cell, the rows under a header and the workbook info back through tiles linked to the
 * writer's file output. A third graph reopens the file to read a date cell from the first sheet.
 */
package de.elroren.dhub2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OfficeTilesTest {
    @TempDir
    Path dir;

    @Test
    void writesAListToAnXlsxSheetAndReadsItBack() {
        writesAListAndReadsItBack("office.excel", dir.resolve("fruit.xlsx"));
    }

    @Test
    void writesAListToAnOdsSheetAndReadsItBack() {
        writesAListAndReadsItBack("office.ods", dir.resolve("fruit.ods"));
    }

    /**
     * Writes a second sheet into an existing file, then reads a cell, the rows under their header
     * and the sheet count.
     */
    private void writesAListAndReadsItBack(String prefix, Path target) {
        // Writing here first means the Fruit sheet below goes into an existing file, which is why
        // sheetCount ends up as 2.
        TileTestGraph first = new TileTestGraph();
        first.add(prefix + "-list-to-sheet", "list", ValueType.LIST, List.of(row("note", LocalDate.of(2026, 12, 24))),
                "target", ValueType.FILE, target.toString(), "sheet", ValueType.STRING, "Notes");
        first.run();

        TileTestGraph run = new TileTestGraph();
        List<Object> list = List.of(row("name", "qty", "fresh"), row("apple", 3L, true), row("pear", new BigDecimal("2.5"), false));
        Tile write = run.add(prefix + "-list-to-sheet", "list", ValueType.LIST, list,
                "target", ValueType.FILE, target.toString(), "sheet", ValueType.STRING, "Fruit");
        // B2 is row 2, column B: apple's qty, 3, read back as a NUMBER.
        Tile cell = run.add(prefix + "-cell", "cell", ValueType.STRING, "B2", "sheet", ValueType.STRING, "Fruit");
        // Sheet 2 is Fruit, the second sheet written, so sheet numbers start at one; with header
        // true the first row gives the map keys and two data rows remain.
        Tile rows = run.add(prefix + "-sheet-to-list", "sheet", ValueType.NUMBER, 2L, "header", ValueType.BOOLEAN, true);
        Tile info = run.add(prefix + "-info");
        // Every reader takes the writer's file output, so it needs the written file before it can
        // run.
        run.link(write, "file", cell, "file");
        run.link(write, "file", rows, "file");
        run.link(write, "file", info, "file");
        run.run();

        TypedValue value = run.out(cell, "value");
        assertEquals(ValueType.NUMBER, value.getType());
        assertEquals(3L, value.getValue());
        List<?> maps = (List<?>) run.value(rows, "rows");
        assertEquals(2, maps.size());
        // Index 1 is pear, because the header row is not one of the rows.
        Map<?, ?> pear = (Map<?, ?>) ((TypedValue) maps.get(1)).getValue();
        assertEquals("pear", ((TypedValue) pear.get("name")).getValue());
        assertEquals(new BigDecimal("2.5"), ((TypedValue) pear.get("qty")).getValue());
        assertEquals(false, ((TypedValue) pear.get("fresh")).getValue());
        assertEquals(2L, ((TypedValue) ((Map<?, ?>) run.value(info, "info")).get("sheetCount")).getValue());

        TileTestGraph notes = new TileTestGraph();
        // No sheet is named, and cell "b1" is written in lower case; it resolves to the Notes
        // sheet's second column, where the date was written.
        Tile date = notes.add(prefix + "-cell", "file", ValueType.FILE, target.toString(), "cell", ValueType.STRING, "b1");
        notes.run();
        assertEquals(LocalDate.of(2026, 12, 24), notes.value(date, "value"));
    }

    /**
     * Wraps the cells as a LIST-typed value; a list of these rows is what the list-to-sheet tile
     * writes.
     */
    private static TypedValue row(Object... cells) {
        return new TypedValue(ValueType.LIST, List.of(cells));
    }
}
