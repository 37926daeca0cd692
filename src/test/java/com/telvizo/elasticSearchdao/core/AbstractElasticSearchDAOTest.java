/*
 * Checks that CustomVCFEntryDAO.checkConnection is false without a client and true against the
 * shared node. It is false again for a client whose only address has nothing listening.
 */
package com.telvizo.elasticSearchdao.core;

import static org.junit.Assert.*;

import com.telvizo.EsTestSupport;
import com.telvizo.elasticSearchdao.vcf.CustomVCFEntryDAO;

import java.net.ServerSocket;

import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.junit.Test;

public class AbstractElasticSearchDAOTest extends EsTestSupport {

	@Test
	public void checkConnectionNeedsAReachableNode() throws Exception {
		CustomVCFEntryDAO dao = new CustomVCFEntryDAO();
		dao.setIndex("surecall");
		assertFalse(dao.checkConnection());
		dao.setClient(client);
		assertTrue(dao.checkConnection());
		int closedPort;
		// Port 0 lets the system pick a free port, and closing the socket right away leaves that
		// port with no listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// Try-with-resources closes the extra client, so its threads do not outlive the test.
		try (TransportClient nowhere = new TransportClient()) {
			dao.setClient(nowhere.addTransportAddress(new InetSocketTransportAddress("127.0.0.1", closedPort)));
			assertFalse(dao.checkConnection());
		}
	}
}
