// Stand-in for the platform's kd.bos.nosql, which can't be had: parses
// "select ... from ... where <condition>" with JSqlParser and keeps the condition.
package kd.bos.nosql.operate;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.Select;

public class Query {

  private final Filter filter;

  private Query(Filter filter) {
    this.filter = filter;
  }

  public static Query fromOQL(String oql) {
    try {
      Select select = (Select) CCJSqlParserUtil.parse(oql);
      return new Query(new Filter(select.getPlainSelect().getWhere()));
    } catch (JSQLParserException e) {
      throw new IllegalArgumentException("cannot parse OQL: " + oql, e);
    }
  }

  public Filter getFilter() {
    return filter;
  }
}
