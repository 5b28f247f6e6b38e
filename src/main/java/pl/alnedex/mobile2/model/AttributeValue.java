package pl.alnedex.mobile2.model;

/**
 * Attribute of a Product2, kept in its attributes list.
 */
public class AttributeValue {
}
