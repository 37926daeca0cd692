/*
 * Writes any object as a wrapper that holds its runtime class name and its own serialised fields,
 * and reverses this on read. Fields typed as an interface or abstract class therefore come back as
 * the right concrete class. Both sides must use the same CLASSNAME and INSTANCE keys.
 */
package com.telvizo.genepanel.utility;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Gson adapter for a field of an abstract type: it writes the object's concrete class under
 * CLASSNAME beside its fields under INSTANCE, and reads that class back.
 */
public class AbstractAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {

	private static final String CLASSNAME = "CLASSNAME";
	private static final String INSTANCE = "INSTANCE";

	@Override
	public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject object = new JsonObject();
		object.addProperty(CLASSNAME, src.getClass().getName());
		// Serialising against the concrete class instead of the declared type reaches Gson's
		// reflective adapter, since a type adapter registered with registerTypeAdapter matches
		// only its exact type.
		object.add(INSTANCE, context.serialize(src, src.getClass()));
		return object;
	}

	@Override
	public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		JsonObject object = json.getAsJsonObject();
		// A wrapper without CLASSNAME fails here with a NullPointerException.
		String className = object.get(CLASSNAME).getAsString();
		try {
			return context.deserialize(object.get(INSTANCE), Class.forName(className));
		} catch (ClassNotFoundException e) {
			throw new JsonParseException(e);
		}
	}
}
