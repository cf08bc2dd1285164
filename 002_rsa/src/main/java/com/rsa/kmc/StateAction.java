package com.rsa.kmc;

/**
 * The actions that change the state or sub-state of a key. The wire codes live in
 * StateActionCodec, the allowed transitions in KeyStateTransitions.
 */
public enum StateAction {
  ACTIVATE,
  DEACTIVATE,
  DESTROY,
  COMPROMISE,
  SET_PROTECT_ONLY,
  SET_PROCESS_ONLY,
  SET_PROTECT_AND_PROCESS
}
