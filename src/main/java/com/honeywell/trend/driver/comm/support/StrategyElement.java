package com.honeywell.trend.driver.comm.support;

/**
 * StrategyElements implement the Visitor pattern for use with the StrategyElementVisitor.
 */
public interface StrategyElement {
    /**
     * Interface method to apply a visitor object to a visitor node within the tree structure, at the correct node type.
     *
     * @param visitor The visitor to accept.
     */
    void accept(StrategyElementVisitor visitor);
}
