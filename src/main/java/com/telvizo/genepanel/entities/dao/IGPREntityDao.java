/*
 * Declares the generic operations every DAO offers. Reads return Object, so each caller casts to
 * the type that the chosen DAO and command produce. getEntityData and updateEntityData choose
 * their work by a command name.
 */
package com.telvizo.genepanel.entities.dao;

import com.telvizo.genepanel.entities.AbstractGPREntity;

import java.util.Map;

/**
 * Access to one kind of record. The column or property name picks the command a DAO runs.
 */
public interface IGPREntityDao {

	boolean checkConnection();

	boolean saveEntity(AbstractGPREntity entity);

	Object getAllEntities();

	Object getEntityByID(String entityID);

	Object getEntityData(String entityID, String columnName, Map<Object, Object> argsMap);

	boolean updateEntityData(String entityID, String propertyName, Object propertyValue, Map<Object, Object> propsMap);

	void deleteEntityByID(String entityID);
}
