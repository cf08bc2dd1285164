/*
 * Pairs a State with a SubState and allows only eight such pairs. Each allowed pair exists as a
 * public constant, and the static block registers all eight in VALID_COMBINATIONS. of() builds a
 * candidate pair and accepts it only when an equal pair is registered. Equality and hashing look
 * only at the two components, so a pair made by of() or by deserialization matches its constant
 * through equals even though it is a separate object.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.State;
import com.rsa.kmc.SubState;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A {@link State} and {@link SubState} combination.
 */
public final class ActivationState implements Serializable {
    private static final long serialVersionUID = 2818690878735060695L;
    private State state;
    private SubState subState;
    /**
     * Holds the allowed pairs; lookups in it go through equals and hashCode, not object identity.
     */
    private static Set VALID_COMBINATIONS = new HashSet();

    /**
     * PRE_ACTIVATED / NOT_APPLICABLE.
     */
    public static final ActivationState PRE_ACTIVATED = new ActivationState(State.PRE_ACTIVATED, SubState.NOT_APPLICABLE);
    /**
     * ACTIVATED / PROTECT_ONLY.
     */
    public static final ActivationState ACTIVATED_PROTECT_ONLY = new ActivationState(State.ACTIVATED, SubState.PROTECT_ONLY);
    /**
     * ACTIVATED / PROCESS_ONLY.
     */
    public static final ActivationState ACTIVATED_PROCESS_ONLY = new ActivationState(State.ACTIVATED, SubState.PROCESS_ONLY);
    /**
     * ACTIVATED / PROTECT_AND_PROCESS.
     */
    public static final ActivationState ACTIVATED_PROTECT_AND_PROCESS = new ActivationState(State.ACTIVATED, SubState.PROTECT_AND_PROCESS);
    /**
     * DEACTIVATED / PROCESS_ONLY.
     */
    public static final ActivationState DEACTIVATED_PROCESS_ONLY = new ActivationState(State.DEACTIVATED, SubState.PROCESS_ONLY);
    /**
     * COMPROMISED / PROCESS_ONLY.
     */
    public static final ActivationState COMPROMISED_PROCESS_ONLY = new ActivationState(State.COMPROMISED, SubState.PROCESS_ONLY);
    /**
     * DESTROYED / NOT_APPLICABLE.
     */
    public static final ActivationState DESTROYED = new ActivationState(State.DESTROYED, SubState.NOT_APPLICABLE);
    /**
     * DESTROYED_COMPROMISED / NOT_APPLICABLE.
     */
    public static final ActivationState DESTROYED_COMPROMISED = new ActivationState(State.DESTROYED_COMPROMISED, SubState.NOT_APPLICABLE);

    static {
        // The static block comes after the constant declarations, so each constant is already
        // built when it is added; placed above them, it would add nulls.
        VALID_COMBINATIONS.add(PRE_ACTIVATED);
        VALID_COMBINATIONS.add(ACTIVATED_PROTECT_ONLY);
        VALID_COMBINATIONS.add(ACTIVATED_PROCESS_ONLY);
        VALID_COMBINATIONS.add(ACTIVATED_PROTECT_AND_PROCESS);
        VALID_COMBINATIONS.add(DEACTIVATED_PROCESS_ONLY);
        VALID_COMBINATIONS.add(COMPROMISED_PROCESS_ONLY);
        VALID_COMBINATIONS.add(DESTROYED);
        VALID_COMBINATIONS.add(DESTROYED_COMPROMISED);
    }

    /**
     * Private, so outside code gets instances only from the constants or from of(), which checks
     * the pair.
     */
    private ActivationState(State state, SubState subState) {
        this.state = state;
        this.subState = subState;
    }

    /**
     * Creates an instance of ActivationState. Some state/substate combinations are not allowed. Use this method to
     * create an ActivationState instance.
     *
     * @param state    the <code>State</code>.
     * @param subState the <code>SubState</code>.
     * @return the ActivationState.
     */
    public static ActivationState of(State state, SubState subState) {
        // Nulls are rejected first because the set lookup calls hashCode, which dereferences both
        // components.
        if (state == null || subState == null) {
            throw new IllegalArgumentException("The state/subState parameter must not be null");
        }
        // The candidate is only a lookup key here. For example, ACTIVATED with PROCESS_ONLY is
        // registered and passes, while DEACTIVATED with PROTECT_ONLY is not registered and is
        // rejected.
        ActivationState key = new ActivationState(state, subState);
        if (!VALID_COMBINATIONS.contains(key)) {
            throw new IllegalArgumentException("Invalid state/sub-state combination");
        }
        // Returns the new candidate, not the registered constant, so callers must compare results
        // with equals rather than ==.
        return key;
    }

    /**
     * Gets the state component of the {@link State} and {@link SubState} combination.
     *
     * @return the state
     */
    public State getState() {
        return state;
    }

    /**
     * Gets the sub-state component of the {@link State} and {@link SubState} combination.
     *
     * @return the sub-state
     */
    public SubState getSubState() {
        return subState;
    }

    @Override
    public int hashCode() {
        // Sum of the component hashes; pairs that are equal under equals have identical components
        // and therefore equal hashes.
        return (state.hashCode() + subState.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ActivationState)) {
            return false;
        }
        ActivationState targetUt = (ActivationState) obj;
        // Components are compared by reference with ==, so two pairs match only when they hold the
        // same State and SubState objects.
        return (this.state == targetUt.state && this.subState == targetUt.subState);
    }

    @Override
    public String toString() {
        // Renders as the state text, then " / ", then the sub-state text.
        return (state.toString() + " / " + subState.toString());
    }

    /**
     * Default serialization writes and reads both fields; an object read back is a new instance,
     * not one of the constants.
     */
    private void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
