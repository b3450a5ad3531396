// Stand-in for the platform's kd.bos.elasticsearch.util.ESUtil, which can't be had.
package kd.bos.elasticsearch.util;

import java.io.IOException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;

public class ESUtil {

  /** The server's major version, from its info call. */
  public static int getESMainVersion(RestHighLevelClient client) {
    try {
      return client.info(RequestOptions.DEFAULT).getVersion().major;
    } catch (IOException e) {
      throw new KDException(e, BosErrorCode.storageIO, "ESUtil.getESMainVersion error");
    }
  }
}
