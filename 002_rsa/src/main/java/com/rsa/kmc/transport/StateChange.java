package com.rsa.kmc.transport;

import com.rsa.kmc.StateAction;

/**
 * Represents a reference to a state modification operation for a key.
 */
public final class StateChange {

    private final StateAction stateAction;

    private final String comment;

    /**
     * Constructor.
     *
     * @param stateAction a StateAction object
     * @param comment a String describing the state change
     * @throws IllegalArgumentException If either parameter is null.
     */
    public StateChange(StateAction stateAction, String comment) {
        if (stateAction == null) {
            throw new IllegalArgumentException(
                    "The stateAction parameter must not be null.");
        }
        if (comment == null) {
            throw new IllegalArgumentException(
                    "The comment parameter must not be null.");
        }

        this.stateAction = stateAction;
        this.comment = comment;
    }

    /**
     * Return the StateAction.
     * @return a StateAction object
     */
    public StateAction getStateAction() {
        return stateAction;
    }

    /**
     * Return the comment.
     * @return a String describing the state change.
     */
    public String getComment() {
        return comment;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "KeyStateOperation "
                + this.stateAction.toString()
                + ": "
                + (comment == null ? null : comment);
    }

    @Override
    public int hashCode() {
        return stateAction.hashCode() + comment.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StateChange)) {
            return false;
        }

        StateChange other = (StateChange) obj;
        return this.stateAction == other.stateAction
                && this.comment.equals(other.comment);
    }
}
