package com.quararex.inote.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps an org.json object so that reading a missing or mistyped key yields a default value
 * instead of throwing.
 */
public class Json {
	
	private JSONObject json;
	
	public Json(JSONObject json) { this.json = json; }

	public JSONObject getJson() {
		return json;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}
	
	public Json(String str) throws JSONException {  
        json = new JSONObject(str);  
    }
    
    /*method to get string value of the JSON object*/  
    public String getString(String key) {  
        // Missing or non-string keys return "" and print the stack trace, so callers cannot tell
        // them apart from a stored empty string.
        String res = "";  
        try{  
            res = json.getString(key);  
        }catch(Exception ex){  
            ex.printStackTrace();  
        }  
        return res;  
    }
    
    /*method to get int value of the JSON object*/  
    public Integer getInt(String key) {
        // Missing keys quietly yield 0 here and false below, the same as stored values.
        Integer res = 0;  
        try {
            res = json.getInt(key);
        }
        catch (Exception ex) {}
        return res;
    }
    
    /*method to get boolean value of the JSON object*/
    public Boolean getBoolean(String key) {
        Boolean res = false;
        try {
            res = json.getBoolean(key);
        }
        catch (Exception ex) {}
        return res;
    }
}
