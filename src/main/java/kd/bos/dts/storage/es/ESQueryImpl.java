/*
 * Runs searches against one Elasticsearch index through a shared RestHighLevelClient and turns the
 * responses into string rows, hit counts, averages, grouped sums or the top document per group.
 * Every public method builds a SearchRequest the same way: the type is sent only when the
 * cluster's main version is 6 or lower, a range on a date field is shifted eight hours, and a
 * where clause is parsed as OQL into an Elasticsearch filter by HighLevelFilterBuilder. These
 * clauses are joined as must clauses of a bool query. Grouped queries nest one terms aggregation
 * per name, each made unique by one shared random suffix. The private parse methods then walk
 * those nested buckets recursively, from the last name down to the first.
 */
package kd.bos.dts.storage.es;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.log.DateUtil;
import kd.bos.dts.log.query.PageInfo;
import kd.bos.elasticsearch.util.ESUtil;
import kd.bos.exception.KDException;
import kd.bos.nosql.operate.Query;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.avg.Avg;
import org.elasticsearch.search.aggregations.metrics.sum.Sum;
import org.elasticsearch.search.aggregations.metrics.sum.SumAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHitsAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * ES查询组件，提供基本的对于ES数据查询
 */
public class ESQueryImpl implements ESQuery {

  /**
   * Used by every search below. The constructor also uses it once, to read the cluster's main
   * version.
   */
  private RestHighLevelClient client;

  private final String index;

  /**
   * Mapping type name. It is added to requests only while version is 6 or lower.
   */
  private final String type;

  /**
   * Separator placed after each bucket key when searchGroupStringMulit builds composite keys. It
   * is public so callers can split those keys.
   */
  public static final String SPLIT = "..";

  /**
   * Prefix that turns a bare where clause into a full OQL statement, so Query.fromOQL can parse it
   * and only its filter is used.
   */
  private final static String CONDITIONPRE = "select * from dual ";

  /**
   * Main Elasticsearch version, read once at construction. Every request checks it to decide
   * whether to set the type.
   */
  private int version;

  protected ESQueryImpl(RestHighLevelClient client, String index, String type) {
    this.client = client;
    this.index = index;
    this.type = type;
    this.version = ESUtil.getESMainVersion(client);
  }

  /**
   * Returns one page of hits, newest dts_timestap first, along with the total hit count. The range
   * filter is added only when both dates are non-null, and the where clause only when it is
   * non-empty. With neither, a match-all query is used.
   */
  @Override
  public PageInfo<Map<String, String>> searchConditionPage(String[] selectfields,
      String whereCondition, Date fromDate, Date toDate, int fromIndex, int size) {
    SearchRequest req = new SearchRequest(index);
    if (version <= 6) {
      req.types(type);
    }
    // Missing indices are ignored instead of failing the search, an index list that resolves to
    // nothing is allowed, and wildcards are not expanded to open or closed indices.
    req.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
    SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
    BoolQueryBuilder boolQueryBuilder = null;
    if (fromDate != null && toDate != null) {
      boolQueryBuilder = QueryBuilders.boolQuery();
      // Both bounds are inclusive and are sent as epoch milliseconds after adding eight hours to
      // each date.
      boolQueryBuilder.must(
          QueryBuilders.rangeQuery("dts_timestap").gte(DateUtil.addHours(fromDate, 8).getTime())
              .lte(DateUtil.addHours(toDate, 8).getTime()));
    }

    if (whereCondition != null && whereCondition.length() > 0) {
      if (boolQueryBuilder == null) {
        boolQueryBuilder = QueryBuilders.boolQuery();
      }
      // For example, "a = 1" becomes "select * from dual  where a = 1". A clause that already
      // starts with "where", in any case and after trimming, is appended with only a space.
      StringBuilder oql = new StringBuilder(CONDITIONPRE);
      if (whereCondition.trim().toLowerCase(Locale.ENGLISH).startsWith("where")) {
        oql.append(" ").append(whereCondition);
      } else {
        oql.append(" where ").append(whereCondition);
      }

      // The parsed filter is built into an Elasticsearch QueryBuilder by the
      // HighLevelFilterBuilder singleton, and the cast relies on that builder returning one.
      QueryBuilder qb = (QueryBuilder) Query.fromOQL(oql.toString()).getFilter()
          .build(HighLevelFilterBuilder.getInstance());

      boolQueryBuilder.must(qb);
    }

    SortBuilder<FieldSortBuilder> sortBuilder = SortBuilders.fieldSort("dts_timestap")
        .order(SortOrder.DESC);
    sourceBuilder.sort(sortBuilder);
    if (boolQueryBuilder == null) {
      sourceBuilder.query(QueryBuilders.matchAllQuery()).from(fromIndex).size(size);
    } else {
      sourceBuilder.query(boolQueryBuilder).from(fromIndex).size(size);
    }
    req.source(sourceBuilder);
    try {
      SearchResponse res = client.search(req, RequestOptions.DEFAULT);
      SearchHit[] hits = res.getHits().getHits();
      // Each hit becomes a row holding only the requested fields whose values are non-null,
      // converted with toString. A hit with none of them still adds an empty row, so row count
      // equals hit count. selectfields must be non-null.
      List<Map<String, String>> result = new ArrayList<Map<String, String>>(4);
      for (SearchHit hit : hits) {
        Map<String, Object> source = hit.getSourceAsMap();
        Map<String, String> row = new HashMap<String, String>(4);
        for (String field : selectfields) {
          Object v = source.get(field);
          if (v != null) {
            row.put(field, v.toString());
          }
        }
        result.add(row);
      }
      PageInfo<Map<String, String>> pageInfo = new PageInfo<Map<String, String>>(result);
      // The total counts every matching document, not just this page. The page property stores the
      // fromIndex offset exactly as passed.
      pageInfo.setTotal(res.getHits().getTotalHits());
      pageInfo.setPage(fromIndex);
      pageInfo.setSize(size);
      return pageInfo;
    } catch (IOException e) {
      // I/O failures are rethrown as KDException here, while the aggregation methods log them and
      // return a default.
      throw new KDException(e, DtsErrorCode.ioError, "ESQuery.query error");
    }
  }



