package de.elroren.dhub2;

/** The editor's input processor: an InputRouter on the workspace. */
public class WorkspaceInputProcessor extends InputRouter {
    /**
     * Adds nothing to InputRouter; it only passes the workspace on.
     */
    public WorkspaceInputProcessor(Workspace workspace) {
        super(workspace);
    }
}
