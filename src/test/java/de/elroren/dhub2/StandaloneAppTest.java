/*
 * Exports a small graph as a runnable jar, then drives that jar's Swing window from a second JVM.
 * The test builds the graph, writes the runtime file and the jar, and checks the manifest and the
 * packed runtime. It then starts a child JVM whose main is this class. That main opens the app,
 * fills the list input through its editor, types the number, presses Run and prints what the
 * window shows. The parent runs the child twice, once with a valid number and once with text that
 * cannot parse, and checks the printed text. A second test calls the app's private parser for
 * typed input through reflection.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.files.FileHandle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class StandaloneAppTest {
    @TempDir
    Path temp;

    @Test
    void exportedAppJarRunsTheProgramInItsWindow() throws Exception {
        // The child opens real windows, so without a display the test is skipped rather than
        // failed.
        assumeTrue(System.getenv("DISPLAY") != null, "needs an X display (Xvfb)");
        TileRegistry registry = new TileRegistry();
        FlowGraph graph = new FlowGraph();
        graph.setProjectInfo(graph.getProjectInfo().withName("Demo"));
        // Wiring: input a goes into add's first input, input items goes through list-size into
        // add's second input, and add feeds output sum. With 41 typed and two list items, sum is
        // 41 + 2 = 43.
        Tile number = graph.addTile(registry.findTile("flow.input"), 0, 0);
        Tile items = graph.addTile(registry.findTile("flow.input"), 0, 100);
        Tile size = graph.addTile(registry.findTile("collection.list-size"), 150, 100);
        Tile add = graph.addTile(registry.findTile("math.add"), 300, 0);
        Tile result = graph.addTile(registry.findTile("flow.output"), 450, 0);
        // The external ids are the names the app shows, as in the expected line sum [NUMBER] = 43.
        graph.setExternalId(number, "a");
        graph.setExternalId(items, "items");
        graph.setExternalId(result, "sum");
        // The type attributes decide how the app treats each input row: the child types text into
        // the NUMBER row and fills the LIST row through its Edit dialog.
        number.setAttribute(PortTypes.TYPE_ATTRIBUTE, "NUMBER");
        items.setAttribute(PortTypes.TYPE_ATTRIBUTE, "LIST");
        graph.connect(number, number.getDefinition().getOutputPorts().get(0), add, add.getDefinition().getInputPorts().get(0));
        graph.connect(items, items.getDefinition().getOutputPorts().get(0), size, size.getDefinition().getInputPorts().get(0));
        graph.connect(size, size.getDefinition().getOutputPorts().get(0), add, add.getDefinition().getInputPorts().get(1));
        graph.connect(add, add.getDefinition().getOutputPorts().get(0), result, result.getDefinition().getInputPorts().get(0));

        FileHandle dhr = new FileHandle(temp.resolve("Demo.dhr").toFile());
        // The runtime file is written first; both it and its summary are then handed to the
        // standalone export that builds the jar.
        RuntimeExporter.ExportSummary summary = new RuntimeExporter().exportRuntime(graph, dhr);
        FileHandle app = new FileHandle(temp.resolve("Demo-app.jar").toFile());
        new StandaloneExporter().exportStandalone(graph, dhr, app, summary);
        try (JarFile jar = new JarFile(app.file())) {
            // Main-Class must name ProgramRunnerApp so that java -jar would start it, and the
            // runtime must be packed at dhub2/runtime.dhr.
            assertEquals(ProgramRunnerApp.class.getName(), jar.getManifest().getMainAttributes().getValue("Main-Class"));
            assertNotNull(jar.getEntry("dhub2/runtime.dhr"));
        }

        // The child prints the status line, the output area and the two list cells. println ends
        // the text with a line break, hence endsWith kiwi,plum plus a newline.
        String shown = runApp(app, "41");
        assertTrue(shown.contains("sum [NUMBER] = 43") && shown.endsWith("kiwi,plum\n"), shown);
        // abc is not a NUMBER, so the run fails. The status line is printed first and must start
        // with Failed. and name the bad text.
        String refused = runApp(app, "abc");
        assertTrue(refused.startsWith("Failed.") && refused.contains("abc"), refused);
    }

    private String runApp(FileHandle app, String number) throws Exception {
        // The child uses this JVM's own java binary. The jar comes ahead of the test class path,
        // so anything it contains is looked up there first. The main class is this test, which
        // starts the app itself.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", app.path() + java.io.File.pathSeparator + System.getProperty("java.class.path"),
                StandaloneAppTest.class.getName(), number).redirectErrorStream(true).start();
        // stderr is merged into stdout, so a stack trace from the child shows up in the failing
        // assertion. readAllBytes returns only once the child closes its output.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    /**
     * Child JVM: starts the app as `java -jar` would, adds kiwi and plum in the list editor of the
     * last row, types the number into the first input row, presses Run and prints the status line,
     * the output area and the values in the editor's table.
     */
    public static void main(String[] args) throws Exception {
        // Started with no arguments, as java -jar without arguments would start it.
        ProgramRunnerApp.main(new String[0]);
        List<Component> all = new ArrayList<>();
        // The frame is found by polling rather than assumed to exist when main returns.
        JFrame frame = showing(JFrame.class);
        // Components are read on the event thread. The list filled here is reused by later steps,
        // since the same component objects stay in the window.
        SwingUtilities.invokeAndWait(() -> collect(frame.getContentPane(), all));
        // Only queued, not waited for: if the dialog is modal, the click returns only once the
        // dialog closes, and waiting here would keep this thread from finding the dialog.
        SwingUtilities.invokeLater(() -> click(all, "Edit"));
        // Kept after the dialog is saved, since the final step reads the list editor's table from
        // it.
        List<Component> form = new ArrayList<>();
        JDialog dialog = showing(JDialog.class);
        SwingUtilities.invokeAndWait(() -> {
            collect(dialog.getContentPane(), form);
            // The first text area in the dialog is where each item value is typed.
            JTextArea value = form.stream().filter(JTextArea.class::isInstance).map(JTextArea.class::cast).findFirst().orElseThrow();
            for (String item : List.of("kiwi", "plum")) {
                value.setText(item);
                click(form, "Add");
            }
            click(form, "Save List");
        });
        SwingUtilities.invokeAndWait(() -> {
            // The first editable text area is the number row's input. The output area is
            // read-only, which is how the last step tells the two apart.
            all.stream().filter(c -> c instanceof JTextArea area && area.isEditable()).map(JTextArea.class::cast)
                    .findFirst().orElseThrow().setText(args[0]);
            click(all, "Run");
        });
        // A new event-thread task, queued after the Run click finished, so updates the click
        // posted to the event queue are applied before the read.
        SwingUtilities.invokeAndWait(() -> {
            // The status label starts with Steps after a run or Failed after an error; if neither
            // is found, the printed status is empty.
            String status = all.stream().filter(c -> c instanceof JLabel l && (l.getText().startsWith("Steps") || l.getText().startsWith("Failed")))
                    .map(c -> ((JLabel) c).getText()).findFirst().orElse("");
            // The last read-only text area in layout order is taken as the output area.
            JTextArea output = (JTextArea) all.stream().filter(c -> c instanceof JTextArea area && !area.isEditable()).reduce((a, b) -> b).orElseThrow();
            // Column 2 of the editor's table holds the item values; rows 0 and 1 are kiwi and
            // plum, in the order they were added.
            JTable table = form.stream().filter(JTable.class::isInstance).map(JTable.class::cast).findFirst().orElseThrow();
            System.out.println(status + "\n" + output.getText() + "\n" + table.getValueAt(0, 2) + "," + table.getValueAt(1, 2));
        });
        // The Swing threads would keep the child alive; exiting closes its output so the parent's
        // read returns.
        System.exit(0);
    }

    /**
     * Polls every 100 ms, at most 100 times (about 10 seconds), and returns the first showing
     * window of the given kind. If none appears, it throws, naming the kind.
     */
    private static <T extends Window> T showing(Class<T> kind) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            for (Window candidate : Window.getWindows()) {
                if (kind.isInstance(candidate) && candidate.isShowing()) {
                    return kind.cast(candidate);
                }
            }
        }
        throw new IllegalStateException("no " + kind.getSimpleName() + " shown");
    }

    /** Clicks the last button with this label; the list row's Edit comes after the number row's. */
    private static void click(List<Component> all, String label) {
        // reduce keeps the last match; with no match, orElseThrow throws, so a missing button
        // fails the child.
        all.stream().filter(c -> c instanceof AbstractButton b && label.equals(b.getText()))
                .map(AbstractButton.class::cast).reduce((a, b) -> b).orElseThrow().doClick();
    }

    /**
     * Depth first, with each container added before its children, so list order follows the layout
     * tree. The first and last picks in main depend on this order.
     */
    private static void collect(Container container, List<Component> all) {
        for (Component component : container.getComponents()) {
            all.add(component);
            if (component instanceof Container child) {
                collect(child, all);
            }
        }
    }

    @Test
    void inputTextIsParsedByItsType() throws Exception {
        // parseTyped is private and static, so it is looked up by its two String parameters and
        // invoked with a null target.
        Method parse = ProgramRunnerApp.class.getDeclaredMethod("parseTyped", String.class, String.class);
        parse.setAccessible(true);
        assertEquals(12L, parse.invoke(null, "NUMBER", " 12 "));
        assertEquals(0L, parse.invoke(null, "NUMBER", ""));
        // Reflection wraps what the method throws in InvocationTargetException; the cause shows
        // that 1.5 is refused as NUMBER, not rounded.
        InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> parse.invoke(null, "NUMBER", "1.5"));
        assertInstanceOf(NumberFormatException.class, error.getCause());
        // BigDecimal equals compares scale too, so this checks that 2.50 keeps both decimals.
        assertEquals(new BigDecimal("2.50"), parse.invoke(null, "DECIMAL", "2.50"));
        assertEquals("2026-02-01", parse.invoke(null, "DATE", "2026-02-01"));
        // Text that is no date yields today's date in ISO form, while a valid date comes back
        // unchanged as a String.
        assertEquals(LocalDate.now().toString(), parse.invoke(null, "DATE", "not a date"));
        // STRING input is not trimmed, unlike NUMBER.
        assertEquals(" keep ", parse.invoke(null, "STRING", " keep "));
    }
}
