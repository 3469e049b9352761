package com.ibm.xml.crypto.spi;

/**
 * A factory of the engines that carry out signature, encryption and key generation algorithms.
 */
public interface EngineFactory {
}
