/*
 * Orders a graph's tiles so each link's source comes before its target. It then wraps every tile
 * except error triggers in a PlanNode, using a node that TileNodeFactory creates from the tile's
 * definition id. The resulting RuntimeEngine receives the ordered steps, a copy of the link list
 * and the graph's port-value map. Tiles that cannot be ordered are still included, after all
 * orderable ones, and each gets an exception message on the graph.
 */
package de.elroren.dhub2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class TopologicalSorter {
    private final TileNodeFactory nodeFactory;

    public TopologicalSorter(TileNodeFactory nodeFactory) {
        this.nodeFactory = nodeFactory;
    }

    public RuntimeEngine buildPlan(FlowGraph project) {
        List<Tile> ordered = sortTiles(project);
        List<PlanNode> steps = new ArrayList<>();
        for (Tile tile : ordered) {
            // Error-trigger tiles still take part in ordering but never become plan steps.
            if (tile.isErrorTrigger()) {
                continue;
            }
            steps.add(new PlanNode(tile, nodeFactory.create(tile.getDefinition().getId())));
        }
        // The link list is copied, so later edits to the graph's links do not change this plan;
        // the port-value map is passed as is.
        return new RuntimeEngine(steps, new ArrayList<>(project.getLinks()), project.getPortValues());
    }

    // Kahn's algorithm; tiles never reaching in-degree zero sit on a cycle and are appended at the end.
    private List<Tile> sortTiles(FlowGraph project) {
        List<Tile> tiles = new ArrayList<>(project.getTiles());
        Map<String, Integer> inDegree = new HashMap<>();
        Map<String, List<Tile>> edges = new HashMap<>();
        Map<String, Tile> index = new HashMap<>();

        for (Tile tile : tiles) {
            inDegree.put(tile.getUid(), 0);
            index.put(tile.getUid(), tile);
        }

        for (Link link : project.getLinks()) {
            String source = link.getSource().getUid();
            String target = link.getTarget().getUid();
            // Links whose source or target uid is not among the graph's tiles are ignored.
            if (!index.containsKey(source) || !index.containsKey(target)) {
                continue;
            }
            // Every link counts separately. Two links from A to B give B an in-degree of 2 and put
            // B twice in A's edge list, so processing A decrements B twice and it becomes ready.
            inDegree.put(target, inDegree.get(target) + 1);
            edges.computeIfAbsent(source, key -> new ArrayList<>()).add(link.getTarget());
        }

        Queue<Tile> ready = new ArrayDeque<>();
        for (Tile tile : tiles) {
            if (inDegree.get(tile.getUid()) == 0) {
                ready.add(tile);
            }
        }

        List<Tile> ordered = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        while (!ready.isEmpty()) {
            Tile current = ready.remove();
            // The seen set keeps each tile uid in the order at most once.
            if (!seen.add(current.getUid())) {
                continue;
            }
            ordered.add(current);
            for (Tile next : edges.getOrDefault(current.getUid(), new ArrayList<>())) {
                int degree = inDegree.get(next.getUid()) - 1;
                inDegree.put(next.getUid(), degree);
                if (degree == 0) {
                    ready.add(next);
                }
            }
        }

        // Leftover tiles are appended in graph order. These include tiles that are only downstream
        // of a cycle: with A↔B and B→C, tile C never reaches zero, so it is appended and flagged
        // along with A and B.
        for (Tile tile : tiles) {
            if (!seen.add(tile.getUid())) {
                continue;
            }
            ordered.add(tile);
            project.addMessage(tile, Severity.EXCEPTION, "Cycle detected near tile.");
        }
        return ordered;
    }
}
