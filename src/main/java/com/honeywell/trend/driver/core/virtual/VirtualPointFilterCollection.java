/*
 * Keeps, as a lazily created singleton, a tree of enabled virtual points: each root is keyed by
 * device class, module identifier and module sub type, and below it parameter-path nodes spell out
 * enabled paths. The constructor loads the tree from a user XML file, falling back to bundled
 * defaults. update merges filters into the tree, prunes emptied branches and writes the whole tree
 * back to the user file. The isEnabled lookups walk the same tree, treating a sub type of -1 as a
 * wildcard unless an exact match is asked for. update, load and the lookups share the instance
 * lock.
 */
package com.honeywell.trend.driver.core.virtual;

import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.device.configuration.BPrimaryDeviceClassEnum;
import com.honeywell.trend.driver.specs.SpecFilePaths;
import com.honeywell.trend.driver.specs.tsom.ModuleFamilySpecification;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.logging.Level;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.sys.Context;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

public final class VirtualPointFilterCollection
{
	/**
	 * Read at the start of every isEnabled; while false, all lookups answer true without touching
	 * the tree.
	 */
	private volatile boolean filteringActive = true;
	
	/**
	 * One root per distinct device class, module identifier and sub type triple; guarded by this
	 * object's lock in update and isEnabled.
	 */
	private final HashMap<FilterRootKey, FilterTreeRoot> roots;
	private final TrendContextualisedLogger logger;
	
	private VirtualPointFilterCollection()
	{
		roots = new HashMap<>();
		logger = TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_TSOM);
		
