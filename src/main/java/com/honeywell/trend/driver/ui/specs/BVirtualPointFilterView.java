/*
 * Provides a Workbench view for a Trend device that shows its filterable parameter specs as a tree
 * and lets the user switch individual parameters on or off. Loading the view checks for a fox
 * proxy session, builds the tree table and fetches the module families over RPC as root nodes.
 * Each node fetches its own children by RPC the first time the table asks about them, giving a
 * chain of family, module type, parameter, structured parameter family and structured type nodes.
 * Clicking a parameter's checkbox flips it, recomputes every ancestor's state and marks the root
 * family as modified. Saving walks each modified root, builds one VirtualPointFilter per parameter
 * and sends the list back over RPC.
 */
package com.honeywell.trend.driver.ui.specs;

import com.honeywell.trend.driver.comm.support.InvalidOperationException;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.virtual.FilterParamPathElement;
import com.honeywell.trend.driver.core.virtual.VirtualPointFilter;
import com.honeywell.trend.driver.specs.tsom.TsomDataType;
import com.tridium.ui.theme.CheckBoxTheme;
import com.tridium.ui.theme.Theme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.baja.fox.BFoxProxySession;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.treetable.BTreeTable;
import javax.baja.ui.treetable.TreeTableCellRenderer;
import javax.baja.ui.treetable.TreeTableController;
import javax.baja.ui.treetable.TreeTableModel;
import javax.baja.ui.treetable.TreeTableNode;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.view.BWbComponentView;

/**
 * The agent annotation registers this view on TrendN4:TrendDevice components, so Workbench offers
 * it when such a device is selected.
 */
@NiagaraType(agent = @AgentOn(types = "TrendN4:TrendDevice"))
public class BVirtualPointFilterView extends BWbComponentView
{

  ///////////////////////////////////////////////////////////////////////////
  // Nested classes
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Custom tree table model to support display of module specs in the tree table.
   */
  private static class Model extends TreeTableModel
  {

    /**
     * Adds the given root to this tree model.
     */
    public void addRoot(RootModuleFamilyNode newRoot)
    {
      // Roots keep the order in which the family specs were returned, and every addition is
      // followed by a table refresh so the new row appears at once.
      roots.add(newRoot);
      updateTreeTable(true);
    }

    /**
     * Returns the number of roots of this tree.
     */
    public int getRootCount()
    {
      return roots.size();
    }

    /**
     * Returns the root node at the given index.
     */
    public TreeTableNode getRoot(int i)
    {
      // Valid indices run from zero to one less than getRootCount(); the ArrayList throws for
      // anything outside that range.
      return roots.get(i);
    }

    /**
     * Returns the number of columns in the table.
     */
    public int getColumnCount()
    {
      // A fixed count that has to agree with the column constants below, since rows and renderers
      // look columns up by these indices.
      return TOTAL_COLUMN_COUNT;
    }

    /**
     * Returns the name of a column.
     */
    public String getColumnName(int column)
    {
      // Headers come from the lexicon, and any index outside the four known columns is shown as
      // "?".
      switch (column)
      {
        case COLUMN_NAME:
          return lexicon.get("VirtualPointFilterView.columnName");
        case COLUMN_IDENTIFIER:
          return lexicon.get("VirtualPointFilterView.columnIdentifier");
        case COLUMN_ENABLED:
          return lexicon.get("VirtualPointFilterView.columnEnabled");
        case COLUMN_DESCRIPTION:
          return lexicon.get("VirtualPointFilterView.columnDescription");
        default:
          return "?";
      }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////

    private final ArrayList<RootModuleFamilyNode> roots = new ArrayList<>();

    /**
     * These indices are shared by the model, SpecNode.getValueAt, the controller and the renderer.
     * TOTAL_COLUMN_COUNT has to stay one more than the last index.
     */
    public static final int COLUMN_NAME = 0;
    public static final int COLUMN_IDENTIFIER = 1;
    public static final int COLUMN_ENABLED = 2;
    public static final int COLUMN_DESCRIPTION = 3;
    public static final int TOTAL_COLUMN_COUNT = 4;
  }

  /**
   * Custom controller to support detecting checkbox events.
   */
  private class Controller extends TreeTableController
  {

    /**
     * Overridden to support checking the checkbox.
     */
    public void cellPressed(BMouseEvent event, int row, int col)
    {
      // The default handling runs first, so normal row selection and expansion still happen before
      // the checkbox hit test.
      super.cellPressed(event, row, col);

      // Only presses in the enabled column can toggle anything; every other column keeps just the
      // default behaviour.
      if (col != Model.COLUMN_ENABLED)
        return;

      BTable table = getTable();
      SpecItemCellRenderer renderer = (SpecItemCellRenderer)getCellRenderer();
      // The cast holds because every node this view creates extends SpecNode.
      SpecNode node = (SpecNode)getTreeTableModel().rowToNode(row);

      // Only ParameterNode returns true, so presses on family and type rows never change state
      // directly.
      if (!node.canToggle())
        return;

      // Event coordinates are relative to the visible area, while getCellBounds works in table
      // content coordinates, so the scroll offsets are added first. The horizontal offset is taken
      // as pixels and the vertical one as a row count. For example, a vertical position of 3 with
      // a cell height of 20 adds 60 to y.
      double x = event.getX();
      double y = event.getY();
      if (table.getHscrollBar().isVisible())
        x += table.getHscrollBar().getPosition();
      if (table.getVscrollBar().isVisible())
        y += table.getVscrollBar().getPosition() * renderer.getCellHeight();

      RectGeom cellBounds = getTable().getCellBounds(row, col);
      // The hit area comes from the same method the painter's padding is based on, so clicks line
      // up with the drawn box.
      RectGeom checkboxBounds = renderer.getCheckBoxGeom(cellBounds);

      // If the click was on the checkbox, then toggle the icon and update the node
      if (checkboxBounds.contains(x, y))
      {
        // toggle() flips the parameter and recomputes its ancestors. setModified() makes the view
        // dirty so Save is enabled, and the repaint shows the new checkbox and any ancestor rows
        // whose grey background changed.
        node.toggle();
        BVirtualPointFilterView.this.setModified();
        getTreeTable().repaint();
      }
    }
  }

