/*
 * Stores an optional project path from the command line with Workspace before the application
 * exists. It then opens a maximized, vsync'd window that runs DHubApp until it closes.
 */
package de.elroren.dhub2.lwjgl3;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import de.elroren.dhub2.DHubApp;
import de.elroren.dhub2.Workspace;

/** Starts the editor; a .dhp project given as the first argument is opened. */
public final class Lwjgl3Launcher {

  private Lwjgl3Launcher() {
  }

  public static void main(String[] args) {
    if (args.length > 0) {
      Workspace.setStartupProject(args[0]);
    }
    Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
    config.setTitle("DHub");
    config.setWindowedMode(1280, 720);
    config.setMaximized(true);
    config.useVsync(true);
    new Lwjgl3Application(new DHubApp(), config);
  }
}
