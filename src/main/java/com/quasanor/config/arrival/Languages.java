/*
 * Maps a requested language tag to one of a fixed list of supported codes, sending Chinese
 * variants to "zh-HK" or "zh-CN" and null or unlisted tags to English.
 */
package com.quasanor.config.arrival;

import java.util.Vector;

public class Languages {

	public static String getApprovedLanguage(String lang)
	{
		String approved = "en";
		if(lang == null)
			approved = "en";
		else if(lang.indexOf("zh") != -1)
		{
			// Other tags containing lowercase "zh", such as "zh-Hans", become "zh-CN".
			if(lang.equals("zh-Hant") || lang.equals("zh-HK") || lang.equals("zh-TW") || lang.equals("zh-MO"))
				approved = "zh-HK";
			else
				approved = "zh-CN";
				
		}
		else
		{
			
			// Lowercasing before the lookup means "SV" yields "sv", while "pt" yields "en".
			approved = lang.toLowerCase();
			Vector<String> theLangs = getLangs();
			if(!theLangs.contains(approved))
			{
				approved = "en";
			}
		}
		return approved;
	}
	public static Vector<String> getLangs()
	{
		Vector<String> theLangs = new Vector<String>();
		theLangs.add("en");
		theLangs.add("sv");
		theLangs.add("de");
		theLangs.add("ru");
		theLangs.add("fr");
		theLangs.add("es");
		theLangs.add("fi");
		theLangs.add("it");
		theLangs.add("nb");
		theLangs.add("da");
		theLangs.add("ja");
		theLangs.add("el");
		theLangs.add("nl");
		theLangs.add("zh");
		theLangs.add("zh-CN");
		theLangs.add("zh-HK");
		return theLangs;
	}
}