  /**
   * Custom renderer for the enabled/disabled cell.
   */
  private static class SpecItemCellRenderer extends TreeTableCellRenderer
  {

    /**
     * One checkbox is shared by every cell. It is enabled once here, and only its size and
     * selection are changed on each paint.
     */
    public SpecItemCellRenderer()
    {
      checkBox.setEnabled(true);
    }

    /////////////////////////////////////////////////////////////////////////
    // Rendering methods
    /////////////////////////////////////////////////////////////////////////

    /**
     * Returns the geometry occupied by the checkbox within the cell described by
     * the given geometry.
     */
    public RectGeom getCheckBoxGeom(RectGeom cellGeom)
    {
      // The box sits CHECKBOX_LEFT_PADDING pixels from the cell's left edge and is centred
      // vertically. For a cell at y=40 with height 20 and a theme size of 12, the box spans y=44
      // to 56.
      int size = theme.getCheckBoxSize();

      return new RectGeom(
        cellGeom.x + CHECKBOX_LEFT_PADDING,
        cellGeom.y + (cellGeom.height - size) / 2,
        size,
        size);
    }

    @Override
    public void paintCell(Graphics g, TableCellRenderer.Cell cell)
    {
      // Only the enabled column is painted here; every other column falls through to the default
      // tree-table rendering.
      if (cell.column == Model.COLUMN_ENABLED)
      {
        // Paint the background
        paintCellBackground(g, cell);

        // Configure this cell's checkbox for painting (and paint it)
        SpecNode node = (SpecNode)getTreeTableModel().rowToNode(cell.row);
        // Rows that cannot be toggled still get the background and the separator line, but no
        // checkbox.
        if (node.canToggle())
        {
          // Size and selection are set again before every paint because the single shared checkbox
          // still holds whatever the previous row used.
          checkBox.setSize(cell.width, cell.height);
          checkBox.setSelected(node.isEnabled());

          // push/pop restores the graphics state even if theme painting throws, so the translation
          // cannot shift cells painted later. The horizontal shift matches CHECKBOX_LEFT_PADDING
          // used for hit testing.
          g.push();
          try
          {
            g.translate(CHECKBOX_LEFT_PADDING, 0);
            theme.paintBackground(g, checkBox);
          }
          finally
          {
            g.pop();
          }
        }

        // Paint the vertical line that separates this cell from the next
        paintVerticalLine(g, cell);
      }
      else
      {
        super.paintCell(g, cell);
      }
    }

    @Override
    public BBrush getBackground(TableCellRenderer.Cell cell)
    {
      // This is consulted per cell, so a disabled node greys its whole row. Family and type rows
      // turn grey through propagation once none of their children is enabled.
      SpecNode node = (SpecNode)getTreeTableModel().rowToNode(cell.row);

      if (!node.isEnabled())
      {
        return BBrush.makeSolid(BColor.lightGrey);
      }

      return super.getBackground(cell);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////

    /** The amount of padding to apply to the left of the checkbox (in pixels). */
    private static final double CHECKBOX_LEFT_PADDING = 5.0;

    /** The checkbox to use when rendering cells. */
    private final BCheckBox checkBox = new BCheckBox();

    /** The theme to use when painting the checkbox. */
    private final CheckBoxTheme theme = Theme.checkBox();
  }

  /**
   * Base class for node types within the spec tree.
   */
  private abstract class SpecNode extends TreeTableNode
  {
    /**
     * Constructor for root module nodes.
     */
    protected SpecNode(String name, String identifier, boolean enabled, String description)
    {
      // Attaching to the view's model requires the model field to be set first, which is why
      // buildWidgets runs before any root is created. For a root, the full identifier is just its
      // own identifier.
      super(model);
      this.name = name;
      this.identifier = identifier;
      fullIdentifier = identifier;
      this.enabled = enabled;
      this.description = description;
    }

    /**
     * Constructor for nodes other than root module.
     */
    protected SpecNode(SpecNode parent, String name, String identifier, String fullIdentifier, boolean enabled, String description)
    {
      // Child nodes get their parent from the caller, and their full identifier is supplied
      // ready-made by the parent's makeFullIdentifier.
      super(parent);
      this.name = name;
      this.identifier = identifier;
      this.fullIdentifier = fullIdentifier;
      this.enabled = enabled;
      this.description = description;
    }

    /////////////////////////////////////////////////////////////////////////
    // Public methods
    /////////////////////////////////////////////////////////////////////////

    /**
     * Called to determine if this node represents a toggle-able item.
     */
    public abstract boolean canToggle();

    /**
     * Toggles the state of this node.
     *
     * @throws InvalidOperationException If there is a problem toggling this node.
     */
    public void toggle()
    {
      // The controller checks canToggle() before calling this, so the exception only fires if some
      // other caller tries to toggle a family or type node.
      if (!canToggle())
        throw new InvalidOperationException("Cannot toggle this type of node.");

      // The node's own state changes first, so the ancestor recomputation below already sees the
      // new value.
      setEnabled(!enabled);

      // Since this node toggled successful, then propagate the change to any
      // ancestor nodes.
      propagateEnabled();
    }

    /**
     * Propagates the enabled state of this node upward to update the state of the ancestor
     * nodes.
     */
    protected void propagateEnabled()
    {
      // Each ancestor becomes enabled exactly when at least one of its direct children is, and the
      // walk repeats up to the root. For example, disabling the last enabled parameter of a module
      // type disables that type, and also its root if no sibling type is still enabled. The call
      // goes through parent.propagateEnabled(), so the root's override runs and records the
      // change.
      SpecNode parent = (SpecNode)getParent();

      if (parent != null)
      {
        boolean anyChildEnabled = parent.anyChildrenEnabled();
        parent.setEnabled(anyChildEnabled);
        parent.propagateEnabled();
      }
    }

