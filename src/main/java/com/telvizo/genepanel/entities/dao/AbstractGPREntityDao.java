/*
 * Gives every DAO a default that throws UnsupportedOperationException for each interface method. A
 * concrete DAO overrides only the commands it handles and passes the rest to super.
 */
package com.telvizo.genepanel.entities.dao;

import com.telvizo.genepanel.entities.AbstractGPREntity;

import java.util.Map;

/**
 * Base of every DAO. A DAO overrides the operations its records support; the others refuse.
 */
public abstract class AbstractGPREntityDao implements IGPREntityDao {

	/**
	 * Returns the exception rather than throwing it, so callers write throw unsupported(...). The
	 * message names the concrete subclass, for example "JobDao does not support deleteEntityByID".
	 */
	protected UnsupportedOperationException unsupported(String operation) {
		return new UnsupportedOperationException(getClass().getSimpleName() + " does not support " + operation);
	}

	@Override
	public boolean checkConnection() {
		throw unsupported("checkConnection");
	}

	@Override
	public boolean saveEntity(AbstractGPREntity entity) {
		throw unsupported("saveEntity");
	}

	@Override
	public Object getAllEntities() {
		throw unsupported("getAllEntities");
	}

	@Override
	public Object getEntityByID(String entityID) {
		throw unsupported("getEntityByID");
	}

	@Override
	public Object getEntityData(String entityID, String columnName, Map<Object, Object> argsMap) {
		// The message names the unhandled command, not the method, for example "JobDao does not
		// support GET_X".
		throw unsupported(columnName);
	}

	@Override
	public boolean updateEntityData(String entityID, String propertyName, Object propertyValue,
			Map<Object, Object> propsMap) {
		throw unsupported(propertyName);
	}

	@Override
	public void deleteEntityByID(String entityID) {
		throw unsupported("deleteEntityByID");
	}
}
