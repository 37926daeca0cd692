/*
 * Supplies a DAO for a given name. GPRFactory implements it with an injected map.
 */
package com.telvizo.genepanel.entities.factory;

import com.telvizo.genepanel.entities.dao.IGPREntityDao;

/**
 * Hands out the program's DAOs by name.
 */
public interface IGPRFactory {

	IGPREntityDao getGPREntityDao(String name);
}
