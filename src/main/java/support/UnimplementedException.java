package support;

/**
 * Thrown by a member that a host declares for its interface but never expects to be called, such
 * as a ScreenHost getter that the request it is passed to does not read.
 */
public class UnimplementedException extends RuntimeException {

    public UnimplementedException() {
        super("Not implemented");
    }
}
