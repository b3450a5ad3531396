// Stand-in for the platform's kd.bos.exception.KDException, which can't be had: keeps its cause and
// its error code, whose message is formatted with the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final ErrorCode errorCode;

  public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
    super(errorCode.getCode() + ": " + String.format(errorCode.getMessage(), args), cause);
    this.errorCode = errorCode;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
