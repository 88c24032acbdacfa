/*
 * Works out where a per-user editor install lives, records it and builds the script that removes
 * it. defaultInstallDir and pointerManifest both resolve under the folder localAppData returns.
 * writeInstallManifest writes the same three-key properties text into the install folder and to
 * the pointer file. findInstallDir later reads only the pointer. createUninstallScript returns
 * PowerShell source as a string; it has no effect until something runs it.
 */
package de.elroren.dhub2.installer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

// Per-user install of the editor: the current user's registry hive, program folder, manifest and an uninstall script that needs no elevation.
final class EditorInstaller
{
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
		// No pointer file means no per-user install was recorded.
		if (!Files.isRegularFile(pointer))
			return null;
		Properties props = new Properties();
		try (InputStream input = Files.newInputStream(pointer))
		{
			props.load(input);
		}
		catch (IOException ignored)
		{
			// An unreadable pointer counts the same as none, so callers see null rather than an
			// exception.
			return null;
		}
		String installDir = props.getProperty("installDir", "");
		// A blank entry and a folder deleted by hand both give null, so a path is returned only
		// while it still exists.
		if (installDir.isBlank() || !Files.isDirectory(Path.of(installDir)))
			return null;
		return Path.of(installDir);
	}

	static void prepareInstallDir(Path installDir) throws IOException
	{
		// createDirectories also succeeds when the folder already exists, so installing over an
		// old folder does not fail.
		Files.createDirectories(installDir);
	}

	static void writeInstallManifest(Path installDir, String version) throws IOException
	{
		// The path is made absolute first, so the pointer stays valid whatever the working
		// directory was at install time.
		String manifest = "installDir=" + DHubInstallerMain.escapeManifestValue(installDir.toAbsolutePath().toString()) + '\n'
			+ "version=" + DHubInstallerMain.escapeManifestValue(version) + '\n'
			+ "editor=true\n";
		for (Path file : List.of(installDir.resolve("install.properties"), pointerManifest()))
		{
			// On a first install the pointer's parent folder may not exist yet.
			Files.createDirectories(file.getParent());
			// writeString replaces an existing file, so a reinstall overwrites the old record in
			// both places.
			Files.writeString(file, manifest, StandardCharsets.UTF_8);
		}
	}

	// Removes shortcuts, the per-user associations and uninstall key, the manifest, then the install folder itself; runs without elevation.
	static String createUninstallScript(Path installDir)
	{
		StringBuilder script = new StringBuilder();
		// With Continue, a failed step does not stop the script, so later removals still run. Each
		// Remove-Item also silences its own error for items that are already gone.
		script.append("$ErrorActionPreference='Continue'\r\n");
		// The path sits inside a single-quoted PowerShell literal, so it goes through
		// escapeSingleQuotes.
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
		// rmdir without /s removes a directory link itself but refuses a non-empty real folder.
		// This step runs before Runtime and Editor are deleted recursively, so the recursive
		// removals never meet the link.
		script.append("if (Test-Path -LiteralPath $runtimeLink) { cmd.exe /c rmdir \"$runtimeLink\" }\r\n");
		script.append("Remove-Item -LiteralPath (Join-Path $installDir 'Runtime') -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		script.append("Remove-Item -LiteralPath (Join-Path $installDir 'Editor') -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		script.append("Remove-Item -LiteralPath $installDir -Recurse -Force -ErrorAction SilentlyContinue\r\n");
		DHubInstallerMain.appendShellRefresh(script);
		script.append("Write-Host 'DHub Editor uninstalled.'\r\n");
		// Reports success even when some removals failed quietly.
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
}
