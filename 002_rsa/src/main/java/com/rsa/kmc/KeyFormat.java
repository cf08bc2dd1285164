package com.rsa.kmc;

/**
 * The form of the key data sent by the server: RAW, or WRAPPED under another key. WRAPPED data is
 * unwrapped on receipt and becomes RAW. The wire codes live in KeyInfoCodec.
 */
public enum KeyFormat {
  RAW,
  WRAPPED
}