  /**
   * Passes a null date field and null dates, so the full overload adds no range filter, and a null
   * orderByField, so no sort is applied.
   */
  @Override
  public List<Map<String, String>> searchCondition(String[] selectfields, String whereCondition,
      int fromIndex, int size) {
    return searchCondition(selectfields, null, null, null, whereCondition, fromIndex, size);
  }

  /**
   * Chains on with a null where clause, so only the date range filters.
   */
  @Override
  public List<Map<String, String>> searchCondition(String[] selectfields, Date fromDate,
      Date toDate, int fromIndex, int size) {
    return searchCondition(selectfields, fromDate, toDate, null, fromIndex, size);
  }

  /**
   * Fixes the range field to dts_timestap.
   */
  @Override
  public List<Map<String, String>> searchCondition(String[] selectfields, Date fromDate,
      Date toDate, String whereCondition, int fromIndex, int size) {
    return searchCondition(selectfields, "dts_timestap", fromDate, toDate, whereCondition, fromIndex,
        size);
  }

  /**
   * Passes a null orderByField, so these overloads return hits in Elasticsearch's default order,
   * unlike searchConditionPage.
   */
  @Override
  public List<Map<String, String>> searchCondition(String[] selectfields, String dateFiled,
      Date fromDate, Date toDate, String whereCondition, int fromIndex, int size) {
    return searchCondition(selectfields, dateFiled, fromDate, toDate, whereCondition, fromIndex,
        size, null, null);
  }