    /**
     * Returns true if any of this node's children are currently enabled.
     */
    protected boolean anyChildrenEnabled()
    {
      // A node whose children were never loaded counts as having none enabled. Only direct
      // children are checked, because deeper state has already been folded in by earlier
      // propagation.
      return (children != null) && children.stream().anyMatch(x -> x.enabled);
    }

    /**
     * Returns the value of this node in the given column.
     */
    public Object getValueAt(int column)
    {
      // The enabled column returns a Boolean even though the renderer paints that column itself.
      // Unknown columns yield null.
      switch (column)
      {
        case Model.COLUMN_NAME:
          return name;

        case Model.COLUMN_IDENTIFIER:
          return fullIdentifier;

        case Model.COLUMN_ENABLED:
          return enabled;

        case Model.COLUMN_DESCRIPTION:
          return description;

        default:
          return null;
      }
    }

    /////////////////////////////////////////////////////////////////////////
    // Protected methods
    /////////////////////////////////////////////////////////////////////////

    /**
     * Creates a full identifier that includes all parent nodes, using the given identifier
     * for this (terminal node).
     */
    protected String makeFullIdentifier(String terminalNodeIdentifier)
    {
      // Walks from this node up to the root and wraps the result in the identifier of every
      // non-family node, skipping both root and structured parameter families. Type nodes inherit
      // their family's identifier, so parameter "q" under structured type S, itself under module
      // type F, becomes "F(S(q))". A plain parameter "p" under module type F becomes "F(p)".
      String result = terminalNodeIdentifier;
      SpecNode node = this;

      do
      {
        if (!(node instanceof FamilyNode))
          result = node.identifier + '(' + result + ')';
        node = (SpecNode)node.getParent();
      }
      while (node != null);

      return result;
    }

    /**
     * Returns the currently enabled state of this node.
     */
    public boolean isEnabled()
    {
      return enabled;
    }

    /**
     * Sets the enabled state of this node.
     */
    public void setEnabled(boolean value)
    {
      // This only sets the field; it neither propagates to ancestors nor marks anything modified,
      // which is why toggle() handles both.
      enabled = value;
    }

    /**
     * Gets the root module family identifier of the spec referenced by this node.
     */
    protected abstract String getRootModuleFamilyIdentifier();

    /**
     * Returns the root module sub-type of the spec referenced by this node.
     */
    protected int getRootModuleSubType()
    {
      // The search starts at the parent, so it works for any node below a module type node.
      // Calling it on a module type or root node throws, because neither has a module type
      // ancestor. The returned sub-type may be -1.
      TreeTableNode currentNode = getParent();

      while (currentNode != null)
      {
        if (currentNode instanceof ModuleTypeNode)
          return ((ModuleTypeNode)currentNode).subType;
        currentNode = currentNode.getParent();
      }

      throw new IllegalStateException("Expected to find a module type node as a parent.");
    }

    /**
     * Returns true if this node has any children, loading them first if needed.
     */
    @Override
    public boolean hasChildren()
    {
      // Asking whether a node has children can trigger its first RPC load, so merely expanding or
      // drawing a row fetches its child specs.
      ensureChildrenLoaded();
      return (children != null) && !children.isEmpty();
    }

    /**
     * Returns the number of children that this node has.  The {@link #getChild(int)}
     * method will be called for all indices less than this count.
     */
    @Override
    public int getChildCount()
    {
      // Always loads first, so the count already reflects the fetched children; a node whose load
      // failed reports zero.
      ensureChildrenLoaded();
      return children != null ? children.size() : 0;
    }

    /**
     * Gets the child at the given index.  It is only valid to call this method if
     * {@link #hasChildren()} returns <code>true</code> for this node.
     */
    @Override
    public TreeTableNode getChild(int index)
    {
      // Valid only for indices below getChildCount(), which guarantees the list exists and is
      // large enough.
      ensureChildrenLoaded();
      return children.get(index);
    }

    /////////////////////////////////////////////////////////////////////////
    // Protected methods
    /////////////////////////////////////////////////////////////////////////

    /**
     * Ensures that this node's children have been loaded (once and only once).
     */
    protected void ensureChildrenLoaded()
    {
      // The flag is set even when loadChildren caught and logged a failure. Such a node stays
      // empty, or partly filled, and is not fetched again during this view's life.
      if (!childrenLoaded)
      {
        loadChildren();
        childrenLoaded = true;
      }
    }

    /**
     * Loads the children for this node.  This method is called by
     * {@link #ensureChildrenLoaded()}.  Node implementations which support child
     * nodes should override this method to load themselves.
     */
    protected abstract void loadChildren();

