// Stand-in for the host API interface javax.baja.ui.CommandArtifact: what running a command leaves
// for undo and redo.
package javax.baja.ui;

public interface CommandArtifact
{
}
