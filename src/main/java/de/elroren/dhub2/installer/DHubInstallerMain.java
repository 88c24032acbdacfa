/*
 * Runs a Swing setup wizard for DHub on Windows. It finds a payload directory, reads
 * components.properties from it, builds a dark-themed form and detects a previous installation
 * from manifests, registry entries and the Windows service. Install or Uninstall starts a
 * SwingWorker that copies component payloads, shares one runtime folder between the editor and the
 * service manager, registers the service through a WinSW wrapper, and writes manifests, PowerShell
 * uninstall scripts with .cmd launchers and Uninstall registry entries. External work goes through
 * reg.exe, sc.exe, cmd.exe and powershell.exe, either via runCommand, which throws on a nonzero
 * exit, or via runCommandCapture, which returns the exit code and output. An installer.scope value
 * of user-editor switches these steps to a per-user, editor-only mode backed by EditorInstaller.
 */
package de.elroren.dhub2.installer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * All installer state lives in instance fields of the single object that main creates on the event
 * thread; the two SwingWorkers and the command output threads reach the same fields.
 */
public final class DHubInstallerMain
{
	/**
	 * Theme colors shared by the widget factories further down; TEXT_COLOR and MUTED_TEXT_COLOR
	 * are swapped when widgets are enabled or disabled.
	 */
	private static final Color BG_DARK = new Color(11, 12, 14);
	private static final Color PANEL_BG = new Color(20, 23, 28);
	private static final Color BORDER_COLOR = new Color(98, 98, 72);
	private static final Color TEXT_COLOR = new Color(235, 235, 228);
	private static final Color MUTED_TEXT_COLOR = new Color(170, 170, 160);
	private final Properties properties = new Properties();
	/**
	 * True when installer.scope is user-editor. The installer then installs only the editor,
	 * writes to HKCU, and takes its default directory, manifest and uninstall scripts from
	 * EditorInstaller.
	 */
	private boolean editorScope;
	/**
	 * Root of the bundled folders (editor, service, service-manager, runtime/app). It is set once
	 * in showWindow, before the properties, icons or any panel read it.
	 */
	private Path payloadDir;

	private JFrame frame;
	private JTextArea logArea;
	private JProgressBar progressBar;
	private JRadioButton completeButton;
	private JRadioButton customButton;
	private JRadioButton uninstallButton;
	private JCheckBox editorCheckBox;
	private JCheckBox serviceCheckBox;
	private JCheckBox serviceManagerCheckBox;
	private JCheckBox registerCheckBox;
	private JCheckBox shortcutCheckBox;
	private JCheckBox startServiceCheckBox;
	private JComboBox<String> startupTypeBox;
	private JTextField installDirField;
	private JTextField hostField;
	private JTextField portField;
	/**
	 * These three hold the section wrappers that addTitledSection returns. refreshOptionStates
	 * hides whole sections through them, and componentsPanel is the subtree that
	 * setControlsEnabled switches on and off.
	 */
	private JPanel windowsIntegrationPanel;
	private JPanel servicePanel;
	private JPanel componentsPanel;
	private JButton installButton;
	/**
	 * Starts empty so that refreshOptionStates can read it before detection has run. It is
	 * replaced in showWindow and again after each uninstall.
	 */
	private ExistingInstall existingInstall = ExistingInstall.empty();

	private DHubInstallerMain()
	{
	}

	/**
	 * The window is built inside invokeLater so that every widget is created on the event thread.
	 * If the system look and feel cannot be set, the default Swing one stays.
	 */
	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(() ->
		{
			try
			{
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
			catch (Exception ignored)
			{
			}
			new DHubInstallerMain().showWindow();
		});
	}

	/**
	 * The order of steps matters. The payload directory must be known before the properties load,
	 * the properties before editorScope is decided, and editorScope before the panels are built,
	 * because the panels read both.
	 */
	private void showWindow()
	{
		payloadDir = resolvePayloadDir();
		loadComponentProperties();
		editorScope = "user-editor".equals(properties.getProperty("installer.scope"));
		frame = new JFrame(editorScope ? "DHub Editor Setup" : "DHub Setup");
		setWindowIcons(frame);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setMinimumSize(new Dimension(820, 620));
		frame.setContentPane(createContentPanel());
		// Detection runs after the content panel exists because showExistingInstallation writes
		// into installDirField and uninstallButton. Its reg.exe and sc.exe queries run on the
		// event thread, so the window appears only after they return.
		existingInstall = detectExistingInstall();
		showExistingInstallation();
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		// Logged last: log drops every message while logArea is still null.
		log("Payload: " + payloadDir);
	}

	/**
	 * Puts the title on top, the four option sections in one grid bag column in the middle, and
	 * the log area above the progress bar and action button at the bottom.
	 */
	private JPanel createContentPanel()
	{
		JPanel panel = new JPanel(new BorderLayout(12, 12));
		panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
		panel.setBackground(BG_DARK);

		JLabel title = new JLabel(editorScope ? "DHub Editor Setup" : "DHub Setup");
		title.setForeground(TEXT_COLOR);
		title.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
		panel.add(title, BorderLayout.NORTH);

		JPanel center = new JPanel(new GridBagLayout());
		center.setBackground(BG_DARK);
		// componentsPanel covers every option section but not the action button, which
		// setControlsEnabled handles on its own.
		componentsPanel = center;
		GridBagConstraints gbc = createConstraints();
		addTitledSection(center, gbc, "Installation Type", createInstallTypePanel());
		addTitledSection(center, gbc, "Target", createTargetPanel());
		windowsIntegrationPanel = addTitledSection(center, gbc, "Windows Integration", createWindowsIntegrationPanel());
		servicePanel = addTitledSection(center, gbc, "Service", createServicePanel());
		// The refresh reached from createInstallTypePanel returned early because the sections did
		// not exist yet. This one applies visibility now that they do, while frame and
		// installButton are still null, so packing and the button label are skipped.
		refreshOptionStates();
		panel.add(center, BorderLayout.CENTER);

		JPanel bottom = new JPanel(new BorderLayout(8, 8));
		bottom.setBackground(BG_DARK);
		logArea = new JTextArea(8, 80);
		logArea.setEditable(false);
		logArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		logArea.setBackground(new Color(4, 5, 7));
		logArea.setForeground(TEXT_COLOR);
		logArea.setCaretColor(TEXT_COLOR);
		JScrollPane scrollPane = new JScrollPane(logArea);
		scrollPane.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
		bottom.add(scrollPane, BorderLayout.CENTER);

		JPanel progressPanel = new JPanel(new BorderLayout(8, 8));
		progressPanel.setBackground(BG_DARK);
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		progressBar.setString("Ready");
		progressPanel.add(progressBar, BorderLayout.CENTER);
		// A single button serves Install, Update and Uninstall. Only its label changes, and
		// startInstall branches on the Uninstall radio.
		installButton = createButton("Install");
		installButton.addActionListener(event -> startInstall());
		progressPanel.add(installButton, BorderLayout.EAST);
		bottom.add(progressPanel, BorderLayout.SOUTH);

		panel.add(bottom, BorderLayout.SOUTH);
		return panel;
	}

	/**
	 * Three mutually exclusive radios, plus one check box per component with a version label. In
	 * editor scope the Complete radio is relabelled for the current user, Custom is hidden, and
	 * only the editor row is added.
	 */
	private JPanel createInstallTypePanel()
	{
		JPanel panel = createPanel(new GridBagLayout());
		GridBagConstraints gbc = createConstraints();

		completeButton = createRadioButton(editorScope ? "Editor (current user)" : "Complete");
		customButton = createRadioButton("Custom");
		customButton.setVisible(!editorScope);
		uninstallButton = createRadioButton("Uninstall");
		// Uninstall stays hidden until showExistingInstallation finds an installation.
		uninstallButton.setVisible(false);
		ButtonGroup group = new ButtonGroup();
		group.add(completeButton);
		group.add(customButton);
		group.add(uninstallButton);
		completeButton.setSelected(true);

		editorCheckBox = createCheckBox("Editor", true);
		serviceCheckBox = createCheckBox("Service", true);
		serviceManagerCheckBox = createCheckBox("Service Manager", true);

		completeButton.addActionListener(event -> onInstallTypeChanged(false));
		customButton.addActionListener(event -> onInstallTypeChanged(true));
		uninstallButton.addActionListener(event -> refreshOptionStates());
		editorCheckBox.addActionListener(event -> refreshOptionStates());
		serviceCheckBox.addActionListener(event -> refreshOptionStates());
		serviceManagerCheckBox.addActionListener(event -> refreshOptionStates());

		// Sets the default Complete state. Its own refreshOptionStates call does nothing here
		// because the sections are created after this panel.
		onInstallTypeChanged(false);

		addToGrid(panel, gbc, completeButton, 0, 0, 1, 1, 0);
		addToGrid(panel, gbc, customButton, 1, 0, 1, 1, 0);
		addToGrid(panel, gbc, uninstallButton, 2, 0, 1, 1, 0);
		addToGrid(panel, gbc, createVersionLabel("Editor", "editor.version"), 0, 1, 1, 1, 0);
		addToGrid(panel, gbc, editorCheckBox, 1, 1, 1, 1, 0);
		// Editor scope stops after the editor row, so the service and manager boxes exist (and are
		// read by collectOptions) but are never shown.
		if (editorScope)
			return panel;
		addToGrid(panel, gbc, createVersionLabel("Service", "service.version"), 0, 2, 1, 1, 0);
		addToGrid(panel, gbc, serviceCheckBox, 1, 2, 1, 1, 0);
		addToGrid(panel, gbc, createVersionLabel("Service Manager", "serviceManager.version"), 0, 3, 1, 1, 0);
		addToGrid(panel, gbc, serviceManagerCheckBox, 1, 3, 1, 1, 0);
		return panel;
	}

	private JPanel createTargetPanel()
	{
		JPanel panel = createPanel(new GridBagLayout());
		GridBagConstraints gbc = createConstraints();
		// Starts at the default directory. showExistingInstallation may overwrite it with the
		// detected path.
		installDirField = createTextField(defaultInstallDir().toString());
		JButton browseButton = createButton("...");
		browseButton.addActionListener(event -> chooseDirectory(installDirField));

		addToGrid(panel, gbc, createLabel("Install directory"), 0, 0, 1, 1, 0);
		addToGrid(panel, gbc, installDirField, 1, 0, 1, 1, 1);
		addToGrid(panel, gbc, browseButton, 2, 0, 1, 1, 0);
		return panel;
	}

	/**
	 * Both options start checked. refreshOptionStates hides, clears or re-checks them depending on
	 * which components and which install type are selected.
	 */
	private JPanel createWindowsIntegrationPanel()
	{
		JPanel panel = createPanel(new FlowLayout(FlowLayout.LEFT, 18, 4));
		registerCheckBox = createCheckBox("Register .dhp project files", true);
		shortcutCheckBox = createCheckBox("Create Start menu and desktop shortcuts", true);
		panel.add(registerCheckBox);
		panel.add(shortcutCheckBox);
		return panel;
	}

	private JPanel createServicePanel()
	{
		JPanel panel = createPanel(new GridBagLayout());
		GridBagConstraints gbc = createConstraints();
		// Host and port are taken as text and never validated; collectOptions only trims them.
		hostField = createTextField(properties.getProperty("service.host", "127.0.0.1"));
		portField = createTextField(properties.getProperty("service.port", "8765"));
		startServiceCheckBox = createCheckBox("Start service after installation", false);
		startupTypeBox = createComboBox("Automatic", "Manual", "Disabled");
		// The combo box is not editable, so a startupType property that matches none of the three
		// items leaves Automatic selected.
		startupTypeBox.setSelectedItem(properties.getProperty("service.startupType", "Automatic"));
		// Switching to Disabled must disable and clear the start-after-install box, so every
		// change triggers a refresh.
		startupTypeBox.addActionListener(event -> refreshOptionStates());

		addToGrid(panel, gbc, createLabel("Host"), 0, 0, 1, 1, 0);
		addToGrid(panel, gbc, hostField, 1, 0, 1, 1, 1);
		addToGrid(panel, gbc, createLabel("Port"), 0, 1, 1, 1, 0);
		addToGrid(panel, gbc, portField, 1, 1, 1, 1, 1);
		addToGrid(panel, gbc, createLabel("Startup type"), 0, 2, 1, 1, 0);
		addToGrid(panel, gbc, startupTypeBox, 1, 2, 1, 1, 1);
		addToGrid(panel, gbc, startServiceCheckBox, 1, 3, 1, 1, 0);
		return panel;
	}

	/**
	 * custom is true when the Custom radio was clicked. setControlsEnabled also calls this after
	 * work finishes, passing the current Custom selection.
	 */
	private void onInstallTypeChanged(boolean custom)
	{
		// Editor scope forces an editor-only selection and locks every component box and the
		// Custom radio, whichever type was requested.
		if (editorScope)
		{
			editorCheckBox.setSelected(true);
			serviceCheckBox.setSelected(false);
			serviceManagerCheckBox.setSelected(false);
			editorCheckBox.setEnabled(false);
			serviceCheckBox.setEnabled(false);
			serviceManagerCheckBox.setEnabled(false);
			customButton.setEnabled(false);
			refreshOptionStates();
			return;
		}
		// Uninstall counts as custom here only so that the boxes keep their current checks.
		// refreshOptionStates then disables them again for uninstall.
		custom = custom || isUninstallSelected();
		editorCheckBox.setEnabled(custom);
		serviceCheckBox.setEnabled(custom);
		serviceManagerCheckBox.setEnabled(custom);
		// Complete re-checks all three components. Custom keeps the current checks but makes them
		// editable: going from Complete to Custom leaves all three checked.
		if (!custom && !isUninstallSelected())
		{
			editorCheckBox.setSelected(true);
			serviceCheckBox.setSelected(true);
			serviceManagerCheckBox.setSelected(true);
		}
		refreshOptionStates();
	}

