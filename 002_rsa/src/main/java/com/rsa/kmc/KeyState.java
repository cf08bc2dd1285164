package com.rsa.kmc;

import java.io.Serializable;

/**
 * The state, sub-state and change comment of a key. Not checked here: a state or sub-state the
 * serializer does not know arrives as null, and ActivationState.of rejects bad pairs later.
 */
public final class KeyState implements Serializable {

  private static final long serialVersionUID = -1153727588409829664L;

  private final State state;
  private final SubState subState;
  private final String comment;

  /**
   * Creates a key state with an empty comment.
   */
  public KeyState(State state, SubState subState) {
    this(state, subState, "");
  }

  /**
   * Creates a key state. A null comment is kept as "", so getComment never returns null.
   */
  public KeyState(State state, SubState subState, String comment) {
    this.state = state;
    this.subState = subState;
    this.comment = (comment == null) ? "" : comment;
  }

  public State getState() {
    return state;
  }

  public SubState getSubState() {
    return subState;
  }

  public String getComment() {
    return comment;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof KeyState)) {
      return false;
    }
    final KeyState that = (KeyState) obj;
    // State and SubState are enums, so identity comparison suffices, also after deserialization.
    return state == that.state && subState == that.subState && comment.equals(that.comment);
  }

  public int hashCode() {
    // Enum hash codes are identity hashes, consistent with the == in equals.
    return (state == null ? 0 : state.hashCode()) * 31
        + (subState == null ? 0 : subState.hashCode()) * 7 + comment.hashCode();
  }

  public String toString() {
    return state + " / " + subState + " (" + comment + ")";
  }
}
