// Stand-in for the host API class javax.baja.ui.treetable.TreeTableNode: a node of a tree table,
// with its parent and children, shown expanded or not.
package javax.baja.ui.treetable;

public abstract class TreeTableNode
{
  private final TreeTableNode parentNode;
  private boolean expanded;

  /** A root node of the model. */
  protected TreeTableNode(TreeTableModel model) { parentNode = null; }

  protected TreeTableNode(TreeTableNode parent) { parentNode = parent; }

  public TreeTableNode getParent() { return parentNode; }

  /** 0 for a root, 1 for its children and so on. */
  public int getDepth() { return parentNode == null ? 0 : parentNode.getDepth() + 1; }

  public boolean hasChildren() { return getChildCount() > 0; }

  public abstract int getChildCount();

  public abstract TreeTableNode getChild(int index);

  boolean isExpanded() { return expanded; }

  void setExpanded(boolean expanded) { this.expanded = expanded; }
}
