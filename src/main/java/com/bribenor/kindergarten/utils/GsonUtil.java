/*
 * Builds a new Gson on each call that serializes nulls, pretty-prints output, handles complex map
 * keys, applies version 1.0 and formats dates with the given pattern, defaulting to "yyyy-MM-dd
 * HH:mm:ss".
 */
package com.bribenor.kindergarten.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonUtil {
	public static Gson getGson(){
		String dateFormat="yyyy-MM-dd HH:mm:ss";
		return getGson(dateFormat);
	}
	
	public static Gson getGson(String dateFormat){
		Gson gson = new GsonBuilder()
        	.enableComplexMapKeySerialization()
        	.serializeNulls()
        	.setDateFormat(dateFormat)
        	.setPrettyPrinting()
        	.setVersion(1.0).create();
		
		return gson;
	}
}