    /**
     * Gets the full path to this node's parameter as a list of path elements.
     */
    protected List<FilterParamPathElement> getParameterPath()
    {
      // The initial capacity from getDepth() only sizes the list; the walk below decides its
      // contents.
      ArrayList<FilterParamPathElement> pathElements = new ArrayList<>(getDepth());
      // -1 means no structured type sub-type has been seen since the last family element was
      // added.
      int currentSubType = -1;
      SpecNode node = this;

      // Iterate upward from this node to the root, accumulating a list of path elements
      // for the various parameter types and/or parameter families.
      while (node != null)
      {
        // If we're at a parameter, then add a new parameter path element
        if (node instanceof ParameterNode)
        {
          // A parameter contributes a path element holding only its identifier.
          String paramId = ((ParameterNode)node).identifier;
          pathElements.add(new FilterParamPathElement(paramId));
        }

        // Otherwise, if we're at a structured parameter family, then add a new parameter
        // path element for the family using any sub-type we may have found.
        else if (node instanceof StructuredParameterFamilyNode)
        {
          StructuredParameterFamilyNode familyNode = ((StructuredParameterFamilyNode)node);
          // The sub-type recorded from the type node just below this family is attached to the
          // family's element, then reset so it does not leak to an outer family. When the walk
          // starts at a family node itself, its element carries -1.
          pathElements.add(new FilterParamPathElement(familyNode.identifier, currentSubType));
          currentSubType = -1;
        }

        // Otherwise, if we're at a structured parameter sub(type), then record the sub-type
        else if (node instanceof StructuredParameterTypeNode)
        {
          StructuredParameterTypeNode typeNode = (StructuredParameterTypeNode)node;
          // Only recorded here; it is attached when the walk reaches the structured family
          // directly above.
          currentSubType = typeNode.subType;
        }

        else
          break;
        // The walk stops at the first node of any other kind, which is the module type or the
        // root. Those are not part of the parameter path.
        node = (SpecNode)node.getParent();
      }

      // The first path element is immediately under the root module (but we're assuming
      // the root module is implied by the combination of RPC invocation, i.e. we don't
      // return the root module in these path elements).  Therefore, be sure to reverse
      // our list of path elements!
      Collections.reverse(pathElements);

      // Example: for parameter q under type S with sub-type 2, under family S, under a module
      // type, the walk collects [q, (S,2)], and reversal gives [(S,2), q].
      return pathElements;
    }

    /////////////////////////////////////////////////////////////////////////
    // Fields
    /////////////////////////////////////////////////////////////////////////

    /** The name of this node item, e.g. the descriptive name of the item. */
    protected final String name;

    /** The source identifier of this item, e.g. the actual Java type or field name. */
    protected final String identifier;

    /** The full parameter identifier of this item (i.e. including parent identifiers. */
    protected final String fullIdentifier;

    /**  The description of this item, e.g. some useful information about this item.  */
    protected final String description;

    /** Captures whether this item is enabled or not. */
    protected boolean enabled;

    /** Captures whether this node's children have been loaded yet. */
    protected boolean childrenLoaded;

    /** The list of children contained by this node (if any). */
    protected ArrayList<SpecNode> children;
  }

  /**
   * Abstract base node for module family definitions.
   */
  private abstract class FamilyNode extends SpecNode
  {
    /**
     * Creates a root module node.
     *
     * @param name The name of the item being represented.
     * @param identifier The source identifier of the item being represented.
     * @param enabled Does this item start enabled or disabled?
     */
    protected FamilyNode(String name, String identifier, boolean enabled)
    {
      // Root families have no description, so the description column stays blank for them.
      super(name, identifier, enabled, "");
    }

    /**
     * Creates a family node under a composite type node.
     *
     * @param parent The parent of this node.
     * @param name The name of the item being represented.
     * @param identifier The source identifier of the item being represented.
     * @param enabled Does this item start enabled or disabled?
     */
    protected FamilyNode(CompositeTypeNode parent, String name, String identifier, String fullIdentifier, boolean enabled, String description)
    {
      // Used for structured parameter families, which always sit under a module type or structured
      // type node.
      super(parent, name, identifier, fullIdentifier, enabled, description);
    }

    /**
     * Module families are never explicitly toggled (though they change state based on their children).
     */
    public boolean canToggle()
    {
      // Family state is derived by propagateEnabled from the children, never set from a click.
      return false;
    }

    /**
     * Formats the label for an entry in the given data type family (name and table is from the
     * returned <i>model</i>).
     *
     * @param baseModel The map model of this module type or structured parameter type.
     * @param currentSubtype The sub-type index of the given map model (or <code>-1</code> if not a sub-type).
     * @param specCount The total number of specs of this data type family (which may be 1 even when the sub-type is -1).
     * @return The name to use for the formatted entry in the family.
     */
    protected String formatLabelForChildType(Map<String, Object> baseModel, int currentSubtype, int specCount)
    {
      // The child spec's "name" entry is formatted by choosing a lexicon pattern. With sub-type -1
      // and three specs the "Family.Common" pattern is used; with a single spec the plain name is
      // returned; with sub-type 4 the "Family.SubType" pattern receives the name and 4.
      String baseTypeName = (String)baseModel.get("name");

      // If the current module type is not a sub-typeable module, then we know its name
      // was not formatted already (if needed).
      if (currentSubtype == -1)
      {
        if (specCount > 1)
          return String.format(lexicon.get("VirtualPointFilterView.Family.Common"), baseTypeName);
        else
          return baseTypeName;
      }

      return String.format(lexicon.get("VirtualPointFilterView.Family.SubType"), baseTypeName, currentSubtype);
    }
  }

  /**
   * Represents a root module family node.
   */
  private class RootModuleFamilyNode extends FamilyNode
  {

    /**
     * Creates a root module family node.
     *
     * @param name The name of the item being represented.
     * @param identifier The source identifier of the item being represented.
     * @param enabled Does this item start enabled or disabled?
     */
    public RootModuleFamilyNode(int moduleFamilyIndex, String name, String identifier, boolean enabled)
    {
      // The family index is what the module type RPC uses to select this family.
      super(name, identifier, enabled);

      this.moduleFamilyIndex = moduleFamilyIndex;
    }

    /**
     * Overridden to create all of the module type children of this root node.
     */
    protected void loadChildren()
    {
      // The list is created before the RPC, so children is never null afterwards even when the
      // call fails.
      children = new ArrayList<>();

      try
      {
        // Construct the parameter map for the RPC to get all module types of this family
        Map<String, Object> params = new HashMap<>();
        // Every RPC carries the viewed component's handle as a string, so the station side can
        // find the device.
        params.put("targetHandle", component.getHandle().toString());
        params.put("familyIndex", moduleFamilyIndex);

        // Dispatch to the fox RPC to obtain the module type definition list
        //noinspection unchecked
        List<Map<String, Object>> moduleTypeSpecs = (List<Map<String, Object>>)foxSession.rpc(
          BOrd.make("type:TrendN4:VirtualPointFilterRpc"),
          "getModuleTypesForFamily",
          new Object[] { params })
                .orElse(null);

        // Create the child nodes
        for (Map<String, Object> spec : moduleTypeSpecs)
        {
          // Create a new module type node
          children.add(makeModuleTypeNode(spec, moduleTypeSpecs.size()));
        }
      }
      catch (Exception ex)
      {
        // Any failure here, including an empty RPC result or a spec of the wrong shape, is logged
        // rather than rethrown. The node keeps whatever children were added before the failure.
        logger.log(Level.WARNING, "Failed to load children of root module family.", ex);
      }
    }

