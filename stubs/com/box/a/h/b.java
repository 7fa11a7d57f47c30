// Stand-in for the Box SDK's JSON parser, under its shrunk name: an object's own fields to and from a JSON object.
package com.box.a.h;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class b implements d {
	public b(e resourceHub) {
	}

	@Override
	public <T> T b(String json, Class<T> type) {
		try {
			JSONObject o = new JSONObject(json);
			T object = type.newInstance();
			// Unlike the Box SDK's parser, this sets only fields the type declares itself, each
			// with the raw JSON value.
			for (Field field : fields(type)) {
				if (o.has(field.getName())) {
					field.set(object, o.get(field.getName()));
				}
			}
			return object;
		} catch (Exception e) {
			throw new com.box.a.d.b(e.toString());
		}
	}

	@Override
	public String b(Object object) {
		try {
			JSONObject o = new JSONObject();
			for (Field field : fields(object.getClass())) {
				o.put(field.getName(), field.get(object));
			}
			return o.toString();
		} catch (Exception e) {
			throw new com.box.a.d.b(e.toString());
		}
	}

	private static List<Field> fields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : type.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}
}
