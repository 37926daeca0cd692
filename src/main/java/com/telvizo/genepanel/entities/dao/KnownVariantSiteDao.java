/*
 * Reads a known-variant site by its id and upserts the site's attributes, one row per attribute,
 * keyed by site and name.
 */
package com.telvizo.genepanel.entities.dao;

import com.telvizo.genepanel.entities.KnownVariantSite;

import java.util.List;
import java.util.Map;

/**
 * The known-variant sites (KNOWN_VARIANT_SITE) and their attributes (KNOWN_VARIANT_SITE_ATTRIBUTE).
 */
public class KnownVariantSiteDao extends AbstractJdbcDao {

	/**
	 * The site of the given id, or null when there is none.
	 */
	@Override
	public Object getEntityByID(String entityID) {
		List<List<Object>> rows = query(
				"SELECT SITE_NAME, GENOME_BUILD, OWNER_ID, COLUMN_NAMES FROM KNOWN_VARIANT_SITE WHERE SITE_ID = ?", entityID);
		if (rows.isEmpty())
			return null;
		List<Object> row = rows.get(0);
		// The columns come back in the order of the SELECT, so indices 0 to 3 are the name, build,
		// owner and column list.
		return new KnownVariantSite((String) row.get(0), (String) row.get(1), (String) row.get(2), (String) row.get(3));
	}

	/**
	 * UPDATE_SITE_ATTRI records each attribute of the map for the site, replacing an earlier value.
	 */
	@Override
	public boolean updateEntityData(String entityID, String propertyName, Object propertyValue,
			Map<Object, Object> propsMap) {
		if (!propertyName.equals("UPDATE_SITE_ATTRI"))
			return super.updateEntityData(entityID, propertyName, propertyValue, propsMap);
		for (Map.Entry<Object, Object> attribute : propsMap.entrySet()) {
			// MERGE with KEY either inserts the pair or overwrites the stored value for that site
			// and name. Values are stored as text, so a null value is written as "null".
			update("MERGE INTO KNOWN_VARIANT_SITE_ATTRIBUTE (SITE_ID, NAME, ATTRIBUTE_VALUE) KEY (SITE_ID, NAME) VALUES (?, ?, ?)",
					entityID, attribute.getKey().toString(), String.valueOf(attribute.getValue()));
		}
		return true;
	}
}
