/*
 * Stand-in for the host platform's class: the platform's error codes that the plug-in raises.
 */
package kd.bos.exception;

public final class BosErrorCode {

    public static final ErrorCode sQL = new ErrorCode("SQL error: %s");

    private BosErrorCode() {
    }
}
