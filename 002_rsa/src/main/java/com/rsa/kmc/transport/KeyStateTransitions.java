/*
 * Static lookup table giving the ActivationState a key reaches when a StateAction is applied in a
 * given state and substate. Combinations absent from the table yield null.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KeyState;
import com.rsa.kmc.StateAction;

import java.util.HashMap;
import java.util.Map;

public final class KeyStateTransitions {

    /**
     * Keyed by KeyStateTransition. Because lookup builds a new key each time, a hit depends on
     * KeyStateTransition comparing by value through equals and hashCode.
     */
    private static final Map transitions;

    static {
       transitions = new HashMap();
    
       // Destroy actions lead to DESTROYED, compromise actions to COMPROMISED_PROCESS_ONLY and
       // deactivations to DEACTIVATED_PROCESS_ONLY. The exceptions are DESTROY_F and COMPROMISE_G
       // below, which both lead to DESTROYED_COMPROMISED.
       transitions.put( KeyStateTransition.ACTIVATE_A, ActivationState.ACTIVATED_PROTECT_AND_PROCESS );
       transitions.put( KeyStateTransition.DESTROY_A, ActivationState.DESTROYED );
       transitions.put( KeyStateTransition.COMPROMISE_A, ActivationState.COMPROMISED_PROCESS_ONLY );
    
       transitions.put( KeyStateTransition.DEACTIVATE_C, ActivationState.DEACTIVATED_PROCESS_ONLY );
       transitions.put( KeyStateTransition.DEACTIVATE_B, ActivationState.DEACTIVATED_PROCESS_ONLY );
       transitions.put( KeyStateTransition.DEACTIVATE_D, ActivationState.DEACTIVATED_PROCESS_ONLY );
       transitions.put( KeyStateTransition.COMPROMISE_C, ActivationState.COMPROMISED_PROCESS_ONLY );
       transitions.put( KeyStateTransition.COMPROMISE_B, ActivationState.COMPROMISED_PROCESS_ONLY );
       transitions.put( KeyStateTransition.COMPROMISE_D, ActivationState.COMPROMISED_PROCESS_ONLY );
       // Each protect-only, process-only or protect-and-process variant leads to its matching
       // ACTIVATED_ state.
       transitions.put( KeyStateTransition.PROTECT_ONLY_D, ActivationState.ACTIVATED_PROTECT_ONLY );
       transitions.put( KeyStateTransition.PROCESS_ONLY_D, ActivationState.ACTIVATED_PROCESS_ONLY );
       transitions.put( KeyStateTransition.PROTECT_PROCESS_D, ActivationState.ACTIVATED_PROTECT_AND_PROCESS );
    
       transitions.put( KeyStateTransition.PROTECT_PROCESS_C, ActivationState.ACTIVATED_PROTECT_AND_PROCESS );
       transitions.put( KeyStateTransition.PROTECT_ONLY_C, ActivationState.ACTIVATED_PROTECT_ONLY );
       transitions.put( KeyStateTransition.PROCESS_ONLY_C, ActivationState.ACTIVATED_PROCESS_ONLY );
    
       transitions.put( KeyStateTransition.PROCESS_ONLY_B, ActivationState.ACTIVATED_PROCESS_ONLY );
       transitions.put( KeyStateTransition.PROTECT_PROCESS_B, ActivationState.ACTIVATED_PROTECT_AND_PROCESS );
    
       transitions.put( KeyStateTransition.PROTECT_ONLY_B, ActivationState.ACTIVATED_PROTECT_ONLY );

       transitions.put( KeyStateTransition.COMPROMISE_E, ActivationState.COMPROMISED_PROCESS_ONLY );
       transitions.put( KeyStateTransition.DESTROY_E, ActivationState.DESTROYED );
    
       transitions.put( KeyStateTransition.DESTROY_F, ActivationState.DESTROYED_COMPROMISED );
    
       transitions.put( KeyStateTransition.COMPROMISE_G, ActivationState.DESTROYED_COMPROMISED );

    }


    /**
     * No instances; the class only offers the static lookup.
     */
    private KeyStateTransitions() {
    }

    public static ActivationState lookup(KeyState state, StateAction stateAction) {

        KeyStateTransition transition = 
            new KeyStateTransition(state.getState(), state.getSubState(), stateAction);

        // state must be non-null. An unlisted pair returns null rather than throwing.
        return (ActivationState) transitions.get(transition);
    }

}
