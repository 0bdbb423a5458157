/*
 * Offers a static contacts lookup whose only return value is null.
 */
package com.quasanor.util;

import org.json.JSONArray;

public class ContactManager {
	static public JSONArray getContactsFromPhone() {
		return null;
	}


}