    /**
     * Creates a new module type node from the given map model.
     */
    private ModuleTypeNode makeModuleTypeNode(Map<String, Object> spec, int specCount)
    {
      // The spec has to provide Integer "index" and "subType" and a Boolean "enabled"; anything
      // else throws during unboxing or casting and is caught by loadChildren.
      int moduleTypeIndex = (int)spec.get("index");
      int subType = (int)spec.get("subType");
      boolean enabled = (boolean)spec.get("enabled");
      String name = formatLabelForChildType(spec, subType, specCount);
      // The module type node receives this root's identifier, so full identifiers and saved
      // filters name the family rather than the module type.
      return new ModuleTypeNode(this, moduleTypeIndex, name, identifier, subType, enabled);
    }

    @Override
    protected String getRootModuleFamilyIdentifier()
    {
      // Roots end the chain of getRootModuleFamilyIdentifier calls that every lower node delegates
      // upward.
      return identifier;
    }

    /**
     * Sets the modified flag of this node so that we know which nodes to save.
     */
    protected void propagateEnabled()
    {
      // Every toggle anywhere below this root ends its propagation here, so this is where the
      // family is marked for saving. A root has no parent, so the super call does nothing further.
      super.propagateEnabled();
      modified = true;
    }

    /////////////////////////////////////////////////////////////////////////
    // Public methods
    /////////////////////////////////////////////////////////////////////////

    /**
     * Returns a flag indicating if this node is dirty or not.
     */
    public boolean isModified()
    {
      return modified;
    }

    /**
     * Used by the parent view to clear the modified flag.
     */
    public void clearModified()
    {
      modified = false;
    }

    /////////////////////////////////////////////////////////////////////////
    // Fields
    /////////////////////////////////////////////////////////////////////////

    private final int moduleFamilyIndex;
    /**
     * Starts false, so families the user never touched are skipped on save.
     */
    private boolean modified;
  }

  /**
   * Represents a specific module type within a module family.
   */
  private class ModuleTypeNode extends CompositeTypeNode
  {

    /**
     * Creates a new module type node with the given parent (a {@link RootModuleFamilyNode}).
     *
     * @param parent The parent of this node.
     * @param moduleTypeIndex The spec index of the module type being represented by this node.
     * @param name The name of the item being represented.
     * @param identifier The source identifier of the item being represented.
     * @param subType The subtype of this module type (may be -1).
     * @param enabled Does this item start enabled or disabled?
     */
    public ModuleTypeNode(RootModuleFamilyNode parent, int moduleTypeIndex, String name, String identifier, int subType, boolean enabled)
    {
      // The identifier doubles as the full identifier, and module types have no description.
      super(parent, name, identifier, identifier, subType, enabled, "");
      this.moduleTypeIndex = moduleTypeIndex;
    }

    /**
     * Overridden to create all of the parameter and structured parameter family children of
     * this module type node.
     */
    protected void loadChildren()
    {
      children = new ArrayList<>();

      try
      {
        // Construct the parameter map for the RPC to get all param specs of the given module type
        Map<String, Object> params = new HashMap<>();
        // The parent is always a RootModuleFamilyNode, as the constructor requires; its family
        // index goes into the RPC.
        RootModuleFamilyNode parent = (RootModuleFamilyNode)getParent();

        params.put("targetHandle", component.getHandle().toString());
        params.put("familySpecIndex", parent.moduleFamilyIndex);
        params.put("moduleTypeIndex", moduleTypeIndex);

        // Dispatch to the fox RPC to obtain the parameter spec list
        //noinspection unchecked
        List<Map<String, Object>> paramSpecs = (List<Map<String, Object>>)foxSession.rpc(
          BOrd.make("type:TrendN4:VirtualPointFilterRpc"),
          "getParamSpecsForModuleType",
          new Object[] { params })
          .orElse(null);

        // Parameter specs are turned into parameter or structured family nodes by the shared
        // CompositeTypeNode code.
        addChildrenFromMap(paramSpecs);
      }
      catch (Exception ex)
      {
        logger.log(Level.WARNING, "Failed to load children of module sub(type).", ex);
      }
    }

    /////////////////////////////////////////////////////////////////////////
    // Fields
    /////////////////////////////////////////////////////////////////////////

    private final int moduleTypeIndex;
  }

  /**
   * Represents a specific structured parameter type (or sub-type) within a module family.
   */
  private class StructuredParameterTypeNode extends CompositeTypeNode
  {

    /**
     * Creates a new structured parameter type.
     *
     * @param parent The parent of this node.
     * @param structuredParamTypeIndex The spec index of the structured parameter type being represented by this node.
     * @param name The name of the item being represented.
     * @param identifier The source identifier of the item being represented.
     * @param fullIdentifier The full identifier of the item being represented.
     * @param subType The subtype of this structured parameter type (may be -1).
     * @param enabled Does this item start enabled or disabled?
     * @param description The description of this item.
     */
    public StructuredParameterTypeNode(StructuredParameterFamilyNode parent, int structuredParamTypeIndex, String name, String identifier, String fullIdentifier, int subType, boolean enabled, String description)
    {
      // The index is kept to tell the station which structured type's parameters to list.
      super(parent, name, identifier, fullIdentifier, subType, enabled, description);
      this.structuredParamTypeIndex = structuredParamTypeIndex;
    }

