// Launcher for a local Elasticsearch 1.7.6 server: our own small class, not the maker's code. The
// server itself is the real Elasticsearch node from the jar; this only configures and starts it.
package esserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

/**
 * Starts one Elasticsearch node bound to 127.0.0.1, cluster "elasticsearch", with inline and indexed
 * Groovy scripts enabled and no replicas. At start the class-path resource
 * /es/surecall-template.json, when present, is put as the index template "surecall".
 */
public class EsServer {

	public static final String CLUSTER_NAME = "elasticsearch";
	public static final String TEMPLATE_RESOURCE = "/es/surecall-template.json";
	public static final String TEMPLATE_NAME = "surecall";

	/** Usage: EsServer [dataFolder]. Serves transport on 9350 and HTTP on 9200 until killed. */
	public static void main(String[] args) throws Exception {
		String dataFolder = args.length > 0 ? args[0] : "data";
		final Node node = start(dataFolder, 9350, 9200);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				node.close();
			}
		});
		System.out.println("Elasticsearch started: transport 127.0.0.1:9350, http 127.0.0.1:9200, data " + dataFolder);
		new CountDownLatch(1).await();
	}

	/**
	 * Starts a node keeping its files under dataFolder (data, logs and home), waits for at least
	 * yellow cluster health and puts the "surecall" template when its resource exists. An httpPort of
	 * 0 or less leaves HTTP off. The caller closes the returned node.
	 */
	public static Node start(String dataFolder, int transportPort, int httpPort) throws IOException {
		File home = new File(dataFolder).getAbsoluteFile();
		ImmutableSettings.Builder settings = ImmutableSettings.settingsBuilder()
				.put("network.host", "127.0.0.1")
				.put("transport.tcp.port", transportPort)
				.put("http.enabled", httpPort > 0)
				.put("path.home", home.getPath())
				.put("path.data", new File(home, "data").getPath())
				.put("path.logs", new File(home, "logs").getPath())
				.put("index.number_of_replicas", 0)
				.put("script.inline", "on")
				.put("script.indexed", "on")
				.put("script.groovy.sandbox.enabled", false)
				.put("discovery.zen.ping.multicast.enabled", false);
		if (httpPort > 0) settings.put("http.port", httpPort);

		Node node = NodeBuilder.nodeBuilder().clusterName(CLUSTER_NAME).local(false).settings(settings).node();
		try {
			node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
			byte[] template = readResource(TEMPLATE_RESOURCE);
			if (template != null) {
				node.client().admin().indices().preparePutTemplate(TEMPLATE_NAME).setSource(template).get();
			}
		} catch (RuntimeException | IOException e) {
			node.close();
			throw e;
		}
		return node;
	}

	// The bytes of a class-path resource, or null when it does not exist
	private static byte[] readResource(String name) throws IOException {
		try (InputStream in = EsServer.class.getResourceAsStream(name)) {
			return in == null ? null : in.readAllBytes();
		}
	}
}
