/*
 * Runs the setup program in a child JVM whose entry point is this class's main. That main builds
 * the installer window through reflection, fills the form, presses Install and prints the log. The
 * parent puts stubs/windows first on PATH and points the Windows folder variables and
 * DHUB_WINDOWS_STATE into the per-test temp folder. It then checks the installed files, shortcuts
 * and the registry and service JSON state left there. A payload folder is built first by
 * installer/make-payload.sh, and a scope line written at the front of its components.properties
 * selects the kind of install. The tests need bash and an X display; without DISPLAY they are
 * skipped through assumeTrue.
 */
package de.elroren.dhub2.installer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Runs the setup program in a child JVM against the Windows stand-ins of stubs/windows, with the
 * Windows folders pointed into a temp folder.
 */
class InstallerTest {
    /**
     * New for each test; it holds the payload, the install folders, the fake Windows folders and
     * the state JSON.
     */
    @TempDir
    Path temp;

    @Test
    void editorInstallsForTheCurrentUserAndIsFoundAgain() throws Exception {
        // This scope line selects the per-user editor install; the machine test passes an empty
        // string, leaving the file as the script wrote it.
        Path payload = payload("installer.scope=user-editor\n");
        Path installDir = temp.resolve("user programs/DHub");
        // Child arguments are mode, install folder, host, port and startup type; an empty host
        // leaves the service fields as the window filled them.
        String log = runInstaller(payload, "install", installDir.toString(), "", "", "");
        assertTrue(log.contains("Installation finished.") && log.contains("The operation completed successfully."), log);
        assertTrue(Files.isRegularFile(installDir.resolve("Editor/DHub.exe")));
        assertTrue(Files.isRegularFile(installDir.resolve("Editor/app/dhub2.jar")));
        assertTrue(Files.readString(temp.resolve("local/DHub/editor-install.properties")).contains("installDir=" + installDir));
        String registry = Files.readString(temp.resolve("state/registry.json"));
        // registry.json stores JSON-escaped, lower-cased keys, so each backslash of a key appears
        // doubled in the file and is written as four in Java source.
        assertTrue(registry.contains("hkcu\\\\software\\\\classes\\\\dhub.project\\\\shell\\\\open\\\\command"), registry);
        // The open command quotes both the exe path and the %1 argument; the quotes appear
        // JSON-escaped in the file.
        assertTrue(registry.contains("\\\"" + installDir.resolve("Editor/DHub.exe") + "\\\" \\\"%1\\\""), registry);
        assertTrue(registry.contains("hkcu\\\\software\\\\microsoft\\\\windows\\\\currentversion\\\\uninstall\\\\dhub editor"), registry);
        assertTrue(Files.isRegularFile(temp.resolve("roaming/Microsoft/Windows/Start Menu/Programs/DHub Editor.lnk")));
        assertTrue(Files.isRegularFile(temp.resolve("profile/Desktop/DHub Editor.lnk")));
        assertTrue(Files.readString(installDir.resolve("uninstall-all.ps1")).contains("'" + installDir + "'"));

        // A second run in detect mode against the same state folder must find the earlier install
        // and offer uninstall.
        String second = runInstaller(payload, "detect", "", "", "", "");
        assertTrue(second.contains("uninstall offered: true"), second);
        assertTrue(second.contains("Install directory: " + installDir), second);
    }

    @Test
    void machineInstallRegistersTheServiceWithTheEnteredSettings() throws Exception {
        Path payload = payload("");
        Path installDir = temp.resolve("program files/DHub");
        // The startup type "Manual" shows up as DEMAND_START in services.json.
        String log = runInstaller(payload, "install", installDir.toString(), "127.0.0.1", "9123", "Manual");
        assertTrue(log.contains("Installation finished."), log);
        String config = Files.readString(installDir.resolve("Service/service-config.json"));
        assertTrue(config.contains("\"host\": \"127.0.0.1\"") && config.contains("\"port\": 9123"), config);
        String xml = Files.readString(installDir.resolve("Service/DHubService.xml"));
        assertTrue(xml.contains("<id>DHubService</id>") && xml.contains("--port 9123") && !xml.contains("@"), xml);
        String services = Files.readString(temp.resolve("state/services.json"));
        assertTrue(services.contains("DEMAND_START") && services.contains(installDir.resolve("Service/DHubService.exe").toString()), services);
        assertTrue(Files.readString(temp.resolve("state/registry.json")).contains("hklm\\\\software\\\\classes\\\\dhub.project"));
        // A machine-wide install puts its shortcut under ProgramData's Start Menu, inside a DHub
        // subfolder.
        assertTrue(Files.isRegularFile(temp.resolve("data/Microsoft/Windows/Start Menu/Programs/DHub/DHub Service Manager.lnk")));
    }

