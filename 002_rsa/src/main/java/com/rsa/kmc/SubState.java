package com.rsa.kmc;

/**
 * The sub-states of a key: what the key may be used for. The wire codes live in
 * KeyStateSerializer.
 */
public enum SubState {
  PROTECT_ONLY(true, false),
  PROCESS_ONLY(false, true),
  PROTECT_AND_PROCESS(true, true),
  NOT_APPLICABLE(false, false);

  private final boolean protect;
  private final boolean process;

  private SubState(boolean protect, boolean process) {
    this.protect = protect;
    this.process = process;
  }

  /**
   * Returns true if a key in this sub-state may protect (encrypt, sign, compute a MAC).
   */
  public boolean canProtect() {
    return protect;
  }

  /**
   * Returns true if a key in this sub-state may process (decrypt, verify).
   */
  public boolean canProcess() {
    return process;
  }
}
