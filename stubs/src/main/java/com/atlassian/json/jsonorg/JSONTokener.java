// Stand-in for the Confluence host API (com.atlassian.json.jsonorg.JSONTokener), handing on to org.json.
package com.atlassian.json.jsonorg;

public class JSONTokener extends org.json.JSONTokener {
	public JSONTokener(String s) {
		super(s);
	}

	// Objects and arrays, nested ones too, come back as this package's types.
	@Override
	public Object nextValue() {
		char c = nextClean();
		back();
		if (c == '{') {
			return new JSONObject(this);
		}
		if (c == '[') {
			return new JSONArray(this);
		}
		return super.nextValue();
	}
}
