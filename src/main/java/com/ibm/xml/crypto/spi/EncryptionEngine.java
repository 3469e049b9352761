package com.ibm.xml.crypto.spi;

/**
 * An engine for an encryption algorithm. No such algorithm is supported.
 */
public interface EncryptionEngine {
}