  /**
   * Sums aggField for each group of the aggName fields within the optional range and where clause.
   * It returns a map from group key to the sum, truncated to long.
   */
  @Override
  public Map<String, Long> searchAgg(String[] aggName, String aggField, Date from, Date to,
      String whereCondition) {
    SearchRequest searchRequest = new SearchRequest(index);
    if (version <= 6) {
      searchRequest.types(type);
    }
    searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
    SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
    // The bool query is always created here. With no clauses it matches every document.
    BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
    if (from != null && to != null) {
      boolQueryBuilder.must(
          QueryBuilders.rangeQuery("dts_timestap").gte(DateUtil.addHours(from, 8).getTime())
              .lte(DateUtil.addHours(to, 8).getTime()));
    }
    if (whereCondition != null && whereCondition.length() > 0) {
      StringBuilder oql = new StringBuilder(CONDITIONPRE);
      if (whereCondition.trim().toLowerCase(Locale.ENGLISH).startsWith("where")) {
        oql.append(" ").append(whereCondition);
      } else {
        oql.append(" where ").append(whereCondition);
      }
      QueryBuilder qb = (QueryBuilder) Query.fromOQL(oql.toString()).getFilter()
          .build(HighLevelFilterBuilder.getInstance());
      boolQueryBuilder.must(qb);
    }
    sourceBuilder.query(boolQueryBuilder);
    // Size 0 returns no hits, only aggregations.
    sourceBuilder.size(0);

    // One name gives plain bucket keys, and several names give composite keys joined by SPLIT.
    if (aggName.length == 1) {
      return searchGroupString(sourceBuilder, searchRequest, aggName[0], aggField);
    } else {
      return searchGroupStringMulit(sourceBuilder, searchRequest, aggName, aggField);
    }
  }

