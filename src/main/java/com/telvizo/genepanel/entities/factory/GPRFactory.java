/*
 * Looks up DAOs by name in a map injected through setDaoMap. The map must be set before the first
 * lookup.
 */
package com.telvizo.genepanel.entities.factory;

import com.telvizo.genepanel.entities.dao.IGPREntityDao;

import java.util.Map;

/**
 * The DAOs configured in test.xml, by the names their callers ask for. An unknown name gives
 * null.
 */
public class GPRFactory implements IGPRFactory {

	private Map<String, IGPREntityDao> daoMap;

	public void setDaoMap(Map<String, IGPREntityDao> daoMap) {
		this.daoMap = daoMap;
	}

	@Override
	public IGPREntityDao getGPREntityDao(String name) {
		return daoMap.get(name);
	}
}
