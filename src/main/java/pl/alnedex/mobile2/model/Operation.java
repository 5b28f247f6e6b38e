package pl.alnedex.mobile2.model;

/**
 * An incoming, outgoing or planned operation of the current profile; MainActivity clears the
 * cached lists when the profile changes.
 */
public class Operation {


    public Operation() {}
}
