package com.quasanor.api.arrival;

import com.quasanor.util.Helper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache is per instance and keeps every entry for the instance's lifetime.
 */
public class ArrivalS3Navigator {
	
	/**
	 * Caches fetched JSON strings by link so we're not constantly grabbing this data.
	 */
	private Map<String, String> cached = new HashMap<String, String>();
	
	/**
	 * Get the JSON string for a link, fetching it remotely unless it is
	 * already cached.
	 * 
	 * @param link
	 *            the link to the JSON
	 * @param awsListLink
	 *            the fallback link
	 * @return just the file as a string
	 * @throws IOException
	 */
	public String getJsonStr( String link, String awsListLink) throws IOException {
		String theStr;
		// Only link is the key. awsListLink does not take part, so a cached entry is returned
		// whatever fallback is passed.
		if (cached.get(link) != null) {
			theStr = cached.get(link);
		} else {
			theStr = Helper.getJsonStrRemote(link,awsListLink);
			// Null or empty results are not cached, so the next call for that link fetches again.
			if ( theStr != null && !theStr.isEmpty()){
				cached.put(link,theStr);
			}
		} 
		return theStr;
	}
}
