package com.rsa.kmc;

/**
 * The states of a key. An enum, so a deserialized key still holds the shared constants and ==
 * comparisons stay valid. The wire codes live in KeyStateSerializer.
 */
public enum State {
  PRE_ACTIVATED,
  ACTIVATED,
  DEACTIVATED,
  DESTROYED,
  COMPROMISED,
  DESTROYED_COMPROMISED
}
