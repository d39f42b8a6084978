/*
 * An immutable description of a virtual point filter: a module identifier and sub-type, a path of
 * parameter elements, and an enabled flag. It converts to and from a string-keyed map for RPC
 * calls. In that map the path is flattened into alternating identifier and sub-type entries, and
 * the static helpers convert between that raw list and FilterParamPathElement objects. Equality
 * and hashing cover all four fields.
 */
package com.honeywell.trend.driver.core.virtual;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;

/**
 * Holds information about a point filter, made up of a module identifier,
 * a module sub-type, a parameter path and an enabled flag.
 * <p>
 * The parameter path is a list of {@link FilterParamPathElement}s. In its raw
 * form it is a flat list of alternating identifier {@code String}s and
 * sub-type {@code Integer}s.
 */
public class VirtualPointFilter
{

  /**
   * The module identifier associated with this filter.
   */
  private final String moduleIdentifier;

  /**
   * The module sub-type associated with this filter.
   */
  private final int moduleSubType;

  /**
   * An unmodifiable list which defines the parameter path for which this filter
   * applies.
   */
  private final List<FilterParamPathElement> paramPath;

  /**
   * True if this filter is enabled, else false if disabled.
   */
  private final boolean enabled;

  /**
   * Creates a new instance using the provided arguments.
   *
   * @param moduleIdentifier The {@link #getModuleIdentifier() module identifier}
   * @param moduleSubType    The {@link #getModuleSubType() module sub-type}
   * @param paramPath        The {@link #getParamPath() param path}
   * @param enabled          A boolean indicating whether or not this filter is
   *                         {@link #isEnabled() enabled}
   */
  public VirtualPointFilter(String moduleIdentifier, int moduleSubType, List<FilterParamPathElement> paramPath,
                       boolean enabled)
  {
    this.moduleIdentifier = moduleIdentifier;
    this.moduleSubType = moduleSubType;
    // The stored path is a read-only view of the given list, so callers of this class cannot
    // modify it through the filter.
    this.paramPath = Collections.unmodifiableList(paramPath);
    this.enabled = enabled;
  }

  /**
   * Returns true if this filter is enabled, else false if disabled.
   *
   * @return A boolean indicating whether or not this filter is enabled
   */
  public boolean isEnabled()
  {
    return enabled;
  }

  /**
   * Returns the module identifier associated with this filter.
   *
   * @return The module identifier
   */
  public String getModuleIdentifier()
  {
    return moduleIdentifier;
  }
  
  /**
   * Returns an int which represents the module sub-type for this filter.
   *
   * @return An int which represents the module sub-type
   */
  public int getModuleSubType()
  {
    return moduleSubType;
  }

  /**
   * Returns an iterator over the {@link FilterParamPathElement}s which define
   * the parameter path for which this filter applies.
   *
   * @return An iterator over the param path elements
   */
  public Iterator<FilterParamPathElement> getParamPath()
  {
    // The iterator comes from the unmodifiable list, so calling remove on it throws
    // UnsupportedOperationException.
    return paramPath.iterator();
  }
  
  /**
   * Returns a Map representation for use with RPC calls.
   *
   * @return a Map for use with RPC calls
   */
  public Map<String, Object> encodeToRpcMap()
  {
    // These keys are exactly the ones decodeFromRpcMap reads back. The sub-type and the enabled
    // flag are stored boxed.
    Map<String, Object> map = new HashMap<>();
    map.put("moduleIdentifier", moduleIdentifier);
    map.put("moduleSubType", moduleSubType);
    map.put("enabled", enabled);
    map.put("paramPath", filterPathElementsToRawList(paramPath));
    return map;
  }

  /**
   * Converts a {@link List} of {@link FilterParamPathElement} into a flat raw list of identifiers and sub-types.
   * @param paramPath List of {@code FilterParamPathElement} to be converted to a {@code List}
   * @return List of objects alternating identifier {@code String}s and sub-type {@code Integer}s
   */
  public static List<Object> filterPathElementsToRawList(List<FilterParamPathElement> paramPath)
  {
    List<Object> rawParamPath = new ArrayList<>();
    for (FilterParamPathElement element : paramPath)
    {
      // Each element always adds two entries: [(A,2),(B,-1)] becomes ["A",2,"B",-1]. The raw list
      // is therefore twice the path length.
      rawParamPath.add(element.getIdentifier());
      rawParamPath.add(element.getSubType());
    }

    return rawParamPath;
  }
  
