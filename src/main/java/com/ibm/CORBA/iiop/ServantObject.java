package com.ibm.CORBA.iiop;

/**
 * Servant Object Implementation for use internally by the ORB.
 */
public class ServantObject extends org.omg.CORBA.portable.ServantObject {
	/*
	 * The ORB dealing with this request.
	 */
	public ORB orb;

	/*
	 * Handle of the Tie for the actual servant for this object reference.
	 */
	public Object tie;

	/*
	 * Request for dispatch to a local servant.
	 */
	public Request localRequest;

	/**
	 * Identifies that this servant object was obtained by proxy.
	 */
	public boolean byProxy;

	public boolean typeMismatch;

	public ServantObject previousProxy = null;

	/**
	 * Kept apart from the public fields and reached only through its setter and getter; null until
	 * one is supplied.
	 */
	private ServantObject localServantObject = null;

	/**
	 * Constructor that keeps the orb reference in the ServantObject.
	 *
	 * @param orbImpl the ORB reference to be maintained by ServantObject
	 */
	public ServantObject(ORB orbImpl) {
		orb = orbImpl;
	}

	/**
	 * Constructor that keeps the orb reference and the local ServantObject.
	 *
	 * @param orbImpl the ORB reference to be maintained by ServantObject
	 * @param localServantObject the local ServantObject instance
	 */
	public ServantObject(ORB orbImpl, ServantObject localServantObject) {
		this(orbImpl);
		// Goes through the setter so that both constructors store the local ServantObject the same
		// way.
		setLocalServantObject(localServantObject);
	}

	/**
	 * Sets the local ServantObject
	 *
	 * @param localServantObject the local ServantObject
	 */
	public void setLocalServantObject(ServantObject localServantObject) {
		this.localServantObject = localServantObject;
	}

	/**
	 * Returns the local ServantObject
	 *
	 */

	public ServantObject getLocalServantObject() {
		return localServantObject;
	}
}
