/*
 * Pairs a State with a SubState and admits only the eight pairs defined as constants. of() builds
 * a candidate pair and checks it against a set filled with those constants, which works because
 * equals and hashCode compare both parts. The result of of() is a new object equal to the matching
 * constant, not the constant itself.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.State;
import com.rsa.kmc.SubState;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public final class KeyStateCombination implements Serializable {
	
	private State state;
	private SubState subState;
	
	private KeyStateCombination(State state, SubState subState) {
		this.state = state;
		this.subState = subState;
	}
	
	/**
	 * Throws IllegalArgumentException on a null part or on any pair absent from validCombinations,
	 * for example DEACTIVATED with PROTECT_ONLY.
	 */
	public static KeyStateCombination of(State state, SubState subState) {
		if (state == null || subState == null) {
			throw new IllegalArgumentException("The state/subState parameter must not be null");
		}
		KeyStateCombination combination = new KeyStateCombination(state, subState);		
		if (!validCombinations.contains(combination)) {
			throw new IllegalArgumentException("Invalid state/sub-state combination");
		}
		return combination;
	}
	
	public State getState() {
		return state;
	}

	public SubState getSubState() {
		return subState;
	}
	
	/**
	 * Built from the same two fields that equals compares, so equal objects always hash alike.
	 */
	public int hashCode() {
		return state.hashCode() + subState.hashCode();
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof KeyStateCombination)) {
			return false;
		}
		else {
			KeyStateCombination other = (KeyStateCombination)obj;
			// Compares parts by reference, so equality holds only when both parts are the
			// identical State and SubState objects.
			return this.state == other.state && this.subState == other.subState; 
		}
	}
	
	public String toString() {
		return new StringBuffer()
						.append(this.state.toString())
						.append(" / ")
						.append(this.subState.toString())
						.toString();
	}
	
	/**
	 * These use the private constructor rather than of(), because validCombinations is assigned
	 * after them during class initialisation and is still null here.
	 */
	public static final KeyStateCombination PRE_ACTIVATED = new KeyStateCombination(State.PRE_ACTIVATED, SubState.NOT_APPLICABLE);
	public static final KeyStateCombination ACTIVATED_PROTECT_ONLY = new KeyStateCombination(State.ACTIVATED, SubState.PROTECT_ONLY);
	public static final KeyStateCombination ACTIVATED_PROCESS_ONLY = new KeyStateCombination(State.ACTIVATED, SubState.PROCESS_ONLY);
	public static final KeyStateCombination ACTIVATED_PROTECT_AND_PROCESS = new KeyStateCombination(State.ACTIVATED, SubState.PROTECT_AND_PROCESS);
	public static final KeyStateCombination DEACTIVATED_PROCESS_ONLY = new KeyStateCombination(State.DEACTIVATED, SubState.PROCESS_ONLY);
	public static final KeyStateCombination COMPROMISED_PROCESS_ONLY = new KeyStateCombination(State.COMPROMISED, SubState.PROCESS_ONLY);
	public static final KeyStateCombination DESTROYED = new KeyStateCombination(State.DESTROYED, SubState.NOT_APPLICABLE);
	public static final KeyStateCombination DESTROYED_COMPROMISED = new KeyStateCombination(State.DESTROYED_COMPROMISED, SubState.NOT_APPLICABLE);

	private static Set validCombinations = new HashSet();
	static {
		validCombinations.add(PRE_ACTIVATED);
		validCombinations.add(ACTIVATED_PROTECT_ONLY);
		validCombinations.add(ACTIVATED_PROCESS_ONLY);
		validCombinations.add(ACTIVATED_PROTECT_AND_PROCESS);
		validCombinations.add(DEACTIVATED_PROCESS_ONLY);
		validCombinations.add(COMPROMISED_PROCESS_ONLY);
		validCombinations.add(DESTROYED);
		validCombinations.add(DESTROYED_COMPROMISED);
	}
}
