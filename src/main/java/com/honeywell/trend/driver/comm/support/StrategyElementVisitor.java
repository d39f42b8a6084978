package com.honeywell.trend.driver.comm.support;

/**
 * Interface to support accepting variants of a strategy element visitor.
 */
public interface StrategyElementVisitor {

    /**
     * Call this as the first call to begin the visit of a strategy tree
     */
    default void beginVisitTree() {}

    /**
     * Call this as the last call to end the visit of a strategy tree
     */
    default void endVisitTree() {}

    /**
     * Call this when you are starting to visit a module element node
     *
     * @param module The module element that you are starting to visit
     */
    default void beginVisitModule(ModuleElement module) {}

    /**
     * Call this when you have begun to visit the parameters and elements that live within a module element
     */
    default void beginVisitStructuredElements() {}

    /**
     * Call this when you have finished visiting the parameters and elements that live within a module element
     */
    default void endVisitStructuredElements() {}

    /**
     * Call this when you stop visiting a module element node
     *
     * @param module The module element you are finished visiting
     */
    default void endVisitModule(ModuleElement module) {}

    /**
     * Called when you have begun visiting a parameter element belonging to a module
     *
     * @param parameter The parameter element you are starting to visit
     */
    default void beginVisitParameter(ParameterElement parameter) {}

    /**
     * Call this when you are finished visiting a parameter node
     *
     * @param parameter The parameter element you are finished with
     */
    default void endVisitParameter(ParameterElement parameter) {}
}
