package com.ibm.xml.crypto.dsig.dom;

import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.AlgorithmMethod;

/**
 * This class represents an XML Signature algorithm with the optional parameters.
 */
abstract class AlgorithmMethodImpl extends XMLStructureImpl implements AlgorithmMethod {
	/** Holds the algorithm URI. */ 
	protected String algorithm = null;
	/** Holds the additional algorithm parameters. */ 
	protected AlgorithmParameterSpec spec = null;
	
    /**
     * Constructs an <code>AlgorithmMethod</code> with the additional parameters.
     * @param afactory
     * @param algorithm
     * @param spec
     * @throws NullPointerException if the algorithm is null.
     */  
	AlgorithmMethodImpl(AlgorithmFactory afactory, String algorithm, AlgorithmParameterSpec spec) {
		// The base constructor runs first, so the factory is stored even though a null algorithm
		// then throws.
		super(afactory);
		// The algorithm URI is required and is rejected here. The parameter spec may be null.
		if (algorithm == null) {
			throw new NullPointerException("Algorithm is null");
		}
		this.algorithm = algorithm;
		this.spec = spec;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getAlgorithm() {
		return this.algorithm;
	}

	/**
	 * {@inheritDoc}
	 */
	public AlgorithmParameterSpec getParameterSpec() {
		// Returns the spec as given, or null if none was passed.
		return this.spec;
	}
}
