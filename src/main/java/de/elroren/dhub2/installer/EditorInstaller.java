package de.elroren.dhub2.installer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

// Per-user install of the editor: the current user's registry hive, program folder, manifest and an uninstall script that needs no elevation.
final class EditorInstaller
{
	private static final String UNINSTALL_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\DHub Editor";
	private static final String CLASSES_KEY = "HKCU\\Software\\Classes";

	private EditorInstaller()
	{
	}

	static Path defaultInstallDir()
	{
		return localAppData().resolve("Programs").resolve("DHub");
	}

	// The install root recorded by the per-user manifest, or null once it or its folder is gone.
	static Path findInstallDir()
	{
		Path pointer = pointerManifest();
		if (!Files.isRegularFile(pointer))
			return null;
		Properties props = new Properties();
		try (InputStream input = Files.newInputStream(pointer))
		{
			props.load(input);
		}
		catch (IOException ignored)
		{
			return null;
		}
		String installDir = props.getProperty("installDir", "");
		if (installDir.isBlank() || !Files.isDirectory(Path.of(installDir)))
			return null;
		return Path.of(installDir);
	}

	static void prepareInstallDir(Path installDir) throws IOException
	{
		Files.createDirectories(installDir);
	}

	static void writeInstallManifest(Path installDir, String version) throws IOException
	{
		String manifest = "installDir=" + DHubInstallerMain.escapeManifestValue(installDir.toAbsolutePath().toString()) + '\n'
			+ "version=" + DHubInstallerMain.escapeManifestValue(version) + '\n'
			+ "editor=true\n";
		for (Path file : List.of(installDir.resolve("install.properties"), pointerManifest()))
		{
			Files.createDirectories(file.getParent());
			Files.writeString(file, manifest, StandardCharsets.UTF_8);
		}
	}

	static void registerFileAssociation(Path exe) throws IOException, InterruptedException
	{
		String exePath = exe.toAbsolutePath().toString();
		reg("add", CLASSES_KEY + "\\.dhp", "/ve", "/d", "DHub.Project", "/f");
		reg("add", CLASSES_KEY + "\\.dhp", "/v", "Content Type", "/d", "application/x-dhub-project", "/f");
		reg("add", CLASSES_KEY + "\\.dhp", "/v", "PerceivedType", "/d", "document", "/f");
		reg("add", CLASSES_KEY + "\\DHub.Project", "/ve", "/d", "DHub Project", "/f");
		reg("add", CLASSES_KEY + "\\DHub.Project", "/v", "FriendlyTypeName", "/d", "DHub Project", "/f");
		reg("add", CLASSES_KEY + "\\DHub.Project\\DefaultIcon", "/ve", "/d", "\"" + exePath + "\",0", "/f");
		reg("add", CLASSES_KEY + "\\DHub.Project\\shell\\open\\command", "/ve", "/d", "\"" + exePath + "\" \"%1\"", "/f");
	}

	static void registerUninstallEntry(Path installDir, String version) throws IOException, InterruptedException
	{
		String uninstall = "\"" + installDir.resolve("uninstall-editor.cmd") + "\"";
		reg("add", UNINSTALL_KEY, "/v", "DisplayName", "/d", "DHub Editor", "/f");
		reg("add", UNINSTALL_KEY, "/v", "DisplayVersion", "/d", version, "/f");
		reg("add", UNINSTALL_KEY, "/v", "InstallLocation", "/d", installDir.toString(), "/f");
		reg("add", UNINSTALL_KEY, "/v", "UninstallString", "/d", uninstall, "/f");
		reg("add", UNINSTALL_KEY, "/v", "QuietUninstallString", "/d", uninstall, "/f");
		reg("add", UNINSTALL_KEY, "/v", "DisplayIcon", "/d", installDir.resolve("Editor").resolve("DHub.exe") + ",0", "/f");
		reg("add", UNINSTALL_KEY, "/v", "NoModify", "/t", "REG_DWORD", "/d", "1", "/f");
		reg("add", UNINSTALL_KEY, "/v", "NoRepair", "/t", "REG_DWORD", "/d", "1", "/f");
	}

	// Removes shortcuts, the per-user associations and uninstall key, the manifest, then the install folder itself; runs without elevation.
	static String createUninstallScript(Path installDir)
	{
		StringBuilder script = new StringBuilder();
		script.append("$ErrorActionPreference='Continue'\r\n");
		script.append("$installDir = '").append(DHubInstallerMain.escapeSingleQuotes(installDir.toString())).append("'\r\n");
		script.append("Write-Host 'Uninstalling DHub Editor...'\r\n");
		script.append("Remove-Item -LiteralPath \"$env:APPDATA\\Microsoft\\Windows\\Start Menu\\Programs\\DHub Editor.lnk\" -Force -ErrorAction SilentlyContinue\r\n");
		script.append("Remove-Item -LiteralPath (Join-Path ([Environment]::GetFolderPath('Desktop')) 'DHub Editor.lnk') -Force -ErrorAction SilentlyContinue\r\n");
		script.append("Remove-Item -LiteralPath 'HKCU:\\Software\\Classes\\.dhp' -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		script.append("Remove-Item -LiteralPath 'HKCU:\\Software\\Classes\\DHub.Project' -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		script.append("Remove-Item -LiteralPath 'HKCU:\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\FileExts\\.dhp' -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		script.append("Remove-Item -LiteralPath 'HKCU:\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\DHub Editor' -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		script.append("Remove-Item -LiteralPath '").append(DHubInstallerMain.escapeSingleQuotes(pointerManifest().toString())).append("' -Force -ErrorAction SilentlyContinue\r\n");
		script.append("$runtimeLink = Join-Path $installDir 'Editor\\runtime'\r\n");
		script.append("if (Test-Path -LiteralPath $runtimeLink) { cmd.exe /c rmdir \"$runtimeLink\" }\r\n");
		script.append("Remove-Item -LiteralPath (Join-Path $installDir 'Runtime') -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		script.append("Remove-Item -LiteralPath (Join-Path $installDir 'Editor') -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		script.append("Remove-Item -LiteralPath $installDir -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		DHubInstallerMain.appendShellRefresh(script);
		script.append("Write-Host 'DHub Editor uninstalled.'\r\n");
		script.append("exit 0\r\n");
		return script.toString();
	}

	private static Path localAppData()
	{
		String localAppData = System.getenv("LOCALAPPDATA");
		if (localAppData != null && !localAppData.isBlank())
			return Path.of(localAppData);
		return Path.of(System.getProperty("user.home"), "AppData", "Local");
	}

	// Kept apart from %LOCALAPPDATA%\DHub\install.properties, which a machine-wide setup reads as its own.
	private static Path pointerManifest()
	{
		return localAppData().resolve("DHub").resolve("editor-install.properties");
	}

	private static void reg(String... arguments) throws IOException, InterruptedException
	{
		List<String> command = new ArrayList<>();
		command.add("reg.exe");
		command.addAll(List.of(arguments));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		int exitCode = process.waitFor();
		if (exitCode != 0)
			throw new IOException("Command failed with exit code " + exitCode + ": " + String.join(" ", command) + " " + output.trim());
	}
}
