/*
 * Tests ESBatchStorage and ESQueryImpl against a real single Elasticsearch node, started once for
 * the class on a free port. Each test writes to its own index, through load or a storage batch,
 * then checks what the queries return. Helpers build documents and pull one column out of result
 * rows. Timestamps are stored SHIFT past the dates passed to queries, matching the eight-hour
 * shift the queries apply.
 */
package kd.bos.dts.storage.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dts.log.query.PageInfo;
import kd.bos.elasticsearch.LocalNode;

import org.apache.http.HttpHost;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.node.Node;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ESStorageTest {

  /**
   * A fixed base time in epoch milliseconds, so windows such as new Date(T) to new Date(T + 10)
   * are exact.
   */
  private static final long T = 1700000000000L;

  /**
   * Eight hours in milliseconds; a document stored at T + SHIFT is the first one inside a query
   * window starting at new Date(T).
   */
  private static final long SHIFT = 8 * 3600000L;

  private static Node node;

  private static RestHighLevelClient client;

  @BeforeClass
  public static void startNode() throws Exception {
    int port;
    // Binding port 0 lets the system pick a free port, which is read and released before the node
    // takes it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    node = LocalNode.start(port);
    client = new RestHighLevelClient(RestClient.builder(new HttpHost("127.0.0.1", port)));
  }

  @AfterClass
  public static void stopNode() throws Exception {
    client.close();
    node.close();
  }

  /**
   * Takes alternating keys and values; an odd count reads past the end and throws.
   */
  private static Map<String, Object> doc(Object... keysAndValues) {
    Map<String, Object> doc = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      doc.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return doc;
  }

  /** Upserts the documents under ids "1", "2", ... and gives a query on the index. */
  @SafeVarargs
  private static ESQuery load(String index, Map<String, Object>... docs) {
    ESBatchStorage storage = ESBatchStorage.create(client);
    for (int i = 0; i < docs.length; i++) {
      storage.addUpsertBatch("log", index, String.valueOf(i + 1), docs[i]);
    }
    // Null from executeBatch means no item failed; null is passed as the list because no failure
    // ids are wanted.
    assertNull(storage.executeBatch(null));
    return new ESQueryImpl(client, index, "log");
  }

  /** Eleven groups of dts_entity, one more than a terms aggregation gives by default. */
  @SuppressWarnings("unchecked")
  private static ESQuery elevenGroups(String index) {
    Map<String, Object>[] docs = new Map[11];
    for (int i = 0; i < docs.length; i++) {
      docs[i] =
          doc("dts_entity", "e" + i, "dts_status", "ok", "dts_cost", 1.0, "dts_timestap", T + i);
    }
    return load(index, docs);
  }

  private static List<String> column(List<Map<String, String>> rows, String field) {
    List<String> values = new ArrayList<>();
    for (Map<String, String> row : rows) {
      values.add(row.get(field));
    }
    return values;
  }

  @Test
  public void upsertCreatesAndMerges() {
    ESBatchStorage storage = ESBatchStorage.create(client);
    storage.addUpsertBatch("log", "upsert", "a", doc("name", "a", "dts_status", "fail"));
    storage.addUpsertBatch("log", "upsert", "b", doc("name", "b"));
    storage.addUpsertBatch("log", "upsert", "a", doc("dts_cost", 3));
    assertNull(storage.executeBatch(null));
    // Sorting on name.keyword with a null sort type puts a before b, ascending.
    List<Map<String, String>> rows = new ESQueryImpl(client, "upsert", "log").searchCondition(
        new String[] {"name", "dts_status", "dts_cost"}, null, null, null, null, 0, 10,
        "name.keyword", null);
    // The second upsert of a merges dts_cost into the first document instead of replacing it, and
    // the number comes back as the string 3.
    assertEquals(Arrays.asList(doc("name", "a", "dts_status", "fail", "dts_cost", "3"),
        doc("name", "b")), rows);
  }

  @Test
  public void deleteRemovesTheId() {
    ESQuery query = load("delete", doc("name", "a"), doc("name", "b"));
    ESBatchStorage storage = ESBatchStorage.create(client);
    storage.addDeleteBatch("log", "delete", "1");
    assertNull(storage.executeBatch(null));
    assertEquals(Collections.singletonList("b"),
        column(query.searchCondition(new String[] {"name"}, null, 0, 10), "name"));
  }

  @Test
  public void failuresAreReportedUntilClose() {
    load("failure", doc("dts_cost", 1));
    ESBatchStorage storage = ESBatchStorage.create(client);
    // The first load maps dts_cost as a number, so text fails to index while good, in the same
    // batch, still lands.
    storage.addUpsertBatch("log", "failure", "bad", doc("dts_cost", "text"));
    storage.addUpsertBatch("log", "failure", "good", doc("dts_cost", 2));
    List<Object> failureIds = new ArrayList<>();
    BulkItemResponse failed = storage.executeBatch(failureIds);
    assertEquals("bad", failed.getId());
    assertTrue(failed.isFailed());
    assertEquals(Collections.singletonList("bad"), failureIds);

    // After close the same storage still runs a new batch, and a clean one returns null with no
    // ids.
    storage.close();
    storage.addUpsertBatch("log", "failure", "good", doc("dts_cost", 3));
    failureIds.clear();
    assertNull(storage.executeBatch(failureIds));
    assertTrue(failureIds.isEmpty());
  }

  @Test
  public void searchConditionPageGivesNewestFirstAndTheTotal() {
    ESQuery query = load("page",
        doc("name", "a", "dts_status", "fail", "dts_timestap", T + SHIFT + 1),
        doc("name", "b", "dts_status", "fail", "dts_timestap", T + SHIFT + 3),
        doc("name", "c", "dts_status", "ok", "dts_timestap", T + SHIFT + 4),
        doc("name", "d", "dts_status", "fail", "dts_timestap", T + SHIFT + 2));
    // Shifted eight hours, the window holds all four. The fail condition keeps a, d and b, newest
    // first b, d, a. From index 1 with size 2 leaves d and a, while the total still counts all
    // three.
    PageInfo<Map<String, String>> page = query.searchConditionPage(new String[] {"name"},
        "dts_status = 'fail'", new Date(T), new Date(T + 10), 1, 2);
    assertEquals(Arrays.asList(doc("name", "d"), doc("name", "a")), page.getList());
    assertEquals(3, page.getTotal());
    assertEquals(1, page.getPage());
    assertEquals(2, page.getSize());
  }

  @Test
  public void searchConditionFiltersSortsAndTakesANamedDateField() {
    ESQuery query = load("search", doc("name", "a", "dts_cost", 2, "dts_created", T + SHIFT),
        doc("name", "b", "dts_cost", 9, "dts_created", T),
        doc("name", "c", "dts_cost", 5, "dts_created", T + SHIFT + 10));
    String[] name = {"name"};
    assertEquals(Collections.singletonList("b"),
        column(query.searchCondition(name, "dts_cost > 5", 0, 10), "name"));
    // A null sort type sorts ascending: costs 2, 5 and 9 give a, c, b.
    assertEquals(Arrays.asList("a", "c", "b"), column(query.searchCondition(name, null, null, null,
        null, 0, 10, "dts_cost", null), "name"));
    assertEquals(Arrays.asList("b", "c", "a"), column(query.searchCondition(name, null, null, null,
        null, 0, 10, "dts_cost", "desc"), "name"));
    // On dts_created the shifted window runs from T + SHIFT to T + SHIFT + 10, both ends included,
    // so a and c match and b at T does not.
    assertEquals(Arrays.asList("a", "c"), column(query.searchCondition(name, "dts_created",
        new Date(T), new Date(T + 10), null, 0, 10, "dts_cost", null), "name"));
  }

  @Test
  public void searchAggSumsPerGroup() {
    ESQuery query = load("agg", doc("dts_entity", "order", "dts_status", "ok", "dts_cost", 1.5),
        doc("dts_entity", "order", "dts_status", "fail", "dts_cost", 2.9),
        doc("dts_entity", "customer", "dts_status", "ok", "dts_cost", 7.0));
    Map<String, Long> sums = new HashMap<>();
    sums.put("order", 4L);
    sums.put("customer", 7L);
    // Sums drop fractions: 1.5 + 2.9 gives 4 for order, and per status 1.5 and 2.9 give 1 and 2.
    assertEquals(sums, query.searchAgg(new String[] {"dts_entity"}, "dts_cost", null, null, null));
    sums.clear();
    // With two group fields the key puts entity before status, each followed by two dots.
    sums.put("order..ok..", 1L);
    sums.put("order..fail..", 2L);
    sums.put("customer..ok..", 7L);
    assertEquals(sums, query.searchAgg(new String[] {"dts_status", "dts_entity"}, "dts_cost", null,
        null, null));

    ESQuery eleven = elevenGroups("agg_eleven");
    assertEquals(11, eleven.searchAgg(new String[] {"dts_entity"}, "dts_cost", null, null, null)
        .size());
    assertEquals(11, eleven.searchAgg(new String[] {"dts_status", "dts_entity"}, "dts_cost", null,
        null, null).size());
    // An index that does not exist gives an empty map rather than an error.
    assertTrue(new ESQueryImpl(client, "agg_missing", "log").searchAgg(
        new String[] {"dts_status", "dts_entity"}, "dts_cost", null, null, null).isEmpty());
  }

  @Test
  public void searchAvgRoundsHalfUp() {
    ESQuery query = load("avg", doc("dts_cost", 2.125, "dts_timestap", T + SHIFT),
        doc("dts_cost", 9.0, "dts_timestap", T + SHIFT + 1, "dts_status", "fail"),
        doc("dts_cost", 4.0, "dts_timestap", T));
    // The window keeps the first two documents, is null drops the one with a status, and the lone
    // 2.125 rounds half up to 2.13.
    assertEquals(2.13, query.searchAvg(null, "dts_cost", new Date(T), new Date(T + 1),
        "dts_status is null"), 0);
    // A missing index averages to 0.0.
    assertEquals(0.0, new ESQueryImpl(client, "avg_missing", "log").searchAvg(null, "dts_cost",
        new Date(T), new Date(T + 1), null), 0);
  }

  @Test
  public void queryCountWithAndWithoutCondition() {
    ESQuery query = load("count", doc("dts_status", "ok"), doc("dts_status", "fail"));
    assertEquals(2, query.queryCount(null));
    assertEquals(1, query.queryCount("dts_status = 'ok'"));
  }

  @Test
  public void searchConditionAndAggKeepsTheLatestPerGroup() {
    ESQuery query = load("latest", doc("dts_entity", "order", "name", "a", "dts_timestap", T),
        doc("dts_entity", "order", "name", "b", "dts_timestap", T + 2),
        doc("dts_entity", "customer", "name", "c", "dts_timestap", T + 1));
    List<String> names = new ArrayList<>();
    for (Map<String, Object> source : query.searchConditionAndAgg("dts_timestap > 0",
        "dts_timestap", new String[] {"dts_entity"})) {
      names.add((String) source.get("name"));
    }
    // Sorting first keeps the check independent of the order of the groups.
    Collections.sort(names);
    assertEquals(Arrays.asList("b", "c"), names);
    // Every one of the eleven groups must yield its latest document.
    assertEquals(11, elevenGroups("latest_eleven").searchConditionAndAgg(null, "dts_timestap",
        new String[] {"dts_entity"}).size());
  }

  @Test
  public void datesAreShiftedEightHours() {
    ESQuery query = load("shift", doc("name", "inside", "dts_timestap", T + SHIFT),
        doc("name", "outside", "dts_timestap", T + SHIFT - 1));
    // T + SHIFT is the window's first included instant and one millisecond earlier falls outside,
    // pinning the shift at exactly eight hours.
    assertEquals(Collections.singletonList("inside"), column(query.searchCondition(
        new String[] {"name"}, new Date(T), new Date(T + 10), 0, 10), "name"));
  }

  @Test
  public void aBatchPastTwoMegabytesLandsWhole() {
    // Thirty documents of 100,000 characters make about 3,000,000 characters, past two megabytes.
    // All 30 must be counted, with no failure returned.
    char[] text = new char[100000];
    Arrays.fill(text, 'x');
    ESBatchStorage storage = ESBatchStorage.create(client);
    for (int i = 0; i < 30; i++) {
      storage.addUpsertBatch("log", "flush", String.valueOf(i), doc("text", new String(text)));
    }
    assertNull(storage.executeBatch(null));
    assertEquals(30, new ESQueryImpl(client, "flush", "log").queryCount(null));
  }

  @Test
  public void whereConditions() {
    ESQuery query = load("where", doc("dts_entity", "order", "dts_status", "ok", "dts_cost", 5),
        doc("dts_entity", "order_line", "dts_status", "fail", "dts_cost", 15, "note", "late"),
        doc("dts_entity", "customer", "dts_status", "fail", "dts_cost", 25));
    // A leading where is accepted, and an empty condition counts all three documents.
    assertEquals(2, query.queryCount("where dts_status = 'fail'"));
    assertEquals(2, query.queryCount("dts_status = 'fail'"));
    assertEquals(3, query.queryCount(""));

    assertEquals(1, query.queryCount("dts_status <> 'fail'"));
    assertEquals(1, query.queryCount("dts_cost > 15"));
    assertEquals(2, query.queryCount("dts_cost <= 15"));

    assertEquals(2, query.queryCount("dts_entity in ('order', 'customer')"));
    assertEquals(1, query.queryCount("dts_entity not in ('order', 'customer')"));
    assertEquals(2, query.queryCount("dts_entity like 'order%'"));
    // _ matches one character, so orde_ takes order but not order_line.
    assertEquals(1, query.queryCount("dts_entity like 'orde_'"));
    // Only order_line has note, so is null counts the other two.
    assertEquals(2, query.queryCount("note is null"));
    assertEquals(1, query.queryCount("note is not null"));

    // The parentheses give fail and (cost over 20 or order_line), which matches customer and
    // order_line.
    assertEquals(2, query.queryCount(
        "dts_status = 'fail' and (dts_cost > 20 or dts_entity in ('order_line'))"));
    // Without parentheses, and binds first: (fail and cost over 20) or cost below 0 matches only
    // customer.
    assertEquals(1, query.queryCount("dts_status = 'fail' and dts_cost > 20 or dts_cost < 0"));
    assertEquals(1, query.queryCount("not dts_status = 'fail'"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void aConditionThatDoesNotParseRaises() {
    // A condition cut off after its operator must raise IllegalArgumentException.
    load("parse", doc("name", "a")).queryCount("dts_cost >");
  }
}
