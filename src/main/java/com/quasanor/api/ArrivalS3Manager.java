/*
 * Fetches a travel-guide feed as JSON over HTTP and turns it into Continent, Country and City
 * models, plus a flattened guide object for a single destination. getContinents downloads the full
 * list for the current guide language and stores each continent's raw JSON in a static cache keyed
 * by language plus English name. getCountries, getCities and getAvailableLanguages read that cache
 * and call getContinents to fill it when an entry is missing. getCityList instead walks a fresh
 * copy of the list on every call, and the theme, language-guide and update checks build on it;
 * getDestination fetches one guide and passes it through convertArrivalJson, which calls addPlaces
 * per section. Because the feed may give a single object where a list is expected, most readers
 * wrap a lone object into a one-element array.
 */
package com.quasanor.api;

import com.quasanor.api.arrival.ArrivalS3Navigator;
import com.quasanor.models.arrival.City;
import com.quasanor.models.arrival.Continent;
import com.quasanor.models.arrival.Country;
import com.quasanor.util.Utils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrivalS3Manager implements DataManager {

	/**
	 * Read once when the class loads, so changing the system property afterwards has no effect on
	 * this class.
	 */
	private static final String BASE_URL = System.getProperty("arrivalguides.feed.url", "http://api.arrivalguides.com");

	private Logger log = Logger.getLogger(ArrivalS3Manager.class.getName());

	/**
	 * Raw continent JSON keyed by language code followed by English continent name, e.g. "de" and
	 * "Asia" give "deAsia". It is static, so every instance shares it, and entries are only added
	 * or overwritten, never removed.
	 */
	private static HashMap<String, JSONObject> countriesFromContinent;

	/**
	 * Language used for the AllTravelguides feed and for the cache keys, and swapped by
	 * checkUpdated. The separate language field is only used by getAppSponsorImage.
	 */
	private String lang;

	ArrivalS3Navigator navigator = new ArrivalS3Navigator();

	private String language;

	private String version;

	/**
	 * Only the sponsor-image language and the version are set here; lang stays null until
	 * setLangForLanguageGuide is called, and feed URLs and cache keys built before that contain
	 * the text "null", so that setter should run before any feed method.
	 */
	public ArrivalS3Manager(String language, String version) {
		super();
		this.language = language;
		this.version = version;
	}

	@Override
	public String getLangForLanguageGuide() {
		return lang;
	}

	@Override
	public void setLangForLanguageGuide(String lang) {
		this.lang = lang;
	}

	@Override
	public String getLanguage() {
		return language;
	}

	@Override
	public void setLanguage(String language) {
		this.language = language;

	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public List<Continent> getContinents() throws JSONException, IOException {
		// The cache is created before the download, so it exists even when the fetch below fails.
		if (countriesFromContinent == null) {
			countriesFromContinent = new HashMap<>();
		}
		// The language is concatenated into the format string rather than passed as an argument,
		// so the single %s takes only BASE_URL.
		String url = String.format("%s/api/json/AllTravelguides?auth=arrivalguides&v=5&lang=" + getLangForLanguageGuide() + "&placeIds=true", BASE_URL);

		List<Continent> cont = new ArrayList<>();
		try {
			JSONArray jar = Utils.getUrlAsJson(url).getJSONObject("Continents").getJSONArray("Continent");
			for (int i = 0; i < jar.length(); i++) {
				JSONObject contin = jar.getJSONObject(i);
				// Each continent is tagged with the language it was fetched in; getCountries later
				// reads "theLang" back from the Continent's JSON to rebuild its cache key.
				contin.put("theLang", getLangForLanguageGuide());
				Continent c = new Continent(contin);
				cont.add(c);
				// A later fetch in the same language replaces the entry. The cached object is the
				// same instance the Continent was built from, and getCountries and getCities later
				// write fields into its nested objects in place.
				countriesFromContinent.put(contin.getString("theLang") + contin.getString("NameInEnglish"), contin);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is thrown on to the caller. Continents stored before the failure stay in
			// the cache.
			throw e;
		}

		return cont;
	}

	/**
	 * Scans every cached continent, country and destination and returns the language list of the
	 * first destination whose ISO equals iso. The cache is a HashMap, so when it holds several
	 * languages, which language's entry is found first depends on map order. Throws when nothing
	 * matches; convertArrivalJson catches that and uses an English-only default.
	 */
	private JSONArray getAvailableLanguages(String iso) throws Exception  {
		log.log(Level.FINE, "getAvailableLanguages - 1 iso: " + iso);
		// Only loads when the cache was never created; an existing cache that lacks this ISO is
		// not refreshed, so the search ends in the exception below.
		if (countriesFromContinent == null)
			getContinents();

		Set<String> keys = countriesFromContinent.keySet();
		log.log(Level.FINE, "getAvailableLanguages - 2");
		
		for (String key : keys) {
			log.log(Level.FINE, "key: " + key);
			JSONObject jo = countriesFromContinent.get(key);
			JSONArray countries = null;
			Object countriesObject = jo.get("Country");
			// A class-name test tells a JSONArray from a lone JSONObject; the lone object is
			// wrapped so the loop below handles both shapes.
			if(countriesObject.getClass().getName().toLowerCase().contains("arr")){
				//this is a jsonarray
				countries = (JSONArray) countriesObject;
			}else{
				countries = new JSONArray();
				JSONObject singleCountry = (JSONObject) countriesObject;
				countries.put(singleCountry);
			}
			for(int i=0; i< countries.length(); i++){
				JSONObject country = countries.getJSONObject(i);
				Object o = country.get("Destination");
				JSONArray dest = null;
				if(o.getClass().getName().toLowerCase().contains("arr")){
					//this is a jsonarray
					dest = (JSONArray) o;
				}else{
					log.log(Level.FINE, "-- Destination converting --");
					log.log(Level.FINE, o.getClass().getName());
					dest = new JSONArray();
					JSONObject singleDest = (JSONObject) o;
					dest.put(singleDest);
				}

				for(int j=0; j<dest.length(); j++){
					JSONObject theDest = dest.getJSONObject(j);
					if(theDest.getString("ISO").equals(iso)){
						JSONArray jar;
						// The language list gets the same wrapping, so callers always receive an
						// array.
						if(theDest.get("AvailableLanguages").getClass().getName().toLowerCase().contains("jsonarr")){
							jar = theDest.getJSONArray("AvailableLanguages");
						}else{
							jar = new JSONArray();
							jar.put(theDest.getJSONObject("AvailableLanguages"));
						}
						return jar;
					}
				}
			}
			
		}
		log.log(Level.SEVERE, "Thats a fail mister! Bad touch");
		// Reached only when no cached destination carries this ISO.
		throw new Exception("Should we fail on getLanguages?");
	}

	@Override
	public List<Country> getCountries(Continent cont) throws IOException, JSONException {
		List<Country> countries = new ArrayList<Country>();
		
		JSONObject contJson = cont.toJson();
		// The key uses the language stored on the Continent, so a continent fetched in "fr" is
		// looked up as "fr" plus its English name even if the guide language has changed since.
		if (countriesFromContinent == null || countriesFromContinent.get(contJson.getString("theLang") + contJson.getString("NameInEnglish")) == null) {
			getContinents();
		}
		JSONObject jo = countriesFromContinent.get(contJson.getString("theLang") + contJson.getString("NameInEnglish"));

		JSONArray cs;
		try {
			// getJSONArray throws when "Country" is a single object; the catch wraps it, and
			// leaves the list empty when the key is absent.
			cs = jo.getJSONArray("Country");
		} catch (JSONException jex) {
			cs = new JSONArray();
			if (jo.has("Country")) {
				JSONObject country = jo.getJSONObject("Country");
				cs.put(country);
			}
		}

		for (int i = 0; i < cs.length(); i++) {
			JSONObject countryJson = cs.getJSONObject(i);
			// The country records its continent's English name; getCities joins the guide language
			// and this name to find the continent's cache entry. This also writes into the cached
			// JSON itself.
			countryJson.put("NameInEnglish", cont.getNameInEnglish());

			try {
				// does not always have destination

				JSONObject dest;
				try {
					// Takes the first destination when there are several, otherwise the lone
					// object.
					dest = countryJson.getJSONArray("Destination").getJSONObject(0);
				} catch (Exception e) {
					dest = countryJson.getJSONObject("Destination");
				}

				// Does not always have Images

				JSONObject images = null;
				// When "Images" is missing, images is null and the lookups below throw, so control
				// goes to the outer catch and the country gets no "image".
				images = dest.optJSONObject("Images");

				JSONObject firstImage;
				try {
					firstImage = images.getJSONObject("Image");
				} catch (Exception e) {
					// "Image" may also be an array; take its first entry
					firstImage = images.getJSONArray("Image").getJSONObject(0);
				}
				countryJson.put("image", firstImage.getString("content"));
			} catch (Exception e) {
				log.log(Level.SEVERE, "---fail getCountries---", e);
				log.log(Level.SEVERE, "JSON: {0}", countryJson);
			}
			Country c = new Country(countryJson);
			countries.add(c);

		}

		return countries;
	}

	@Override
	public List<City> getCities(Country country) throws JSONException, IOException {
		JSONArray jar;
		ArrayList<City> theCities = new ArrayList<City>();
		log.log(Level.FINE, "getCities...");
		log.log(Level.FINE, "Country name: {0}",country.getName());
		log.log(Level.FINE, "Country namein english: {0}",country.getNameInEnglish());
		log.log(Level.FINE, "Language: {0}",getLangForLanguageGuide());
		// get this from the Countries
		if (countriesFromContinent == null || countriesFromContinent.get(getLangForLanguageGuide() + country.getNameInEnglish()) == null) {
			getContinents();
		}
		JSONObject jo = countriesFromContinent.get(getLangForLanguageGuide() + country.getNameInEnglish());
		log.log(Level.FINE," - getCities - ");
		log.log(Level.FINE,"The json Object: {0}", jo);
		// optJSONArray gives null for a lone "Country" object, which is then wrapped.
		jar = jo.optJSONArray("Country");
		if(jar == null){
			jar =  new JSONArray();
			jar.put( jo.optJSONObject("Country"));
		}
		for (int i = 0; i < jar.length(); i++) {
			JSONObject countryJson = jar.getJSONObject(i);
			// Matching uses the localized Name, so the Country must come from the same language as
			// the cache entry.
			if (countryJson.getString("Name").equals(country.getName())) {

				JSONArray destination = countryJson.optJSONArray("Destination");
				if(destination == null){
					destination = new JSONArray();
					destination.put(countryJson.getJSONObject("Destination"));
				}
				for (int j = 0; j < destination.length(); j++) {
					JSONObject dest = destination.getJSONObject(j);
					JSONObject images = dest.optJSONObject("Images");
					if (images != null) {
						JSONObject firstImage;
						try {
							firstImage = images.getJSONObject("Image");
						} catch (JSONException e) {
							firstImage = images.getJSONArray("Image").getJSONObject(0);
						}
						dest.put("image", firstImage.getString("content"));
					}
					City c = new City(dest);
					JSONObject extraStuff = new JSONObject();
					extraStuff.put("countryCode", country.getCountryCode());
					extraStuff.put("nameInEnglish", country.getNameInEnglish());
					c.setExtraStuff(extraStuff);
					theCities.add(c);
				}
				// Stops after the first country whose name matches.
				break;
			}
		}

		return theCities;
	}

	/**
	 * Converts the points of interest of one section into advice objects appended to adviceArr,
	 * which is also returned. A section whose "pointsofinterest" is not a JSON object adds
	 * nothing. Save names join language, entry id and ISO, e.g. "en", "42", "PAR" give
	 * "en_42_PAR", and the category index name becomes "en_PAR_" plus catId. Most other fields get
	 * fixed empty or default values so every advice object has the same full set of keys.
	 */
	private static JSONArray addPlaces(String lang, String ISO, String catId, JSONArray adviceArr, JSONObject aSection) {

		if (aSection.get("pointsofinterest").getClass().getName().toLowerCase().contains("jsonobj")) {
			JSONArray entry = null;
			try {
				// A single "entry" object makes getJSONArray throw, and it is wrapped instead.
				entry = aSection.getJSONObject("pointsofinterest").getJSONArray("entry");
			} catch (Exception e) {
				entry = new JSONArray();
				entry.put(aSection.getJSONObject("pointsofinterest").getJSONObject("entry"));
			}

			for (int i = 0; i < entry.length(); i++) {
				JSONObject source = entry.getJSONObject(i);
				JSONObject t = new JSONObject();
				t.put("savename", lang + "_" + source.getString("id") + "_" + ISO);
				t.put("indexCatSavename", lang + "_" + ISO + "_" + catId);
				t.put("partner", "dd5f481f6f8ecfdfdcf3f7f393f6d424");
				t.put("theLang", lang);
				t.put("isAdvertisement", "false");
				// Position of the entry within its section, stored as a string.
				t.put("pos", "" + i);
				t.put("adviceType", "place");

				t.put("gajdOwnerId", "dd5f481f6f8ecfdfdcf3f7f393f6d424");
				t.put("gajdOwnerName", "Arrival Guides");

				t.put("gajdOriginalOwner", "");
				t.put("gajdOriginalOwnerName", "");
				t.put("copyDate", "");
				t.put("adviceSaveName", lang + "_" + source.getString("id") + "_" + ISO);
				t.put("tipdate", lang + "_" + source.getString("id") + "_" + ISO);
				t.put("photoLink", "");
				t.put("photoLinkScale", "");
				t.put("myPhotoLink", "");
				t.put("myPhotoLinkScale", "");
				t.put("streetView", "");
				t.put("mapPicture", "");
				// Images may be an array (kept), a string (replaced by one empty object) or an
				// object (wrapped), so arrivalGuideImages is always a JSONArray.
				if (source.get("images").getClass().getName().toLowerCase().contains("arr")) {
					try {
						JSONArray imagesArr = source.getJSONArray("images");
						t.put("arrivalGuideImages", imagesArr);
					} catch (Exception e) {
						JSONObject images = new JSONObject();
						JSONArray imagesArr = new JSONArray();
						imagesArr.put(images);
						t.put("arrivalGuideImages", imagesArr);
					}
				} else if (source.get("images").getClass().getName().toLowerCase().contains("string")) {
					JSONObject images = new JSONObject();
					JSONArray imagesArr = new JSONArray();
					imagesArr.put(images);
					t.put("arrivalGuideImages", imagesArr);

				} else {
					JSONObject images = source.getJSONObject("images");
					JSONArray imagesArr = new JSONArray();
					imagesArr.put(images);
					t.put("arrivalGuideImages", imagesArr);
				}
				t.put("imagesList", "[]");

				t.put("tipname", source.getString("title"));
				t.put("title", source.getString("title"));
				t.put("placename", "");
				t.put("text", source.getString("description"));

				if (source.has("meta")) {
					JSONArray metaArr = source.getJSONArray("meta");

					for (int j = 0; j < metaArr.length(); j++) {
						t.put("url", source.optString("url", ""));
					}
				}

				t.put("tags", "");
				t.put("category", aSection.getString("name"));
				t.put("subcategory", "");

				t.put("prodName", "");
				t.put("prodStreet", "");
				t.put("prodCity", "");
				t.put("prodZip", "");
				t.put("prodCountry", "");
				t.put("prodContact", "");
				t.put("prodWeb", "");
				t.put("prodPhone", "");
				t.put("prodEmail", "");
				t.put("googleid", "");
				t.put("googlereference", "");
				t.put("googlelocation", "");
				t.put("googlerating", "");
				t.put("googlevicinity", "");
				t.put("googlename", "");
				t.put("googletypes", "");
				t.put("googlePhone", "");
				t.put("googleLatLong", "");
				t.put("googleWebsite", "");
				t.put("googleUrl", "");
				t.put("googleratingText", "");
				t.put("requestId", "");
				t.put("isCopy", "0");
				t.put("originalSaveName", "");
				t.put("guidePointer", "");
				t.put("guidePointerName", "");
				t.put("publish", "1");

				t.put("randValue", "");
				t.put("distance", 0);
				t.put("recommends", "[]");
				t.put("redundantCopiersInfo", "[]");

				// Location must be an object with numeric lat and lon, otherwise a JSONException
				// ends the whole conversion. The pair is stored in both orders, e.g. lat 48.85 and
				// lon 2.35 give latlon [48.85, 2.35] and lonlat [2.35, 48.85].
				double lat = source.getJSONObject("Location").getDouble("lat");
				double lon = source.getJSONObject("Location").getDouble("lon");

				JSONArray latlon = new JSONArray();
				latlon.put(lat);
				latlon.put(lon);
				t.put("latlon", latlon);

				JSONArray lonlat = new JSONArray();
				lonlat.put(lon);
				lonlat.put(lat);
				t.put("lonlat", lonlat);

				t.put("typeAdvice", "");

				t.put("totalAddedBy", "0");
				t.put("commentsCounter", "0");
				t.put("addedByFriends", "[]");
				t.put("addedByFollowers", "[]");
				t.put("addedByOthers", "[]");
				t.put("meta", "[]");
				// Known meta types are copied into separate fields and any other type is ignored;
				// for bookingModel, "content" must be an object whose type and url become
				// metaBookType and metaBookUrl.
				if (source.has("meta")) {
					JSONArray metaArr = source.getJSONArray("meta");

					for (int j = 0; j < metaArr.length(); j++) {
						JSONObject meta = metaArr.getJSONObject(j);
						if (meta.optString("type", "").equals("address")) {
							t.put("metaAddress", meta.optString("content", ""));
						}
						if (meta.optString("type", "").equals("phone")) {
							t.put("metaPhone", meta.optString("content", ""));
						}
						if (meta.optString("type", "").equals("www")) {
							t.put("metaWww", meta.optString("content", ""));
						}
						if (meta.optString("type", "").equals("openinghours")) {
							t.put("metaOpeninghours", meta.optString("content", ""));
						}
						if (meta.optString("type", "").equals("moreinfo")) {
							t.put("metaMoreinfo", meta.optString("moreinfo", ""));
						}
						if (meta.optString("type", "").equals("subway")) {
							t.put("metaSubway", meta.optString("subway", ""));
						}
						if (meta.optString("type", "").equals("tickets")) {
							t.put("metaTickets", meta.optString("tickets", ""));
						}
						if (meta.optString("type", "").equals("googlePlaceId")) {
							t.put("metaGooglePlaceId", meta.optString("googlePlaceId", ""));
						}
						if (meta.optString("type", "").equals("bookingModel")) {
							JSONObject metaObj = meta.getJSONObject("content");
							t.put("metaBookType", metaObj.optString("type", ""));
							t.put("metaBookUrl", metaObj.optString("url", ""));
						}
					}
				}
				adviceArr.put(t);
			}
		}
		return adviceArr;
	}

	@Override
	public JSONObject convertArrivalJson(JSONObject jo, String lang) {
		log.log(Level.FINE, "convertArrivalJson");
		log.log(Level.FINE, "JSON: {0}", jo);
		// A reply without "destination" leaves dest null, so the first getString throws;
		// getDestination catches that.
		JSONObject dest = jo.optJSONObject("destination");
		JSONObject guide = new JSONObject();

		guide.put("mISO", dest.getString("iso"));
		guide.put("type", "0");
		guide.put("theLang", lang);
		guide.put("savename", lang + "_" + dest.getString("iso"));

		guide.put("ownerGajdId", "dd5f481f6f8ecfdfdcf3f7f393f6d424");
		guide.put("ownerGajdName", "Arrival Guides");

		guide.put("title", dest.getString("Name"));
		guide.put("text", dest.getString("description"));
		guide.put("nrAdvice", "0");

		guide.put("imgSrc", dest.getJSONObject("icon").getString("url"));
		guide.put("createTime", dest.getString("LastUpdated"));
		log.log(Level.FINE, "maybe this is not good for the clients... change this to unix time {0}", dest.getString("LastUpdated"));
		guide.put("updateTime", "");
		guide.put("position", "");
		guide.put("companyid", "");

		guide.put("draftGuide", "0");
		guide.put("accessType", 1);
		guide.put("recommends", new JSONArray());
		guide.put("partnerId", "dd5f481f6f8ecfdfdcf3f7f393f6d424");
		guide.put("guideId", lang + "_" + dest.getString("iso"));
		guide.put("guideSaveName", lang + "_" + dest.getString("iso"));

		double lon = dest.getJSONObject("Location").getDouble("lon");
		double lat = dest.getJSONObject("Location").getDouble("lat");
		guide.put("latlon", new JSONArray().put(lat).put(lon));
		guide.put("lonlat", new JSONArray().put(lon).put(lat));
		guide.put("destinationpartnername", dest.getJSONObject("destinationpartner").getString("name"));
		guide.put("destinationpartnerimageurl", dest.getJSONObject("destinationpartner").getString("image"));
		guide.put("lastupdated", dest.getString("LastUpdated"));
		guide.put("destinationAd", new JSONArray().put(new JSONObject().put("image", dest.getJSONObject("destinationpartner").getString("image"))));
		guide.put("facts", dest.getJSONObject("facts"));
		try {
			// Uses the static cache, so this can trigger a full list download when the cache was
			// never created.
			guide.put("AvailableLanguages", getAvailableLanguages(dest.getString("iso")));
		} catch (Exception e) {
			e.printStackTrace();
			// One English entry, wrapped in an array below like the normal result; org.json's
			// lenient parser accepts the single quotes.
			JSONObject languageCatch = new JSONObject("{'Language': ["+
		      "{"+
		        "'ISO': 'EN',"+
		        "'Language': 'English (United Kingdom)'"+
		      "}"+
		    "]}");
			guide.put("AvailableLanguages", new JSONArray().put(languageCatch));
			
		}

		JSONArray categories;
		// "Categories" may be absent or a list itself. Otherwise "Category" may be one object or an
		// array of them.
		if (dest.has("Categories") && (dest.optJSONObject("Categories") != null || dest.optJSONArray("Categories") != null)) {

			// An array under "Categories" is used as is; otherwise "Category" inside it is taken,
			// and wrapped when it is a single object.
			categories = dest.optJSONArray("Categories") != null ? dest.getJSONArray("Categories") : dest.getJSONObject("Categories").optJSONArray("Category");
			if (categories == null) {
				JSONObject category = dest.getJSONObject("Categories").getJSONObject("Category");
				categories = new JSONArray();
				categories.put(category);
			}

		} else {
			categories = new JSONArray();
		}
		guide.put("cats", categories);

		JSONObject sections = dest.getJSONObject("sections");
		JSONArray listCategories = new JSONArray();
		// "section" must be an array here; unlike the other lists, a single object is not wrapped.
		JSONArray section = sections.getJSONArray("section");
		for (int i = 0; i < section.length(); i++) {
			log.log(Level.FINEST, "{0}/{1}", new Object[]{i, section.length()});
			JSONObject aSection = section.getJSONObject(i);
			if (!aSection.getString("iso").equals("specialoffers")) {

				JSONObject category = new JSONObject();

				// Category save name is lang, "_" and the section id, and guideSavename ties it
				// back to the guide, e.g. "en_PAR".
				category.put("savename", lang + "_" + aSection.getString("id"));
				category.put("guideSavename", lang + "_" + dest.getString("iso"));
				category.put("theLang", lang);
				category.put("title", aSection.getString("name"));
				category.put("image", aSection.getString("image"));
				category.put("description", aSection.getString("description"));
				category.put("arrivalId", aSection.getString("id"));
				category.put("url", aSection.getString("url"));
				// orderNr counts every section, including skipped specialoffers ones, so the
				// numbers can have gaps.
				category.put("orderNr", "" + i);

				JSONArray booking = new JSONArray();
				// booking is kept only when it is an array; any other value becomes an empty
				// array.
				if (aSection.get("booking").getClass().getName().toLowerCase().contains("arr")) {
					booking = aSection.getJSONArray("booking");
				}

				category.put("booking", booking);
				JSONArray adviceArr = new JSONArray();

				adviceArr = addPlaces(lang, dest.getString("iso"), aSection.getString("id"), adviceArr, aSection);

				category.put("adviceSavename", adviceArr);
				listCategories.put(category);

			}
		}

		guide.put("listCategories", listCategories);
		return guide;
	}

	@Override
	public JSONObject getDestination(City city, String specificLanguage) throws JSONException, IOException {
		log.log(Level.FINE, "GetDestination - {0}", city.getISO());
		JSONObject result = new JSONObject();

		long start = System.currentTimeMillis();

		String url = String.format("%s/api/json/Travelguide?auth=arrivalguides&placeIds=true&v=5&lang=%s&iso=%s", BASE_URL, specificLanguage, city.getISO());

		try {
			log.log(Level.FINE, "Fetching destination information {0}", url);
			JSONObject destJson = Utils.getUrlAsJson(url);

			JSONObject theRet = convertArrivalJson(destJson, specificLanguage);
			result.put("savename", theRet.getString("savename"));
			result.put("guide", theRet);
			log.log(Level.FINE, "Fetching ok! Took {0} ms", System.currentTimeMillis() - start);
		} catch (Exception e) {
			log.log(Level.SEVERE, "Failed!", e);
			log.log(Level.FINE, "Fetching failed. Took {0} ms", System.currentTimeMillis() - start);
			result = null;
		}
		return result;
	}

	@Override
	public JSONObject getDestination(City city) throws JSONException, IOException {
		// Uses the language stored on the city itself.
		return getDestination(city, city.getTheLang());
	}

	@Override
	public List<City> getCityList(String... paramLang) throws IOException {

		String url = String.format("%s/api/json/AllTravelguides?auth=arrivalguides&v=5&lang=" + getLangForLanguageGuide() + "&placeIds=true", BASE_URL);
		JSONObject reply = Utils.getUrlAsJson(url);

		log.log(Level.FINE, "Content reply size: {0}", reply);
		JSONArray jar = reply.getJSONObject("Continents").getJSONArray("Continent");

		ArrayList<City> theCities = new ArrayList<City>();
		log.log(Level.FINE, "getCitylist 2");
		JSONArray countries;
		for (int i = 0; i < jar.length(); i++) {
			JSONObject jo = jar.getJSONObject(i);
			if (jo.get("Country").getClass().getName().toLowerCase().contains("arr")) {
				countries = jo.getJSONArray("Country");
			} else {
				countries = new JSONArray();
				countries.put(jo.getJSONObject("Country"));
			}
			for (int j = 0; j < countries.length(); j++) {
				JSONArray country;
				// A country entry may itself be an array; either way it is flattened into this
				// inner list.
				if (countries.get(j).getClass().getName().toLowerCase().contains("arr")) {
					country = countries.getJSONArray(j);
				} else {
					country = new JSONArray();
					country.put(countries.getJSONObject(j));
				}
				for (int k = 0; k < country.length(); k++) {
					JSONObject aCountry = country.getJSONObject(k);
					Country c = new Country();
					c.setNameInEnglish(jo.getString("NameInEnglish"));
					c.setCountryCode(aCountry.getString("CountryCode"));
					c.setName(aCountry.getString("Name"));
					JSONArray destinations;
					if (aCountry.get("Destination").getClass().getName().toLowerCase().contains("arr")) {
						destinations = aCountry.getJSONArray("Destination");
					} else {
						destinations = new JSONArray();
						destinations.put(aCountry.getJSONObject("Destination"));
					}
					for (int l = 0; l < destinations.length(); l++) {
						JSONObject destination = destinations.getJSONObject(l);

						// check if it contains the language we want
						if (paramLang.length > 0) {
							if (!hasMatchingLanguage(destination, paramLang)) {
								continue;
							}
						}

						JSONObject imageList = destination.optJSONObject("Images");
						// No "Images" gives an empty list; a lone "Image" object is wrapped.
						JSONArray images = imageList == null ? new JSONArray() : imageList.optJSONArray("Image");
						if (images == null) {
							images = new JSONArray().put(imageList.getJSONObject("Image"));
						}
						JSONArray ss = new JSONArray();
						for (int m = 0; m < images.length(); m++) {
							String imageUrl = images.getJSONObject(m).optString("content");
							if (imageUrl == null || imageUrl.isEmpty()) {
								continue;
							}
							JSONObject im = new JSONObject();
							im.put("image", imageUrl);
							ss.put(im);
						}
						destination.put("slideShow", ss);
						if (ss.length() > 0) {
							destination.put("image", ss.getJSONObject(0).getString("image"));
						} else {
							destination.put("image", "");
						}

						// Here "Location" must be an array, whereas convertArrivalJson reads it as
						// an object with lat and lon.
						destination.put("lonlat", destination.getJSONArray("Location"));
						destination.put("theLang", getLangForLanguageGuide());
						City city = new City(destination);
						city.setParent(c);
						theCities.add(city);

					}
				}

			}

		}

		return theCities;

	}

	/**
	 * True when any given code equals any ISO in the destination's language list, ignoring case,
	 * e.g. "en" matches "EN". "AvailableLanguages" must be an object holding a "Language" array,
	 * otherwise a JSONException is thrown.
	 */
	private boolean hasMatchingLanguage(JSONObject destination, String[] languages) {
		JSONArray availableLanguages = destination.getJSONObject("AvailableLanguages").getJSONArray("Language");

		boolean foundMatchingLanguage = false;

		for (int i = 0; i < availableLanguages.length(); i++) {
			String languageISO = availableLanguages.getJSONObject(i).getString("ISO");
			for (int j = 0; j < languages.length; j++) {
				if (languages[j].equalsIgnoreCase(languageISO)) {
					foundMatchingLanguage = true;
				}
			}
		}

		return foundMatchingLanguage;
	}

	@Override
	public Map<String, String> getThemeCategories() throws Exception {
		Map<String, String> theRet = new HashMap<>();

		Iterator<City> theCities = getCityList().iterator();
		while (theCities.hasNext()) {
			City c = theCities.next();
			JSONArray categories = c.getCategories();
			for (int i = 0; i < categories.length(); i++) {
				JSONObject jo = categories.getJSONObject(i);
				theRet.put(jo.getString("Id"), jo.getString("Name"));
			}
		}
		return theRet;
	}

	@Override
	public List<City> checkUpdated(List<City> downloadedGuides) throws Exception {
		List<City> theRet = new ArrayList<>();
		HashMap<String, String> langs = new HashMap<String, String>();
		for (City city : downloadedGuides) {
			langs.put(city.getTheLang(), city.getTheLang());
		}

		// parse reads only the leading date part, so two timestamps on the same day compare equal
		// and are not reported as an update.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String currentLang = lang;
		Iterator<String> theLangs = langs.values().iterator();
		try {
		while (theLangs.hasNext()) {
			// The guide language is switched for each pass and restored afterwards, also when an
			// exception is thrown inside the loop.
			lang = theLangs.next();
			List<City> theCities = getCityList();
			for (City downloaded : downloadedGuides) {

				for (City city : theCities) {
					if (city.equals(downloaded)) {
						try {
							Date downloadedDate = df.parse(downloaded.getLastUpdated());
							Date updatedDate = df.parse(city.getLastUpdated());
							if (updatedDate.after(downloadedDate)) {
								theRet.add(downloaded);
								// Leaves the inner city loop once this guide has been counted.
								break;
							}
						}  catch (ParseException pe) {
							// dates not parseable: any difference counts as an update
							if (!downloaded.getLastUpdated().equals(city.getLastUpdated())) {
							theRet.add(downloaded);
							break;
							}
						}
					}
				}
			}
		}
		} finally {
			lang = currentLang;
		}
		return theRet;
	}

	@Override
	public List<City> getThemeGuides(String categoryId) throws Exception {
		List<City> theRet = new ArrayList<>();
		Iterator<City> theCities = getCityList().iterator();
		while (theCities.hasNext()) {
			City c = theCities.next();
			JSONArray categories = c.getCategories();
			for (int i = 0; i < categories.length(); i++) {
				if (categories.getJSONObject(i).getString("Id").equals(categoryId)) {
					theRet.add(c);
				}
			}
		}
		return theRet;
	}

	@Override
	public List<City> getLanguageGuides(String language) throws Exception {
		// The feed is fetched in the current guide language and filtered to destinations that
		// offer the given language.
		return getCityList(language);

	}

	@Override
	public String getAppSponsorImage() {
		// Uses language, not the guide language. An empty reply array makes getJSONObject throw a
		// JSONException, so the result is "" then, on any IO error, and when "imageurl" is absent.
		String url = String.format("%s/api/json/appsponsor?lang=%s", BASE_URL, getLanguage());
		try {
			return Utils.getUrlAsJsonArray(url).getJSONObject(0).optString("imageurl");
		} catch (IOException | JSONException ex) {
			return "";
		}
	}
}
