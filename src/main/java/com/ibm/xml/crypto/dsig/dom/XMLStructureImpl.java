/*
 * Base for the DOM structures: it keeps the algorithm factory for subclasses, rejects a null
 * feature name and reports no features as supported.
 */
package com.ibm.xml.crypto.dsig.dom;

import javax.xml.crypto.XMLStructure;

class XMLStructureImpl implements XMLStructure
{
    protected AlgorithmFactory afactory;
    XMLStructureImpl(AlgorithmFactory afactory)
    {
        this.afactory = afactory;
    }
    public boolean isFeatureSupported(String feature) {
		if(feature == null) throw new NullPointerException("feature must not be null.");
		return false;
    }
}
