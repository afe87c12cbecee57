/*
 * Unchecked, so it can escape onResponse into OperationHandler, which then reports the operation
 * as failed.
 */
package im.getsocial.sdk.core.resource;

/**
 * A server resource did not have the shape its parser expects.
 */
public class ParsingException extends RuntimeException {
    public ParsingException(String message) {
        super(message);
    }
}
