// Stand-in for the platform's kd.bos.exception.BosErrorCode, which can't be had.
package kd.bos.exception;

public class BosErrorCode {

  public static final ErrorCode storageIO = new ErrorCode("bos.storageIO", "storage I/O error: %s");
}
