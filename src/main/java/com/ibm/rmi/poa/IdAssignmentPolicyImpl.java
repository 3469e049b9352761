package com.ibm.rmi.poa;

/**
 * IdAssignmentPolicyImpl implements IdAssignmentPolicy,
 * which allows the application developer to specify the IDs
 * assigned to servants including activation.
 */
class IdAssignmentPolicyImpl extends org.omg.CORBA.LocalObject
                             implements org.omg.PortableServer.IdAssignmentPolicy {

    /** Local private version of policy */
    private org.omg.PortableServer.IdAssignmentPolicyValue value;

    /** RepositoryId in string representation */
    private static final String[] _type_ids = {
        "IDL:omg.org/PortableServer/IdAssignmentPolicy:1.0",
        "IDL:omg.org/CORBA/Policy:1.0"
    };

    /**
     * IdAssignmentPolicyImpl constructor
     * @param value Given policy value
     */
    public IdAssignmentPolicyImpl(org.omg.PortableServer.IdAssignmentPolicyValue value) {
        // Rejecting null here means value(), copy() and toString() never see a null policy value.
        if (value == null)
            throw new IllegalArgumentException("null IdAssignmentPolicyValue in constructor");

        this.value = value;
    }

    /**
     * Gets a value of a policy
     * @return IdAssignmentPolicyValue
     */
    public org.omg.PortableServer.IdAssignmentPolicyValue value(){
        return value;
    }

    /**
     * <code>policy_type</code> method
     * @return int - the policy type constant
     */
    public int policy_type(){
        // The same constant for every instance, whatever value this policy holds.
        return org.omg.PortableServer.ID_ASSIGNMENT_POLICY_ID.value;
    }

    /**
     * Copy method for this ineternal policy implementation
     * @return Policy - The policy
     */
    public org.omg.CORBA.Policy copy() {
        // The copy shares this instance's IdAssignmentPolicyValue object; it cannot fail the null
        // check because value is never null.
        return new IdAssignmentPolicyImpl(value);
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
        // Any value other than SYSTEM_ID is reported as USER_ID.
        String valueName = null;

        // Determine the name of this PolicyValue.
        if (value().value() == org.omg.PortableServer.IdAssignmentPolicyValue._SYSTEM_ID)
            valueName = "SYSTEM_ID";
        else
            valueName = "USER_ID";

        return "IdAssignmentPolicy[" + valueName + "]";
    }
}
