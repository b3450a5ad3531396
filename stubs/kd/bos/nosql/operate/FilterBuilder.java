// Stand-in for the platform's kd.bos.nosql, which can't be had: turns each part of a parsed
// where-condition into the caller's own query form.
package kd.bos.nosql.operate;

import java.util.List;

public interface FilterBuilder {

  Object and(Object left, Object right);

  Object or(Object left, Object right);

  Object not(Object filter);

  /** op is one of =, <>, !=, <, <=, >, >=; value a String or a Number. */
  Object compare(String field, String op, Object value);

  Object in(String field, List<Object> values, boolean not);

  /** pattern keeps its SQL wildcards % and _. */
  Object like(String field, String pattern, boolean not);

  Object isNull(String field, boolean not);
}
