/*
 * Converts objects to and from JSON with Gson, built the same way in both directions:
 * caller-supplied adapters registered per class, only @Expose fields, pretty printing and written
 * nulls. For CustomVcfEntry and CNVVariantEntity, createJSONString swaps non-finite values in the
 * info map for plain sentinels (-1 for an infinite RegionAverageDepth, 0 for a NaN infoLOGRATIO on
 * an LOH entry) when the first write fails. createObjectFromJSON turns those sentinels back into
 * infinity and NaN, so the pair is meant to be used together.
 */
package com.telvizo.util;

import com.telvizo.entity.basic.CNVVariantEntity;
import com.telvizo.entity.basic.CustomVcfEntry;
import com.telvizo.genepanel.utility.AbstractAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.util.Map;

public class ElasticSearchUtil {

	/**
	 * Without a leading "/" the name is resolved relative to this class's package; an absent
	 * resource gives null.
	 */
	public static InputStream getResourceAsStream(String source){
		return ElasticSearchUtil.class.getResourceAsStream(source);
	}
	
	
	/**
	 * A null map means no custom adapters; otherwise each entry's adapter handles its key class.
	 */
	public static String createJSONString(Object object, Map<Class, AbstractAdapter> map) {
        GsonBuilder builder = new GsonBuilder();
        if (map != null) {
            for (Map.Entry<Class, AbstractAdapter> entry : map.entrySet()) {
                builder.registerTypeAdapter(entry.getKey(), entry.getValue());
            }
        }
        builder.excludeFieldsWithoutExposeAnnotation();
        builder.setPrettyPrinting();
        builder.serializeNulls();
        Gson gsonExt = builder.create();
        String serialize = null;
        try {
            serialize = gsonExt.toJson(object);

        } catch (Exception e) {
        	// Gson cannot write infinite or NaN values; swap them for sentinels and retry
            Map<Object, Object> info = null;
            String  type = null;
            if(object instanceof CustomVcfEntry){
            	info = ((CustomVcfEntry) object).getInfo();
            }
            else if(object instanceof CNVVariantEntity){
            	info = ((CNVVariantEntity) object).getInfo();
            	type = ((CNVVariantEntity) object).getType();
            }           
            if (info != null) {
            Object infoObject = info.get("RegionAverageDepth");
            
            // Any number is accepted, as a value read back by createObjectFromJSON is a Float.
            // The -1 written here becomes positive infinity again in createObjectFromJSON.
            if(infoObject instanceof Number && Float.isInfinite(((Number)infoObject).floatValue())){
            	// The sentinel is written into the caller's own info map, so the object still
            	// holds -1 after this method returns.
            	info.put("RegionAverageDepth",-1d);
            }           
            
            Object infoLogRatio = info.get("infoLOGRATIO");
            // Only an LOH entry, matched case-insensitively, gets the substitute; a NaN log ratio
            // on any other type stays, and the retry fails the same way.
            if(infoLogRatio instanceof Number && Float.isNaN(((Number)infoLogRatio).floatValue()) && type!=null && type.equalsIgnoreCase("LOH")){
            	info.put("infoLOGRATIO",0d);
            }
            }
            
            // Both substitutes are made before the retry, and an exception from the retry
            // reaches the caller.
            return gsonExt.toJson(object);
        }
        return serialize;
    }

	
	public static Object createObjectFromJSON(String jsonString, Map<Class, AbstractAdapter> map, Class classType) {
        GsonBuilder builder = new GsonBuilder();
        if (map != null) {
            for (Map.Entry<Class, AbstractAdapter> entry : map.entrySet()) {
                builder.registerTypeAdapter(entry.getKey(), entry.getValue());
            }
        }
        builder.excludeFieldsWithoutExposeAnnotation();
        builder.setPrettyPrinting();
        builder.serializeNulls();
        Gson gsonExt = builder.create();
        Object deSerialize = null;
        try {
        	deSerialize = gsonExt.fromJson(jsonString, classType);
            Map<Object, Object> info = null;
            String  type = null;
            if(deSerialize instanceof CustomVcfEntry){
            	info = ((CustomVcfEntry) deSerialize).getInfo();
            }
            else if(deSerialize instanceof CNVVariantEntity){
            	info = ((CNVVariantEntity) deSerialize).getInfo();
            	type = ((CNVVariantEntity) deSerialize).getType();
            }
            
            // equals(-1d) matches only a Double equal to -1.0, so a Float or Integer -1 is left as
            // read; any Double -1.0 depth becomes infinity, whether or not it was written as a
            // sentinel.
            if(info != null && info.get("RegionAverageDepth")!=null && info.get("RegionAverageDepth").equals(-1d)){
            	info.put("RegionAverageDepth",Float.POSITIVE_INFINITY);
            }
            
            // On an LOH entry any Double 0.0 log ratio becomes NaN, since a stored 0 cannot be
            // told apart from the sentinel.
            if(info != null && info.get("infoLOGRATIO")!=null && info.get("infoLOGRATIO").equals(0d) && type!=null && type.equalsIgnoreCase("LOH")){
            	info.put("infoLOGRATIO",Float.NaN);
            }
            
            
		return deSerialize;
	} catch (JsonSyntaxException e) {
		// A JsonSyntaxException is answered by parsing the same string again with the same Gson,
		// so a malformed string makes this second call throw to the caller.
		return gsonExt.fromJson(jsonString, classType);

		}

	}
}
