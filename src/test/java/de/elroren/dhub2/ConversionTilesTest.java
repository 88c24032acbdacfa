/*
 * Drives the conversion tiles through TileTestGraph: each test wires tiles by port name, feeds
 * constant inputs and runs the graph once. It then checks the files written to the JUnit temp
 * folder and the values left on output ports. In the round trips, the writer's file output is
 * linked into a second reader, so that reader sees only what the writer produced.
 */
package de.elroren.dhub2;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ConversionTilesTest {
    @TempDir
    Path dir;

    /**
     * Writes the text into the temp folder and returns its path as a string, which is the form the
     * FILE inputs are fed with.
     */
    private String fileWith(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toString();
    }

    @Test
    void csvToListAndBack() throws Exception {
        // The input has a quoted field holding doubled quotes and the separator, and an empty last
        // field on the last row. The exact-text check below requires the writer to quote only that
        // one field and to end with a newline.
        String csv = "name;note\nAnna;\"says \"\"hi\"\"; twice\"\nBen;\n";
        TileTestGraph g = new TileTestGraph();
        Tile read = g.add("convert.csv-to-list");
        Tile write = g.add("convert.list-to-csv");
        Tile readBack = g.add("convert.csv-to-list");
        g.feed(read, "file", ValueType.FILE, fileWith("in.csv", csv));
        g.feed(read, "separator", ValueType.STRING, ";");
        g.link(read, "list", write, "list");
        g.feed(write, "file", ValueType.FILE, dir.resolve("out.csv").toString());
        g.feed(write, "separator", ValueType.STRING, ";");
        g.link(write, "file", readBack, "file");
        g.feed(readBack, "separator", ValueType.STRING, ";");
        g.run();

        assertEquals(csv, Files.readString(dir.resolve("out.csv")));
        assertEquals(List.of(List.of("name", "note"), List.of("Anna", "says \"hi\"; twice"), List.of("Ben", "")),
                g.value(readBack, "list"));
    }

    @Test
    void jsonAndXmlToMapAndBack() throws Exception {
        String json = "{\"name\":\"Anna\",\"tags\":[\"a\",\"b\"],\"age\":31,\"address\":{\"active\":true}}";
        TileTestGraph g = new TileTestGraph();
        Tile read = g.add("convert.json-to-map");
        Tile push = g.add("collection.push-to-map");
        Tile write = g.add("convert.map-to-json");
        g.feed(read, "file", ValueType.FILE, fileWith("in.json", json));
        g.link(read, "map", push, "map");
        g.feed(push, "key", ValueType.STRING, "city");
        g.feed(push, "value", ValueType.STRING, "Bonn");
        g.link(push, "map", write, "map");
        g.feed(write, "file", ValueType.FILE, dir.resolve("out.json").toString());
        Tile xmlRead = g.add("convert.xml-to-map");
        Tile xmlWrite = g.add("convert.map-to-xml");
        Tile xmlReadBack = g.add("convert.xml-to-map");
        g.feed(xmlRead, "file", ValueType.FILE, fileWith("in.xml", "<order id=\"7\"><item>a</item><item>b</item><note/></order>"));
        g.link(xmlRead, "map", xmlWrite, "map");
        g.feed(xmlWrite, "file", ValueType.FILE, dir.resolve("out.xml").toString());
        g.link(xmlWrite, "file", xmlReadBack, "file");
        g.run();

        // The input ends with "}}" where the nested address object closes, so the replace adds the
        // pushed city pair as the last key, after address. The writer must keep key order, keep 31
        // as written and add no whitespace.
        assertEquals(json.replace("}}", "},\"city\":\"Bonn\"}"), Files.readString(dir.resolve("out.json")));
        // The root element becomes the single key and its attribute gets an @ prefix. The repeated
        // item elements collapse into a list, and the empty note reads back as an empty string.
        assertEquals(Map.of("order", Map.of("@id", "7", "item", List.of("a", "b"), "note", "")), g.value(xmlReadBack, "map"));
    }

    @Test
    void castConvertsCompatibleTypesAndRefusesOthers() {
        TileTestGraph g = new TileTestGraph();
        Tile toNumber = g.add("convert.cast");
        // The padding checks that the text is trimmed before it is parsed; the result is a Long.
        g.feed(toNumber, "value", ValueType.STRING, " 42 ");
        g.feed(toNumber, "type", ValueType.STRING, "Number");
        Tile toDate = g.add("convert.cast");
        g.feed(toDate, "value", ValueType.BOOLEAN, true);
        g.feed(toDate, "type", ValueType.DATE, LocalDate.of(2026, 1, 1));
        g.run();

        assertEquals(42L, g.value(toNumber, "value"));
        assertNull(g.out(toDate, "value"));
        assertTrue(g.hasMessage(toDate, Severity.ERROR, "Cannot cast Boolean to Date"));
    }
}
