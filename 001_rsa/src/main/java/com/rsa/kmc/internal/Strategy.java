/*
 * Picks a Strategy for a HeaderType through one global current strategy. That strategy starts as
 * NULL_STRATEGY and is replaced through setCurrent. resolve maps a null type to NULL_STRATEGY and
 * otherwise defers to the type's toStrategy.
 */
package com.rsa.kmc.internal;

import java.io.Serializable;

public abstract class Strategy implements Serializable {
    static final Strategy NULL_STRATEGY = new NullStrategy();
    static final Strategy DEFAULT_STRATEGY = new DefaultStrategy();
    private static Strategy currentStrategy = NULL_STRATEGY;
    
    public static Strategy select(HeaderType strategy) {
        return currentStrategy.resolve(strategy);
    }
    
    public static Strategy selectByName(String strategy) {
        return Strategy.select(HeaderType.forName(strategy));
    }
    
    public static void setCurrent(Strategy strategy) {
        Strategy.currentStrategy = strategy;
    }
    
    public Strategy resolve(HeaderType strategy) {
        return strategy == null ? NULL_STRATEGY : strategy.toStrategy();
    }
    
    public abstract Transportable createEngine();
}
