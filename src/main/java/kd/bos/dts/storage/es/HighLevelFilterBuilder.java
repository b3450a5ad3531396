/*
 * Implements the FilterBuilder callbacks for a parsed where-condition as Elasticsearch
 * QueryBuilders. Leaves become term, terms, range, wildcard or exists queries, and and, or and not
 * nest them in bool queries, so a whole condition yields one query.
 */
package kd.bos.dts.storage.es;

import java.util.List;

import kd.bos.nosql.operate.FilterBuilder;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;

/**
 * 把解析后的条件转成ES查询。字符串匹配字段的 ".keyword" 子字段（默认动态映射），数字匹配字段本身。
 */
public class HighLevelFilterBuilder implements FilterBuilder {

  private static final HighLevelFilterBuilder INSTANCE = new HighLevelFilterBuilder();

  public static HighLevelFilterBuilder getInstance() {
    return INSTANCE;
  }

  @Override
  public Object and(Object left, Object right) {
    return QueryBuilders.boolQuery().must((QueryBuilder) left).must((QueryBuilder) right);
  }

  @Override
  public Object or(Object left, Object right) {
    // With only should clauses and no must, Elasticsearch requires at least one of them to match,
    // which gives SQL or.
    return QueryBuilders.boolQuery().should((QueryBuilder) left).should((QueryBuilder) right);
  }

  @Override
  public Object not(Object filter) {
    return QueryBuilders.boolQuery().mustNot((QueryBuilder) filter);
  }

  @Override
  public Object compare(String field, String op, Object value) {
    // For dts_status = 'fail' this gives a term query on dts_status.keyword; for dts_cost > 6, a
    // range on dts_cost itself.
    String name = fieldFor(field, value);
    RangeQueryBuilder range = QueryBuilders.rangeQuery(name);
    switch (op) {
      case "=":
        return QueryBuilders.termQuery(name, value);
      case "<>":
      case "!=":
        return not(QueryBuilders.termQuery(name, value));
      case "<":
        return range.lt(value);
      case "<=":
        return range.lte(value);
      case ">":
        return range.gt(value);
      case ">=":
        return range.gte(value);
      default:
        throw new IllegalArgumentException("unsupported operator: " + op);
    }
  }

  @Override
  public Object in(String field, List<Object> values, boolean not) {
    // The field form follows the first value only; an empty list keeps the bare field name.
    String name = values.isEmpty() ? field : fieldFor(field, values.get(0));
    QueryBuilder terms = QueryBuilders.termsQuery(name, values);
    return not ? not(terms) : terms;
  }

  /** A string matches the exact stored value on ".keyword", a number the field itself. */
  private static String fieldFor(String field, Object value) {
    return value instanceof String ? field + ".keyword" : field;
  }

  @Override
  public Object like(String field, String pattern, boolean not) {
    // SQL % becomes * and _ becomes ?, so 'orde_' matches order but not order_line.
    QueryBuilder wildcard = QueryBuilders.wildcardQuery(field + ".keyword",
        pattern.replace('%', '*').replace('_', '?'));
    return not ? not(wildcard) : wildcard;
  }

  @Override
  public Object isNull(String field, boolean not) {
    QueryBuilder exists = QueryBuilders.existsQuery(field);
    // The flag is inverted: is null gives must-not-exists, and is not null gives the bare exists
    // query.
    return not ? exists : not(exists);
  }
}
