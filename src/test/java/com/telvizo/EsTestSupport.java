/*
 * Shared base for the Elasticsearch DAO tests: one static node and one client serve every subclass
 * for the whole JVM. Helpers refresh indices, poll for asynchronous deletes, count open search
 * contexts and transport-client threads, and run SQL against the program's database. Subclass
 * @BeforeClass methods can use client because JUnit runs this superclass method first.
 */
package com.telvizo;

import com.telvizo.genepanel.utility.PipelineUtil;

import esserver.EsServer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.function.BooleanSupplier;

import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.node.Node;
import org.junit.BeforeClass;

/**
 * Starts, once per test run, the Elasticsearch node of stubs/ on the transport port that test.xml
 * names (9350, or -DELASTICSEARCH_PORT), and gives a TransportClient to it as the programs make one.
 */
public abstract class EsTestSupport {

	protected static final int PORT = Integer.getInteger("ELASTICSEARCH_PORT", 9350);
	protected static Client client;
	private static Node node;

	@BeforeClass
	public static synchronized void startNode() throws Exception {
		// Every test class triggers this method, but only the first call starts a node.
		// synchronized keeps concurrent classes from starting two.
		if (node != null)
			return;
		File data = Files.createTempDirectory("es-test").toFile();
		node = EsServer.start(data.getPath(), PORT, 0);
		client = new TransportClient().addTransportAddress(new InetSocketTransportAddress("127.0.0.1", PORT));
		// Client and node are closed at JVM exit rather than per class, because every test class
		// shares the node.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			client.close();
			node.close();
		}));
	}

	/** Makes every document indexed so far visible to searches. */
	protected static void refresh() {
		client.admin().indices().prepareRefresh().execute().actionGet();
	}

	/** Refreshes until done holds, for at most five seconds: deletes by query are not awaited. */
	protected static void until(BooleanSupplier done) throws InterruptedException {
		// Runs at most 50 rounds of 100 ms and stops early once done holds. On timeout it returns
		// silently, so callers assert afterwards.
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			refresh();
		}
	}

	/** Search contexts, scrolls among them, that the node holds open. */
	protected static long openScrolls() {
		// Tests compare this count before and after a DAO call to check that the call leaves no
		// scroll open.
		return client.admin().indices().prepareStats().setSearch(true).get().getTotal().getSearch().getOpenContexts();
	}

	/** Live network threads of transport clients; a closed client's end. */
	protected static long clientThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().contains("transport_client")).count();
	}

	/** Runs statements against the program's database. */
	protected static void sql(String... statements) throws Exception {
		// The URL comes from the program property GPR_DATABASE_URL. Statements run in order on one
		// connection, and the first failure throws.
		try (Connection connection = DriverManager.getConnection(PipelineUtil.getProperty("GPR_DATABASE_URL"));
				Statement statement = connection.createStatement()) {
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
	}
}
