/*
 * Empty marker interface that declares no methods.
 */
package pl.alnedex.mobile2.adapter;

public interface MarkerListener {
}
