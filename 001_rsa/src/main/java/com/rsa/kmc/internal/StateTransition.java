/*
 * Pairs a KeyStateCombination with a StateAction as a value object and provides constants for
 * fixed pairs. Equality and hashing use both fields. A transition built with the public
 * constructor from a State and SubState therefore equals a constant whenever
 * KeyStateCombination.of yields an equal combination and the action matches. This lets instances
 * serve as keys in hash-based lookups.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.State;
import com.rsa.kmc.StateAction;
import com.rsa.kmc.SubState;

public class StateTransition {

    /**
     * Set only by the constructors and never changed afterwards, which keeps hashCode stable while
     * an instance sits in a hash set or map. Both fields must be non-null, since hashCode and
     * equals call methods on them.
     */
    private KeyStateCombination state;
    private StateAction action;
    
    public static final StateTransition PRE_ACTIVATED_ACTIVATE = new StateTransition(
            KeyStateCombination.PRE_ACTIVATED, StateAction.ACTIVATE
    );
    
    public static final StateTransition PRE_ACTIVATED_DESTROY = new StateTransition(
            KeyStateCombination.PRE_ACTIVATED, StateAction.DESTROY
    );
    
    public static final StateTransition PRE_ACTIVATED_COMPROMISE = new StateTransition(
            KeyStateCombination.PRE_ACTIVATED, StateAction.COMPROMISE
    );
    
    /**
     * Keyed on ACTIVATED_PROTECT_ONLY, as are ACTIVATED_SET_PROTECT_AND_PROCESS,
     * ACTIVATED_SET_PROCESS_ONLY, ACTIVATED_SET_PROTECT_ONLY and ACTIVATED_COMPROMISE.
     */
    public static final StateTransition ACTIVATED_DEACTIVATE = new StateTransition(
            KeyStateCombination.ACTIVATED_PROTECT_ONLY, StateAction.DEACTIVATE
    );
    
    /**
     * Keyed on ACTIVATED_PROCESS_ONLY, as is every other DEACTIVATED_ constant in this class.
     */
    public static final StateTransition DEACTIVATED_DEACTIVATE = new StateTransition(
            KeyStateCombination.ACTIVATED_PROCESS_ONLY, StateAction.DEACTIVATE
    );
    
    /**
     * Keyed on ACTIVATED_PROTECT_AND_PROCESS, as are the three DESTROYED_SET_ constants and
     * DESTROYED_COMPROMISE.
     */
    public static final StateTransition DESTROYED_DEACTIVATE = new StateTransition(
            KeyStateCombination.ACTIVATED_PROTECT_AND_PROCESS, StateAction.DEACTIVATE
    );
    
    public static final StateTransition DESTROYED_SET_PROCESS_ONLY = new StateTransition(
            KeyStateCombination.ACTIVATED_PROTECT_AND_PROCESS, StateAction.SET_PROCESS_ONLY
    );
    
    public static final StateTransition DESTROYED_SET_PROTECT_ONLY = new StateTransition(
            KeyStateCombination.ACTIVATED_PROTECT_AND_PROCESS, StateAction.SET_PROTECT_ONLY
    );
    
    public static final StateTransition DESTROYED_SET_PROTECT_AND_PROCESS = new StateTransition(
            KeyStateCombination.ACTIVATED_PROTECT_AND_PROCESS, StateAction.SET_PROTECT_AND_PROCESS
    );
    
    public static final StateTransition DEACTIVATED_SET_PROTECT_AND_PROCESS = new StateTransition(
            KeyStateCombination.ACTIVATED_PROCESS_ONLY, StateAction.SET_PROTECT_AND_PROCESS
    );
    
    public static final StateTransition DEACTIVATED_SET_PROTECT_ONLY = new StateTransition(
            KeyStateCombination.ACTIVATED_PROCESS_ONLY, StateAction.SET_PROTECT_ONLY
    );
    
    public static final StateTransition DEACTIVATED_SET_PROCESS_ONLY = new StateTransition(
            KeyStateCombination.ACTIVATED_PROCESS_ONLY, StateAction.SET_PROCESS_ONLY
    );   
    
    public static final StateTransition ACTIVATED_SET_PROTECT_AND_PROCESS = new StateTransition(
            KeyStateCombination.ACTIVATED_PROTECT_ONLY, StateAction.SET_PROTECT_AND_PROCESS
    );
    
    public static final StateTransition ACTIVATED_SET_PROCESS_ONLY = new StateTransition(
            KeyStateCombination.ACTIVATED_PROTECT_ONLY, StateAction.SET_PROCESS_ONLY
    );
    
    public static final StateTransition ACTIVATED_SET_PROTECT_ONLY = new StateTransition(
            KeyStateCombination.ACTIVATED_PROTECT_ONLY, StateAction.SET_PROTECT_ONLY
    );   
    
    public static final StateTransition ACTIVATED_COMPROMISE = new StateTransition(
            KeyStateCombination.ACTIVATED_PROTECT_ONLY, StateAction.COMPROMISE
    );
    
    public static final StateTransition DEACTIVATED_COMPROMISE = new StateTransition(
            KeyStateCombination.ACTIVATED_PROCESS_ONLY, StateAction.COMPROMISE
    );
    
    public static final StateTransition DESTROYED_COMPROMISE = new StateTransition(
            KeyStateCombination.ACTIVATED_PROTECT_AND_PROCESS, StateAction.COMPROMISE
    );
    
    /**
     * Both COMPROMISED_ constants are keyed on COMPROMISED_PROCESS_ONLY, while the
     * DESTROYED_COMPROMISED_ pair uses DESTROYED_COMPROMISED.
     */
    public static final StateTransition COMPROMISED_COMPROMISE = new StateTransition(
            KeyStateCombination.COMPROMISED_PROCESS_ONLY, StateAction.COMPROMISE
    );
    
    public static final StateTransition COMPROMISED_DESTROY = new StateTransition(
            KeyStateCombination.COMPROMISED_PROCESS_ONLY, StateAction.DESTROY
    );
    
    public static final StateTransition DESTROYED_COMPROMISED_DESTROY = new StateTransition(
            KeyStateCombination.DESTROYED_COMPROMISED, StateAction.DESTROY
    );
    
    public static final StateTransition DESTROYED_COMPROMISED_COMPROMISE = new StateTransition(
            KeyStateCombination.DESTROYED_COMPROMISED, StateAction.COMPROMISE
    );
    
    /**
     * Private, so code outside this class builds transitions only from a State and SubState pair.
     */
    private StateTransition(KeyStateCombination state, StateAction action) {
        this.state = state;
        this.action = action;
    }
    
    /**
     * Relies on KeyStateCombination.of to map the pair to a combination; what it returns for a
     * pair that has no combination is decided there.
     */
    public StateTransition(State state, SubState subState, StateAction action) {
        this(KeyStateCombination.of(state, subState), action);
    }
    
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal transitions always get equal
        // hashes.
        return 3 * state.hashCode() + 11 * action.hashCode();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        // instanceof is also false for null, so equals(null) returns false.
        if (!(obj instanceof StateTransition)) {
            return false;
        }
        
        StateTransition other = (StateTransition) obj;
        return state.equals(other.state) && 
               action.equals(other.action);
    }
}
