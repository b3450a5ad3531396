package kd.bos.dts.log;

import java.util.Date;

public class DateUtil {

  /** A new Date that many hours later. */
  public static Date addHours(Date date, int hours) {
    return new Date(date.getTime() + hours * 3600000L);
  }
}
