/*
 * Declares the I/O error code, whose message takes one %s argument.
 */
package kd.bos.dts.exception;

import kd.bos.exception.ErrorCode;

/**
 * DTS的错误码
 */
public class DtsErrorCode {

  public static final ErrorCode ioError = new ErrorCode("dts.ioError", "I/O error: %s");
}
