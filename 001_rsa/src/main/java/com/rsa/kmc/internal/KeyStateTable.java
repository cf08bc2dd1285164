package com.rsa.kmc.internal;

import com.rsa.kmc.KeyState;
import com.rsa.kmc.StateAction;

import java.util.HashMap;
import java.util.Map;

/**
 * A table for looking up KeyStateCombinations based on a StateTransition.  If a
 * transition combination is not defined as legal, it returns null.
 *
 */
public final class KeyStateTable
{
    /**
     * Keys are StateTransition objects. lookup builds a fresh one for each query, so a match is
     * found only if StateTransition compares equal and hashes by its state, sub-state and action
     * values.
     */
    private static final Map TRANSITIONS;
    
    /**
     * Filled once at class load. Nothing here changes it afterwards, and lookup only reads it.
     */
    static
    {
        TRANSITIONS = new HashMap();
        // Every legal transition is listed explicitly. Any state and action pair missing from this
        // table is treated as illegal, and lookup returns null for it.
        TRANSITIONS.put(StateTransition.PRE_ACTIVATED_ACTIVATE,
                        KeyStateCombination.ACTIVATED_PROTECT_AND_PROCESS);
        TRANSITIONS.put(StateTransition.PRE_ACTIVATED_DESTROY,
                        KeyStateCombination.DESTROYED);
        TRANSITIONS.put(StateTransition.PRE_ACTIVATED_COMPROMISE,
                        KeyStateCombination.COMPROMISED_PROCESS_ONLY);
        
        // Repeating an action on a key already in the target state is listed, so deactivating a
        // deactivated key is accepted and does not return null.
        TRANSITIONS.put(StateTransition.DEACTIVATED_DEACTIVATE,
                        KeyStateCombination.DEACTIVATED_PROCESS_ONLY);
        
        TRANSITIONS.put(StateTransition.ACTIVATED_DEACTIVATE,
                        KeyStateCombination.DEACTIVATED_PROCESS_ONLY);
        
        // The DESTROYED_* transitions start from ACTIVATED_PROTECT_AND_PROCESS (see
        // StateTransition); a destroyed key has no entry here.
        TRANSITIONS.put(StateTransition.DESTROYED_DEACTIVATE,
                        KeyStateCombination.DEACTIVATED_PROCESS_ONLY);
        
        TRANSITIONS.put(StateTransition.COMPROMISED_COMPROMISE,
                        KeyStateCombination.COMPROMISED_PROCESS_ONLY);
        TRANSITIONS.put(StateTransition.ACTIVATED_COMPROMISE,
                        KeyStateCombination.COMPROMISED_PROCESS_ONLY);
        TRANSITIONS.put(StateTransition.DESTROYED_COMPROMISE,
                        KeyStateCombination.COMPROMISED_PROCESS_ONLY);
        
        TRANSITIONS.put(StateTransition.DEACTIVATED_SET_PROTECT_ONLY,
                        KeyStateCombination.ACTIVATED_PROTECT_ONLY);
        TRANSITIONS.put(StateTransition.DESTROYED_SET_PROCESS_ONLY,
                        KeyStateCombination.ACTIVATED_PROCESS_ONLY);
        TRANSITIONS.put(StateTransition.DESTROYED_SET_PROTECT_AND_PROCESS,
                        KeyStateCombination.ACTIVATED_PROTECT_AND_PROCESS);
        TRANSITIONS.put(StateTransition.DEACTIVATED_SET_PROTECT_AND_PROCESS,
                        KeyStateCombination.ACTIVATED_PROTECT_AND_PROCESS);
        
        TRANSITIONS.put(StateTransition.DESTROYED_SET_PROTECT_ONLY,
                        KeyStateCombination.ACTIVATED_PROTECT_ONLY);
        TRANSITIONS.put(StateTransition.ACTIVATED_SET_PROCESS_ONLY,
                        KeyStateCombination.ACTIVATED_PROCESS_ONLY);
        TRANSITIONS.put(StateTransition.DEACTIVATED_SET_PROCESS_ONLY,
                        KeyStateCombination.ACTIVATED_PROCESS_ONLY);
        
        TRANSITIONS.put(StateTransition.ACTIVATED_SET_PROTECT_AND_PROCESS,
                        KeyStateCombination.ACTIVATED_PROTECT_AND_PROCESS);
        TRANSITIONS.put(StateTransition.ACTIVATED_SET_PROTECT_ONLY,
                        KeyStateCombination.ACTIVATED_PROTECT_ONLY);
        
        // Destroying a compromised key yields DESTROYED_COMPROMISED, which the two
        // DESTROYED_COMPROMISED_* entries leave unchanged.
        TRANSITIONS.put(StateTransition.COMPROMISED_DESTROY,
                        KeyStateCombination.DESTROYED_COMPROMISED);
        
        TRANSITIONS.put(StateTransition.DEACTIVATED_COMPROMISE,
                KeyStateCombination.COMPROMISED_PROCESS_ONLY);
        
        TRANSITIONS.put(StateTransition.DESTROYED_COMPROMISED_DESTROY,
                        KeyStateCombination.DESTROYED_COMPROMISED);
        
        TRANSITIONS.put(StateTransition.DESTROYED_COMPROMISED_COMPROMISE,
                        KeyStateCombination.DESTROYED_COMPROMISED);
    }
    
    /**
     * Private constructor to prevent instantiation
     */
    private KeyStateTable()
    {
        // empty
    }
    
    /**
     * Returns the matching KeyStateCombination for a given transition, or
     * null if the transition is not supported.
     * @param state the key state
     * @param transition the transition on that key state
     * @return the matching KeyStateCombination
     */
    public static KeyStateCombination lookup(KeyState state,
                                             StateAction transition)
    {
        // state must not be null. The key is built from the current state and sub-state plus the
        // requested action. Callers must handle a null result for any unlisted combination.
        final StateTransition transitionKey
            = new StateTransition(state.getState(), state.getSubState(),
                                  transition);
            
        return (KeyStateCombination) TRANSITIONS.get(transitionKey);
    }
    
}
