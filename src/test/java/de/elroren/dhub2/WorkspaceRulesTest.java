/*
 * Checks three Workspace rules without a window: where snap places a moving tile, which port
 * portAt reports for a point, and how finishLink refuses links. Each test adds tiles straight to
 * the workspace's own graph and then calls one Workspace method. Snapping is checked against the
 * grid, an edge of another tile and a port of another tile. Refused links are checked through the
 * graph's link list and its last message.
 */
package de.elroren.dhub2;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The canvas rules the editing jobs rest on: snapping, port hits and refused links. */
class WorkspaceRulesTest {
    /**
     * JUnit 5 makes a new instance for each test, so every test starts with a fresh registry,
     * workspace and graph.
     */
    private final TileRegistry registry = new TileRegistry();
    private final Workspace workspace = new Workspace("");
    /**
     * Tiles added through this graph are the same tiles the workspace snaps against and hit-tests.
     */
    private final FlowGraph graph = workspace.getGraph();

    @Test
    void snapUsesTheGridUnlessAnEdgeCentreOrPortOfAnotherTileIsNear() {
        // With no other tile yet, only the grid applies: 33,47 rounds to 40,40 and 29.9,10.1
        // rounds to 20,20, which matches a 20-unit grid.
        Tile moving = graph.addTile(registry.findTile("data.counter"), 0, 0);
        assertArrayEquals(new float[]{40f, 40f}, workspace.snap(moving, 33, 47));
        assertArrayEquals(new float[]{20f, 20f}, workspace.snap(moving, 29.9f, 10.1f));

        // Moved to 213,307, off the grid, so a snap to its edge can be told apart from a grid
        // snap.
        Tile other = graph.addTile(registry.findTile("data.counter"), 0, 0);
        other.setPosition(213, 307);
        // Left edges 5 apart line up; the y stays on the grid.
        assertArrayEquals(new float[]{213f, 500f}, workspace.snap(moving, 208, 497));
        // A Display's input lines up with the Counter's count output, off the grid.
        Tile display = graph.addTile(registry.findTile("data.display"), 0, 0);
        Port count = other.getDefinition().getOutputPorts().get(1);
        Port value = display.getDefinition().getInputPorts().get(0);
        // The requested y is 4 units off the placement the port alignment wants, so only a port
        // snap can make the two port y values equal exactly.
        float[] snapped = workspace.snap(display, 500, other.getPortY(count) - display.getHeight() * 0.5f + 4f);
        display.setPosition(snapped[0], snapped[1]);
        // Exact float equality: the snap must copy the port's y, not merely come near it.
        assertEquals(other.getPortY(count), display.getPortY(value));
        // Beyond the snap distance the grid wins again.
        assertArrayEquals(new float[]{200f, 500f}, workspace.snap(moving, 206.9f, 503));
    }

    @Test
    void portHitTakesPointsWithinTheRadiusOnTheTopmostTile() {
        Tile below = graph.addTile(registry.findTile("data.random-number"), 100, 100);
        // Added second at the same spot, so it is drawn above the first and should win the hit.
        Tile above = graph.addTile(registry.findTile("data.random-number"), 100, 100);
        Port number = below.getDefinition().getOutputPorts().get(0);
        float x = below.getPortX(number);
        float y = below.getPortY(number);
        Workspace.PortHit hit = workspace.portAt(x, y);
        assertNotNull(hit);
        // The port was read from the lower tile, but the hit must name the upper one.
        assertSame(above, hit.tile());
        assertSame(number, hit.port());
        // Distance sqrt(6² + 5²) ≈ 7.8 is inside the radius of 8, and sqrt(7² + 6²) ≈ 9.2 on the
        // next line is outside it.
        assertNotNull(workspace.portAt(x + 6f, y - 5f), "within 8");
        assertNull(workspace.portAt(x + 7f, y - 6f), "beyond 8");
        Port max = above.getDefinition().getInputPorts().get(1);
        assertSame(max, workspace.portAt(above.getPortX(max), above.getPortY(max) - 3f).port(), "min and max are 20 apart");
        assertNull(workspace.portAt(130, 130), "inside a tile but at no port");
    }

    @Test
    void refusedLinksSayWhyAndAddNothing() {
        Tile random = graph.addTile(registry.findTile("data.random-number"), 100, 100);
        Tile counter = graph.addTile(registry.findTile("data.counter"), 400, 100);
        // PortHits are built directly, so finishLink is tested apart from hit-testing.
        Workspace.PortHit number = new Workspace.PortHit(random, random.getDefinition().getOutputPorts().get(0));
        Workspace.PortHit countOut = new Workspace.PortHit(counter, counter.getDefinition().getOutputPorts().get(1));
        Workspace.PortHit valueIn = new Workspace.PortHit(counter, counter.getDefinition().getInputPorts().get(0));

        // Output to output is refused and adds no link.
        workspace.finishLink(number, countOut);
        assertTrue(graph.getLinks().isEmpty());
        assertEquals("Link refused: a link runs from an output to an input.", lastMessage().text());

        workspace.finishLink(number, valueIn);
        assertEquals(1, graph.getLinks().size());
        // The same link a second time is refused as a duplicate, and the count stays at 1.
        workspace.finishLink(number, valueIn);
        assertEquals(1, graph.getLinks().size());
        assertEquals(Severity.WARNING, lastMessage().severity());
        assertEquals("Link refused: Random Number.Number is already linked to Counter.Value.", lastMessage().text());

        int messages = graph.getMessages().size();
        // A null target stands for a drop away from any port and must add no message.
        workspace.finishLink(number, null);
        assertEquals(messages, graph.getMessages().size(), "a drop on no port is no refusal");
    }

    /**
     * Throws if the graph has no messages, so call it only after an action that logs one.
     */
    private FlowGraph.Message lastMessage() {
        return graph.getMessages().get(graph.getMessages().size() - 1);
    }
}
