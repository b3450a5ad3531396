// Launcher of a real Elasticsearch 6.8 node in-process, from the server jar and the
// transport-netty4 plugin, for running the library, its example and its tests on this machine.
package kd.bos.elasticsearch;

import java.util.Collections;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

public class LocalNode extends Node {

  private LocalNode(Settings settings) {
    super(InternalSettingsPreparer.prepareEnvironment(settings, null),
        Collections.singletonList(Netty4Plugin.class), true);
  }

  @Override
  protected void registerDerivedNodeNameWithLogger(String nodeName) {
  }

  /** Starts a single node on 127.0.0.1 with its HTTP port, its data under target/. */
  public static Node start(int httpPort) throws Exception {
    Settings settings = Settings.builder()
        .put("cluster.name", "dts-local")
        .put("path.home", "target/es")
        .put("path.data", "target/es/data-" + httpPort)
        .put("network.host", "127.0.0.1")
        .put("http.port", httpPort)
        .put("discovery.type", "single-node")
        .put("cluster.routing.allocation.disk.threshold_enabled", false)
        .build();
    return new LocalNode(settings).start();
  }

  public static void main(String[] args) throws Exception {
    int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
    start(httpPort);
    System.out.println("Elasticsearch node on http://127.0.0.1:" + httpPort);
    Thread.currentThread().join();
  }
}