  /**
   * Converts a raw {@link List} of objects into {@link FilterParamPathElement}s.
   * A missing trailing sub-type is taken as -1.
   * @param rawParamPath List of objects where the names are {@code Strings} and instance numbers are {@code Integer}
   * @return List of {@link FilterParamPathElement} representing the {@code path}
   */
  public static List<FilterParamPathElement> rawParamPathToFilterElements(List<Object> rawParamPath)
  {
    // ArrayDeque rejects null elements, so a raw list containing null throws NullPointerException
    // here.
    Queue<Object> queue = new ArrayDeque<>(rawParamPath);
    List<FilterParamPathElement> paramPath = new ArrayList<>();

    while (!queue.isEmpty())
    {
      String paramIdentifer;
      int subType;

      // Every element must begin with a String. A list starting with an Integer, such as [3,"A"],
      // is rejected.
      if (!(queue.peek() instanceof String))
        throw new IllegalArgumentException("Expected a String element in paramPath.");
      
      paramIdentifer = (String)queue.poll();
      
      // After an identifier, the next entry must be an Integer or the end of the list. ["A","B"]
      // is rejected here.
      if (!queue.isEmpty() && !(queue.peek() instanceof Integer))
        throw new IllegalArgumentException("Expected a Integer element in paramPath.");
      
      // A trailing identifier with no sub-type gets -1: ["A",2,"B"] gives (A,2) and (B,-1). An
      // empty raw list gives an empty path.
      if (queue.isEmpty())
      {
        subType = -1;
      }
      else
      {
        subType = (int)queue.poll();
      }
      
      paramPath.add(new FilterParamPathElement(paramIdentifer, subType));
    }
    
    return paramPath;
  }
  
  /**
   * Constructs a VirtualPointFilter instance from a Map produced by {@link #encodeToRpcMap()}.
   * @param map           The map holding the filter properties
   * @return A VirtualPointFilter which corresponds to the map
   */
  public static VirtualPointFilter decodeFromRpcMap(Map<String, Object> map)
  {
    String moduleIdentifier = (String) map.get("moduleIdentifier");
    // Casting from Object to a primitive unboxes the value, so a missing key throws
    // NullPointerException. The values must be a boxed Integer and a Boolean.
    int moduleSubType = (int) map.get("moduleSubType");
    boolean enabled = (boolean) map.get("enabled");
    @SuppressWarnings("unchecked")
    List<Object> rawParamPath = (List<Object>) map.get("paramPath");
    
    // A map from encodeToRpcMap always carries complete identifier and sub-type pairs, so decoding
    // restores the same path element values.
    return new VirtualPointFilter(moduleIdentifier, moduleSubType, rawParamPathToFilterElements(rawParamPath), enabled);
  }
  /**
   * Returns {@code true} if this is equal to the specified {@code o}, else
   * {@code false} is returned.
   *
   * @param o The object to check for equality
   * @return A boolean indicating whether or not this is equal to {@code o}
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    // The exact-class comparison means a subclass instance is never equal to a plain
    // VirtualPointFilter.
    if (o == null || getClass() != o.getClass())
      return false;
    
    VirtualPointFilter other = (VirtualPointFilter) o;
    // The paths are compared in order, element by element, using each element's own equals.
    return (moduleIdentifier.equals(other.moduleIdentifier) &&
            moduleSubType == other.moduleSubType && 
            paramPath.equals(other.paramPath) &&
            enabled == other.enabled);
  }
  
  /**
   * Returns an int formed from the
   * {@link java.util.Objects#hash(Object...) hash} of the key properties
   * of this class.
   *
   * @return An int formed from the hash of the key properties of this class
   */
  @Override
  public int hashCode()
  {
    // This hashes the same four fields that equals compares, so equal filters always hash alike.
    return Objects.hash(moduleIdentifier, moduleSubType, paramPath, enabled);
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    // The path is rendered through each element's own toString.
    return String.format("VirtualPointFilter, module = %s, subtype = %d, parameter path = %s, enabled = %b", 
        moduleIdentifier, moduleSubType, 
        Arrays.toString(paramPath.toArray()), 
        enabled);
  }

}