	/**
	 * Decides what is visible, enabled and checked from the current selections. Reached during
	 * construction as well, hence the null guards; until every section exists it does nothing.
	 */
	private void refreshOptionStates()
	{
		if (windowsIntegrationPanel == null || servicePanel == null || registerCheckBox == null || shortcutCheckBox == null)
			return;
		// Uninstall hides both option sections, locks the component boxes, clears register and
		// shortcut, and relabels the button. It returns before the Install or Update label could
		// overwrite that.
		if (isUninstallSelected())
		{
			windowsIntegrationPanel.setVisible(false);
			servicePanel.setVisible(false);
			editorCheckBox.setEnabled(false);
			serviceCheckBox.setEnabled(false);
			serviceManagerCheckBox.setEnabled(false);
			registerCheckBox.setSelected(false);
			shortcutCheckBox.setSelected(false);
			if (installButton != null)
				installButton.setText("Uninstall");
			if (frame != null)
				frame.pack();
			return;
		}
		boolean editorActive = editorCheckBox.isSelected();
		boolean serviceActive = serviceCheckBox.isSelected();
		boolean serviceManagerActive = serviceManagerCheckBox.isSelected();
		// Only the editor and the service manager get shortcuts. Example: with only Service
		// checked, the Windows Integration section is hidden and both of its boxes are cleared.
		boolean windowsIntegrationNeeded = editorActive || serviceManagerActive;
		windowsIntegrationPanel.setVisible(windowsIntegrationNeeded);
		registerCheckBox.setVisible(editorActive);
		registerCheckBox.setEnabled(editorActive);
		// While Complete is selected, every refresh re-checks register and shortcut, so unchecking
		// them only lasts under Custom.
		if (!editorActive)
			registerCheckBox.setSelected(false);
		else if (completeButton != null && completeButton.isSelected())
			registerCheckBox.setSelected(true);
		shortcutCheckBox.setVisible(windowsIntegrationNeeded);
		shortcutCheckBox.setEnabled(windowsIntegrationNeeded);
		if (!windowsIntegrationNeeded)
			shortcutCheckBox.setSelected(false);
		else if (completeButton != null && completeButton.isSelected())
			shortcutCheckBox.setSelected(true);
		servicePanel.setVisible(serviceActive);
		if (startupTypeBox != null && startServiceCheckBox != null)
		{
			// An unselected service or a Disabled startup type both clear and disable the
			// start-after-install option.
			boolean disabled = "Disabled".equals(startupTypeBox.getSelectedItem());
			startServiceCheckBox.setEnabled(serviceActive && !disabled);
			if (!serviceActive || disabled)
				startServiceCheckBox.setSelected(false);
		}
		// pack resizes the window to fit the sections that were just shown or hidden.
		if (frame != null)
			frame.pack();
		if (installButton != null)
			installButton.setText(existingInstall.isInstalled() ? "Update" : "Install");
	}

	/**
	 * The null check covers refresh paths that could run before the radio is created.
	 */
	private boolean isUninstallSelected()
	{
		return uninstallButton != null && uninstallButton.isSelected();
	}

	/**
	 * Acts only when detection found something. A service-only result still reveals Uninstall and
	 * relabels the button to Update, but leaves the directory field at its default.
	 */
	private void showExistingInstallation()
	{
		if (!existingInstall.isInstalled())
			return;
		if (existingInstall.installPath != null)
			installDirField.setText(existingInstall.installPath.toString());
		uninstallButton.setVisible(true);
		installButton.setText("Update");
		log("Existing installation detected.");
		if (existingInstall.installPath != null)
			log("Install directory: " + existingInstall.installPath);
		if (existingInstall.serviceFound)
			log("Existing service detected: " + properties.getProperty("service.id", "DHubService"));
	}

	/**
	 * Looks for an install root in priority order: manifest files, InstallLocation in the
	 * Uninstall keys, the .dhp open command, then the service's binary path. The first non-null
	 * result wins, and the service is queried either way, so a result can be service-only.
	 */
	private ExistingInstall detectExistingInstall()
	{
		if (editorScope)
			return new ExistingInstall(EditorInstaller.findInstallDir(), false);
		Path installPath = findInstallDirFromManifest();
		// The break at the top of the loop stops it once any earlier source has produced a path,
		// so the remaining keys are not queried.
		for (String keyName : windowsUninstallKeys())
		{
			if (installPath != null)
				break;
			Path value = toInstallDir(queryRegistryValue(keyName, "InstallLocation"));
			if (value != null)
				installPath = value;
		}
		// The association command names the editor exe. toInstallDir strips the exe name and the
		// Editor folder to reach the install root.
		for (String associationKey : List.of("HKCU\\Software\\Classes\\DHub.Project\\shell\\open\\command", "HKCR\\DHub.Project\\shell\\open\\command"))
		{
			if (installPath != null)
				break;
			Path value = toInstallDir(queryRegistryDefault(associationKey));
			if (value != null)
				installPath = value;
		}
		String serviceId = properties.getProperty("service.id", "DHubService");
		boolean serviceFound = serviceExists(serviceId);
		// sc.exe qc runs even when a path is already known; its result is used only as the last
		// resort.
		Path serviceInstallDir = toInstallDir(queryServiceBinaryPath(serviceId));
		if (installPath == null && serviceInstallDir != null)
			installPath = serviceInstallDir;
		return new ExistingInstall(installPath, serviceFound);
	}

	/**
	 * Produces 12 keys: four product names under the per-user, machine and 32-bit machine
	 * Uninstall roots, in that order.
	 */
	private List<String> windowsUninstallKeys()
	{
		List<String> result = new ArrayList<>();
		for (String root : List.of(
			"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
			"HKLM\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
			"HKLM\\Software\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall"
		))
		{
			result.add(root + "\\DHub");
			result.add(root + "\\DHub Editor");
			result.add(root + "\\DHub Service Manager");
			result.add(root + "\\DHub Service");
		}
		return result;
	}

	/**
	 * Returns installDir from the first manifest that can be read and holds a usable value.
	 * Missing or unreadable files are skipped, and an empty installDir gives null through
	 * toInstallDir, so the next candidate is tried.
	 */
	private Path findInstallDirFromManifest()
	{
		for (Path manifest : manifestCandidates())
		{
			if (!Files.isRegularFile(manifest))
				continue;
			Properties props = new Properties();
			try (InputStream input = Files.newInputStream(manifest))
			{
				props.load(input);
			}
			catch (IOException ignored)
			{
				continue;
			}
			Path installDir = toInstallDir(props.getProperty("installDir", ""));
			if (installDir != null)
				return installDir;
		}
		return null;
	}

	/**
	 * The machine-wide manifest comes first, then the per-user one. An unset or blank variable
	 * drops its candidate, so the list can be empty.
	 */
	private List<Path> manifestCandidates()
	{
		List<Path> result = new ArrayList<>();
		String programData = System.getenv("ProgramData");
		if (programData != null && !programData.isBlank())
			result.add(Path.of(programData, "DHub", "install.properties"));
		String localAppData = System.getenv("LOCALAPPDATA");
		if (localAppData != null && !localAppData.isBlank())
			result.add(Path.of(localAppData, "DHub", "install.properties"));
		return result;
	}

	/**
	 * Turns a command line, exe path or folder into the install root. It strips the arguments,
	 * lifts one known exe name to its folder, then lifts one known component folder. Example:
	 * "C:\X\Editor\DHub.exe" "%1" becomes C:\X\Editor\DHub.exe, then C:\X\Editor, then C:\X.
	 */
	private Path toInstallDir(String commandLine)
	{
		if (commandLine == null || commandLine.isBlank())
			return null;
		String commandPath = stripCommandLine(commandLine);
		if (commandPath.isBlank())
			return null;
		Path path;
		try
		{
			// A relative input resolves against the working directory. A string that Path.of
			// rejects yields null instead of an exception.
			path = Path.of(commandPath).toAbsolutePath();
		}
		catch (RuntimeException ignored)
		{
			return null;
		}
		String fileName = path.getFileName() == null ? "" : path.getFileName().toString();
		// The service wrapper exe is named after the configured service id, so its name is built
		// from the same property.
		if (fileName.equalsIgnoreCase("DHub.exe") || fileName.equalsIgnoreCase("DHub Service Manager.exe") || fileName.equalsIgnoreCase(properties.getProperty("service.id", "DHubService") + ".exe"))
		{
			path = path.getParent();
			fileName = path == null || path.getFileName() == null ? "" : path.getFileName().toString();
		}
		// An InstallLocation that already points at a component folder such as C:\X\Service is
		// lifted one level too. If an exe sat at a drive root, path became null above, no name
		// matches, and null is returned.
		if (fileName.equalsIgnoreCase("Editor") || fileName.equalsIgnoreCase("Service") || fileName.equalsIgnoreCase("Service Manager") || fileName.equalsIgnoreCase("ServiceManager"))
			path = path.getParent();
		return path;
	}

	/**
	 * Strips the command line the same way as toInstallDir but returns the exe itself, and only if
	 * it exists as a regular file.
	 */
	private Path toExistingFile(String commandLine)
	{
		if (commandLine == null || commandLine.isBlank())
			return null;
		String commandPath = stripCommandLine(commandLine);
		if (commandPath.isBlank())
			return null;
		try
		{
			Path path = Path.of(commandPath).toAbsolutePath();
			return Files.isRegularFile(path) ? path : null;
		}
		catch (RuntimeException ignored)
		{
			return null;
		}
	}

	/**
	 * Extracts the program path from a command line. A leading quoted part wins; otherwise
	 * everything up to the first .exe (any case) is kept; otherwise everything before the first "
	 * -" option. Example: C:\P\DHub.exe "%1" gives C:\P\DHub.exe.
	 */
	private String stripCommandLine(String commandLine)
	{
		String value = commandLine.trim();
		if (value.startsWith("\""))
		{
			int close = value.indexOf('"', 1);
			// close > 1 rejects an empty pair of quotes, which then falls through to the other
			// rules.
			if (close > 1)
				return value.substring(1, close).trim();
		}
		int exeIndex = value.toLowerCase().indexOf(".exe");
		if (exeIndex >= 0)
			return value.substring(0, exeIndex + 4).replace("\"", "").trim();
		// Example for the last rule: C:\P\tool -x gives C:\P\tool. Any quotes left over are
		// removed below.
		int firstArgIndex = value.indexOf(" -");
		if (firstArgIndex > 0)
			value = value.substring(0, firstArgIndex);
		return value.replace("\"", "").trim();
	}

	/**
	 * Returns the data of a named value. An empty string means the key or value is missing,
	 * reg.exe failed, or it could not be started, and callers treat these alike.
	 */
	private String queryRegistryValue(String keyPath, String valueName)
	{
		try
		{
			List<String> command = List.of("reg.exe", "query", keyPath, "/v", valueName);
			CommandResult result = runCommandCapture(command, null);
			if (result.exitCode != 0)
				return "";
			return parseRegValue(result.output, valueName);
		}
		catch (IOException | InterruptedException ignored)
		{
			return "";
		}
	}

	private String queryRegistryDefault(String keyPath)
	{
		try
		{
			// /ve selects the key's default, unnamed value.
			List<String> command = List.of("reg.exe", "query", keyPath, "/ve");
			CommandResult result = runCommandCapture(command, null);
			if (result.exitCode != 0)
				return "";
			return parseRegValue(result.output, "");
		}
		catch (IOException | InterruptedException ignored)
		{
			return "";
		}
	}

	/**
	 * reg.exe prints each value as name, REG_ type and data separated by runs of spaces. A blank
	 * valueName accepts the first value line, which for /ve output is the default value.
	 */
	private String parseRegValue(String output, String valueName)
	{
		for (String line : output.split("\\R"))
		{
			String trimmed = line.trim();
			int typeIndex = trimmed.indexOf("REG_");
			if (typeIndex < 0)
				continue;
			String name = trimmed.substring(0, typeIndex).trim();
			if (valueName.isBlank() || name.equalsIgnoreCase(valueName))
			{
				// The split into at most three parts at two or more spaces keeps single spaces
				// inside the data. Example: "InstallLocation    REG_SZ    C:\Program Files\X"
				// gives C:\Program Files\X.
				String[] parts = trimmed.split("\\s{2,}", 3);
				if (parts.length == 3)
					return parts[2].trim();
			}
		}
		return "";
	}

	private boolean isServiceInstalled()
	{
		return serviceExists(properties.getProperty("service.id", "DHubService"));
	}

	/**
	 * Any nonzero exit from sc.exe query is taken as "not registered", and so is a failure to
	 * start sc.exe.
	 */
	private boolean serviceExists(String serviceId)
	{
		try
		{
			CommandResult result = runCommandCapture(List.of("sc.exe", "query", serviceId), null);
			return result.exitCode == 0;
		}
		catch (IOException | InterruptedException ignored)
		{
			return false;
		}
	}

	/**
	 * Reads the BINARY_PATH_NAME line of sc.exe qc and keeps only the program path, or returns an
	 * empty string.
	 */
	private String queryServiceBinaryPath(String serviceId)
	{
		try
		{
			CommandResult result = runCommandCapture(List.of("sc.exe", "qc", serviceId), null);
			if (result.exitCode != 0)
				return "";
			for (String line : result.output.split("\\R"))
			{
				String trimmed = line.trim();
				if (trimmed.startsWith("BINARY_PATH_NAME"))
				{
					// The first colon is the one after the label; a drive-letter colon comes
					// later, inside the substring that is kept.
					int separator = trimmed.indexOf(':');
					if (separator >= 0)
						return parseBinaryPath(trimmed.substring(separator + 1).trim());
				}
			}
			return "";
		}
		catch (IOException | InterruptedException ignored)
		{
			return "";
		}
	}

