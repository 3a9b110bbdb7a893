// Stand-in for the Confluence host API (com.atlassian.json.jsonorg.JSONObject), handing on to org.json.
package com.atlassian.json.jsonorg;

import java.util.Map;

public class JSONObject extends org.json.JSONObject {
	public JSONObject() {
	}

	public JSONObject(String json) {
		this(new JSONTokener(json));
	}

	public JSONObject(Map<String, ?> map) {
		super(map);
	}

	JSONObject(JSONTokener tokener) {
		super(tokener);
	}

	@Override
	public JSONObject getJSONObject(String key) {
		return (JSONObject) super.getJSONObject(key);
	}

	@Override
	public JSONArray getJSONArray(String key) {
		return (JSONArray) super.getJSONArray(key);
	}

	@Override
	public JSONObject put(String key, Object value) {
		super.put(key, value);
		return this;
	}

	@Override
	public JSONObject put(String key, boolean value) {
		super.put(key, value);
		return this;
	}

	@Override
	public JSONObject put(String key, int value) {
		super.put(key, value);
		return this;
	}

	@Override
	public JSONObject put(String key, double value) {
		super.put(key, value);
		return this;
	}
}
