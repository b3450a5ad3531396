/*
 * Logs a message with its throwable at SEVERE, under a java.util.logging logger named after the
 * class.
 */
package kd.bos.dts.exception;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 异常日志，记录消息和堆栈
 */
public class ExceptionLogger {

  public static void error(Class<?> clazz, String message, Throwable e) {
    Logger.getLogger(clazz.getName()).log(Level.SEVERE, message, e);
  }
}
