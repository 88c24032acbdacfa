/*
 * Exercises the file-system tiles by building small graphs with TileTestGraph, running them once,
 * and checking both the files on disk and the values left on tile ports. Each test gets its own
 * JUnit temporary directory, so paths under dir never collide between tests. One graph chains
 * copy, file-to-dir and list by linking output ports to input ports, so the list only sees what
 * the copy produced. The other tests cover the error output of a failed copy, checksum
 * verification with two algorithms, and a real print job whose arrival is counted through lpstat
 * before and after.
 */
package de.elroren.dhub2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSystemTilesTest {
    /**
     * Digest that fs.checksum must produce for a file holding the five bytes of "hello" when no
     * algorithm is given.
     */
    private static final String HELLO_SHA256 = "2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824";

    @TempDir
    Path dir;

    @Test
    void copiesAFileAndListsTheFolder() throws Exception {
        Path source = Files.writeString(dir.resolve("a.txt"), "hello");
        // A second file in dir is what makes the one-entry assertion below meaningful: fs.list
        // must read the copies folder, not dir.
        Files.writeString(dir.resolve("out.txt"), "x");
        TileTestGraph run = new TileTestGraph();
        // add takes the tile type and then triples of port name, type and constant value; the
        // copies folder does not exist yet, so the copy has to create it.
        Tile copy = run.add("fs.copy", "file", ValueType.FILE, source.toString(),
                "target", ValueType.DIR, dir.resolve("copies").toString(), "filename", ValueType.STRING, "b.txt");
        // Turns the copied file into its containing folder, which is the only way the list below
        // reaches dir/copies.
        Tile toDir = run.add("fs.file-to-dir");
        Tile list = run.add("fs.list");
        run.link(copy, "file", toDir, "file");
        run.link(toDir, "directory", list, "directory");
        // Not linked to the chain; it reads the source file directly.
        Tile checksum = run.add("fs.checksum", "file", ValueType.FILE, source.toString());
        run.run();

        Path copied = dir.resolve("copies").resolve("b.txt");
        assertEquals("hello", Files.readString(copied));
        assertEquals(true, run.value(copy, "success"));
        // The list comes out on the "file" port as TypedValue entries, each typed FILE and
        // carrying the full path string.
        List<?> entries = (List<?>) run.value(list, "file");
        assertEquals(1, entries.size());
        TypedValue entry = (TypedValue) entries.get(0);
        assertEquals(ValueType.FILE, entry.getType());
        assertEquals(copied.toString(), entry.getValue());
        assertEquals(HELLO_SHA256, run.value(checksum, "checksum"));
    }

    @Test
    void missingFileGivesAnErrorOutput() {
        TileTestGraph run = new TileTestGraph();
        // No filename triple here, and the target is dir itself.
        Tile copy = run.add("fs.copy", "file", ValueType.FILE, dir.resolve("missing.txt").toString(),
                "target", ValueType.DIR, dir.toString());
        run.run();
        // A failed copy reports on three channels at once: success false, no file output, and an
        // ERROR message naming the full path.
        assertEquals(false, run.value(copy, "success"));
        assertNull(run.value(copy, "file"));
        assertTrue(run.hasMessage(copy, Severity.ERROR, "File not found: " + dir.resolve("missing.txt")));
    }

    @Test
    void verifyChecksumReportsAMismatchAndTheActualValue() throws Exception {
        Path file = Files.writeString(dir.resolve("a.txt"), "hello");
        TileTestGraph run = new TileTestGraph();
        // Turning every '2' into '3' keeps the length and hex form but changes the digest, so this
        // one must not match.
        Tile wrong = run.add("fs.verify-checksum", "file", ValueType.FILE, file.toString(),
                "checksum", ValueType.STRING, HELLO_SHA256.replace('2', '3'));
        // After the run this output port is read straight from the plan runner, since the tile
        // reports the digest it computed there even when the check fails.
        PortKey actual = run.watch(wrong, "checksum");
        // Picks the algorithm by name on its own port and gives the expected checksum in
        // upper-case hex.
        Tile md5 = run.add("fs.verify-checksum", "file", ValueType.FILE, file.toString(),
                "checksum", ValueType.STRING, "5D41402ABC4B2A76B9719D911017C592", "algorithm", ValueType.STRING, "md5");
        run.run();
        assertEquals(false, run.value(wrong, "valid"));
        assertEquals(HELLO_SHA256, run.graph.getPlanRunner().getValue(actual).getValue());
        assertEquals(true, run.value(md5, "valid"));
    }

    @Test
    void printsToTheCupsPdfPrinter() throws Exception {
        Path file = Files.writeString(dir.resolve("print.txt"), "DHub print test\n");
        // The queue may already hold completed jobs from earlier runs, so only growth from this
        // count is checked.
        int before = completedJobs();
        TileTestGraph run = new TileTestGraph();
        Tile print = run.add("fs.print", "file", ValueType.FILE, file.toString(), "printer", ValueType.STRING, "PDF",
                "orientation", ValueType.STRING, "landscape", "color", ValueType.BOOLEAN, false, "copies", ValueType.NUMBER, 1L);
        run.run();
        // The graph's messages become the failure text, so a failed print says why.
        assertEquals(true, run.value(print, "success"), run.graph.getMessages().toString());
        // Printing finishes after the tile reports success, so the count is polled every half
        // second for up to 60 seconds.
        long end = System.currentTimeMillis() + 60_000;
        while (completedJobs() <= before && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        // Exactly one new job: a second one would mean copies or a retry printed twice.
        assertEquals(before + 1, completedJobs());
    }

    /**
     * Runs lpstat for completed jobs on the PDF queue, merging stderr into stdout, and counts
     * lines starting "PDF-"; the output is read to the end before waitFor so the process never
     * stalls on a full pipe.
     */
    private static int completedJobs() throws Exception {
        Process process = new ProcessBuilder("lpstat", "-W", "completed", "-o", "PDF").redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor(10, TimeUnit.SECONDS);
        return (int) output.lines().filter(line -> line.startsWith("PDF-")).count();
    }
}