    private Path payload(String scope) throws Exception {
        Path jar = temp.resolve("dhub2.jar");
        // The jar is an empty zip archive; the tests only check that it is installed as
        // app/dhub2.jar.
        new ZipOutputStream(Files.newOutputStream(jar)).close();
        Path payload = temp.resolve("payload");
        // inheritIO shows the script's output in the test log; the script path is relative to the
        // project root.
        Process process = new ProcessBuilder("bash", "installer/make-payload.sh", jar.toString(), payload.toString()).inheritIO().start();
        assertEquals(0, process.waitFor());
        // Prepending puts the scope line before the entries the script wrote.
        Files.writeString(payload.resolve("components.properties"), scope + Files.readString(payload.resolve("components.properties")));
        return payload;
    }

    private String runInstaller(Path payload, String... args) throws Exception {
        // An assumption, not an assertion, so the test is skipped rather than failed when no
        // display is present.
        assumeTrue(System.getenv("DISPLAY") != null, "needs an X display (Xvfb)");
        // The child runs with the same java binary and class path. It gets the payload through the
        // dhub.payload property and uses this class as its main class.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Ddhub.payload=" + payload, "-cp", System.getProperty("java.class.path"), InstallerTest.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        Map<String, String> env = builder.environment();
        // A ':' separator, as on Unix; the stubs come first, so they shadow any same-named
        // commands on PATH.
        env.put("PATH", Path.of("stubs/windows").toAbsolutePath() + ":" + env.get("PATH"));
        env.put("DHUB_WINDOWS_STATE", temp.resolve("state").toString());
        env.put("ProgramFiles", temp.resolve("program files").toString());
        env.put("ProgramData", temp.resolve("data").toString());
        env.put("APPDATA", temp.resolve("roaming").toString());
        env.put("LOCALAPPDATA", temp.resolve("local").toString());
        env.put("USERPROFILE", temp.resolve("profile").toString());
        // Created beforehand because the installer writes a desktop shortcut into this folder.
        Files.createDirectories(temp.resolve("profile/Desktop"));
        Process process = builder.start();
        // stderr is merged into stdout, and all output is read before waitFor so the child cannot
        // block on a full pipe. The exit code is ignored; the tests judge by the log text.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    /**
     * Child JVM: opens the setup window, fills the form, presses Install and prints the log.
     */
    public static void main(String[] args) throws Exception {
        // The constructor and showWindow are opened with setAccessible, so they work even if they
        // are not public.
        Constructor<DHubInstallerMain> constructor = DHubInstallerMain.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        DHubInstallerMain installer = constructor.newInstance();
        Method show = DHubInstallerMain.class.getDeclaredMethod("showWindow");
        show.setAccessible(true);
        // Every touch of a Swing component goes through invokeAndWait, so it runs on the event
        // dispatch thread and finishes before the next step.
        SwingUtilities.invokeAndWait(() -> invoke(show, installer));
        JTextArea log = field(installer, "logArea");
        // In detect mode the window is given 500 ms to run its own detection and write to the log.
        // Then the log and the uninstall button's visibility are printed.
        if ("detect".equals(args[0])) {
            Thread.sleep(500);
            SwingUtilities.invokeAndWait(() -> System.out.println(log.getText() + "uninstall offered: " + ((AbstractButton) field(installer, "uninstallButton")).isVisible()));
            System.exit(0);
        }
        SwingUtilities.invokeAndWait(() -> {
            ((JTextField) field(installer, "installDirField")).setText(args[1]);
            // The service fields are filled only when a host was given; the user-editor test
            // passes an empty host.
            if (!args[2].isEmpty()) {
                ((JTextField) field(installer, "hostField")).setText(args[2]);
                ((JTextField) field(installer, "portField")).setText(args[3]);
                ((JComboBox<?>) field(installer, "startupTypeBox")).setSelectedItem(args[4]);
            }
            ((AbstractButton) field(installer, "installButton")).doClick();
        });
        // Polls the log every 200 ms for up to 120 s, until it shows success or an "ERROR:" line.
        // On timeout it prints whatever is there, so the parent's assertions fail with the log in
        // the message.
        long end = System.currentTimeMillis() + 120_000;
        String[] text = {""};
        while (System.currentTimeMillis() < end && !text[0].contains("Installation finished.") && !text[0].contains("ERROR:")) {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(() -> text[0] = log.getText());
        }
        System.out.println(text[0]);
        // An explicit exit is needed because the open Swing window keeps the JVM alive.
        System.exit(0);
    }

    /**
     * Wraps the checked reflection exceptions so the call can run inside a Runnable lambda.
     */
    private static void invoke(Method method, Object target) {
        try {
            method.invoke(target);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * The cast to T is unchecked, so a wrong field type surfaces as a ClassCastException where the
     * caller uses the result.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object target, String name) {
        try {
            Field field = DHubInstallerMain.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
