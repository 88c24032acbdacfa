/*
 * Starts the desktop service manager window on the libGDX LWJGL3 backend, then hands control to
 * ServiceManagerApp. The window is configured as 1160x720 windowed, starts maximized and uses
 * vsync. The window icon is looked up under the project root, found by walking upward from the
 * working directory to the first folder that holds settings.gradle.
 */
package de.elroren.dhub2.servicemanager;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import java.io.File;

public final class DHubServiceManagerLauncher {

  private DHubServiceManagerLauncher() {
  }

  public static void main(String[] args) {
    Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
    config.setTitle("DHub Service Manager");
    config.setWindowedMode(1160, 720);
    config.setMaximized(true);
    config.useVsync(true);
    applyWindowIcon(config);
    new Lwjgl3Application(new ServiceManagerApp(), config);
  }

  /**
   * The icon is set only when the file exists, so a missing logo leaves the backend's default
   * icon.
   */
  private static void applyWindowIcon(Lwjgl3ApplicationConfiguration config) {
    File root = findProjectRoot();
    File logo = new File(root, "lwjgl3/icons/logo.png");
    if (logo.isFile()) {
      config.setWindowIcon(Files.FileType.Absolute, logo.getAbsolutePath());
    }
  }

  /**
   * Example: with user.dir set to /a/b/lwjgl3 and settings.gradle in /a/b, the loop checks
   * /a/b/lwjgl3 and then returns /a/b. If no ancestor matches, it falls back to the absolute
   * current directory.
   */
  private static File findProjectRoot() {
    File current = new File(System.getProperty("user.dir", ".")).getAbsoluteFile();
    while (current != null) {
      if (new File(current, "settings.gradle").isFile()) {
        return current;
      }
      current = current.getParentFile();
    }
    return new File(".").getAbsoluteFile();
  }
}
