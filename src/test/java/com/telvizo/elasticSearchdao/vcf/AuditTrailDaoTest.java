/*
 * Tests AuditTrailDao against the shared node: saving entries, reading all of them or those of one
 * record id without leaving scrolls open, and deleting by id.
 */
package com.telvizo.elasticSearchdao.vcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvizo.EsTestSupport;
import com.telvizo.genepanel.entities.AuditTrailEntry;

import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class AuditTrailDaoTest extends EsTestSupport {

	/**
	 * Each test passes its own type, so entries saved by one test never show up in another's
	 * reads. The refresh makes the three saves searchable at once.
	 */
	static AuditTrailDao dao(String type) {
		AuditTrailDao dao = new AuditTrailDao();
		dao.setClient(client);
		dao.setIndex("surecall");
		dao.setType(type);
		dao.saveEntity(new AuditTrailEntry("rec1", "ann", "SAVE", 1));
		dao.saveEntity(new AuditTrailEntry("rec1", "bob", "EDIT", 2));
		assertTrue(dao.saveEntity(new AuditTrailEntry("rec2", "ann", "SAVE", 3)));
		refresh();
		return dao;
	}

	@SuppressWarnings("unchecked")
	static String rows(Object entries) {
		// The sorted set makes the comparison independent of the order in which the DAO returns
		// entries.
		TreeSet<String> rows = new TreeSet<>();
		for (AuditTrailEntry entry : (List<AuditTrailEntry>) entries)
			rows.add(entry.getId() + ":" + entry.getAction());
		return rows.toString();
	}

	@Test
	public void savesEntriesAndReadsAllOrThoseOfAnId() {
		AuditTrailDao dao = dao("AuditRead");
		long open = openScrolls();
		assertEquals("[rec1:EDIT, rec1:SAVE, rec2:SAVE]", rows(dao.getAllEntities()));
		assertEquals("[rec1:EDIT, rec1:SAVE]", rows(dao.getEntityByID("rec1")));
		// Both reads must clear the scrolls they opened, so the count of open contexts is
		// unchanged.
		assertEquals(open, openScrolls());
	}

	@Test
	public void deletesTheEntriesOfAnId() throws Exception {
		AuditTrailDao dao = dao("AuditDelete");
		dao.deleteEntityByID("rec1");
		// Polls because the delete is not awaited. rec1's two entries go and rec2's stays.
		until(() -> rows(dao.getAllEntities()).equals("[rec2:SAVE]"));
		assertEquals("[rec2:SAVE]", rows(dao.getAllEntities()));
	}
}
