/*
 * Represents one key state change as a pair of activation state and StateAction, with value
 * equality so instances can serve as lookup keys. The constants are grouped by starting state,
 * shown by the letter suffix: A PRE_ACTIVATED, B ACTIVATED_PROTECT_ONLY, C ACTIVATED_PROCESS_ONLY,
 * D ACTIVATED_PROTECT_AND_PROCESS, E DEACTIVATED_PROCESS_ONLY, F COMPROMISED_PROCESS_ONLY, G
 * DESTROYED. A transition built from a State and SubState compares equal to the constant with the
 * same activation state and action.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.State;
import com.rsa.kmc.StateAction;
import com.rsa.kmc.SubState;

public class KeyStateTransition
{
  /**
   * The combined State and SubState; together with action, it alone decides equality and hash.
   */
  private ActivationState stateSet;
  private StateAction action;
  /**
   * Starting from PRE_ACTIVATED, only ACTIVATE, DESTROY and COMPROMISE are listed.
   */
  public static final KeyStateTransition ACTIVATE_A = new KeyStateTransition(ActivationState.PRE_ACTIVATED, StateAction.ACTIVATE);
  public static final KeyStateTransition DESTROY_A = new KeyStateTransition(ActivationState.PRE_ACTIVATED, StateAction.DESTROY);
  public static final KeyStateTransition COMPROMISE_A = new KeyStateTransition(ActivationState.PRE_ACTIVATED, StateAction.COMPROMISE);
  public static final KeyStateTransition DEACTIVATE_B = new KeyStateTransition(ActivationState.ACTIVATED_PROTECT_ONLY, StateAction.DEACTIVATE);
  public static final KeyStateTransition DEACTIVATE_C = new KeyStateTransition(ActivationState.ACTIVATED_PROCESS_ONLY, StateAction.DEACTIVATE);
  public static final KeyStateTransition DEACTIVATE_D = new KeyStateTransition(ActivationState.ACTIVATED_PROTECT_AND_PROCESS, StateAction.DEACTIVATE);
  /**
   * From each activated state, all three activated modes are listed, including the current one.
   */
  public static final KeyStateTransition PROCESS_ONLY_D = new KeyStateTransition(ActivationState.ACTIVATED_PROTECT_AND_PROCESS, StateAction.SET_PROCESS_ONLY);
  public static final KeyStateTransition PROTECT_ONLY_D = new KeyStateTransition(ActivationState.ACTIVATED_PROTECT_AND_PROCESS, StateAction.SET_PROTECT_ONLY);
  public static final KeyStateTransition PROTECT_PROCESS_D = new KeyStateTransition(ActivationState.ACTIVATED_PROTECT_AND_PROCESS, StateAction.SET_PROTECT_AND_PROCESS);
  public static final KeyStateTransition PROTECT_PROCESS_C = new KeyStateTransition(ActivationState.ACTIVATED_PROCESS_ONLY, StateAction.SET_PROTECT_AND_PROCESS);
  public static final KeyStateTransition PROTECT_ONLY_C = new KeyStateTransition(ActivationState.ACTIVATED_PROCESS_ONLY, StateAction.SET_PROTECT_ONLY);
  public static final KeyStateTransition PROCESS_ONLY_C = new KeyStateTransition(ActivationState.ACTIVATED_PROCESS_ONLY, StateAction.SET_PROCESS_ONLY);
  public static final KeyStateTransition PROTECT_PROCESS_B = new KeyStateTransition(ActivationState.ACTIVATED_PROTECT_ONLY, StateAction.SET_PROTECT_AND_PROCESS);
  public static final KeyStateTransition PROCESS_ONLY_B = new KeyStateTransition(ActivationState.ACTIVATED_PROTECT_ONLY, StateAction.SET_PROCESS_ONLY);
  public static final KeyStateTransition PROTECT_ONLY_B = new KeyStateTransition(ActivationState.ACTIVATED_PROTECT_ONLY, StateAction.SET_PROTECT_ONLY);
  public static final KeyStateTransition COMPROMISE_B = new KeyStateTransition(ActivationState.ACTIVATED_PROTECT_ONLY, StateAction.COMPROMISE);
  public static final KeyStateTransition COMPROMISE_C = new KeyStateTransition(ActivationState.ACTIVATED_PROCESS_ONLY, StateAction.COMPROMISE);
  public static final KeyStateTransition COMPROMISE_D = new KeyStateTransition(ActivationState.ACTIVATED_PROTECT_AND_PROCESS, StateAction.COMPROMISE);
  /**
   * Once deactivated or compromised, only COMPROMISE and DESTROY appear, and a destroyed key can
   * still be marked compromised.
   */
  public static final KeyStateTransition COMPROMISE_E = new KeyStateTransition(ActivationState.DEACTIVATED_PROCESS_ONLY, StateAction.COMPROMISE);
  public static final KeyStateTransition DESTROY_E = new KeyStateTransition(ActivationState.DEACTIVATED_PROCESS_ONLY, StateAction.DESTROY);
  public static final KeyStateTransition DESTROY_F = new KeyStateTransition(ActivationState.COMPROMISED_PROCESS_ONLY, StateAction.DESTROY);
  public static final KeyStateTransition COMPROMISE_G = new KeyStateTransition(ActivationState.DESTROYED, StateAction.COMPROMISE);
  
  /**
   * Used by the constants, which name activation states directly.
   */
  private KeyStateTransition(ActivationState activationState, StateAction action)
  {
    this.stateSet = activationState;
    this.action = action;
  }
  
  /**
   * Maps the pair through ActivationState.of, so e.g. a pair mapping to PRE_ACTIVATED, combined
   * with ACTIVATE, equals ACTIVATE_A.
   */
  public KeyStateTransition(State state, SubState subState, StateAction action)
  {
    this(ActivationState.of(state, subState), action);
  }
  
  @Override
  public int hashCode()
  {
    // Weights both fields by 3 and 11; equal transitions get equal hashes because equals compares
    // the same two fields.
    return 3 * this.stateSet.hashCode() + 11 * this.action.hashCode();
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof KeyStateTransition)) {
      return false;
    }
    KeyStateTransition other = (KeyStateTransition)obj;
    // Both fields must match: ACTIVATE_A and DESTROY_A share a state but are not equal.
    return (this.stateSet.equals(other.stateSet)) && (this.action.equals(other.action));
  }
}