    /**
     * Overridden to create all of the parameter and structured parameter family children of
     * this structured parameter type node.
     */
    protected void loadChildren()
    {
      children = new ArrayList<>();

      try
      {
        // Construct the parameter map for the RPC to get all param specs of the given structured parameter type
        Map<String, Object> params = new HashMap<>();

        params.put("targetHandle", component.getHandle().toString());
        // The station identifies this structured type by family identifier, module sub-type,
        // structured type index and the path from the module down to this node. That path ends
        // with this type's family carrying this node's sub-type.
        params.put("moduleFamilyIdentifier", getRootModuleFamilyIdentifier());
        params.put("moduleSubType", getRootModuleSubType());
        params.put("structuredParamTypeIndex", structuredParamTypeIndex);
        // The path elements are converted by VirtualPointFilter.filterPathElementsToRawList before
        // they go into the RPC map.
        params.put("paramPath", VirtualPointFilter.filterPathElementsToRawList(getParameterPath()));

        //noinspection unchecked
        List<Map<String, Object>> paramSpecs = (List<Map<String, Object>>)foxSession.rpc(
          BOrd.make("type:TrendN4:VirtualPointFilterRpc"),
          "getParamSpecsForStructuredParamType",
          new Object[] { params })
          .orElse(null);

        addChildrenFromMap(paramSpecs);
      }
      catch (Exception ex)
      {
        // As with the other loaders, the failure is only logged, and the node then shows no (or
        // only some) children.
        logger.log(Level.WARNING, "Failed to load children of structured parameter sub(type).", ex);
      }
    }

    /////////////////////////////////////////////////////////////////////////
    // Fields
    /////////////////////////////////////////////////////////////////////////

    private final int structuredParamTypeIndex;
  }

  /**
   * Represents an actual parameter.
   */
  private class ParameterNode extends SpecNode
  {

    /**
     * Creates a new parameter node with the given parent (a {@link CompositeTypeNode}).
     *
     * @param parent The parent of this node.
     * @param paramSpecIndex The spec index of the parameter being represented by this node.
     * @param name The name of the item being represented.
     * @param identifier The source identifier of the item being represented.
     * @param fullIdentifier The full identifier of the item being represented.
     * @param enabled Does this item start enabled or disabled?
     * @param description The description of this item.
     */
    public ParameterNode(CompositeTypeNode parent, int paramSpecIndex, String name, String identifier, String fullIdentifier, boolean enabled, String description)
    {
      super(parent, name, identifier, fullIdentifier, enabled, description);

      // Stored with the node but not read by any code shown here.
      this.paramSpecIndex = paramSpecIndex;
    }

    /**
     * Parameters can be toggled.
     */
    @Override
    public boolean canToggle()
    {
      // Parameters are the only nodes a user can switch directly; every other node's state follows
      // from them.
      return true;
    }

    /**
     * Parameters have no children.
     */
    @Override
    public boolean hasChildren()
    {
      // Overridden so the tree never triggers a load for a leaf, and children stays null.
      return false;
    }

    /**
     * Parameters have no children.
     */
    @Override
    public int getChildCount()
    {
      return 0;
    }

    /**
     * Parameters have no children, so this method does nothing.
     */
    @Override
    protected void loadChildren()
    {
    }

    @Override
    protected String getRootModuleFamilyIdentifier()
    {
      // Delegates up the chain until a root family answers.
      return ((SpecNode)getParent()).getRootModuleFamilyIdentifier();
    }

    /////////////////////////////////////////////////////////////////////////
    // Fields
    /////////////////////////////////////////////////////////////////////////

    /** The parameter spec index of this parameter. */
    private final int paramSpecIndex;
  }

  /**
   * Represents a structured parameter.
   */
  private class StructuredParameterFamilyNode extends FamilyNode
  {

    /**
     * Creates a new structured parameter node with the given parent (a {@link CompositeTypeNode}).
     *
     * @param parent The parent of this node.
     * @param paramSpecIndex The spec index of the parameter being represented by this node.
     * @param name The name of the item being represented.
     * @param identifier The source identifier of the item being represented.
     * @param fullIdentifier The full identifier of the item being represented.
     * @param enabled Does this item start enabled or disabled?
     * @param description The description of this item.
     */
    protected StructuredParameterFamilyNode(CompositeTypeNode parent, int paramSpecIndex, String name, String identifier, String fullIdentifier, boolean enabled, String description)
    {
      super(parent, name, identifier, fullIdentifier, enabled, description);
      // Sent as "paramSpecId" when the family's structured types are requested.
      this.paramSpecIndex = paramSpecIndex;
    }

    /**
     * Overridden to create all of the structured parameter type children of
     * this structured parameter family node.
     */
    protected void loadChildren()
    {
      children = new ArrayList<>();

      try
      {
        // Construct the parameter map for the RPC to get all structured parameter types of this family
        Map<String, Object> params = new HashMap<>();

        params.put("targetHandle", component.getHandle().toString());
        // getParameterPath is called on this family node, so the path ends with this family's
        // element carrying sub-type -1.
        params.put("moduleFamilyIdentifier", getRootModuleFamilyIdentifier());
        params.put("moduleSubType", getRootModuleSubType());
        params.put("paramSpecId", paramSpecIndex);
        params.put("paramPath", VirtualPointFilter.filterPathElementsToRawList(getParameterPath()));

        // Dispatch to the fox RPC to obtain the structured parameter type list
        //noinspection unchecked
        List<Map<String, Object>> structuredParamSpecs = (List<Map<String, Object>>)foxSession.rpc(
          BOrd.make("type:TrendN4:VirtualPointFilterRpc"),
          "getStructuredParamTypesForFamily",
          new Object[] { params })
          .orElse(null);

        // Create the child nodes
        for (Map<String, Object> structuredTypeSpec : structuredParamSpecs)
          children.add(makeStructuredParamTypeNode(structuredTypeSpec, structuredParamSpecs.size()));
      }
      catch (Exception ex)
      {
        // Logged only; the family then shows no (or only some) types.
        logger.log(Level.WARNING, "Failed to load children of structured parameter family.", ex);
      }
    }

