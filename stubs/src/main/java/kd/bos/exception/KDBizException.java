// Stand-in for the Kingdee Cosmic platform: a business error; the form host shows its message as an error.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode) {
        super(cause, cause.getMessage() != null ? cause.getMessage() : cause.toString());
    }
}
