package pl.alnedex.mobile2.model;

/**
 * A notice of the current profile; MainActivity clears the cached list when the profile
 * changes.
 */
public class Notice {


    public Notice() {}
}
