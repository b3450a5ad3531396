/*
 * Buffers Elasticsearch upserts and deletes into one bulk request, sending it early when its
 * estimated size passes 2 MB and otherwise when executeBatch is called. Each add method first
 * calls check, which creates the request lazily or flushes an oversized one. Failed items from
 * every flush are collected: their ids accumulate in failureIds and the latest failure response is
 * kept, and executeBatch hands both to the caller. close resets this shared state.
 */
package kd.bos.dts.storage.es;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.elasticsearch.request.esinternal.NewDeleteRequest;
import kd.bos.elasticsearch.request.esinternal.NewIndexRequest;
import kd.bos.elasticsearch.request.esinternal.NewUpdateRequest;
import kd.bos.elasticsearch.util.ESUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;

public class ESBatchStorage implements Closeable {

  private RestHighLevelClient client;

  /**
   * Replaced in the constructor by the version read from the client, then passed into every
   * request built here.
   */
  private int esVersion = 6;

  private static final String RETRY_ON_CONFLICT_KEY = "dts.fulltext.retryonconflict";

  private BulkRequest req = null;
  private BulkItemResponse lastFailureRes = null;
  /**
   * Ids keep accumulating across all flushes until close clears them.
   */
  private List<Object> failureIds = new ArrayList<>(0);// 批量同步存在失败，记录下来

  private ESBatchStorage(RestHighLevelClient client) {
    this.client = client;
    esVersion = ESUtil.getESMainVersion(this.client);
  }

  public static ESBatchStorage create(RestHighLevelClient client) {
    return new ESBatchStorage(client);
  }

  public void addUpsertBatch(final String estype, final String index, final String id,
      final Map<?, ?> map) {
    check();
    NewIndexRequest indexRequest = new NewIndexRequest(index, estype, id, esVersion);
    indexRequest.source(map);
    NewUpdateRequest updateRequest = new NewUpdateRequest(index, estype, id, esVersion);
    // The same source serves as both upsert and partial doc, so a missing document is created and
    // an existing one has these fields merged in.
    updateRequest.upsert(indexRequest);
    updateRequest.doc(indexRequest);
    // The property is read on each call, and a non-numeric value makes parseInt throw
    // NumberFormatException.
    updateRequest.retryOnConflict(
        Integer.parseInt(System.getProperty(RETRY_ON_CONFLICT_KEY, "5")));// 重试此次更新，在版本冲突时
    req.add(updateRequest);
  }

  public void addDeleteBatch(final String estype, final String index, final String id) {
    check();
    NewDeleteRequest deleteRequest = new NewDeleteRequest(index, estype, id, esVersion);
    req.add(deleteRequest);
  }

  public BulkItemResponse executeBatch(List<Object> failureIds) {
    if (req != null && req.numberOfActions() > 0) {
      BulkItemResponse failedRes = executeBulk(req);
      // Overwritten only when this flush failed, so a failure from an earlier size-triggered flush
      // is still returned.
      if (failedRes != null) lastFailureRes = failedRes;
    }
    if (failureIds != null) failureIds.addAll(this.failureIds);
    return lastFailureRes;
  }

  private void check() {
    if (req == null) req = createBulkRequest();
    // flush once the pending batch exceeds 2 MB
    if (req.estimatedSizeInBytes() > 2097152L) {
      BulkItemResponse failedRes = executeBulk(req);
      if (failedRes != null) lastFailureRes = failedRes;
      req = createBulkRequest();
    }
  }

  private BulkRequest createBulkRequest() {
    BulkRequest req = new BulkRequest();
    // Written documents become visible to search as soon as the bulk call returns.
    req.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
    return req;
  }

  private BulkItemResponse executeBulk(BulkRequest req) {
    BulkItemResponse lastFailureRes = null;
    try {
      BulkResponse res = client.bulk(req, RequestOptions.DEFAULT);
      if (res.hasFailures()) {
        for (BulkItemResponse resp : res.getItems()) {
          if (resp.isFailed()) {
            lastFailureRes = resp;
            this.failureIds.add(resp.getId());// 记录下失败的id
          }
        }
      }
    } catch (IOException e) {
      throw new KDException(e, BosErrorCode.storageIO, "HighLevelAccess.applyRows error");
    }
    return lastFailureRes;
  }

  @Override
  public void close() {// 重置
    req = null;
    this.failureIds.clear();
    lastFailureRes = null;
  }

}
