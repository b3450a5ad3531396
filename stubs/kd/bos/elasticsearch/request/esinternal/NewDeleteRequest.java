// Stand-in for the platform's request of the same name, which can't be had: the given type for
// servers up to version 6, "_doc" from 7 on.
package kd.bos.elasticsearch.request.esinternal;

import org.elasticsearch.action.delete.DeleteRequest;

public class NewDeleteRequest extends DeleteRequest {

  public NewDeleteRequest(String index, String type, String id, int esVersion) {
    super(index, esVersion <= 6 ? type : "_doc", id);
  }
}