	/**
	 * Like stripCommandLine for quoted paths and .exe cut-offs, but an unquoted path without .exe
	 * is cut at its first space, and stray quotes are not removed. Example: "C:\S\DHubService.exe"
	 * run gives C:\S\DHubService.exe.
	 */
	private String parseBinaryPath(String binaryPathLine)
	{
		if (binaryPathLine.startsWith("\""))
		{
			int close = binaryPathLine.indexOf('"', 1);
			return close > 1 ? binaryPathLine.substring(1, close) : binaryPathLine;
		}
		int exeIndex = binaryPathLine.toLowerCase().indexOf(".exe");
		if (exeIndex >= 0)
			return binaryPathLine.substring(0, exeIndex + 4);
		int firstArgIndex = binaryPathLine.indexOf(' ');
		return firstArgIndex > 0 ? binaryPathLine.substring(0, firstArgIndex) : binaryPathLine;
	}

	/**
	 * Snapshots the options on the event thread, disables the controls and hands the work to a
	 * SwingWorker. The worker reaches the UI only through publish and process, log, and done.
	 */
	private void startInstall()
	{
		if (isUninstallSelected())
		{
			startUninstall();
			return;
		}
		// Options are read here, before the worker starts, because Swing widgets are meant to be
		// read on the event thread.
		InstallOptions options = collectOptions();
		setControlsEnabled(false);
		progressBar.setIndeterminate(true);
		progressBar.setString("Installing...");

		new SwingWorker<Void, String>()
		{
			// Per-run flag that makes the shared runtime copy happen once, even when both the
			// editor and the service manager ask for it.
			private boolean sharedRuntimeReady;

			@Override
			protected Void doInBackground() throws Exception
			{
				// Detection runs again in the worker because state may have changed since the
				// window opened. Here it only picks the log message.
				ExistingInstall existing = detectExistingInstall();
				if (existing.isInstalled())
					publish("Existing DHub installation detected. Updating selected components.");
				publish("Installing to " + options.installDir);
				// In editor scope, EditorInstaller prepares the directory, and its manifest and
				// uninstall scripts are written before any component is copied.
				if (editorScope)
					EditorInstaller.prepareInstallDir(options.installDir);
				Files.createDirectories(options.installDir);
				if (editorScope)
				{
					EditorInstaller.writeInstallManifest(options.installDir, getVersionProperty("editor.version"));
					writeUninstallScripts(options.installDir);
				}
				// The empty drivers\jdbc and tools folders are created under the install root on
				// every install, whatever components are selected.
				createInstallSubdirs(options.installDir);
				// Order: editor, service manager, service. The first two share one runtime copy,
				// and any exception skips the steps that follow.
				if (options.editor)
					installEditor(options);
				if (options.serviceManager)
					installServiceManager(options);
				if (options.service)
					installService(options);
				// The manifest, the uninstall-all scripts and the product-level Uninstall entry
				// are written only after every selected component has succeeded.
				writeInstallManifest(options);
				writeUninstallAll(options);
				registerApplication(options);
				return null;
			}

			@Override
			protected void process(List<String> chunks)
			{
				for (String chunk : chunks)
					log(chunk);
			}

			@Override
			protected void done()
			{
				// get() rethrows an exception from doInBackground wrapped in an
				// ExecutionException; rootMessage digs down to the innermost cause for the log
				// line.
				progressBar.setIndeterminate(false);
				try
				{
					get();
					progressBar.setString("Done");
					log("Installation finished.");
				}
				catch (Exception e)
				{
					progressBar.setString("Failed");
					log("ERROR: " + rootMessage(e));
				}
				// Re-enabling also reapplies the install-type and option rules, because
				// setEnabledRecursive had turned on every nested widget, including ones that
				// should stay locked.
				setControlsEnabled(true);
			}

			// Copies the editor payload into Editor and links it to the shared runtime. It then
			// adds shortcuts, .dhp registration and uninstall files, using the first DHub.exe
			// found in the copy; with no exe found, shortcuts and registration are skipped without
			// error.
			private void installEditor(InstallOptions options) throws IOException, InterruptedException
			{
				publish("Installing Editor...");
				Path source = resolveComponentPayload("editor", "DHub");
				Path target = options.installDir.resolve("Editor");
				// The shared runtime is installed first, so the junction target exists when
				// linkRuntime runs.
				Path sharedRuntime = installSharedRuntime(options);
				copyComponent(source, target);
				linkRuntime(target, sharedRuntime);
				Path exe = findFileNamed(target, "DHub.exe");
				if (options.shortcuts && exe != null)
					createShortcuts("DHub", exe, target);
				if (options.registerDhp && exe != null)
					registerDhpFiles(exe);
				writeComponentUninstaller(options, "editor", "DHub Editor", "DHub", target);
				// In editor scope the Uninstall entry is written once by registerApplication
				// instead.
				if (!editorScope)
					registerUninstallEntry("DHub Editor", getVersionProperty("editor.version"), target, options.installDir.resolve("uninstall-editor.cmd"));
			}

			// Same steps as installEditor for the Service Manager folder and exe, without file
			// registration; its Uninstall entry is always written under HKLM because editor scope
			// never selects this component.
			private void installServiceManager(InstallOptions options) throws IOException, InterruptedException
			{
				publish("Installing Service Manager...");
				Path source = resolveComponentPayload("service-manager", "DHub Service Manager");
				Path target = options.installDir.resolve("Service Manager");
				Path sharedRuntime = installSharedRuntime(options);
				copyComponent(source, target);
				linkRuntime(target, sharedRuntime);
				Path exe = findFileNamed(target, "DHub Service Manager.exe");
				if (options.shortcuts && exe != null)
					createShortcuts("DHub Service Manager", exe, target);
				writeComponentUninstaller(options, "service-manager", "DHub Service Manager", "DHub Service Manager", target);
				registerUninstallEntry("DHub Service Manager", getVersionProperty("serviceManager.version"), target, options.installDir.resolve("uninstall-service-manager.cmd"));
			}

			private void createInstallSubdirs(Path installDir) throws IOException
			{
				Files.createDirectories(installDir.resolve("drivers").resolve("jdbc"));
				Files.createDirectories(installDir.resolve("tools"));
			}

			// Throws on every call if the payload has no runtime\app folder. The target
			// Runtime\App is wiped and refilled only on the first call of a run.
			private Path installSharedRuntime(InstallOptions options) throws IOException
			{
				Path source = payloadDir.resolve("runtime").resolve("app");
				if (!Files.isDirectory(source))
					throw new IOException("Shared app runtime payload not found: " + source);
				Path target = options.installDir.resolve("Runtime").resolve("App");
				if (!sharedRuntimeReady)
				{
					publish("Installing shared app runtime...");
					deleteTree(target);
					copyTree(source, target);
					sharedRuntimeReady = true;
				}
				return target;
			}

			// Links the app's runtime folder to the shared runtime with a junction; copies it when the link fails.
			private void linkRuntime(Path appDir, Path runtimeDir) throws IOException, InterruptedException
			{
				// Any old runtime entry, whether junction, folder or file, is removed first
				// because mklink refuses to create a link over an existing path.
				Path runtimeLink = appDir.resolve("runtime");
				if (Files.exists(runtimeLink))
					deletePath(runtimeLink);
				try
				{
					// runCommand throws IOException on a nonzero exit or a timeout; either one
					// sends control to the copy fallback.
					runCommand(List.of("cmd.exe", "/c", "mklink", "/J", runtimeLink.toString(), runtimeDir.toString()), null);
				}
				catch (IOException e)
				{
					publish("Could not create shared runtime link. Copying runtime into app directory...");
					copyTree(runtimeDir, runtimeLink);
				}
			}

			// Takes one of three paths: a fresh install, an in-place update of the registered
			// service, or a relocation when the registered service lives under another root. An
			// update only swaps files and restarts; fresh installs and relocations re-register the
			// service through the wrapper.
			private void installService(InstallOptions options) throws IOException, InterruptedException
			{
				boolean updateMode = isServiceInstalled();
				boolean relocateMode = false;
				publish(updateMode ? "Updating Service..." : "Installing Service...");
				Path payload = payloadDir.resolve("service");
				Path target = options.installDir.resolve("Service");
				// Wrapper exes left in the target Service folder by an earlier install. They are
				// recorded before the payload copy, which may delete that folder.
				Path wrapperFallback = firstExistingFile(
					target.resolve("winsw.exe"),
					target.resolve("WinSW-x64.exe"),
					target.resolve("DHubService.exe")
				);
				if (updateMode)
				{
					String existingBinaryPath = queryServiceBinaryPath(properties.getProperty("service.id", "DHubService"));
					Path existingInstallDir = toInstallDir(existingBinaryPath);
					Path existingWrapper = toExistingFile(existingBinaryPath);
					// The registered service's root is compared with the chosen root. A match
					// gives a files-only update; a different known root gives a relocation.
					if (existingInstallDir != null && existingInstallDir.equals(options.installDir))
					{
						target = existingInstallDir.resolve("Service");
						publish("Using existing service directory: " + target);
					}
					else if (existingInstallDir != null)
					{
						relocateMode = true;
						publish("Relocating service from " + existingInstallDir.resolve("Service") + " to " + target);
						// Relocation removes the old registration up front; registerService later
						// runs a stop and sc.exe delete again under relocateMode.
						removeServiceRegistration();
					}
					// In update mode the fallback becomes the exe the registered service actually
					// runs, or null when that file cannot be found.
					wrapperFallback = existingWrapper;
				}
				boolean filesOnlyUpdate = updateMode && !relocateMode;
				// The wrapper is copied to a temp file before copyServicePayload, whose full copy
				// deletes the Service folder and could remove the only copy. The finally block
				// deletes the temp file.
				Path tempWrapper = createWrapperCopy(wrapperFallback);
				try
				{
					copyServicePayload(payload, target, filesOnlyUpdate);
					// On a files-only update the Service folder is not replaced, so the script is
					// checked in the payload; otherwise it must be present in the fresh copy.
					Path installerScript = filesOnlyUpdate
						? payload.resolve("install-dhub-service.ps1")
						: target.resolve("install-dhub-service.ps1");
					Path jar = payload.resolve("dhub-service.jar");
					if (!Files.isRegularFile(installerScript))
						throw new IOException("Service installer script not found: " + installerScript);
					if (filesOnlyUpdate)
					{
						updateService(options, payload, target, jar);
						return;
					}
					// Search order: wrappers in the new Service folder, then in the payload, then
					// the temp copy, then the original fallback. A download is the last resort.
					Path wrapper = firstExistingFile(
						target.resolve("winsw.exe"),
						target.resolve("WinSW-x64.exe"),
						target.resolve("DHubService.exe"),
						payload.resolve("winsw.exe"),
						payload.resolve("WinSW-x64.exe"),
						payload.resolve("DHubService.exe"),
						tempWrapper,
						wrapperFallback
					);
					if (wrapper == null)
						wrapper = downloadWinSw(target);
					registerService(options, payload, target, jar, wrapper, relocateMode);
				}
				finally
				{
					if (tempWrapper != null)
						Files.deleteIfExists(tempWrapper);
				}
			}

			private Path createWrapperCopy(Path wrapperFallback) throws IOException
			{
				if (wrapperFallback == null || !Files.isRegularFile(wrapperFallback))
					return null;
				Path tempWrapper = Files.createTempFile("dhub-service-wrapper-", ".exe");
				Files.copy(wrapperFallback, tempWrapper, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				return tempWrapper;
			}

			// The URL comes from winsw.downloadUrl or a built-in default. The file is downloaded
			// under a .download name and only moved over WinSW-x64.exe once it looks complete.
			private Path downloadWinSw(Path target) throws IOException
			{
				Files.createDirectories(target);
				String downloadUrl = properties.getProperty("winsw.downloadUrl", "https://github.com/winsw/winsw/releases/latest/download/WinSW-x64.exe");
				Path wrapper = target.resolve("WinSW-x64.exe");
				publish("WinSW service wrapper not found. Downloading WinSW...");
				publish("WinSW URL: " + downloadUrl);
				URI uri = URI.create(downloadUrl);
				URLConnection connection = uri.toURL().openConnection();
				// Timeouts: 30 seconds to connect and 120 seconds for each read.
				connection.setConnectTimeout(30_000);
				connection.setReadTimeout(120_000);
				Path tempWrapper = target.resolve("WinSW-x64.exe.download");
				try (InputStream input = connection.getInputStream())
				{
					Files.copy(input, tempWrapper, StandardCopyOption.REPLACE_EXISTING);
				}
				catch (IOException e)
				{
					Files.deleteIfExists(tempWrapper);
					throw new IOException("WinSW download failed. Put winsw.exe, WinSW-x64.exe or DHubService.exe into the service payload or existing service directory. Cause: " + e.getMessage(), e);
				}
				// Anything under 1024 * 1024 = 1,048,576 bytes is rejected and deleted, so a short
				// error page never becomes the wrapper.
				if (!Files.isRegularFile(tempWrapper) || Files.size(tempWrapper) < 1024 * 1024)
				{
					Files.deleteIfExists(tempWrapper);
					throw new IOException("WinSW download did not create a valid executable: " + wrapper);
				}
				Files.move(tempWrapper, wrapper, StandardCopyOption.REPLACE_EXISTING);
				publish("WinSW downloaded: " + wrapper);
				return wrapper;
			}

			// Lays out the Service folder, writes the wrapper config, installs the service through
			// the wrapper, sets its startup type, optionally starts it, and writes its uninstall
			// scripts and Uninstall entry.
			private void registerService(InstallOptions options, Path payload, Path target, Path jar, Path wrapperTemplate, boolean relocateMode)
				throws IOException, InterruptedException
			{
				String serviceId = properties.getProperty("service.id", "DHubService");
				String serviceName = properties.getProperty("service.name", "DHub Service");
				if (relocateMode)
				{
					stopServiceIfRunning(serviceId);
					publish("Removing old service registration...");
					// A failing sc.exe delete is ignored here, and a one-second pause follows
					// before the new files are written.
					runCommandCapture(List.of("sc.exe", "delete", serviceId), null);
					Thread.sleep(1000);
				}
				Files.createDirectories(target);
				Files.createDirectories(target.resolve("logs"));
				// The wrapper exe and the XML written below share the serviceId base name, e.g.
				// DHubService.exe and DHubService.xml.
				Path wrapperExe = target.resolve(serviceId + ".exe");
				Files.copy(wrapperTemplate, wrapperExe, StandardCopyOption.REPLACE_EXISTING);
				Files.copy(jar, target.resolve("dhub-service.jar"), StandardCopyOption.REPLACE_EXISTING);
				// A runtime folder in the payload replaces the Service runtime as a whole; without
				// one, the folder is left untouched.
				Path bundledRuntime = payload.resolve("runtime");
				Path targetRuntime = target.resolve("runtime");
				if (Files.isDirectory(bundledRuntime))
				{
					publish("Installing bundled runtime...");
					deleteTree(targetRuntime);
					copyTree(bundledRuntime, targetRuntime);
				}
				// The XML is regenerated on every registration, while service-config.json is
				// written only when absent, so an existing configuration is kept.
				writeServiceXml(target, serviceId, serviceName, options.host, options.port);
				writeServiceConfig(target.resolve("service-config.json"), options.host, options.port);
				publish("Registering Windows service...");
				// The wrapper's install command runs with the Service folder as its working
				// directory.
				runCommand(List.of(wrapperExe.toString(), "install"), target);
				configureStartupType(serviceId, options.startupType);
				// A Disabled startup type suppresses the start even if the option came through as
				// checked.
				if (options.startService && !"Disabled".equalsIgnoreCase(options.startupType))
				{
					publish("Starting service '" + serviceId + "'...");
					runCommand(List.of("sc.exe", "start", serviceId), target);
				}
				writeServiceUninstallers(options, target);
				registerUninstallEntry("DHub Service", getVersionProperty("service.version"), target, options.installDir.resolve("uninstall-service.cmd"));
			}

			// Plain text replacement: each of the four @...@ tokens is replaced wherever it occurs
			// in the template, which the payload copy placed in the Service folder.
			private void writeServiceXml(Path target, String serviceId, String serviceName, String host, String port) throws IOException
			{
				Path template = target.resolve("DHubService.xml.template");
				if (!Files.isRegularFile(template))
					throw new IOException("Service XML template not found: " + template);
				String xml = Files.readString(template, StandardCharsets.UTF_8)
					.replace("@SERVICE_ID@", serviceId)
					.replace("@SERVICE_NAME@", serviceName)
					.replace("@HOST@", host)
					.replace("@PORT@", port);
				writeTextFile(target.resolve(serviceId + ".xml"), xml);
			}

			private void writeServiceConfig(Path file, String host, String port) throws IOException
			{
				if (Files.isRegularFile(file))
					return;
				String json = """
					{
					  "host": "%s",
					  "port": %s,
					  "programs": [],
					  "triggers": []
					}
					""".formatted(escapeDoubleQuoted(host), port);
				writeTextFile(file, json);
			}

			// Stops the service, swaps the jar and the optional runtime, reapplies the startup
			// type, and restarts the service if it was running or the user asked. The remaining
			// top-level payload files were already copied by copyServicePayload.
			private void updateService(InstallOptions options, Path payload, Path target, Path jar) throws IOException, InterruptedException
			{
				String serviceId = properties.getProperty("service.id", "DHubService");
				// The stop must come before the jar copy, since a running service can hold its jar
				// and runtime files open.
				boolean wasRunning = stopServiceIfRunning(serviceId);
				publish("Updating service files...");
				Files.createDirectories(target);
				Files.copy(jar, target.resolve("dhub-service.jar"), StandardCopyOption.REPLACE_EXISTING);
				Path bundledRuntime = payload.resolve("runtime");
				Path targetRuntime = target.resolve("runtime");
				if (Files.isDirectory(bundledRuntime))
				{
					publish("Installing bundled service runtime...");
					deleteTree(targetRuntime);
					copyTree(bundledRuntime, targetRuntime);
				}
				configureStartupType(serviceId, options.startupType);
				// Example: a service that was running with the option unchecked is restarted under
				// Automatic, but stays stopped under Disabled.
				if ((wasRunning || options.startService) && !"Disabled".equalsIgnoreCase(options.startupType))
				{
					publish("Starting service '" + serviceId + "'...");
					runCommand(List.of("sc.exe", "start", serviceId), target);
				}
				writeServiceUninstallers(options, target);
				registerUninstallEntry("DHub Service", getVersionProperty("service.version"), target, options.installDir.resolve("uninstall-service.cmd"));
			}

			// Returns false without acting when the service is missing or already stopped.
			// Otherwise it sends a stop and polls every 500 ms for up to 30 seconds (about 60
			// polls), returning true once the service is stopped or gone and throwing on timeout.
			private boolean stopServiceIfRunning(String serviceId) throws IOException, InterruptedException
			{
				String state = queryServiceState(serviceId);
				if (state == null || "STOPPED".equals(state))
					return false;
				publish("Stopping service '" + serviceId + "'...");
				runCommandCapture(List.of("sc.exe", "stop", serviceId), null);
				long deadline = System.currentTimeMillis() + 30_000L;
				while (System.currentTimeMillis() < deadline)
				{
					Thread.sleep(500);
					state = queryServiceState(serviceId);
					if (state == null || "STOPPED".equals(state))
					{
						publish("Service '" + serviceId + "' stopped.");
						return true;
					}
				}
				throw new IOException("Service '" + serviceId + "' did not stop within 30 seconds.");
			}

			// Reduces the STATE line of sc.exe query to STOPPED, RUNNING, or ACTIVE for any other
			// state such as a pending one. Returns null when the query fails or prints no STATE
			// line.
			private String queryServiceState(String serviceId) throws IOException, InterruptedException
			{
				CommandResult result = runCommandCapture(List.of("sc.exe", "query", serviceId), null);
				if (result.exitCode != 0)
					return null;
				for (String line : result.output.split("\\R"))
				{
					String trimmed = line.trim();
					if (!trimmed.startsWith("STATE"))
						continue;
					String upper = trimmed.toUpperCase();
					if (upper.contains("STOPPED"))
						return "STOPPED";
					if (upper.contains("RUNNING"))
						return "RUNNING";
					return "ACTIVE";
				}
				return null;
			}

			// Maps Manual to demand, Disabled to disabled and anything else to auto. sc.exe
			// expects "start=" and the mode as separate arguments.
			private void configureStartupType(String serviceId, String startupType) throws IOException, InterruptedException
			{
				String startMode = "auto";
				if ("Manual".equals(startupType))
					startMode = "demand";
				else if ("Disabled".equals(startupType))
					startMode = "disabled";
				runCommand(List.of("sc.exe", "config", serviceId, "start=", startMode), null);
			}

			// A PowerShell one-liner stops the service if needed, waits up to 30 seconds for
			// Stopped, then deletes it. The id sits in single quotes with any quote doubled.
			private void removeServiceRegistration() throws IOException, InterruptedException
			{
				String serviceId = properties.getProperty("service.id", "DHubService");
				runCommand(List.of(
					"powershell.exe",
					"-NoProfile",
					"-Command",
					"$service = Get-Service -Name '" + escapeSingleQuotes(serviceId)
						+ "' -ErrorAction SilentlyContinue; if ($service) { if ($service.Status -ne 'Stopped') { Stop-Service -Name '" + escapeSingleQuotes(serviceId)
						+ "' -Force; $service.WaitForStatus('Stopped', '00:00:30') }; sc.exe delete '" + escapeSingleQuotes(serviceId) + "' | Out-Host }"
				), null);
			}
		}.execute();
	}

	/**
	 * On a worker thread, runs the best uninstaller available for the detected install:
	 * editor-scope scripts, uninstall-all.ps1, uninstall-all.cmd, or a generated fallback. A
	 * service found without a directory is removed on its own.
	 */
	private void startUninstall()
	{
		setControlsEnabled(false);
		progressBar.setIndeterminate(true);
		progressBar.setString("Uninstalling...");

		new SwingWorker<Void, String>()
		{
			@Override
			protected Void doInBackground() throws Exception
			{
				// Detection runs again so that the uninstall acts on the state at click time.
				ExistingInstall existing = detectExistingInstall();
				if (!existing.isInstalled())
				{
					publish("No existing DHub installation found.");
					return null;
				}
				if (existing.installPath != null)
				{
					publish("Uninstalling DHub from " + existing.installPath);
					Path cmd = existing.installPath.resolve("uninstall-all.cmd");
					Path ps1 = existing.installPath.resolve("uninstall-all.ps1");
					if (editorScope)
					{
						// Editor scope regenerates its uninstall scripts from EditorInstaller
						// before running them instead of using the copies on disk.
						EditorInstaller.prepareInstallDir(existing.installPath);
						writeUninstallScripts(existing.installPath);
						runPowerShellScript(ps1);
					}
					else if (Files.isRegularFile(ps1))
					{
						// Refreshes uninstall-service.ps1 from the payload's service script with
						// an explicit service id, before uninstall-all.ps1 calls it.
						writeServiceUninstallScript(existing.installPath);
						runPowerShellScript(ps1);
					}
					else if (Files.isRegularFile(cmd))
						runCommand(List.of("cmd.exe", "/c", "\"" + cmd + "\""), null);
					else
					{
						// No script exists, so a one-off script removes the known entries and the
						// directory.
						publish("Uninstaller not found. Cleaning known DHub entries.");
						runFallbackUninstall(existing.installPath);
					}
				}
				else if (existing.serviceFound)
				{
					// Neither a manifest nor any registry source gave a directory, but sc.exe
					// still knows the service.
					publish("No installation directory found. Removing DHub service only.");
					removeServiceOnly();
				}
				return null;
			}

			@Override
			protected void process(List<String> chunks)
			{
				for (String chunk : chunks)
					log(chunk);
			}

			@Override
			protected void done()
			{
				progressBar.setIndeterminate(false);
				try
				{
					get();
					progressBar.setString("Done");
					log("Uninstall finished.");
					// Detects again, so the Uninstall option disappears and Complete is selected
					// once nothing is left.
					existingInstall = detectExistingInstall();
					if (!existingInstall.isInstalled())
					{
						uninstallButton.setVisible(false);
						completeButton.setSelected(true);
					}
				}
				catch (Exception e)
				{
					progressBar.setString("Failed");
					log("ERROR: " + rootMessage(e));
				}
				setControlsEnabled(true);
			}
		}.execute();
	}

	/**
	 * Copies the payload's service uninstaller into Service when the payload has one. When neither
	 * the payload nor the install has a copy, uninstall-service.ps1 is left as it was.
	 */
	private void writeServiceUninstallScript(Path installDir) throws IOException
	{
		Path serviceDir = installDir.resolve("Service");
		Path payloadScript = payloadDir.resolve("service").resolve("uninstall-dhub-service.ps1");
		Path serviceScript = serviceDir.resolve("uninstall-dhub-service.ps1");
		if (Files.isRegularFile(payloadScript))
		{
			Files.createDirectories(serviceDir);
			Files.copy(payloadScript, serviceScript, StandardCopyOption.REPLACE_EXISTING);
		}
		if (!Files.isRegularFile(serviceScript))
			return;
		String serviceId = properties.getProperty("service.id", "DHubService");
		String script = psPrelude()
			+ "& '" + quotePath(serviceScript) + "' -ServiceId '" + escapeSingleQuotes(serviceId) + "' -InstallDir '" + quotePath(serviceDir) + "' -RemoveFiles\r\n"
			+ "Remove-Item -LiteralPath 'HKCU:\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\DHub Service' -Recurse -Force -ErrorAction SilentlyContinue\r\n"
			+ "Remove-Item -LiteralPath 'HKLM:\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\DHub Service' -Recurse -Force -ErrorAction SilentlyContinue\r\n"
			+ "Remove-Item -LiteralPath 'HKLM:\\Software\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\DHub Service' -Recurse -Force -ErrorAction SilentlyContinue\r\n";
		writeTextFile(installDir.resolve("uninstall-service.ps1"), script);
	}

	/**
	 * The script runs from a temp copy, so the uninstall it performs can delete the original's
	 * folder; the copy is removed afterwards.
	 */
	private void runPowerShellScript(Path script) throws IOException, InterruptedException
	{
		Path tempScript = Files.createTempFile("dhub-uninstall-", ".ps1");
		Files.copy(script, tempScript, StandardCopyOption.REPLACE_EXISTING);
		try
		{
			runCommand(List.of(
				"powershell.exe",
				"-NoProfile",
				"-ExecutionPolicy", "Bypass",
				"-File", tempScript.toString()
			), null);
		}
		finally
		{
			Files.deleteIfExists(tempScript);
		}
	}

	/**
	 * Builds and runs a one-off script that removes the Start menu DHub folders, the file
	 * associations, the four product Uninstall keys under HKCU and HKLM, and finally the install
	 * directory.
	 */
	private void runFallbackUninstall(Path installDir) throws IOException, InterruptedException
	{
		Path script = Files.createTempFile("dhub-uninstall-fallback-", ".ps1");
		StringBuilder builder = new StringBuilder();
		builder.append(psPrelude());
		builder.append("$installDir='").append(quotePath(installDir)).append("'\r\n");
		builder.append("Remove-Item -LiteralPath \"$env:ProgramData\\Microsoft\\Windows\\Start Menu\\Programs\\DHub\" -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		builder.append("Remove-Item -LiteralPath \"$env:APPDATA\\Microsoft\\Windows\\Start Menu\\Programs\\DHub\" -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		appendFileAssociationCleanup(builder);
		builder.append("foreach ($key in @('DHub','DHub Editor','DHub Service Manager','DHub Service')) {\r\n");
		builder.append("  Remove-Item -LiteralPath \"HKCU:\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\$key\" -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		builder.append("  Remove-Item -LiteralPath \"HKLM:\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\$key\" -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		builder.append("}\r\n");
		builder.append("Remove-Item -LiteralPath $installDir -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		writeTextFile(script, builder.toString());
		try
		{
			runCommand(List.of(
				"powershell.exe",
				"-NoProfile",
				"-ExecutionPolicy", "Bypass",
				"-File", script.toString()
			), null);
		}
		finally
		{
			Files.deleteIfExists(script);
		}
	}

	/**
	 * Unlike removeServiceRegistration, stop errors are suppressed and there is no wait for
	 * Stopped before sc.exe delete.
	 */
	private void removeServiceOnly() throws IOException, InterruptedException
	{
		String serviceId = properties.getProperty("service.id", "DHubService");
		runCommand(List.of(
			"powershell.exe",
			"-NoProfile",
			"-Command",
			"$service = Get-Service -Name '" + escapeSingleQuotes(serviceId) + "' -ErrorAction SilentlyContinue; if ($service) { if ($service.Status -ne 'Stopped') { Stop-Service -Name '" + escapeSingleQuotes(serviceId) + "' -Force -ErrorAction SilentlyContinue }; sc.exe delete '" + escapeSingleQuotes(serviceId) + "' | Out-Host }"
		), null);
	}

	/**
	 * Switches every widget in the option sections, plus the action button. When enabling, the
	 * type and option rules run again so that locked boxes stay locked.
	 */
	private void setControlsEnabled(boolean enabled)
	{
		if (componentsPanel != null)
			setEnabledRecursive(componentsPanel, enabled);
		if (installButton != null)
			installButton.setEnabled(enabled);
		if (enabled)
		{
			// Passing the Custom state keeps the user's component choices; under Complete they are
			// re-checked.
			onInstallTypeChanged(customButton != null && customButton.isSelected());
			refreshOptionStates();
		}
	}

	/**
	 * Recurses into containers, so nested panels, labels and fields all change together.
	 */
	private void setEnabledRecursive(Component component, boolean enabled)
	{
		component.setEnabled(enabled);
		if (component instanceof Container container)
		{
			for (Component child : container.getComponents())
				setEnabledRecursive(child, enabled);
		}
	}

	/**
	 * The directory is trimmed, made absolute and normalized: "C:\A\..\B " becomes C:\B. Host,
	 * port and startup type are passed on as text.
	 */
	private InstallOptions collectOptions()
	{
		return new InstallOptions(
			Path.of(installDirField.getText().trim()).toAbsolutePath().normalize(),
			editorCheckBox.isSelected(),
			serviceCheckBox.isSelected(),
			serviceManagerCheckBox.isSelected(),
			registerCheckBox.isSelected(),
			shortcutCheckBox.isSelected(),
			startServiceCheckBox.isSelected(),
			String.valueOf(startupTypeBox.getSelectedItem()),
			hostField.getText().trim(),
			portField.getText().trim()
		);
	}

	/**
	 * Prefers payload\<component>\<expectedDir> and falls back to payload\<component> itself; for
	 * the editor, payload\editor\DHub is tried first.
	 */
	private Path resolveComponentPayload(String component, String expectedDir) throws IOException
	{
		Path directPayload = payloadDir.resolve(component).resolve(expectedDir);
		if (Files.isDirectory(directPayload))
			return directPayload;
		Path componentRoot = payloadDir.resolve(component);
		if (Files.isDirectory(componentRoot))
			return componentRoot;
		throw new IOException("Component payload not found: " + component);
	}

	/**
	 * Replaces the target completely: the old folder is deleted before copying, so files not in
	 * the payload are gone afterwards.
	 */
	private void copyComponent(Path source, Path target) throws IOException
	{
		if (!Files.isDirectory(source))
			throw new IOException("Source directory not found: " + source);
		deleteTree(target);
		copyTree(source, target);
	}

	/**
	 * Creates each directory and then copies each file at the same relative path under target,
	 * overwriting existing files and keeping their attributes and timestamps.
	 */
	private void copyTree(Path source, Path target) throws IOException
	{
		Files.walkFileTree(source, new SimpleFileVisitor<Path>()
		{
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
			{
				// For the root itself relativize gives an empty path, so target is created as
				// well.
				Files.createDirectories(target.resolve(source.relativize(dir)));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
			{
				Files.copy(file, target.resolve(source.relativize(file)), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Full mode replaces the folder. Files-only mode copies just the top-level files and skips
	 * subfolders and dhub-service.jar, which updateService copies after the service has stopped.
	 */
	private void copyServicePayload(Path source, Path target, boolean filesOnly) throws IOException
	{
		if (!Files.isDirectory(source))
			throw new IOException("Service payload not found: " + source);
		if (!filesOnly)
		{
			copyComponent(source, target);
			return;
		}
		// Files-only mode leaves existing files in the target that the payload lacks.
		Files.createDirectories(target);
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(source))
		{
			for (Path sourceFile : stream)
			{
				String name = sourceFile.getFileName().toString();
				if (Files.isDirectory(sourceFile) || "dhub-service.jar".equalsIgnoreCase(name))
					continue;
				Files.copy(sourceFile, target.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
	}

	// Nested links and junctions are removed themselves, without descending into their targets.
	private void deleteTree(Path dir) throws IOException
	{
		if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS))
			return;
		// A symbolic link given as the root is unlinked, not walked.
		if (Files.isSymbolicLink(dir))
		{
			Files.deleteIfExists(dir);
			return;
		}
		Files.walkFileTree(dir, new SimpleFileVisitor<Path>()
		{
			@Override
			public FileVisitResult preVisitDirectory(Path current, BasicFileAttributes attrs) throws IOException
			{
				// Deleting a nested link entry removes only the link, and SKIP_SUBTREE keeps the
				// walk out of the target's files.
				if (!current.equals(dir) && isLinkOrJunction(current))
				{
					Files.deleteIfExists(current);
					return FileVisitResult.SKIP_SUBTREE;
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
			{
				Files.deleteIfExists(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException
			{
				// Directories are removed after their contents, so by this point they are empty.
				Files.deleteIfExists(dir);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Tries a plain delete, which removes files, empty folders and links; a non-empty folder falls
	 * back to deleteTree.
	 */
	private void deletePath(Path path) throws IOException
	{
		if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS))
			return;
		try
		{
			Files.deleteIfExists(path);
		}
		catch (DirectoryNotEmptyException e)
		{
			deleteTree(path);
		}
	}

	// A directory whose real path differs from its normalized path is treated as a junction.
	private boolean isLinkOrJunction(Path path)
	{
		if (Files.isSymbolicLink(path))
			return true;
		if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
			return false;
		try
		{
			// toRealPath resolves the junction. Example: C:\I\Editor\runtime resolving to
			// C:\I\Runtime\App differs from its own path and counts as a link. An IOException
			// counts as not a link.
			return !path.toAbsolutePath().normalize().equals(path.toRealPath());
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Walks the whole tree and returns the first entry whose name matches, ignoring case, or null
	 * when root is not a directory.
	 */
	private Path findFileNamed(Path root, String fileName) throws IOException
	{
		if (!Files.isDirectory(root))
			return null;
		try (Stream<Path> stream = Files.walk(root))
		{
			return stream
				.filter(path -> path.getFileName().toString().equalsIgnoreCase(fileName))
				.findFirst()
				.orElse(null);
		}
	}

	/**
	 * Null candidates are skipped, so optional paths can be passed in directly.
	 */
	private Path firstExistingFile(Path... files)
	{
		for (Path file : files)
		{
			if (file != null && Files.isRegularFile(file))
				return file;
		}
		return null;
	}

	/**
	 * Editor scope writes the .dhp class per user with reg.exe add. The machine install instead
	 * imports a generated .reg file into HKLM, after deleting the per-user class keys and
	 * UserChoice, which would otherwise take precedence over the machine-wide class.
	 */
	private void registerDhpFiles(Path exe) throws IOException, InterruptedException
	{
		String exePath = exe.toAbsolutePath().toString();
		if (editorScope)
		{
			String classes = "HKCU\\Software\\Classes";
			runCommand(List.of("reg.exe", "add", classes + "\\.dhp", "/ve", "/d", "DHub.Project", "/f"), null);
			runCommand(List.of("reg.exe", "add", classes + "\\.dhp", "/v", "Content Type", "/d", "application/x-dhub-project", "/f"), null);
			runCommand(List.of("reg.exe", "add", classes + "\\.dhp", "/v", "PerceivedType", "/d", "document", "/f"), null);
			runCommand(List.of("reg.exe", "add", classes + "\\DHub.Project", "/ve", "/d", "DHub Project", "/f"), null);
			runCommand(List.of("reg.exe", "add", classes + "\\DHub.Project", "/v", "FriendlyTypeName", "/d", "DHub Project", "/f"), null);
			runCommand(List.of("reg.exe", "add", classes + "\\DHub.Project\\DefaultIcon", "/ve", "/d", "\"" + exePath + "\",0", "/f"), null);
			runCommand(List.of("reg.exe", "add", classes + "\\DHub.Project\\shell\\open\\command", "/ve", "/d", "\"" + exePath + "\" \"%1\"", "/f"), null);
			refreshShellIcons();
			return;
		}
		log("Registering .dhp files...");
		// Values pass through escapeRegString; the key names are fixed text.
		String registryFile = "Windows Registry Editor Version 5.00\r\n\r\n"
			+ "[HKEY_LOCAL_MACHINE\\Software\\Classes\\.dhp]\r\n"
			+ "@=\"DHub.Project\"\r\n"
			+ "\"Content Type\"=\"application/x-dhub-project\"\r\n"
			+ "\"PerceivedType\"=\"document\"\r\n\r\n"
			+ "[HKEY_LOCAL_MACHINE\\Software\\Classes\\DHub.Project]\r\n"
			+ "@=\"DHub Project\"\r\n\r\n"
			+ "\"FriendlyTypeName\"=\"DHub Project\"\r\n"
			+ "[HKEY_LOCAL_MACHINE\\Software\\Classes\\DHub.Project\\DefaultIcon]\r\n"
			+ "@=\"" + escapeRegString(exePath + ",0") + "\"\r\n\r\n"
			+ "[HKEY_LOCAL_MACHINE\\Software\\Classes\\DHub.Project\\Application]\r\n"
			+ "\"ApplicationName\"=\"DHub\"\r\n\r\n"
			+ "[HKEY_LOCAL_MACHINE\\Software\\Classes\\DHub.Project\\shell\\open]\r\n"
			+ "\"FriendlyAppName\"=\"DHub\"\r\n\r\n"
			+ "[HKEY_LOCAL_MACHINE\\Software\\Classes\\DHub.Project\\shell\\open\\command]\r\n"
			+ "@=\"" + escapeRegString("\"" + exePath + "\" \"%1\"") + "\"\r\n";
		// The temp .reg file is deleted in the finally block, whether the import succeeds or not.
		Path regFile = Files.createTempFile("dhub-dhp-", ".reg");
		writeUtf16Reg(regFile, registryFile);
		try
		{
			// These deletes use runCommandCapture, so a missing key is not an error; the import
			// itself must succeed.
			runCommandCapture(List.of("reg.exe", "delete", "HKCU\\Software\\Classes\\.dhp", "/f"), null);
			runCommandCapture(List.of("reg.exe", "delete", "HKCU\\Software\\Classes\\DHub.Project", "/f"), null);
			runCommandCapture(List.of("reg.exe", "delete", "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\FileExts\\.dhp\\UserChoice", "/f"), null);
			runCommand(List.of("reg.exe", "import", regFile.toString()), null);
			// The results of assoc and ftype are not checked.
			runCommandCapture(List.of("cmd.exe", "/c", "assoc", ".dhp=DHub.Project"), null);
			runCommandCapture(List.of("cmd.exe", "/c", "ftype", "DHub.Project=\"" + exePath + "\" \"%1\""), null);
			refreshShellIcons();
		}
		finally
		{
			Files.deleteIfExists(regFile);
		}
	}

	/**
	 * Doubles backslashes, then escapes quotes, in that order so the added backslashes are not
	 * doubled again. Example: C:\D\DHub.exe,0 becomes C:\\D\\DHub.exe,0.
	 */
	private String escapeRegString(String value)
	{
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	// Writes the content as UTF-16LE preceded by a byte order mark.
	private void writeUtf16Reg(Path path, String content) throws IOException
	{
		byte[] payload = content.getBytes(StandardCharsets.UTF_16LE);
		byte[] file = new byte[payload.length + 2];
		file[0] = (byte) 0xFF;
		file[1] = (byte) 0xFE;
		System.arraycopy(payload, 0, file, 2, payload.length);
		Files.write(path, file);
	}

	/**
	 * Editor scope creates only DHub Editor.lnk, in the user Start menu and on the desktop folder
	 * that PowerShell reports. The machine install puts the named shortcut in the common and user
	 * Start menus, each at the top level and in a DHub subfolder, plus the public and user
	 * desktops when those folders exist.
	 */
	private void createShortcuts(String name, Path targetExe, Path workDir) throws IOException, InterruptedException
	{
		if (editorScope)
		{
			Path userStartMenu = userStartMenuDir();
			createShortcut(userStartMenu.resolve("DHub Editor.lnk"), targetExe, workDir);
			CommandResult userDesktop = runCommandCapture(List.of("powershell.exe", "-NoProfile", "-Command", "[Environment]::GetFolderPath('Desktop')"), null);
			String desktopPath = userDesktop.output.trim();
			if (!desktopPath.isBlank())
				createShortcut(Path.of(desktopPath).resolve("DHub Editor.lnk"), targetExe, workDir);
			return;
		}
		log("Creating shortcuts for " + name + "...");
		// The common Start menu folder is where shortcuts for all users go, so the machine install
		// needs rights to write there.
		Path commonMenu = commonStartMenuDir();
		Path commonProgramsFolder = commonMenu.resolve("DHub");
		Files.createDirectories(commonProgramsFolder);
		createShortcut(commonProgramsFolder.resolve(name + ".lnk"), targetExe, workDir);
		createShortcut(commonMenu.resolve(name + ".lnk"), targetExe, workDir);
		Path userMenu = userStartMenuDir();
		Path userProgramsFolder = userMenu.resolve("DHub");
		Files.createDirectories(userProgramsFolder);
		createShortcut(userProgramsFolder.resolve(name + ".lnk"), targetExe, workDir);
		createShortcut(userMenu.resolve(name + ".lnk"), targetExe, workDir);
		// Desktop shortcuts are skipped without error when the folder does not exist.
		Path publicDesktop = publicDesktopDir();
		if (Files.isDirectory(publicDesktop))
			createShortcut(publicDesktop.resolve(name + ".lnk"), targetExe, workDir);
		Path userDesktop = userDesktopDir();
		if (Files.isDirectory(userDesktop))
			createShortcut(userDesktop.resolve(name + ".lnk"), targetExe, workDir);
	}

	/**
	 * Falls back from ProgramData to ALLUSERSPROFILE, then to the user's own roaming Start menu.
	 */
	private Path commonStartMenuDir()
	{
		String programData = System.getenv("ProgramData");
		if (programData != null && !programData.isBlank())
			return Path.of(programData, "Microsoft", "Windows", "Start Menu", "Programs");
		String allUsersProfile = System.getenv("ALLUSERSPROFILE");
		if (allUsersProfile != null && !allUsersProfile.isBlank())
			return Path.of(allUsersProfile, "Microsoft", "Windows", "Start Menu", "Programs");
		return Path.of(System.getProperty("user.home"), "AppData", "Roaming", "Microsoft", "Windows", "Start Menu", "Programs");
	}

	/**
	 * Tries PUBLIC, then SystemDrive\Users\Public, then the user's own Desktop.
	 */
	private Path publicDesktopDir()
	{
		String publicDir = System.getenv("PUBLIC");
		if (publicDir != null && !publicDir.isBlank())
			return Path.of(publicDir, "Desktop");
		String systemDrive = System.getenv("SystemDrive");
		if (systemDrive != null && !systemDrive.isBlank())
			return Path.of(systemDrive + "\\Users\\Public\\Desktop");
		return Path.of(System.getProperty("user.home"), "Desktop");
	}

	/**
	 * Prefers APPDATA, with a path built from user.home when it is unset.
	 */
	private Path userStartMenuDir()
	{
		String appData = System.getenv("APPDATA");
		if (appData != null && !appData.isBlank())
			return Path.of(appData, "Microsoft", "Windows", "Start Menu", "Programs");
		return Path.of(System.getProperty("user.home"), "AppData", "Roaming", "Microsoft", "Windows", "Start Menu", "Programs");
	}

	/**
	 * Prefers USERPROFILE, with user.home as the fallback.
	 */
	private Path userDesktopDir()
	{
		String userProfile = System.getenv("USERPROFILE");
		if (userProfile != null && !userProfile.isBlank())
			return Path.of(userProfile, "Desktop");
		return Path.of(System.getProperty("user.home"), "Desktop");
	}

	/**
	 * Builds the shortcut through the WScript.Shell COM object in PowerShell, with every path in
	 * single quotes and any quote doubled, then throws unless the .lnk file now exists.
	 */
	private void createShortcut(Path shortcut, Path targetExe, Path workDir) throws IOException, InterruptedException
	{
		Files.createDirectories(shortcut.getParent());
		String script = "$s=(New-Object -ComObject WScript.Shell).CreateShortcut('"
			+ quotePath(shortcut) + "');$s.TargetPath='"
			+ quotePath(targetExe) + "';$s.WorkingDirectory='"
			+ quotePath(workDir) + "';$s.IconLocation='"
			+ quotePath(targetExe) + ",0';$s.Save()";
		runCommand(List.of("powershell.exe", "-NoProfile", "-Command", script), null);
		// The check catches a script that exits 0 without saving the shortcut.
		if (!Files.isRegularFile(shortcut))
			throw new IOException("Shortcut was not created: " + shortcut);
		log("Shortcut created: " + shortcut);
	}

	/**
	 * Best effort: a missing or failing ie4uinit.exe is ignored.
	 */
	private void refreshShellIcons()
	{
		try
		{
			runCommand(List.of("ie4uinit.exe", "-show"), null);
		}
		catch (IOException | InterruptedException ignored)
		{
		}
	}

	/**
	 * The per-component script removes the component folder, its shortcut in six places and its
	 * Uninstall keys; the editor's script also clears the .dhp associations. A .cmd launcher is
	 * written next to it.
	 */
	private void writeComponentUninstaller(InstallOptions options, String key, String displayName, String shortcutName, Path componentDir) throws IOException
	{
		if (editorScope)
		{
			writeUninstallScripts(options.installDir);
			return;
		}
		Path ps1 = options.installDir.resolve("uninstall-" + key + ".ps1");
		Path cmd = options.installDir.resolve("uninstall-" + key + ".cmd");
		// Doubling single quotes keeps the name intact inside the single-quoted registry paths
		// below.
		String registryName = displayName.replace("'", "''");
		StringBuilder builder = new StringBuilder();
		builder.append(psPrelude());
		builder.append("Remove-Item -LiteralPath '").append(quotePath(componentDir)).append("' -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		builder.append("Remove-Item -LiteralPath \"$env:ProgramData\\Microsoft\\Windows\\Start Menu\\Programs\\DHub\\").append(shortcutName).append(".lnk\" -Force -ErrorAction SilentlyContinue\r\n");
		builder.append("Remove-Item -LiteralPath \"$env:ProgramData\\Microsoft\\Windows\\Start Menu\\Programs\\").append(shortcutName).append(".lnk\" -Force -ErrorAction SilentlyContinue\r\n");
		builder.append("Remove-Item -LiteralPath \"$env:PUBLIC\\Desktop\\").append(shortcutName).append(".lnk\" -Force -ErrorAction SilentlyContinue\r\n");
		builder.append("Remove-Item -LiteralPath \"$env:APPDATA\\Microsoft\\Windows\\Start Menu\\Programs\\DHub\\").append(shortcutName).append(".lnk\" -Force -ErrorAction SilentlyContinue\r\n");
		builder.append("Remove-Item -LiteralPath \"$env:APPDATA\\Microsoft\\Windows\\Start Menu\\Programs\\").append(shortcutName).append(".lnk\" -Force -ErrorAction SilentlyContinue\r\n");
		builder.append("Remove-Item -LiteralPath \"$env:USERPROFILE\\Desktop\\").append(shortcutName).append(".lnk\" -Force -ErrorAction SilentlyContinue\r\n");
		// Only the editor registers the .dhp type, so only its script removes it.
		if ("editor".equals(key))
			appendFileAssociationCleanup(builder);
		builder.append("Remove-Item -LiteralPath 'HKCU:\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\").append(registryName).append("' -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		builder.append("Remove-Item -LiteralPath 'HKLM:\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\").append(registryName).append("' -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		writeTextFile(ps1, builder.toString());
		writeCmdLauncher(cmd, ps1);
	}

	/**
	 * Delegates service removal to the installed uninstall-dhub-service.ps1 with -RemoveFiles,
	 * then deletes the DHub Service Uninstall keys.
	 */
	private void writeServiceUninstallers(InstallOptions options, Path target) throws IOException
	{
		Path ps1 = options.installDir.resolve("uninstall-service.ps1");
		Path cmd = options.installDir.resolve("uninstall-service.cmd");
		String script = psPrelude()
			+ "& '" + quotePath(target.resolve("uninstall-dhub-service.ps1")) + "' -InstallDir '" + quotePath(target) + "' -RemoveFiles\r\n"
			+ "Remove-Item -LiteralPath 'HKCU:\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\DHub Service' -Recurse -Force -ErrorAction SilentlyContinue\r\n"
			+ "Remove-Item -LiteralPath 'HKLM:\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\DHub Service' -Recurse -Force -ErrorAction SilentlyContinue\r\n";
		writeTextFile(ps1, script);
		writeCmdLauncher(cmd, ps1);
	}

	/**
	 * The combined script runs the service, editor and service-manager scripts that exist, then
	 * removes shortcuts, associations, all four product keys in three roots, any manifest naming
	 * this directory, the empty DHub data folders, and finally the install directory, before
	 * refreshing the shell.
	 */
	private void writeUninstallAll(InstallOptions options) throws IOException
	{
		if (editorScope)
		{
			writeUninstallScripts(options.installDir);
			return;
		}
		Path allPs1 = options.installDir.resolve("uninstall-all.ps1");
		Path allCmd = options.installDir.resolve("uninstall-all.cmd");
		String escapedInstallDir = quotePath(options.installDir);
		StringBuilder script = new StringBuilder();
		script.append(psPrelude());
		script.append("$installDir = '").append(escapedInstallDir).append("'\r\n");
		script.append("Write-Host 'Uninstalling DHub...'\r\n");
		script.append("$serviceScript = Join-Path $installDir 'uninstall-service.ps1'\r\n");
		// Each component script is called only if present, since an install may have included just
		// some components.
		script.append("if (Test-Path -LiteralPath $serviceScript) { & $serviceScript }\r\n");
		script.append("$editorScript = Join-Path $installDir 'uninstall-editor.ps1'\r\n");
		script.append("if (Test-Path -LiteralPath $editorScript) { & $editorScript }\r\n");
		script.append("$managerScript = Join-Path $installDir 'uninstall-service-manager.ps1'\r\n");
		script.append("if (Test-Path -LiteralPath $managerScript) { & $managerScript }\r\n");
		script.append("Remove-Item -LiteralPath \"$env:ProgramData\\Microsoft\\Windows\\Start Menu\\Programs\\DHub\" -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		script.append("Remove-Item -LiteralPath \"$env:APPDATA\\Microsoft\\Windows\\Start Menu\\Programs\\DHub\" -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		script.append("Remove-Item -LiteralPath \"$env:ProgramData\\Microsoft\\Windows\\Start Menu\\Programs\\DHub.lnk\" -Force -ErrorAction SilentlyContinue\r\n");
		script.append("Remove-Item -LiteralPath \"$env:ProgramData\\Microsoft\\Windows\\Start Menu\\Programs\\DHub Service Manager.lnk\" -Force -ErrorAction SilentlyContinue\r\n");
		script.append("Remove-Item -LiteralPath \"$env:APPDATA\\Microsoft\\Windows\\Start Menu\\Programs\\DHub.lnk\" -Force -ErrorAction SilentlyContinue\r\n");
		script.append("Remove-Item -LiteralPath \"$env:APPDATA\\Microsoft\\Windows\\Start Menu\\Programs\\DHub Service Manager.lnk\" -Force -ErrorAction SilentlyContinue\r\n");
		script.append("Remove-Item -LiteralPath \"$env:PUBLIC\\Desktop\\DHub.lnk\" -Force -ErrorAction SilentlyContinue\r\n");
		script.append("Remove-Item -LiteralPath \"$env:PUBLIC\\Desktop\\DHub Service Manager.lnk\" -Force -ErrorAction SilentlyContinue\r\n");
		script.append("Remove-Item -LiteralPath \"$env:USERPROFILE\\Desktop\\DHub.lnk\" -Force -ErrorAction SilentlyContinue\r\n");
		script.append("Remove-Item -LiteralPath \"$env:USERPROFILE\\Desktop\\DHub Service Manager.lnk\" -Force -ErrorAction SilentlyContinue\r\n");
		appendFileAssociationCleanup(script);
		script.append("foreach ($key in @('DHub','DHub Editor','DHub Service Manager','DHub Service')) {\r\n");
		script.append("  Remove-Item -LiteralPath \"HKCU:\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\$key\" -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		script.append("  Remove-Item -LiteralPath \"HKLM:\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\$key\" -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		script.append("  Remove-Item -LiteralPath \"HKLM:\\Software\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\$key\" -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		script.append("}\r\n");
		// Remove-InstallManifest comes from psPrelude and deletes a manifest only when it names
		// this directory.
		script.append("Remove-InstallManifest -Path \"$env:ProgramData\\DHub\\install.properties\" -InstallDir $installDir\r\n");
		script.append("Remove-InstallManifest -Path \"$env:LOCALAPPDATA\\DHub\\install.properties\" -InstallDir $installDir\r\n");
		script.append("Remove-EmptyDirectory -Path \"$env:ProgramData\\DHub\"\r\n");
		script.append("Remove-EmptyDirectory -Path \"$env:LOCALAPPDATA\\DHub\"\r\n");
		// The contents are removed first, then the folder itself.
		script.append("Get-ChildItem -LiteralPath $installDir -Force -ErrorAction SilentlyContinue | Remove-Item -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		script.append("Remove-Item -LiteralPath $installDir -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		appendShellRefresh(script);
		script.append("Write-Host 'DHub uninstalled.'\r\n");
		writeTextFile(allPs1, script.toString());
		writeCmdLauncher(allCmd, allPs1);
	}

	/**
	 * Removes .dhp and DHub.Project from HKLM, HKCU and the HKCR view, along with Explorer's
	 * per-user choices, then clears assoc and ftype; each step's errors and output are suppressed.
	 */
	private void appendFileAssociationCleanup(StringBuilder builder)
	{
		builder.append("Remove-Item -LiteralPath 'HKLM:\\Software\\Classes\\.dhp' -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		builder.append("Remove-Item -LiteralPath 'HKLM:\\Software\\Classes\\DHub.Project' -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		builder.append("Remove-Item -LiteralPath 'HKCU:\\Software\\Classes\\.dhp' -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		builder.append("Remove-Item -LiteralPath 'HKCU:\\Software\\Classes\\DHub.Project' -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		builder.append("Remove-Item -LiteralPath 'HKCR:\\.dhp' -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		builder.append("Remove-Item -LiteralPath 'HKCR:\\DHub.Project' -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		builder.append("Remove-Item -LiteralPath 'HKCU:\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\FileExts\\.dhp' -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		builder.append("Remove-Item -LiteralPath 'HKCU:\\Software\\Microsoft\\Windows\\Roaming\\OpenWith\\FileExts\\.dhp' -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		// An empty value after the equals sign makes assoc and ftype remove the entry.
		builder.append("cmd.exe /c \"assoc .dhp= >nul 2>nul\"\r\n");
		builder.append("cmd.exe /c \"ftype DHub.Project= >nul 2>nul\"\r\n");
	}

	/**
	 * Appends commands that clear and redisplay icons through ie4uinit, then compile a small C#
	 * type that calls SHChangeNotify in shell32 so the shell refreshes. Each step sits in its own
	 * try/catch.
	 */
	static void appendShellRefresh(StringBuilder builder)
	{
		builder.append("try { & ie4uinit.exe -ClearIconCache | Out-Null } catch {}\r\n");
		builder.append("try { & ie4uinit.exe -show | Out-Null } catch {}\r\n");
		builder.append("$shellNotify = @'\r\n");
		builder.append("using System;\r\n");
		builder.append("using System.Runtime.InteropServices;\r\n");
		builder.append("public static class DHubShellNotify {\r\n");
		builder.append("    [DllImport(\"shell32.dll\")]\r\n");
		builder.append("    public static extern void SHChangeNotify(int wEventId, uint uFlags, IntPtr dwItem1, IntPtr dwItem2);\r\n");
		builder.append("}\r\n");
		builder.append("'@\r\n");
		builder.append("try {\r\n");
		builder.append("    Add-Type -TypeDefinition $shellNotify -ErrorAction SilentlyContinue\r\n");
		builder.append("    [DHubShellNotify]::SHChangeNotify(0x08000000, 0, [IntPtr]::Zero, [IntPtr]::Zero)\r\n");
		builder.append("} catch {}\r\n");
	}

	/**
	 * Every generated script begins with this prelude. Errors do not stop it, a run without
	 * administrator rights relaunches the same file elevated and exits 0, and two helper functions
	 * are defined for later lines.
	 */
	private String psPrelude()
	{
		return "$ErrorActionPreference='Continue'\r\n"
			+ "$identity=[Security.Principal.WindowsIdentity]::GetCurrent()\r\n"
			+ "$principal=New-Object Security.Principal.WindowsPrincipal($identity)\r\n"
			+ "if (-not $principal.IsInRole([Security.Principal.WindowsBuiltInRole]::Administrator)) {\r\n"
			+ "  $arguments='-NoProfile -ExecutionPolicy Bypass -File \"' + $PSCommandPath + '\"'\r\n"
			+ "  Start-Process -FilePath powershell.exe -ArgumentList $arguments -Verb RunAs\r\n"
			+ "  exit 0\r\n"
			+ "}\r\n"
			+ "function Remove-EmptyDirectory([string]$Path) {\r\n"
			+ "  if ((Test-Path -LiteralPath $Path) -and -not (Get-ChildItem -LiteralPath $Path -Force -ErrorAction SilentlyContinue)) {\r\n"
			+ "    Remove-Item -LiteralPath $Path -Force -ErrorAction SilentlyContinue\r\n"
			+ "  }\r\n"
			+ "}\r\n"
			+ "function Remove-InstallManifest([string]$Path, [string]$InstallDir) {\r\n"
			+ "  if (!(Test-Path -LiteralPath $Path)) { return }\r\n"
			+ "  $content = Get-Content -LiteralPath $Path -Raw -ErrorAction SilentlyContinue\r\n"
			+ "  if ($content -and $content.Contains('installDir=' + $InstallDir.Replace('\\','\\\\'))) {\r\n"
			+ "    Remove-Item -LiteralPath $Path -Force -ErrorAction SilentlyContinue\r\n"
			+ "  } elseif ($content -and $content.Contains('installDir=' + $InstallDir)) {\r\n"
			+ "    Remove-Item -LiteralPath $Path -Force -ErrorAction SilentlyContinue\r\n"
			+ "  }\r\n"
			+ "}\r\n";
	}

	/**
	 * Editor scope delegates to EditorInstaller and rethrows its IOException unchecked, which
	 * fails the worker. The machine install writes the same text to ProgramData, LOCALAPPDATA and
	 * the install directory, and only logs a write that fails.
	 */
	private void writeInstallManifest(InstallOptions options)
	{
		if (editorScope)
		{
			try
			{
				EditorInstaller.writeInstallManifest(options.installDir, getVersionProperty("editor.version"));
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
			return;
		}
		// Backslashes are doubled so that Properties.load in findInstallDirFromManifest reads the
		// path back unchanged; C:\P\DHub is stored with each backslash written twice.
		String manifest = "installDir=" + escapeManifestValue(options.installDir.toAbsolutePath().toString()) + '\n'
			+ "version=" + escapeManifestValue(getVersionProperty("product.version")) + '\n'
			+ "editor=" + options.editor + '\n'
			+ "service=" + options.service + '\n'
			+ "serviceManager=" + options.serviceManager + '\n';
		// Copying the list lets the install directory's own manifest be added without altering
		// manifestCandidates' result.
		List<Path> manifests = new ArrayList<>(manifestCandidates());
		manifests.add(options.installDir.resolve("install.properties"));
		for (Path manifestFile : manifests)
		{
			try
			{
				writeTextFile(manifestFile, manifest);
			}
			catch (IOException e)
			{
				log("WARNING: Install manifest could not be written: " + manifestFile + " (" + e.getMessage() + ")");
			}
		}
	}

	/**
	 * Backslashes are replaced first so the backslashes added for CR and LF are not doubled again.
	 */
	static String escapeManifestValue(String value)
	{
		return value
			.replace("\\", "\\\\")
			.replace("\r", "\\r")
			.replace("\n", "\\n");
	}

	/**
	 * Same ordering rule as escapeManifestValue, with quotes escaped too, for text inside a JSON
	 * string.
	 */
	private String escapeDoubleQuoted(String value)
	{
		return value
			.replace("\\", "\\\\")
			.replace("\"", "\\\"")
			.replace("\r", "\\r")
			.replace("\n", "\\n");
	}

	/**
	 * Editor scope writes under HKCU, otherwise HKLM. A per-user entry and the target entry are
	 * deleted first so no stale values remain; missing keys are fine, but any failing add aborts
	 * through runCommand.
	 */
	private void registerUninstallEntry(String name, String version, Path installLocation, Path uninstallScript) throws IOException, InterruptedException
	{
		String key = (editorScope ? "HKCU" : "HKLM") + "\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + name;
		// For a machine install this also removes a per-user entry of the same name, so the Apps
		// list shows a single entry.
		runCommandCapture(List.of("reg.exe", "delete", "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + name, "/f"), null);
		runCommandCapture(List.of("reg.exe", "delete", key, "/f"), null);
		runCommand(List.of("reg.exe", "add", key, "/v", "DisplayName", "/d", name, "/f"), null);
		runCommand(List.of("reg.exe", "add", key, "/v", "DisplayVersion", "/d", version, "/f"), null);
		runCommand(List.of("reg.exe", "add", key, "/v", "Publisher", "/d", properties.getProperty("publisher", "Example Publisher"), "/f"), null);
		runCommand(List.of("reg.exe", "add", key, "/v", "InstallLocation", "/d", installLocation.toString(), "/f"), null);
		// The script path is quoted so spaces in the install directory survive.
		runCommand(List.of("reg.exe", "add", key, "/v", "UninstallString", "/d", "\"" + uninstallScript + "\"", "/f"), null);
		runCommand(List.of("reg.exe", "add", key, "/v", "QuietUninstallString", "/d", "\"" + uninstallScript + "\"", "/f"), null);
		// The icon is the first known exe under the location with ",0" appended, or the folder
		// itself when none is found.
		runCommand(List.of("reg.exe", "add", key, "/v", "DisplayIcon", "/d", findIconPath(installLocation), "/f"), null);
		runCommand(List.of("reg.exe", "add", key, "/v", "NoModify", "/t", "REG_DWORD", "/d", "1", "/f"), null);
		runCommand(List.of("reg.exe", "add", key, "/v", "NoRepair", "/t", "REG_DWORD", "/d", "1", "/f"), null);
	}

	/**
	 * Adds the top-level entry: DHub pointing at uninstall-all.cmd, or in editor scope DHub Editor
	 * pointing at uninstall-editor.cmd.
	 */
	private void registerApplication(InstallOptions options) throws IOException, InterruptedException
	{
		if (editorScope)
		{
			registerUninstallEntry("DHub Editor", getVersionProperty("editor.version"), options.installDir, options.installDir.resolve("uninstall-editor.cmd"));
			return;
		}
		registerUninstallEntry("DHub", getVersionProperty("product.version"), options.installDir, options.installDir.resolve("uninstall-all.cmd"));
	}

	/**
	 * Writes the same EditorInstaller script under both uninstall-editor and uninstall-all names,
	 * each with a .cmd launcher that pauses and exits 1 when PowerShell fails.
	 */
	private void writeUninstallScripts(Path installDir) throws IOException
	{
		String script = EditorInstaller.createUninstallScript(installDir);
		for (String name : List.of("uninstall-editor", "uninstall-all"))
		{
			Path ps1 = installDir.resolve(name + ".ps1");
			// The leading byte order mark lets Windows PowerShell read the script as UTF-8 rather
			// than the ANSI code page.
			Files.writeString(ps1, '\uFEFF' + script, StandardCharsets.UTF_8);
			// The launcher first changes to %TEMP%, so it does not run from inside the folder that
			// the script deletes.
			writeTextFile(installDir.resolve(name + ".cmd"), "@echo off\r\nsetlocal EnableExtensions\r\ncd /d \"%TEMP%\"\r\n(\r\n"
				+ "powershell.exe -NoProfile -ExecutionPolicy Bypass -File \"%~dp0" + ps1.getFileName() + "\"\r\n"
				+ "if errorlevel 1 (\r\npause\r\nexit /b 1\r\n)\r\nexit /b 0\r\n)\r\n");
		}
	}

	/**
	 * Looks for the editor, service manager and service wrapper exes in that order and returns the
	 * first found with ",0" appended; a walk error moves on to the next name.
	 */
	private String findIconPath(Path installLocation)
	{
		for (String exeName : List.of("DHub.exe", "DHub Service Manager.exe", "DHubService.exe"))
		{
			try
			{
				Path exe = findFileNamed(installLocation, exeName);
				if (exe != null)
					return exe.toAbsolutePath() + ",0";
			}
			catch (IOException ignored)
			{
			}
		}
		return installLocation.toAbsolutePath().toString();
	}

	/**
	 * Always passes false, so these launchers never delete their own folder.
	 */
	private void writeCmdLauncher(Path cmdFile, Path ps1File) throws IOException
	{
		writeCmdLauncherWithCleanup(cmdFile, ps1File, false);
	}

	/**
	 * %~dp0 is the .cmd file's own folder, so the launcher finds its script wherever the install
	 * lives. A nonzero exit pauses the window and is passed back as the exit code.
	 */
	private void writeCmdLauncherWithCleanup(Path cmdFile, Path ps1File, boolean deleteParentOnSuccess) throws IOException
	{
		String cmdContent = "@echo off\r\n"
			+ "set \"SCRIPT_DIR=%~dp0\"\r\n"
			+ "cd /d \"%TEMP%\"\r\n"
			+ "powershell.exe -NoProfile -ExecutionPolicy Bypass -File \"%~dp0" + ps1File.getFileName() + "\"\r\n"
			+ "set \"EXIT_CODE=%ERRORLEVEL%\"\r\n"
			+ "if not \"%EXIT_CODE%\"==\"0\" pause\r\n";
		// With deleteParentOnSuccess, a zero exit removes the folder holding the launcher.
		if (deleteParentOnSuccess)
			cmdContent += "if \"%EXIT_CODE%\"==\"0\" rmdir /s /q \"%SCRIPT_DIR%\" 2>nul\r\n";
		cmdContent += "exit /b %EXIT_CODE%\r\n";
		writeTextFile(cmdFile, cmdContent);
	}

	/**
	 * Creates the parent folders and writes UTF-8 without a byte order mark, replacing any
	 * existing file.
	 */
	private void writeTextFile(Path target, String content) throws IOException
	{
		Files.createDirectories(target.getParent());
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(target), StandardCharsets.UTF_8)))
		{
			writer.write(content);
		}
	}

	/**
	 * Throws on a nonzero exit or a timeout; use runCommandCapture when failure is acceptable.
	 */
	private void runCommand(List<String> command, Path workingDir) throws IOException, InterruptedException
	{
		runCommandChecked(command, workingDir, true);
	}

	/**
	 * Streams the merged output into the log on a daemon thread while waiting up to 180 seconds.
	 * On timeout the process is killed and an IOException raised; a nonzero exit throws only when
	 * failOnError is set.
	 */
	private void runCommandChecked(List<String> command, Path workingDir, boolean failOnError) throws IOException, InterruptedException
	{
		ProcessBuilder builder = new ProcessBuilder(command);
		if (workingDir != null)
			builder.directory(workingDir.toFile());
		// Merging stderr into stdout means a single reader drains both, so neither pipe can fill
		// and stall the child.
		builder.redirectErrorStream(true);
		Process process = builder.start();
		Thread outputThread = new Thread(() ->
		{
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
			{
				String line;
				while ((line = reader.readLine()) != null)
					log(line);
			}
			catch (IOException ex)
			{
				log("WARNING: Command output could not be read: " + ex.getMessage());
			}
		}, "dhub-installer-command-output");
		// A daemon thread cannot keep the JVM alive if a child never closes its output.
		outputThread.setDaemon(true);
		outputThread.start();
		boolean finished = process.waitFor(180, TimeUnit.SECONDS);
		if (!finished)
		{
			process.destroyForcibly();
			// The join waits at most one second for the remaining output, so a stuck reader cannot
			// hold up the worker.
			outputThread.join(1000);
			throw new IOException("Command timed out after 180 seconds: " + String.join(" ", command));
		}
		outputThread.join(1000);
		int exitCode = process.exitValue();
		if (exitCode != 0 && failOnError)
			throw new IOException("Command failed with exit code " + exitCode + ": " + String.join(" ", command));
	}

	/**
	 * Reads all output before waitFor so a full pipe cannot block the child. There is no timeout,
	 * and the exit code is returned to the caller instead of checked.
	 */
	private CommandResult runCommandCapture(List<String> command, Path workingDir) throws IOException, InterruptedException
	{
		ProcessBuilder builder = new ProcessBuilder(command);
		if (workingDir != null)
			builder.directory(workingDir.toFile());
		builder.redirectErrorStream(true);
		Process process = builder.start();
		StringBuilder output = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = reader.readLine()) != null)
				output.append(line).append(System.lineSeparator());
		}
		// The output uses the platform line separator, which the parsers split on with \R.
		return new CommandResult(process.waitFor(), output.toString());
	}

	/**
	 * A missing file leaves the properties empty, so every lookup falls back to its own default.
	 */
	private void loadComponentProperties()
	{
		Path file = payloadDir.resolve("components.properties");
		if (!Files.isRegularFile(file))
			return;
		try (InputStream input = Files.newInputStream(file))
		{
			properties.load(input);
		}
		catch (IOException e)
		{
			log("Could not load config: " + e.getMessage());
		}
	}

	/**
	 * Uses whichever of the four logo sizes can be found; missing ones are skipped, and a read
	 * error leaves the default window icon.
	 */
	private void setWindowIcons(JFrame targetFrame)
	{
		try
		{
			List<Image> icons = new ArrayList<>();
			for (String resourceName : List.of("logo16.png", "logo32.png", "logo64.png", "logo128.png"))
			{
				BufferedImage image = loadLogo(resourceName);
				if (image != null)
					icons.add(image);
			}
			if (!icons.isEmpty())
				targetFrame.setIconImages(icons);
		}
		catch (IOException ignored)
		{
		}
	}

	/**
	 * A classpath resource wins; otherwise the payload root, the editor's app folder, the
	 * installer's own folder and its payload, and finally .\assets are tried in order. Null when
	 * none exists.
	 */
	private BufferedImage loadLogo(String name) throws IOException
	{
		try (var input = DHubInstallerMain.class.getClassLoader().getResourceAsStream(name))
		{
			if (input != null)
				return ImageIO.read(input);
		}
		for (Path candidate : List.of(
			payloadDir.resolve(name),
			payloadDir.resolve("editor").resolve("DHub").resolve("app").resolve(name),
			resolveAppDir().resolve(name),
			resolveAppDir().resolve("payload").resolve(name),
			Path.of("assets").resolve(name)
		))
		{
			if (Files.isRegularFile(candidate))
				return ImageIO.read(candidate.toFile());
		}
		return null;
	}

	/**
	 * A dhub.payload system property wins if it names a directory. Otherwise payload next to the
	 * installer, payload beside its parent, .\payload and build\installer\payload are tried; with
	 * none present, .\payload is still returned, so later lookups fail with not-found errors.
	 */
	private Path resolvePayloadDir()
	{
		String configured = System.getProperty("dhub.payload", "");
		if (!configured.isBlank() && Files.isDirectory(Path.of(configured)))
			return Path.of(configured).toAbsolutePath();
		// Example: for C:\S\app\setup.jar, appDir is C:\S\app, so C:\S\app\payload and then
		// C:\S\payload are tried.
		Path appDir = resolveAppDir();
		for (Path candidate : List.of(
			appDir.resolve("payload"),
			appDir.getParent() == null ? appDir : appDir.getParent().resolve("payload"),
			Path.of("payload"),
			Path.of("build", "installer", "payload")
		))
		{
			if (Files.isDirectory(candidate))
				return candidate.toAbsolutePath();
		}
		return Path.of("payload").toAbsolutePath();
	}

	/**
	 * Returns the folder of the running jar, or the classes folder itself when the code runs
	 * unpacked; a URI error falls back to the working directory.
	 */
	private Path resolveAppDir()
	{
		try
		{
			Path codeLocation = Path.of(DHubInstallerMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			// A jar is a regular file, so its parent folder is used.
			if (Files.isRegularFile(codeLocation))
				return codeLocation.getParent();
			return codeLocation;
		}
		catch (URISyntaxException e)
		{
			return Path.of(".").toAbsolutePath();
		}
	}

	/**
	 * Looks up the key, then product.version, then a built-in default, so every label and registry
	 * entry gets some version.
	 */
	private String getVersionProperty(String key)
	{
		return properties.getProperty(key, properties.getProperty("product.version", "26.01"));
	}

	/**
	 * Uses ProgramFiles\DHub, or the user's local app data folder when ProgramFiles is unset.
	 */
	private Path defaultInstallDir()
	{
		if (editorScope)
			return EditorInstaller.defaultInstallDir();
		String programFiles = System.getenv("ProgramFiles");
		if (programFiles != null && !programFiles.isBlank())
			return Path.of(programFiles, "DHub");
		return Path.of(System.getProperty("user.home"), "AppData", "Local", "DHub");
	}

	/**
	 * The chooser opens at the current field text and writes back an absolute directory path only
	 * when the user approves.
	 */
	private void chooseDirectory(JTextField targetField)
	{
		JFileChooser chooser = new JFileChooser(targetField.getText());
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
			targetField.setText(chooser.getSelectedFile().getAbsolutePath());
	}

	/**
	 * Wraps content in a bordered, titled section and adds it one row below the previous section
	 * on the shared constraints.
	 */
	private JPanel addTitledSection(JPanel center, GridBagConstraints gbc, String title, JPanel content)
	{
		JPanel section = new JPanel(new BorderLayout(8, 8));
		section.setBackground(PANEL_BG);
		section.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(BORDER_COLOR),
			BorderFactory.createEmptyBorder(10, 10, 10, 10)
		));
		JLabel label = createLabel(title);
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		section.add(label, BorderLayout.NORTH);
		section.add(content, BorderLayout.CENTER);
		gbc.gridx = 0;
		// gridy starts at RELATIVE (-1), so the first section lands in row 0 and each later call
		// moves down one row.
		gbc.gridy++;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		center.add(section, gbc);
		return section;
	}

	private JPanel createPanel(LayoutManager layout)
	{
		JPanel panel = new JPanel(layout);
		panel.setBackground(PANEL_BG);
		return panel;
	}

	/**
	 * Every panel gets fresh constraints with 4-pixel insets, west anchoring and horizontal fill.
	 */
	private GridBagConstraints createConstraints()
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		return gbc;
	}

	/**
	 * Overwrites position, span and weight before each add, so values from the previous cell never
	 * leak; GridBagLayout copies the constraints when a component is added.
	 */
	private void addToGrid(JPanel panel, GridBagConstraints gbc, Component component, int x, int y, int width, int height, double weightX)
	{
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = width;
		gbc.gridheight = height;
		gbc.weightx = weightX;
		panel.add(component, gbc);
	}

	private JLabel createLabel(String text)
	{
		JLabel label = new JLabel(text);
		label.setForeground(TEXT_COLOR);
		label.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		return label;
	}

	/**
	 * Example: for Editor with editor.version 1.2, the label reads "Editor  1.2" in the muted
	 * color.
	 */
	private JLabel createVersionLabel(String name, String propertyKey)
	{
		JLabel label = createLabel(name + "  " + getVersionProperty(propertyKey));
		label.setForeground(MUTED_TEXT_COLOR);
		return label;
	}

	private JTextField createTextField(String value)
	{
		JTextField field = new JTextField(value);
		field.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		field.setForeground(TEXT_COLOR);
		field.setCaretColor(TEXT_COLOR);
		field.setBackground(new Color(5, 6, 8));
		field.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(BORDER_COLOR),
			BorderFactory.createEmptyBorder(5, 8, 5, 8)
		));
		return field;
	}

	private JCheckBox createCheckBox(String text, boolean selected)
	{
		JCheckBox checkBox = new JCheckBox(text, selected);
		checkBox.setForeground(TEXT_COLOR);
		checkBox.setBackground(PANEL_BG);
		checkBox.setFocusPainted(false);
		checkBox.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		return checkBox;
	}

	private JRadioButton createRadioButton(String text)
	{
		JRadioButton radioButton = new JRadioButton(text);
		radioButton.setForeground(TEXT_COLOR);
		radioButton.setBackground(PANEL_BG);
		radioButton.setFocusPainted(false);
		radioButton.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		return radioButton;
	}

	/**
	 * Replaces the look-and-feel arrow button and value background so the dark theme holds whether
	 * the box is enabled or disabled.
	 */
	private JComboBox<String> createComboBox(String... values)
	{
		JComboBox<String> comboBox = new JComboBox<>(values);
		comboBox.setForeground(TEXT_COLOR);
		comboBox.setBackground(new Color(5, 6, 8));
		comboBox.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		comboBox.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
		comboBox.setFocusable(false);
		comboBox.setOpaque(true);
		// BasicComboBoxUI paints the parts that these overrides set, instead of the platform's own
		// styling.
		comboBox.setUI(new BasicComboBoxUI()
		{
			@Override
			protected JButton createArrowButton()
			{
				JButton button = new JButton("v");
				button.setUI(new BasicButtonUI());
				button.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
				button.setForeground(TEXT_COLOR);
				button.setBackground(new Color(7, 8, 9));
				button.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, BORDER_COLOR));
				button.setFocusable(false);
				button.setOpaque(true);
				return button;
			}

			@Override
			public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus)
			{
				g.setColor(this.comboBox.isEnabled() ? new Color(5, 6, 8) : new Color(18, 19, 21));
				g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
			}
		});
		comboBox.setRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean cellHasFocus)
			{
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, false);
				label.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
				label.setOpaque(true);
				label.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
				boolean enabled = comboBox.isEnabled();
				label.setForeground(enabled ? TEXT_COLOR : MUTED_TEXT_COLOR);
				// index < 0 is the closed box's current value, which follows the enabled state;
				// open list rows are highlighted only when selected and enabled.
				if (index < 0)
				{
					label.setForeground(enabled ? TEXT_COLOR : MUTED_TEXT_COLOR);
					label.setBackground(enabled ? new Color(5, 6, 8) : new Color(18, 19, 21));
				}
				else if (selected && enabled)
					label.setBackground(new Color(47, 55, 66));
				else
					label.setBackground(new Color(5, 6, 8));
				return label;
			}
		});
		return comboBox;
	}

	/**
	 * BasicButtonUI paints the background and border as set here. The listener on "enabled"
	 * switches to muted colors while the button is disabled.
	 */
	private JButton createButton(String text)
	{
		JButton button = new JButton(text);
		button.setUI(new BasicButtonUI());
		button.setForeground(TEXT_COLOR);
		button.setBackground(new Color(7, 8, 9));
		button.setOpaque(true);
		button.setContentAreaFilled(true);
		button.setBorderPainted(true);
		button.setFocusPainted(false);
		button.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		button.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(BORDER_COLOR),
			BorderFactory.createEmptyBorder(5, 16, 5, 16)
		));
		// The colors follow every change of the enabled state, including those made by
		// setEnabledRecursive.
		button.addPropertyChangeListener("enabled", event ->
		{
			button.setForeground(button.isEnabled() ? TEXT_COLOR : MUTED_TEXT_COLOR);
			button.setBackground(button.isEnabled() ? new Color(7, 8, 9) : new Color(18, 19, 20));
		});
		return button;
	}

	/**
	 * Any thread may call this: the append runs later on the event thread and moves the caret to
	 * the end so the view scrolls. Messages are dropped while logArea is null.
	 */
	private void log(String message)
	{
		if (logArea == null)
			return;
		SwingUtilities.invokeLater(() ->
		{
			logArea.append(message + System.lineSeparator());
			logArea.setCaretPosition(logArea.getDocument().getLength());
		});
	}

	/**
	 * For embedding a path in a single-quoted PowerShell string, where a quote is written twice:
	 * C:\it's becomes C:\it''s.
	 */
	private String quotePath(Path path)
	{
		return escapeSingleQuotes(path.toString());
	}

	static String escapeSingleQuotes(String value)
	{
		return value.replace("'", "''");
	}

	/**
	 * Follows getCause down to the deepest exception and returns its message, which can be null.
	 */
	private String rootMessage(Throwable ex)
	{
		Throwable current = ex;
		while (current.getCause() != null)
			current = current.getCause();
		return current.getMessage();
	}

	/**
	 * An immutable snapshot of the form, taken on the event thread and read by the worker thread.
	 */
	private static final class InstallOptions
	{
		private final Path installDir;
		private final boolean editor;
		private final boolean service;
		private final boolean serviceManager;
		private final boolean registerDhp;
		private final boolean shortcuts;
		private final boolean startService;
		private final String startupType;
		private final String host;
		private final String port;

		private InstallOptions(Path installDir, boolean editor, boolean service, boolean serviceManager, boolean registerDhp, boolean shortcuts, boolean startService, String startupType, String host, String port)
		{
			this.installDir = installDir;
			this.editor = editor;
			this.service = service;
			this.serviceManager = serviceManager;
			this.registerDhp = registerDhp;
			this.shortcuts = shortcuts;
			this.startService = startService;
			this.startupType = startupType;
			this.host = host;
			this.port = port;
		}
	}

	/**
	 * A null installPath means no directory was found; isInstalled is true when either a directory
	 * or the service was found.
	 */
	private static final class ExistingInstall
	{
		private final Path installPath;
		private final boolean serviceFound;

		private ExistingInstall(Path installPath, boolean serviceFound)
		{
			this.installPath = installPath;
			this.serviceFound = serviceFound;
		}

		private static ExistingInstall empty()
		{
			return new ExistingInstall(null, false);
		}

		private boolean isInstalled()
		{
			return installPath != null || serviceFound;
		}
	}

	/**
	 * The exit code and the combined output text of a captured command.
	 */
	private static final class CommandResult
	{
		private final int exitCode;
		private final String output;

		private CommandResult(int exitCode, String output)
		{
			this.exitCode = exitCode;
			this.output = output;
		}
	}
}
