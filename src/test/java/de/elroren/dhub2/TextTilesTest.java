/*
 * Runs the text tiles on ab,c,d split at commas. The split list fills the three %s of the format,
 * giving ab+c+d, while the left-split and right-split parts are joined and reversed.
 */
package de.elroren.dhub2;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TextTilesTest {
    @Test
    void splitThenJoinText() {
        TileTestGraph g = new TileTestGraph();
        Tile split = g.add("text.split");
        Tile format = g.add("text.format");
        Tile left = g.add("text.left-split");
        Tile right = g.add("text.right-split");
        Tile join = g.add("text.join");
        Tile reverse = g.add("text.reverse");
        for (Tile tile : List.of(split, left, right)) {
            g.feed(tile, "text", ValueType.STRING, "ab,c,d");
            g.feed(tile, "separator", ValueType.STRING, ",");
        }
        g.link(split, "list", format, "args");
        g.feed(format, "text", ValueType.STRING, "%s+%s+%s");
        g.link(left, "left", join, "a");
        g.link(right, "right", join, "b");
        g.link(join, "text", reverse, "text");
        g.run();

        assertEquals("ab+c+d", g.value(format, "text"));
        // d,cba fits left ab and right c,d, joined into abc,d and then reversed.
        assertEquals("d,cba", g.value(reverse, "text"));
    }
}
