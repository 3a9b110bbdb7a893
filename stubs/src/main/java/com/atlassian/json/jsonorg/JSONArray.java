// Stand-in for the Confluence host API (com.atlassian.json.jsonorg.JSONArray), handing on to org.json.
package com.atlassian.json.jsonorg;

import java.util.ArrayList;
import java.util.List;

public class JSONArray extends org.json.JSONArray {
	public JSONArray() {
	}

	public JSONArray(String json) {
		this(new JSONTokener(json));
	}

	JSONArray(JSONTokener tokener) {
		super(tokener);
	}

	@Override
	public JSONObject getJSONObject(int index) {
		return (JSONObject) super.getJSONObject(index);
	}

	@Override
	public JSONObject optJSONObject(int index) {
		return (JSONObject) super.optJSONObject(index);
	}

	public Iterable<JSONObject> objects() {
		List<JSONObject> objects = new ArrayList<>();
		for (int i = 0; i < length(); i++) {
			objects.add(getJSONObject(i));
		}
		return objects;
	}
}