    /**
     * Creates a new structured parameter type from the given map model.
     */
    private StructuredParameterTypeNode makeStructuredParamTypeNode(Map<String, Object> spec, int specCount)
    {
      int structuredParamTypeIndex = (int)spec.get("index");
      int subType = (int)spec.get("subType");
      boolean enabled = (boolean)spec.get("enabled");
      // Description is optional in these specs and defaults to empty, unlike parameter specs,
      // which read it directly.
      String description = (String)spec.getOrDefault("description", "");
      String name = formatLabelForChildType(spec, subType, specCount);
      // The type node reuses its family's identifier and full identifier, so getParameterPath and
      // makeFullIdentifier see the family name at this level.
      return new StructuredParameterTypeNode(this, structuredParamTypeIndex, name, identifier, fullIdentifier, subType, enabled, description);
    }

    @Override
    protected String getRootModuleFamilyIdentifier()
    {
      // Delegates to the composite type node above, which in turn delegates to the root.
      return ((SpecNode)getParent()).getRootModuleFamilyIdentifier();
    }

    /////////////////////////////////////////////////////////////////////////
    // Fields
    /////////////////////////////////////////////////////////////////////////

    private final int paramSpecIndex;
  }

  /**
   * Represents a common abstract parent class for the module and structured parameter
   * type nodes (so as to share code when adding child nodes).
   */
  private abstract class CompositeTypeNode extends SpecNode
  {

    protected CompositeTypeNode(SpecNode parent, String name, String identifier, String fullIdentifier, int subType, boolean enabled, String description)
    {
      super(parent, name, identifier, fullIdentifier, enabled, description);

      // -1 when the type is not sub-typed. getRootModuleSubType and getParameterPath read this
      // value.
      this.subType = subType;
    }

    /**
     * Type nodes are never explicitly toggled (though they change state based on their children).
     */
    public boolean canToggle()
    {
      // Type state is derived from the child parameters and cannot be set directly.
      return false;
    }

    /**
     * Expects loadChildren to have created the children list. A null spec list throws here and is
     * caught by the calling loadChildren.
     */
    protected void addChildrenFromMap(List<Map<String, Object>> paramSpecs)
    {
      // Create the child nodes
      for (Map<String, Object> paramSpec : paramSpecs)
        children.add(makeParameterNode(paramSpec));
    }

    private SpecNode makeParameterNode(Map<String, Object> paramSpec)
    {
      SpecNode childNode;

      // Required keys are "paramSpecIndex", "dataType" (Integer) and "enabled" (Boolean); "name",
      // "identifier" and "description" are read as strings, which may be null.
      int paramSpecIndex = (int)paramSpec.get("paramSpecIndex");
      String name = (String)paramSpec.get("name");
      String identifier = (String)paramSpec.get("identifier");
      String description = (String)paramSpec.get("description");
      int dataType = (int)paramSpec.get("dataType");
      boolean enabled = (boolean)paramSpec.get("enabled");

      // Structured parameters become family nodes that fetch their sub-types by RPC; all other
      // data types become toggleable leaf parameters. Full identifiers are built from this
      // composite node, for example "F(p)".
      if (dataType == TsomDataType.STRUCTURED.getOrdinal())
        childNode = new StructuredParameterFamilyNode(this, paramSpecIndex, name, identifier, makeFullIdentifier(identifier), enabled, description);
      else
        childNode = new ParameterNode(this, paramSpecIndex, name, identifier, makeFullIdentifier(identifier), enabled, description);

      return childNode;
    }

    @Override
    protected String getRootModuleFamilyIdentifier()
    {
      // Composite type nodes always pass this question up to their parent.
      return ((SpecNode)getParent()).getRootModuleFamilyIdentifier();
    }

    /////////////////////////////////////////////////////////////////////////
    // Fields
    /////////////////////////////////////////////////////////////////////////

    protected final int subType;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Static fields
  ///////////////////////////////////////////////////////////////////////////

  /** The lexicon to use when obtaining strings. */
  private static final Lexicon lexicon = Lexicon.make(BVirtualPointFilterView.class);

  /** The logger to use for reporting errors. */
  private static final TrendContextualisedLogger logger = TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_TSOM);

  ///////////////////////////////////////////////////////////////////////////
  // Static type declaration
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Gets the type.
   */
  public Type getType()
  {
    // The Niagara type registration, loaded from this class, is what getType() reports.
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BVirtualPointFilterView.class);

  ///////////////////////////////////////////////////////////////////////////
  // Private methods
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Constructs the view's widgets.
   */
  private void buildWidgets()
  {
    // The save button is bound to the shell's save command, which leads to doSaveValue.
    BWbShell shell = getWbShell();
    BEdgePane pane = new BEdgePane();
    BGridPane buttonPane = new BGridPane(1);

    buttonPane.setColumnAlign(BHalign.fill);
    buttonPane.setUniformColumnWidth(true);
    buttonPane.add(null, new BButton(shell.getSaveCommand()));

    // Construct the tree table widgets
    model = new Model();
    // A new model and controller are created on every build, so reloading the view starts from a
    // fresh tree.
    controller = new Controller();
    table = new BTreeTable(model, controller);
    // The custom renderer draws the checkbox column and greys disabled rows; the controller's hit
    // test casts the renderer back to this class.
    table.setCellRenderer(new SpecItemCellRenderer());

    // Assign panes
    pane.setCenter(table);
    pane.setBottom(buttonPane);

    setContent(pane);
  }

  /////////////////////////////////////////////////////////////////////////
  // Overridden methods
  /////////////////////////////////////////////////////////////////////////

