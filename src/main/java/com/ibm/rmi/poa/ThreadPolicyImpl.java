package com.ibm.rmi.poa;

/**
 * ThreadPolicyImpl is the implementation class of ThreadPolicy interface.
 * It controls thread ORB_CTRL_MODEL vs SINGLE_THREAD_MODEL and application
 * handling vs ORB resource control.
 */
class ThreadPolicyImpl extends org.omg.CORBA.LocalObject 
                        implements org.omg.PortableServer.ThreadPolicy{

    /** Local private version of policy */
    private org.omg.PortableServer.ThreadPolicyValue value;

    /** RepositoryId in string representation */
    private static final String[] _type_ids = {
        "IDL:omg.org/PortableServer/ThreadPolicy:1.0",
        "IDL:omg.org/CORBA/Policy:1.0"
    };

    /**
     * ThreadPolicyImpl constructor
     * @param value Given policy value
     */
    public ThreadPolicyImpl(org.omg.PortableServer.ThreadPolicyValue value)
    {
	// Rejecting null here means value(), copy() and toString() never see a null policy value.
	if (value == null)
	    throw new IllegalArgumentException("null ThreadPolicyValue in constructor");

	this.value = value;
    }

    /**
     * Gets a value of a policy
     * @return ThreadPolicyValue
     */
    public org.omg.PortableServer.ThreadPolicyValue value(){
        return value;
    }

    /**
     * <code>policy_type</code> method
     * @return int - the policy type constant
     */
    public int policy_type(){
        // The same constant for every instance, whatever value this policy holds.
        return org.omg.PortableServer.THREAD_POLICY_ID.value;
    }

    /**
     * Copy method for this ineternal policy implementation
     * @return Policy - The policy
     */
    public org.omg.CORBA.Policy copy() {
        // The copy shares this instance's ThreadPolicyValue object; it cannot fail the null check
        // because value is never null.
        return new ThreadPolicyImpl(value);
    }

    /**
     * Method not implemented
     */
    public void destroy() {
    }

    /**
     * Returns string type ids
     */
    public String[] _ids() {
	// Cloned so callers cannot alter the shared static array.
	return _type_ids.clone();
    }

    /**
     * toString() method for debugging
     * @return the unique name for the value of this Policy
     */
    public String toString() {
        // Any value other than ORB_CTRL_MODEL is reported as SINGLE_THREAD_MODEL.
        String valueName = null;

        // Determine the name of this PolicyValue.
        if (value().value() == org.omg.PortableServer.ThreadPolicyValue._ORB_CTRL_MODEL)
            valueName = "ORB_CTRL_MODEL";
        else
            valueName = "SINGLE_THREAD_MODEL";
            
        return "ThreadPolicy[" + valueName + "]";
    }
} // ThreadPolicyImpl
