/*
 * Writes four sync-log documents to an Elasticsearch server (the first argument, or a local
 * default) in one ESBatchStorage batch that also merges into id 1 and deletes id 4. It then reads
 * them back through an ESQueryImpl on the same client, index and type. The batch must be executed
 * before the queries, which see only what it wrote.
 */
package kd.bos.dts.storage.es;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dts.log.query.PageInfo;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

/**
 * Writes a few sync-log documents and reads them back with each ESQuery method.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    String url = args.length > 0 ? args[0] : "http://127.0.0.1:9200";
    try (RestHighLevelClient client =
        new RestHighLevelClient(RestClient.builder(HttpHost.create(url)))) {
      String index = "dts_log_example";
      long now = System.currentTimeMillis();
      ESBatchStorage storage = ESBatchStorage.create(client);
      String[][] rows = {{"1", "order", "success", "12"}, {"2", "order", "fail", "30"},
          {"3", "customer", "success", "7"}, {"4", "customer", "fail", "5"}};
      for (String[] r : rows) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("dts_entity", r[1]);
        doc.put("dts_status", r[2]);
        doc.put("dts_cost", Long.parseLong(r[3]));
        // Timestamps now+1 to now+4 all fall inside the two-minute window built below and order
        // ids 1 to 4 oldest first.
        doc.put("dts_timestap", now + Long.parseLong(r[0]));
        storage.addUpsertBatch("log", index, r[0], doc);
      }
      Map<String, Object> merge = new HashMap<>();
      merge.put("dts_cost", 20L);
      storage.addUpsertBatch("log", index, "1", merge);
      storage.addDeleteBatch("log", index, "4");
      List<Object> failureIds = new ArrayList<>();
      System.out.println("failure: " + storage.executeBatch(failureIds) + " ids " + failureIds);
      storage.close();

      ESQuery query = new ESQueryImpl(client, index, "log");
      String[] fields = {"dts_entity", "dts_status", "dts_cost"};
      // The tests show query dates shifted eight hours later, so subtracting eight hours here
      // centres the window on now, one minute each side.
      Date from = new Date(now - 8 * 3600000L - 60000);
      Date to = new Date(now - 8 * 3600000L + 60000);
      PageInfo<Map<String, String>> page =
          query.searchConditionPage(fields, "dts_cost > 6", from, to, 0, 10);
      System.out.println("page: total " + page.getTotal() + " rows " + page.getList());
      // After the merge and delete, ids 1 to 3 hold costs 20, 30 and 7, so rows come back with
      // costs 30, 20, 7.
      System.out.println("rows: " + query.searchCondition(fields, null, null, null,
          "dts_entity in ('order', 'customer')", 0, 10, "dts_cost", "desc"));
      System.out.println("sums: "
          + query.searchAgg(new String[] {"dts_entity"}, "dts_cost", null, null, null));
      // Keys put entity before status, as in order..success.., the form the tests expect for these
      // names.
      System.out.println("sums by status and entity: " + query.searchAgg(
          new String[] {"dts_status", "dts_entity"}, "dts_cost", null, null, null));
      System.out.println("average: "
          + query.searchAvg(null, "dts_cost", from, to, "dts_status = 'success'"));
      System.out.println("count: " + query.queryCount("dts_status <> 'fail'"));
      System.out.println("latest per entity: "
          + query.searchConditionAndAgg(null, "dts_timestap", new String[] {"dts_entity"}));
    }
  }
}
