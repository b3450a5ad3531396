/*
 * Reads sync-log documents from one index and type: searches with or without a page and total,
 * sums, averages, counts, and the newest document per group. Conditions are SQL-like where-clause
 * strings.
 */
package kd.bos.dts.storage.es;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dts.log.query.PageInfo;

/**
 * ES查询接口
 */
public interface ESQuery {

  PageInfo<Map<String, String>> searchConditionPage(String[] selectfields, String whereCondition,
      Date fromDate, Date toDate, int fromIndex, int size);

  List<Map<String, String>> searchCondition(String[] selectfields, String whereCondition,
      int fromIndex, int size);

  List<Map<String, String>> searchCondition(String[] selectfields, Date fromDate, Date toDate,
      int fromIndex, int size);

  List<Map<String, String>> searchCondition(String[] selectfields, Date fromDate, Date toDate,
      String whereCondition, int fromIndex, int size);

  List<Map<String, String>> searchCondition(String[] selectfields, String dateFiled,
      Date fromDate, Date toDate, String whereCondition, int fromIndex, int size);

  List<Map<String, String>> searchCondition(String[] selectfields, String dateFiled,
      Date fromDate, Date toDate, String whereCondition, int fromIndex, int size,
      String orderByField, String sortType);

  /**
   * The tests expect 1.5 and 2.9 to sum to 4, and 2.9 alone to give 2, so fractions are dropped.
   */
  Map<String, Long> searchAgg(String[] aggName, String aggField, Date from, Date to,
      String whereCondition);

  double searchAvg(String[] aggNames, String avgField, Date from, Date to, String whereCondition);

  long queryCount(String whereCondition);

  /**
   * Gives, per group of aggNames, the stored document that sorts latest on orderByField.
   */
  List<Map<String, Object>> searchConditionAndAgg(String whereCondition, String orderByField,
      String[] aggNames);
}
