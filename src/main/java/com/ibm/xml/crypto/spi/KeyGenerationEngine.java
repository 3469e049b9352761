package com.ibm.xml.crypto.spi;

/**
 * An engine for a key generation algorithm. No such algorithm is supported.
 */
public interface KeyGenerationEngine {
}