		// Runs once, when the holder class below first initialises, so the tree is filled before
		// getInstance returns.
		load();
	}
	
	/**
	 * The instance is built on the first call to getInstance, and JVM class initialisation
	 * guarantees it is built once even when threads race.
	 */
	private static final class InstanceHolder
	{
		private static final VirtualPointFilterCollection INSTANCE = new VirtualPointFilterCollection();
	}
	public static VirtualPointFilterCollection getInstance()
	{
		return InstanceHolder.INSTANCE;
	}
	
	/**
	 * Dictates whether virtual point filtration is active.
	 * 
	 * @param active	Whether virtual point filtering is active. When inactive, every isEnabled check returns true.
	 * 
	 */
	public void setFilteringActive(boolean active)
	{
		this.filteringActive = active;
	}
	
	private synchronized void load()
	{
		loadTreeFromXmlFile();
	}
	
	/**
	 * Merging, pruning and saving run under one lock, so a concurrent isEnabled sees either the
	 * old tree or the fully pruned new one. A save failure is only logged, so the in-memory change
	 * stands even if the file is not written.
	 */
	public synchronized void update(BPrimaryDeviceClassEnum deviceClass, Collection<VirtualPointFilter> filters, Context cx)
	{
		updateTreeFromFilters(deviceClass, filters);
		cleanUpEmptyTreeNodes();
		
		if (this.logger.isLoggable(Level.FINE))
		{
			this.logger.fine(String.format("Virtual point filters updated. %d root module types.", roots.size()));
		}
		
		saveTreeToXmlFile(cx);
	}
	
	/**
	 * A filter's root is created even when the filter disables a path; roots left childless this
	 * way are dropped by cleanUpEmptyTreeNodes. Example: enabling A/B/C creates A, B and C;
	 * disabling A/B/C removes only C from B, leaving B with an empty child map for the cleanup to
	 * prune.
	 */
	private void updateTreeFromFilters(BPrimaryDeviceClassEnum deviceClass, Collection<VirtualPointFilter> filters)
	{
		for (VirtualPointFilter filter : filters)
		{
			FilterRootKey key = new FilterRootKey(deviceClass, filter.getModuleIdentifier(), filter.getModuleSubType());
			FilterTreeRoot root = roots.computeIfAbsent(key, x -> new FilterTreeRoot(x.deviceClass, x.moduleIdentifier, x.moduleSubType));
			
			FilterTreeNode prev = root;
			Iterator<FilterParamPathElement> it = filter.getParamPath();
			while (it.hasNext())
			{
				FilterParamPathElement element = it.next();
				ParamPathTreeNode node = null;
				
				// Intermediate elements are created only for enabling filters; disabling a path
				// whose middle is missing has nothing to remove, so the walk stops.
				if (it.hasNext())
				{
					node = prev.findChild(element);
					if (node == null)
					{
						if (filter.isEnabled())
						{
							node = new ParamPathTreeNode(element);
							prev.addChild(node);
						}
						else
						{
							break;
						}
					}
					
					// else node != null: Added in a previous iteration
				}
				else
				{
					// This is the last element in the path
					
					node = prev.findChild(element);
					
					// Only the last element is added or removed; parent nodes stay even when
					// emptied.
					if (filter.isEnabled() && node == null)
					{
						// Should be enabled but doesn't exist, so create
						
						node = new ParamPathTreeNode(element);
						prev.addChild(node);
					}
					else if (!filter.isEnabled() && node != null)
					{
						// Removing the path, so remove here (parent/last element in our path)
						prev.removeChild(element);
					}
					
					// else (enabled && EXISTS) || (!enabled && !EXISTS)
				}
				
				// Move down the tree
				
				prev = node;
			}
		}
	}
	
	/**
	 * A root goes when it has no children, or when allChildrenRemoved, recursing down, finds every
	 * branch emptied. Victims are collected first because removing entries while iterating the
	 * map's entry set would break the iteration.
	 */
	private void cleanUpEmptyTreeNodes()
	{
		List<FilterRootKey> toRemove = new ArrayList<>();
		
		/*
		 * We do this top-down, with grandchild children removed when a child
		 * is removed, which saves us the need to check some levels...
		 */
		for (Map.Entry<FilterRootKey, FilterTreeRoot> entry : roots.entrySet())
		{
			FilterRootKey key = entry.getKey();
			FilterTreeNode root = entry.getValue();
			
			if (root.getChildCount() == 0)
			{
				toRemove.add(key);
			}
			else if (root.allChildrenRemoved())
			{
				toRemove.add(key);
			}
		}
		
		toRemove.forEach(x -> {FilterTreeRoot root = roots.remove(x);});
	}
	
	/**
	 * Matches any sub type of the family; a single root for the class and family is enough,
	 * whatever paths it holds.
	 */
	public synchronized boolean isEnabled(BPrimaryDeviceClassEnum deviceClass, ModuleFamilySpecification familySpec)
	{
		if (!filteringActive) return true;

		return roots.values().stream().anyMatch(x -> x.deviceClass.equals(deviceClass)
													&& x.moduleIdentifier.equals(familySpec.getFamilyIdentifier()));
	}
	
	/**
	 * With exactSubTypeMatch false, a root stored with sub type -1 matches any requested sub type;
	 * with it true, only the identical sub type does.
	 */
	public synchronized boolean isEnabled(BPrimaryDeviceClassEnum deviceClass, ModuleFamilySpecification familySpec, int subType, boolean exactSubTypeMatch)
	{
		if (!filteringActive) return true;
		
		return roots.values().stream().anyMatch(x -> x.deviceClass.equals(deviceClass)
													&& x.moduleIdentifier.equals(familySpec.getFamilyIdentifier())
													&& ( x.subType == subType || (!exactSubTypeMatch && x.subType == -1) )
													);
	}
	
	/**
	 * The requested sub type is tried first and the -1 root only as a fallback. For example,
	 * asking for sub type 4 non-exactly checks the root with sub type 4 and then the root with -1.
	 * paramPath must hold at least one element, as matchSubPath reads index 0.
	 */
	public synchronized boolean isEnabled(BPrimaryDeviceClassEnum deviceClass, String moduleIdentifier, int moduleSubType, List<FilterParamPathElement> paramPath, boolean exactSubTypeMatch)
	{
		if (!filteringActive) return true;
		
		// First try the requested sub type
		if (isEnabledPath(deviceClass, moduleIdentifier, moduleSubType, paramPath, exactSubTypeMatch)) return true;
		
		// Try the sub type of -1 if not an exact match was requested
		if (!exactSubTypeMatch && moduleSubType != -1)
		{
			return isEnabledPath(deviceClass, moduleIdentifier, -1, paramPath, false);
		}
		
		// Nothing
		return false;
	}
	
	private boolean isEnabledPath(BPrimaryDeviceClassEnum deviceClass, String moduleIdentifier, int moduleSubType, List<FilterParamPathElement> paramPath, boolean exactSubTypeMatch)
	{
		FilterRootKey rootKey = new FilterRootKey(deviceClass, moduleIdentifier, moduleSubType);
		
		if (!roots.containsKey(rootKey)) return false;
		
		return matchSubPath(roots.get(rootKey), paramPath, 0, exactSubTypeMatch);
	}
	
	/**
	 * Depth-first match of paramPath from pathIndex down, one tree level per element. At each
	 * level the exact element is tried first and then, when not exact, the same identifier with
	 * sub type -1. Example: for [(X,3),(Y,5)] it may follow X,3 then Y,-1, or X,-1 then Y,5. A
	 * node without a child map ends that branch with no match.
	 */
	private static boolean matchSubPath(FilterTreeNode parent, List<FilterParamPathElement> paramPath, int pathIndex, boolean exactSubTypeMatch)
	{
		if (parent.children == null)
		{
			return false;
		}
		
		boolean match = false;
		boolean isLastElement = pathIndex == paramPath.size() - 1;
		
		FilterParamPathElement toMatch = paramPath.get(pathIndex);
		FilterTreeNode child = parent.findChild(toMatch);
		
		if (child != null)
		{
			// See if we can match on sub node
			
			if (isLastElement)
			{
				match = true;	// EOP & We matched - Tada!
			}
			else
			{
				match = matchSubPath(child, paramPath, pathIndex + 1, exactSubTypeMatch);
				
				if (match == true)
				{
					return true;
				}
			}
		}
		
		// Reached when the exact child is missing or its subtree failed; also skipped when the
		// element already has sub type -1, since the first lookup covered it.
		if (!exactSubTypeMatch && (toMatch.getSubType() != -1))
		{
			// Try with a sub type of -1
			
			toMatch = new FilterParamPathElement(toMatch.getIdentifier(), -1);
			child = parent.findChild(toMatch);
			
			if (child != null)
			{
				if (isLastElement)
				{
					return true;	// EOP & We matched - Tada!
				}
				else
				{
					match = matchSubPath(child, paramPath, pathIndex + 1, exactSubTypeMatch);
					
					if (match == true)
					{
						return true;
					}
				}
			}
		}
		
		// The last element should just return a match immediately rather than bubbling here, optimise that if necessary later
		
		
		return match;
	}
	
	
	
	/**
	 * Map key for roots; equals dereferences deviceClass and moduleIdentifier, so both must be
	 * non-null.
	 */
	private static class FilterRootKey
	{
		private final BPrimaryDeviceClassEnum deviceClass;
		private final String moduleIdentifier;
		private final int moduleSubType;
		
		public FilterRootKey(BPrimaryDeviceClassEnum deviceClass, String moduleIdentifier, int moduleSubType)
		{
			this.deviceClass = deviceClass;
			this.moduleIdentifier = moduleIdentifier;
			this.moduleSubType = moduleSubType;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			FilterRootKey other = (FilterRootKey)o;
			return deviceClass.equals(other.deviceClass) && moduleIdentifier.equals(other.moduleIdentifier) && moduleSubType == other.moduleSubType;
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(deviceClass, moduleIdentifier, moduleSubType);
		}
		
		@Override
		public String toString()
		{
			return String.format("FilterRootKey: Device Class = %s, Module = %s, Sub Type = %d", deviceClass.getTag(), moduleIdentifier, moduleSubType);
		}
	}
	
	/**
	 * The child map is null until a first child is added and is then kept even when emptied; that
	 * difference lets allChildrenRemoved tell pruned branches from true leaves.
	 */
	private static abstract class FilterTreeNode
	{
		/**
		 * Keyed by the child's own element, so a path element appears at most once per parent and
		 * adding it again replaces the node.
		 */
		private HashMap<FilterParamPathElement, ParamPathTreeNode> children;
		
		public FilterTreeNode()
		{
			
		}
		
		public synchronized void addChild(ParamPathTreeNode child)
		{
			if (this.children == null)
			{
				this.children = new HashMap<>();
			}
			this.children.put(child.element, child);
		}
		
		public synchronized ParamPathTreeNode findChild(FilterParamPathElement element)
		{
			if (this.children == null) return null;
			
			return this.children.getOrDefault(element, null);
		}
		
		public synchronized boolean removeChild(FilterParamPathElement element)
		{
			if (this.children != null)
			{
				return this.children.remove(element) != null;
			}
			
			return false;
		}
		
		public boolean isComposite()
		{
			return this.children != null;
		}
		
		public synchronized int getChildCount()
		{
			return this.children != null ? this.children.size() : 0 ;
		}
		
		/**
		 * Returns null rather than an empty iterator when no child map exists; callers check
		 * getChildCount first.
		 */
		public synchronized Iterator<ParamPathTreeNode> getChildren()
		{
			return this.children != null ? this.children.values().iterator() : null;
		}
		
		/**
		 * Leaves that never had children return false, so they mark enabled path ends and are
		 * kept. A node whose map exists but is empty, or whose every child reported true, returns
		 * true and is pruned by its parent.
		 */
		protected boolean allChildrenRemoved()
		{
			// For composite nodes, remove empty children and return true if all children are removed
			
			if (isComposite())
			{
				List<FilterParamPathElement> toRemove = new ArrayList<>();
				
				for (Map.Entry<FilterParamPathElement, ParamPathTreeNode> entry : this.children.entrySet())
				{
					FilterParamPathElement key = entry.getKey();
					ParamPathTreeNode child = entry.getValue();

					if (child.allChildrenRemoved())
					{
						toRemove.add(key);
					}
				}
				
				// Done after the loop because removing during iteration of the entry set would
				// break it.
				toRemove.forEach(x -> {ParamPathTreeNode node = children.remove(x);});
				
				return this.children.isEmpty();
			}
			else
			{
				return false;
			}
		}
	}
	
	/**
	 * Equality and hash use the same three fields as FilterRootKey, so a root agrees with its key.
	 */
	private static class FilterTreeRoot extends FilterTreeNode
	{
		private final BPrimaryDeviceClassEnum deviceClass;
		private final String moduleIdentifier;
		private final int subType;
		
		public FilterTreeRoot(FilterRootKey key)
		{
			this(key.deviceClass, key.moduleIdentifier, key.moduleSubType);
		}
		
		public FilterTreeRoot(BPrimaryDeviceClassEnum deviceClass, String moduleIdentifier, int subType)
		{
			super();
			
			this.deviceClass = deviceClass;
			this.moduleIdentifier = moduleIdentifier;
			this.subType = subType;
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			FilterTreeRoot other = (FilterTreeRoot)o;
			return deviceClass.equals(other.deviceClass) && subType == other.subType && moduleIdentifier.equals(other.moduleIdentifier);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(this.deviceClass, this.moduleIdentifier, this.subType);
		}
	}
	
	private static class ParamPathTreeNode extends FilterTreeNode
	{
		private final FilterParamPathElement element;
		
		public ParamPathTreeNode(FilterParamPathElement element)
		{
			super();
			this.element = element;
		}
		
		public FilterParamPathElement getElement()
		{
			return this.element;
		}
		
		@Override
		public String toString()
		{
			return String.format("[Param Identifier = %s, SubType = %d ChildCount = %d]", this.element.getIdentifier(), this.element.getSubType(), this.getChildCount());
		}
	}
	
	/**
	 * Overwrites the user file with the whole tree: a virtual-point-filter-tree element with
	 * version 1.0, one r element per root (d, m and t attributes), and nested p elements for path
	 * nodes. Roots are sorted by device class tag, module identifier and sub type so output is
	 * stable; child order follows HashMap iteration.
	 */
	private void saveTreeToXmlFile(Context cx)
	{
		try
		{
			BFileSystem fs = BFileSystem.INSTANCE;
			FilePath path = SpecFilePaths.getUserDefinedVirtualPointFilterPath();
			// The parent directory is created first so the file can be written on a fresh install.
			fs.makeDir(path.getParent(), cx);
			File file = fs.pathToLocalFile(path);

			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file, false)))
			{
			XWriter writer = new XWriter(out);
			writer.prolog();
			
			writer.w("<virtual-point-filter-tree ").attr("version", "1.0").w(">").nl();
			
			FilterTreeRoot[] sortedRoots = this.roots.values()
																.stream()
																.sorted(Comparator.comparing((FilterTreeRoot x) -> x.deviceClass.getTag()).thenComparing(x -> x.moduleIdentifier).thenComparing(x -> x.subType))
																.toArray(FilterTreeRoot[]::new);
			
			for (FilterTreeRoot root : sortedRoots)
			{
				writer.indent(2)
						.w("<r ").attr("d", root.deviceClass.getTag())
						.w(' ').attr("m", root.moduleIdentifier)
						.w(' ').attr("t", String.valueOf(root.subType)).w(">").nl();
				
				if (root.getChildCount() > 0)
				{
					Iterator<ParamPathTreeNode> iter = root.getChildren();
					while (iter.hasNext())
					{
						ParamPathTreeNode node = iter.next();
						
						saveSpecTreeNodes(writer, node, 2);
					}
				}
				
				writer.indent(2).w("</r>").nl();
			}
			
			writer.w("</virtual-point-filter-tree>");
			writer.flush();
			writer.close();
			}
		}
		catch (Exception e)
		{
			// Errors are logged rather than thrown, leaving the caller's update in effect in
			// memory.
			this.logger.log(Level.WARNING, "Failed to save virtual point filters to file system.", e);
		}
	}

	/**
	 * Recursive writer for one path node and its subtree; the t attribute is left out for sub type
	 * -1, which the loader reads back as the default -1, so the tree survives a save and load
	 * unchanged. Nodes without children are written self-closing.
	 */
	private static void saveSpecTreeNodes(XWriter writer, ParamPathTreeNode node, int indentDepth)
	{
		writer.indent(indentDepth * 2).w("<p ").attr("i", node.element.getIdentifier());
		
		if (node.element.getSubType() != -1)
		{
			writer.w(' ').attr("t", String.valueOf(node.element.getSubType()));
		}
		
		if (node.getChildCount() > 0)
		{
			writer.w(">").nl();
			
			Iterator<ParamPathTreeNode> iter = node.getChildren();
			while (iter.hasNext())
			{
				ParamPathTreeNode child = iter.next();
				saveSpecTreeNodes(writer, child, indentDepth + 1);
			}
			
			writer.indent(indentDepth * 2).w("</p>").nl();
		}
		else
		{
			writer.w(" />").nl();
		}
	}
	
	/**
	 * The user-defined file wins whenever it exists; the bundled defaults are read only when it is
	 * absent, and never merged with it.
	 */
	private void loadTreeFromXmlFile()
	{
		try
		{
			BFileSystem fs = BFileSystem.INSTANCE;
			FilePath path = SpecFilePaths.getUserDefinedVirtualPointFilterPath();
			File file = fs.pathToLocalFile(path);
			
			if (file.exists())
			{
				// Load from the file system
				
				this.logger.info("Loading user defined virtual point filters from the user shared location.");
				
				try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
				{
					loadTreeFromStream(in);
				}
			}
			else
			{
				// Load the bundled default filters
				
				BOrd ord = SpecFilePaths.getDefaultVirtualPointFilterOrd();
				BIFile defaultFile = (BIFile)ord.resolve().get();
				loadTreeFromStream(new BufferedInputStream(defaultFile.getInputStream()));
			}
			
			// Skips the warning below, which is logged only after a load failure.
			return;		// All good, return here
		}
		catch (Exception e)
		{
			this.logger.log(Level.WARNING, "Failed to load virtual point filters from file system.", e);
		}
		
		this.logger.warning("No virtual point filters found. No virtual points/parameters will be enabled.");
	}
	
	/**
	 * The first next() moves to the document element, whose version must be 1.0 or the load
	 * throws. A stack tracks the node currently open: r pushes a new root and stores it in roots,
	 * p attaches to the node on top and is pushed, and each end tag pops. Example: r then p i="A"
	 * then p i="B" builds root, A, then B under A.
	 */
	private void loadTreeFromStream(InputStream in) throws Exception
	{
		XParser parser = XParser.make(in);
		parser.next();
		XElem elem = parser.elem();
		
		Stack<FilterTreeNode> stack = new Stack<>();
		
		// Process version, only make 1.0 available for now
		if ("1.0".equals(elem.get("version", "")))
		{
			while (parser.next() != -1)
			{
				// Type 1: element start
				if (parser.type() == 1)
				{
					elem = parser.elem();
					
					if ("r".equals(elem.name()))
					{
						// A missing t attribute gives sub type -1, the wildcard used by the
						// lookups.
						FilterRootKey key = new FilterRootKey(BPrimaryDeviceClassEnum.make(elem.get("d")), elem.get("m"), elem.geti("t", -1));
						FilterTreeRoot root = new FilterTreeRoot(key);
						
						stack.push(root);
						
						this.roots.put(key, root);
					}
					else if ("p".equals(elem.name()))
					{
						ParamPathTreeNode node = new ParamPathTreeNode(new FilterParamPathElement(elem.get("i"), elem.geti("t", -1)));
						
						stack.peek().addChild(node);
						stack.push(node);
					}
					else
					{
						// Any element other than r or p aborts the load; the caller logs it as a
						// failure.
						throw new InvalidFilterXmlException(String.format("Unexpected element \"%s\" in XML file.", elem.name()));
					}
				}
				// Type 2: element end
				else if (parser.type() == 2)
				{
					// The closing tag of the document element arrives with nothing open, so the
					// pop is guarded.
					if (!stack.empty())
					{
						stack.pop();
					}
				}
			}
			
			parser.close();
		}
		else
		{
			throw new InvalidFilterXmlException("Unexpected version in XML file.");
		}
	}
	
	private static final class InvalidFilterXmlException extends Exception
	{
		private static final long serialVersionUID = -7599672236002256054L;

		public InvalidFilterXmlException(String message)
		{
			super(message);
		}
	}
}