  @Override
  protected void doLoadValue(BObject bObject, Context context) throws Exception
  {
    // The component and session stored here are used by every node's RPC, so both are set before
    // any node exists.
    component = bObject.asComponent();

    BISession session = component.getSession();
    // The view only works through a fox proxy session; any other session ends the load with an
    // IllegalStateException.
    if (session instanceof BFoxProxySession)
    {
      foxSession = (BFoxProxySession)session;

      // Build the widgets of this view.
      buildWidgets();

      // Load the contents of the view.
      loadTreeTableRoots(component);
    }
    else
    {
      throw new IllegalStateException("Fox session is not available.");
    }
  }

  /**
   * Adds all of the root nodes of the tree table model.
   */
  private void loadTreeTableRoots(BComponent c) throws Exception
  {
    // Construct the parameter map for the RPC to get all module family specs
    Map<String, Object> params = new HashMap<>();
    // The family list RPC needs nothing beyond the device handle.
    params.put("targetHandle", c.getHandle().toString());

    // Dispatch to the fox RPC to obtain the module family definition list
    //noinspection unchecked
    List<Map<String, Object>> moduleFamilySpecs = (List<Map<String, Object>>)foxSession.rpc(
      BOrd.make("type:TrendN4:VirtualPointFilterRpc"),
      "getModuleFamilySpecs",
      new Object[] { params })
      .orElse(null);

    // A null or empty result leaves the tree empty and shows an informational dialog instead.
    if ((moduleFamilySpecs != null) && !moduleFamilySpecs.isEmpty())
    {
      for (Map<String, Object> spec : moduleFamilySpecs)
      {
        // Each root needs Integer "index", String "name" and "identifier", and Boolean "enabled".
        // Its module types are fetched only when the table first asks for them.
        RootModuleFamilyNode rootNode = new RootModuleFamilyNode(
          (int)spec.get("index"),
          (String)spec.get("name"),
          (String)spec.get("identifier"),
          (boolean)spec.get("enabled"));
        model.addRoot(rootNode);
      }
    }
    else
    {
      String title = lexicon.get("VirtualPointFilterView.noParameters.title");
      String msg = lexicon.get("VirtualPointFilterView.noParameters.message");
      BDialog.message(this, title, msg);
    }
  }

  /**
   * Only roots flagged as modified are sent, and each one produces a single updateSpecFilters RPC.
   * An exception from any RPC propagates before the flags are cleared, so every root stays marked
   * and is sent again on the next save.
   */
  @Override
  protected BObject doSaveValue(BObject value, Context cx) throws CannotSaveException, Exception
  {
    // Find all of the root module families which have been modified.
    Collection<RootModuleFamilyNode> modifiedRoots = findModifiedRoots();

    // Walk all of the modified roots and publish the filters of each one.
    Queue<SpecNode> scratchChildQueue = new LinkedList<>();
    // The scratch queue is shared across roots but is always empty again by the end of each root's
    // walk.
    for (RootModuleFamilyNode rootNode : modifiedRoots)
    {
      // Despite the name, this collects one filter for every parameter, enabled or not, each
      // carrying its current state.
      List<VirtualPointFilter> enabledParams = new ArrayList<>();

      // A modified root was expanded in order to be toggled, so its children list is already
      // loaded here.
      scratchChildQueue.addAll(rootNode.children);

      // Walk the tree breadth-first from this root and add a filter for every parameter
      while (!scratchChildQueue.isEmpty())
      {
        SpecNode node = scratchChildQueue.poll();

        if (node instanceof ParameterNode)
        {
          // Each filter combines the root family identifier, the nearest module type's sub-type,
          // the parameter's path from module to leaf, and its enabled state.
          enabledParams.add(new VirtualPointFilter(
              rootNode.identifier,
              node.getRootModuleSubType(),
              node.getParameterPath(),
              node.enabled));
        }
        else if (node.hasChildren())
        {
          scratchChildQueue.addAll(node.children);
        }
      }

      // Publish these update(s)
      Map<String, Object> params = new HashMap<>();
      params.put("targetHandle", component.getHandle().toString());
      // Each filter is encoded into an RPC map and sent with the device handle.
      params.put("filters", enabledParams.stream().map(VirtualPointFilter::encodeToRpcMap).collect(Collectors.toList()));

      // The RPC's return value is not inspected; only an exception counts as failure.
      foxSession.rpc(
        BOrd.make("type:TrendN4:VirtualPointFilterRpc"),
        "updateSpecFilters",
        new Object[] { params });
    }

    // Clear the modified flags of all of the roots
    clearModifiedFlags();

    // The component value itself is returned unchanged; the save effect lives entirely in the
    // RPCs.
    return value;
  }

  /**
   * Returns a collection of all of the modified root module family nodes in this view's model.
   */
  private Collection<RootModuleFamilyNode> findModifiedRoots()
  {
    // Scans the roots in model order and keeps those whose flag was set by propagation.
    ArrayList<RootModuleFamilyNode> result = new ArrayList<>();

    for(int i = 0; i < model.getRootCount(); ++i)
    {
      RootModuleFamilyNode node = (RootModuleFamilyNode)model.getRoot(i);

      if (node.isModified())
        result.add(node);
    }

    return result;
  }

  /**
   * Clears the modification flags of all of the root module family nodes.
   */
  private void clearModifiedFlags()
  {
    // Every root is cleared, including unmodified ones, once all updates have been sent.
    for(int i = 0; i < model.getRootCount(); ++i)
    {
      RootModuleFamilyNode node = (RootModuleFamilyNode)model.getRoot(i);
      // Clearing the flag means the next save skips this family until another toggle happens below
      // it.
      node.clearModified();
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////////////////

  /** The main table of this view. */
  private BTreeTable table;

  /** The model of the tree table(s). */
  private Model model;

  /**  The controller used by the tree table. */
  private Controller controller;

  /** The (Fox) session to the station that the TrendDevice resides within. */
  private BFoxProxySession foxSession;

  /** The TrendDevice component shown by this view. */
  private BComponent component;
}
