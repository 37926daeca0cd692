/*
 * Stores one audit record as fixed values: the id of the affected record, the acting user, the
 * action and a time value, all exposed to Gson. Only the id and the action have getters.
 */
package com.telvizo.genepanel.entities;

import com.google.gson.annotations.Expose;

/**
 * One audit record: who did what to the record with the given id, and when.
 */
public class AuditTrailEntry extends AbstractGPREntity {

	private static final long serialVersionUID = 1L;

	@Expose
	private String id;
	@Expose
	private String user;
	@Expose
	private String action;
	@Expose
	private long time;

	public AuditTrailEntry(String id, String user, String action, long time) {
		this.id = id;
		this.user = user;
		this.action = action;
		this.time = time;
	}

	public String getId() {
		return id;
	}

	public String getAction() {
		return action;
	}
}
