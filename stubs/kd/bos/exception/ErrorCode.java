/*
 * Stand-in for the host platform's class: an error's message pattern, filled in by KDException.
 */
package kd.bos.exception;

public class ErrorCode {

    private final String message;

    public ErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