  /**
   * Returns the average of avgField over the range and where clause, rounded to two decimals. Both
   * dates are required because the range is added unconditionally.
   */
  @Override
  public double searchAvg(String[] aggNames, String avgField, Date from, Date to,
      String whereCondition) {
    SearchRequest searchRequest = new SearchRequest(index);
    if (version <= 6) {
      searchRequest.types(type);
    }
    searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
    SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
    BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();


    // Both dates must be non-null here. The bounds are shifted eight hours like the other queries.
    boolQueryBuilder.must(
        QueryBuilders.rangeQuery("dts_timestap").gte(DateUtil.addHours(from, 8).getTime())
            .lte(DateUtil.addHours(to, 8).getTime()));

    if (whereCondition != null && whereCondition.length() > 0) {
      StringBuilder oql = new StringBuilder(CONDITIONPRE);
      if (whereCondition.trim().toLowerCase(Locale.ENGLISH).startsWith("where")) {
        oql.append(" ").append(whereCondition);
      } else {
        oql.append(" where ").append(whereCondition);
      }
      QueryBuilder qb = (QueryBuilder) Query.fromOQL(oql.toString()).getFilter()
          .build(HighLevelFilterBuilder.getInstance());
      boolQueryBuilder.must(qb);
    }
    sourceBuilder.query(boolQueryBuilder);
    // The aggregation is named after the field itself, so the lookup below uses the same name.
    AggregationBuilder avgb = AggregationBuilders.avg(avgField).field(avgField);
    sourceBuilder.aggregation(avgb);
    searchRequest.source(sourceBuilder);
    try {
      SearchResponse response = client.search(searchRequest, RequestOptions.DEFAULT);
      Aggregations aggregations = response.getAggregations();
      // A response with no aggregations yields 0.0.
      if (aggregations == null) {
        return 0.0;
      }
      Avg avg = aggregations.get(avgField);
      double value = avg.getValue();
      // An infinite average is reported as 0.0.
      if (Double.isInfinite(value)) {
        return 0.0;
      }
      // Rounds half up via the decimal string of the double, for example 3.14159 gives 3.14 and
      // 2.345 gives 2.35.
      BigDecimal bg = BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP);

      return bg.doubleValue();
    } catch (IOException e) {
      // I/O failures are logged and reported as 0.0, the same as an empty result.
      ExceptionLogger.error(ESQueryImpl.class, "searchAvg query error", e);
      return 0.0;
    }
  }

  /**
   * Runs one terms aggregation on the keyword subfield of aggName, with a sum of aggField inside
   * each bucket. It returns bucket key mapped to sum.
   */
  private Map<String, Long> searchGroupString(SearchSourceBuilder searchBuilder,
      SearchRequest searchRequest, String aggName, String aggField) {
    Map<String, Long> map = new HashMap<String, Long>();
    try {
      searchRequest.source(searchBuilder);
      // The random UUID suffix keeps the terms aggregation name distinct from the sum aggregation,
      // which is named aggField.
      String an = aggName + UUID.randomUUID().toString();
      TermsAggregationBuilder termsBuilder =
          AggregationBuilders.terms(an).field(aggName + ".keyword").size(Integer.MAX_VALUE);
      SumAggregationBuilder sumb = AggregationBuilders.sum(aggField).field(aggField);
      termsBuilder.subAggregation(sumb);
      searchBuilder.aggregation(termsBuilder);
      SearchResponse response = client.search(searchRequest, RequestOptions.DEFAULT);
      Aggregations aggregations = response.getAggregations();
      if (aggregations == null) {
        return map;
      }
      Terms groupTerms = aggregations.get(an);

      List<? extends Terms.Bucket> list = groupTerms.getBuckets();
      for (Terms.Bucket buk : list) {
        Aggregations ags = buk.getAggregations();
        Sum sum = ags.get(aggField);
        // The cast to String holds because terms on a keyword field return string keys.
        String key = (String) buk.getKey();
        // The sum is a double truncated toward zero, so 12.7 becomes 12.
        long count = (long) sum.getValue();
        map.put(key, count);
      }
      return map;
    } catch (IOException e) {
      // On an I/O error the map is still empty, so callers see an empty result rather than an
      // exception.
      ExceptionLogger.error(ESQueryImpl.class, "searchGroupString query error", e);
      return map;
    }

  }

  /**
   * Builds terms aggregations nested in the order of aggNames, then flattens the sums into
   * composite keys.
   */
  private Map<String, Long> searchGroupStringMulit(SearchSourceBuilder searchBuilder,
      SearchRequest searchRequest, String[] aggNames, String aggField) {
    Map<String, Long> map = new HashMap<String, Long>();
    try {
      searchRequest.source(searchBuilder);
      String roundStr = UUID.randomUUID().toString();

      SumAggregationBuilder sumb = AggregationBuilders.sum(aggField).field(aggField);
      TermsAggregationBuilder lastBuilder = null;
      // The first name is innermost and holds the sum, and each later name wraps the previous one.
      // For {a, b, c} the tree is c > b > a > sum, so the last name is the top-level aggregation.
      for (String agn : aggNames) {
        TermsAggregationBuilder termsBuilder = AggregationBuilders.terms(agn + roundStr)
            .field(agn + ".keyword").size(Integer.MAX_VALUE);
        if (lastBuilder != null) {
          termsBuilder.subAggregation(lastBuilder);
        } else {
          termsBuilder.subAggregation(sumb);
        }
        lastBuilder = termsBuilder;
      }

      searchBuilder.aggregation(lastBuilder);
      SearchResponse response = client.search(searchRequest, RequestOptions.DEFAULT);

      Aggregations aggregations = response.getAggregations();
      if (aggregations == null) {
        return map;
      }
      // Parsing starts at the last index because that name is the outermost aggregation.
      parseAggregation(aggregations, map, aggNames.length - 1, aggNames, aggField, "", roundStr);
      return map;
    } catch (IOException e) {
      ExceptionLogger.error(ESQueryImpl.class, "searchGroupString query error", e);
      return map;
    }

  }

  /**
   * Recursively descends from aggNames[i] to aggNames[0], appending each bucket key plus SPLIT to
   * preKey. Below index 0 it stores the bucket's truncated sum under the accumulated key.
   */
  private void parseAggregation(Aggregations aggregations, Map<String, Long> map, int i,
      String[] aggNames, String aggField, String preKey, String roundStr) {
    if (i >= 0) {

      Terms subTerms = aggregations.get(aggNames[i] + roundStr);
      List<? extends Terms.Bucket> list = subTerms.getBuckets();
      for (Terms.Bucket buk : list) {
        // For c="x", b="y" and a="z", the stored key is "x..y..z..", with a trailing separator.
        parseAggregation(buk.getAggregations(), map, i - 1, aggNames, aggField,
            preKey + buk.getKeyAsString() + SPLIT, roundStr);
      }
    } else {
      // At this level the aggregations are those of an innermost bucket, which hold only the sum
      // named aggField.
      Sum sum = aggregations.get(aggField);
      long count = (long) sum.getValue();
      map.put(preKey, count);

    }

  }

  /**
   * Counts documents matching the where clause, or all documents when it is empty.
   */
  @Override
  public long queryCount(String whereCondition) {
    SearchRequest req = new SearchRequest(index);
    if (version <= 6) {
      req.types(type);
    }
    req.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));

    SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
    BoolQueryBuilder boolQueryBuilder = null;

    if (whereCondition != null && whereCondition.length() > 0) {
      if (boolQueryBuilder == null) {
        boolQueryBuilder = QueryBuilders.boolQuery();
      }
      StringBuilder oql = new StringBuilder(CONDITIONPRE);
      if (whereCondition.trim().toLowerCase(Locale.ENGLISH).startsWith("where")) {
        oql.append(" ").append(whereCondition);
      } else {
        oql.append(" where ").append(whereCondition);
      }

      QueryBuilder qb = (QueryBuilder) Query.fromOQL(oql.toString()).getFilter()
          .build(HighLevelFilterBuilder.getInstance());

      boolQueryBuilder.must(qb);
    }

    if (boolQueryBuilder == null) {
      // One hit is fetched, but only the total is used.
      sourceBuilder.query(QueryBuilders.matchAllQuery()).from(0).size(1);
    } else {
      sourceBuilder.query(boolQueryBuilder).from(0).size(1);
    }

    req.source(sourceBuilder);
    try {
      SearchResponse res = client.search(req, RequestOptions.DEFAULT);
      return res.getHits().getTotalHits();
    } catch (IOException e) {
      // Failures are logged and return 0, which callers cannot tell apart from no matches.
      ExceptionLogger.error(ESQueryImpl.class, "searchGroupString query error", e);
      return 0L;
    }


  }

  /**
   * Full search that every searchCondition overload ends in. It returns only the rows, without a
   * total.
   */
  @Override
  public List<Map<String, String>> searchCondition(String[] selectfields, String dateFiled,
      Date fromDate, Date toDate, String whereCondition, int fromIndex, int size,
      String orderByField, String sortType) {

    SearchRequest req = new SearchRequest(index);
    if (version <= 6) {
      req.types(type);
    }
    req.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));

    SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
    BoolQueryBuilder boolQueryBuilder = null;
    // The range, shifted eight hours like the others, is on the date field that dateFiled names.
    if (dateFiled != null && fromDate != null && toDate != null) {
      boolQueryBuilder = QueryBuilders.boolQuery();
      boolQueryBuilder.must(
          QueryBuilders.rangeQuery(dateFiled).gte(DateUtil.addHours(fromDate, 8).getTime())
              .lte(DateUtil.addHours(toDate, 8).getTime()));
    }

    if (whereCondition != null && whereCondition.length() > 0) {
      if (boolQueryBuilder == null) {
        boolQueryBuilder = QueryBuilders.boolQuery();
      }
      StringBuilder oql = new StringBuilder(CONDITIONPRE);
      if (whereCondition.trim().toLowerCase(Locale.ENGLISH).startsWith("where")) {
        oql.append(" ").append(whereCondition);
      } else {
        oql.append(" where ").append(whereCondition);
      }

      QueryBuilder qb = (QueryBuilder) Query.fromOQL(oql.toString()).getFilter()
          .build(HighLevelFilterBuilder.getInstance());

      boolQueryBuilder.must(qb);
    }

    // With no date range and no where clause, every document matches.
    if (boolQueryBuilder == null) {
      sourceBuilder.query(QueryBuilders.matchAllQuery()).from(fromIndex).size(size);
    } else {
      sourceBuilder.query(boolQueryBuilder).from(fromIndex).size(size);
    }

    // No sort is added when orderByField is null.
    if (orderByField != null) {
      SortBuilder<FieldSortBuilder> sortBuilder = null;
      // Only the exact lowercase "desc" sorts descending. Any other value, including null or
      // "DESC", sorts ascending.
      if ("desc".equals(sortType)) {
        sortBuilder = SortBuilders.fieldSort(orderByField).order(SortOrder.DESC);
      } else {
        sortBuilder = SortBuilders.fieldSort(orderByField).order(SortOrder.ASC);
      }
      sourceBuilder.sort(sortBuilder);
    }
    req.source(sourceBuilder);
    try {
      SearchResponse res = client.search(req, RequestOptions.DEFAULT);
      SearchHit[] hits = res.getHits().getHits();
      List<Map<String, String>> result = new ArrayList<Map<String, String>>(4);
      for (SearchHit hit : hits) {
        Map<String, Object> source = hit.getSourceAsMap();
        Map<String, String> row = new HashMap<String, String>(4);
        // Rows are built the same way as in searchConditionPage: only non-null requested fields,
        // as strings.
        for (String field : selectfields) {
          Object v = source.get(field);
          if (v != null) {
            row.put(field, v.toString());
          }
        }
        result.add(row);
      }
      return result;
    } catch (IOException e) {
      throw new KDException(e, DtsErrorCode.ioError, "ESQuery.query error");
    }
  }

  /**
   * Groups matching documents by every name in aggNames and returns, for each innermost group, the
   * full source of the document with the highest orderByField. orderByField must be non-null.
   */
  @Override
  public List<Map<String, Object>> searchConditionAndAgg(String whereCondition, String orderByField,
      String[] aggNames) {

    SearchRequest req = new SearchRequest(index);
    if (version <= 6) {
      req.types(type);
    }
    req.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));

    SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
    BoolQueryBuilder boolQueryBuilder = null;


    if (whereCondition != null && whereCondition.length() > 0) {
      if (boolQueryBuilder == null) {
        boolQueryBuilder = QueryBuilders.boolQuery();
      }
      StringBuilder oql = new StringBuilder(CONDITIONPRE);
      if (whereCondition.trim().toLowerCase(Locale.ENGLISH).startsWith("where")) {
        oql.append(" ").append(whereCondition);
      } else {
        oql.append(" where ").append(whereCondition);
      }

      QueryBuilder qb = (QueryBuilder) Query.fromOQL(oql.toString()).getFilter()
          .build(HighLevelFilterBuilder.getInstance());

      boolQueryBuilder.must(qb);
    }
    // With no where clause, the source has no query, so Elasticsearch matches all documents. The
    // result comes only from aggregations, not from hits.
    if (boolQueryBuilder != null) {
      sourceBuilder.query(boolQueryBuilder).from(0).size(1000);
    }


    TermsAggregationBuilder lastBuilder = null;
    String roundStr = UUID.randomUUID().toString();
    String topField = "top_res";
    // Size 1 keeps one document per bucket, the one sorted first by orderByField descending.
    TopHitsAggregationBuilder topb =
        AggregationBuilders.topHits(topField).sort(SortBuilders.fieldSort(orderByField).order(SortOrder.DESC)).size(1);

    // Nesting works as in searchGroupStringMulit, with the first name innermost holding the
    // top-hits aggregation.
    for (String agn : aggNames) {
      TermsAggregationBuilder termsBuilder =
          AggregationBuilders.terms(agn + roundStr).field(agn + ".keyword").size(Integer.MAX_VALUE);
      if (lastBuilder != null) {
        termsBuilder.subAggregation(lastBuilder);
      } else {
        termsBuilder.subAggregation(topb);
      }
      lastBuilder = termsBuilder;
    }

    sourceBuilder.aggregation(lastBuilder);


    req.source(sourceBuilder);
    try {
      SearchResponse res = client.search(req, RequestOptions.DEFAULT);
      List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(10);

      // Starts at the last name, the outermost aggregation. A null aggregation set leaves the list
      // empty.
      parseTopAgg(res.getAggregations(), retList, aggNames.length - 1, aggNames, topField,roundStr);
      return retList;
    } catch (IOException e) {
      throw new KDException(e, DtsErrorCode.ioError, "ESQuery.query error");
    }
  }


  /**
   * Walks nested terms buckets from aggNames[i] down to index 0 and collects the top hit sources
   * of each innermost bucket into mList.
   */
  private void parseTopAgg(Aggregations aggregations, List<Map<String, Object>> mList,
      int i, String[] aggNames, String topField,String roundStr) {
    // Stops at a null or empty aggregation set, so a response without aggregations adds nothing.
    if (aggregations == null || aggregations.getAsMap() == null
        || aggregations.getAsMap().size() <= 0) {
      return;
    }

    if (i >= 0) {

      Terms subTerms = aggregations.get(aggNames[i] + roundStr);
      List<? extends Terms.Bucket> list = subTerms.getBuckets();
      for (Terms.Bucket buk : list) {
        parseTopAgg(buk.getAggregations(), mList, i - 1, aggNames,topField,roundStr);
      }
    } else {
      // Below index 0, the bucket holds the top-hits aggregation named topField, and each of its
      // hits is added as its full source map.
      TopHits topHits = aggregations.get(topField);

      for (SearchHit hit : topHits.getHits()) {
        mList.add(hit.getSourceAsMap());
      }
    }

  }


}
