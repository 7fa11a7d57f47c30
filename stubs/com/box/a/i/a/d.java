// Stand-in for the Box SDK's item request, under its shrunk name: the fields to change, "name" and "parent".
package com.box.a.i.a;

import java.util.HashMap;
import java.util.Map;

public class d {
	public final Map<String, Object> fields = new HashMap<String, Object>();

	// put; a parent is an item or its id
	public void a(String key, Object value) {
		fields.put(key, value);
	}
}
