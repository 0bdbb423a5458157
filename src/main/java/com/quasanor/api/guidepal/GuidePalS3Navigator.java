/*
 * Builds request URLs for JSON resources, fetches them through Helper, and stores each non-empty
 * response in a map keyed by the full URL. It also keeps running totals of response length and
 * call count. One shared instance comes from getInstance. The two-argument getJsonStr turns a
 * JSONObject of parameters into a query string and passes the finished URL to the one-argument
 * form, which fetches, caches, counts and logs. flushCache and setCached replace the whole map.
 */
package com.quasanor.api.guidepal;

import com.quasanor.util.Helper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuidePalS3Navigator {
	private static GuidePalS3Navigator instance = null;
	private long totalDownload = 0;
	private int nrCalls= 0;

	private  GuidePalS3Navigator() {

	}

	public static GuidePalS3Navigator getInstance(){
		if (instance == null){
			instance = new GuidePalS3Navigator();
		}
		return instance;
	}

	private Map<String, String> cached = new HashMap<String, String>();
	public void flushCache(){
		cached = new HashMap<String, String>();
	}

	public String getJsonStr(String uRL, JSONObject jo) throws Exception {
		String result = null;
		if (jo.length() == 0){
		  result = getJsonStr(uRL);
		}else{
			JSONArray names = jo.names();
			String [] keys = new String[names.length()];
			for (int i = 0; i<names.length(); i++){
				keys[i] = names.getString(i);
			}
			// Keys are sorted so the same parameters always give the same URL, and so the same
			// cache key; for example {"b":"2","a":"1"} becomes uRL?a=1&b=2.
			Arrays.sort(keys);

			StringBuffer params= new StringBuffer();
			for (int i = 0; i<keys.length;i++){
				if (i!=0){ params.append("&");}
				params.append(keys[i] + "=" + jo.getString(keys[i]));
			}
			result = getJsonStr(uRL + "?"+params.toString());
		}

		return result;
	}
        
        // Always fetches from S3; non-empty results are stored in the cache
	public String getJsonStr(String uRL) throws IOException {
		if (cached.get(uRL) != null){
		}

		String theStr = Helper.getJsonStr(uRL, null);
		if (theStr != null && !theStr.isEmpty()){
		  cached.put(uRL, theStr);
		}
                
		// The totals add the length of each returned string and count every call, whether or not
		// the response was cached.
		this.totalDownload += theStr.length();
		this.nrCalls++;

		System.out.println("total downloaded : " + this.totalDownload + " bytes, nrcalls: " + nrCalls );
		return theStr;
	}

	public Map<String, String> getCached() {
		return cached;
	}

	public void setCached(Map<String, String> cached) {
		this.cached = cached;
	}

}
