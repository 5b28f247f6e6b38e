package pl.alnedex.mobile2.model;

/**
 * Push notification handed to a ModelCallback.
 */
public class PushMessage {
}
