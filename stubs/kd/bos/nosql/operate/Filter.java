// Stand-in for the platform's kd.bos.nosql, which can't be had: a where-condition parsed by
// JSqlParser, walked part by part through a FilterBuilder.
package kd.bos.nosql.operate;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;

public class Filter {

  private final Expression condition;

  Filter(Expression condition) {
    this.condition = condition;
  }

  public Object build(FilterBuilder builder) {
    return build(condition, builder);
  }

  private static Object build(Expression e, FilterBuilder builder) {
    if (e instanceof Parenthesis) {
      return build(((Parenthesis) e).getExpression(), builder);
    }
    if (e instanceof NotExpression) {
      return builder.not(build(((NotExpression) e).getExpression(), builder));
    }
    if (e instanceof AndExpression || e instanceof OrExpression) {
      Object left = build(((BinaryExpression) e).getLeftExpression(), builder);
      Object right = build(((BinaryExpression) e).getRightExpression(), builder);
      return e instanceof AndExpression ? builder.and(left, right) : builder.or(left, right);
    }
    if (e instanceof ComparisonOperator) {
      ComparisonOperator c = (ComparisonOperator) e;
      return builder.compare(c.getLeftExpression().toString(), c.getStringExpression(),
          value(c.getRightExpression()));
    }
    if (e instanceof InExpression) {
      InExpression in = (InExpression) e;
      List<Object> values = new ArrayList<>();
      for (Object v : (ExpressionList<?>) in.getRightExpression()) {
        values.add(value((Expression) v));
      }
      return builder.in(in.getLeftExpression().toString(), values, in.isNot());
    }
    if (e instanceof LikeExpression) {
      LikeExpression like = (LikeExpression) e;
      return builder.like(like.getLeftExpression().toString(),
          (String) value(like.getRightExpression()), like.isNot());
    }
    if (e instanceof IsNullExpression) {
      IsNullExpression isNull = (IsNullExpression) e;
      return builder.isNull(isNull.getLeftExpression().toString(), isNull.isNot());
    }
    throw new IllegalArgumentException("unsupported condition: " + e);
  }

  /** A string literal gives its text, a number literal a Long or a Double. */
  private static Object value(Expression e) {
    if (e instanceof StringValue) {
      return ((StringValue) e).getValue();
    }
    if (e instanceof LongValue) {
      return ((LongValue) e).getValue();
    }
    return Double.valueOf(e.toString());
  }
}
