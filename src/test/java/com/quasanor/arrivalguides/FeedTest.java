/*
 * Tests of the feed manager and its two navigators against a local stub feed server. The manager
 * turns the feed's continent, country and destination JSON into models and guide JSON, for a guide
 * language set per test. Several tests edit the object Utils.getUrlAsJson returns for one URL,
 * under a language code no other test asks for, and rely on the manager reading that same object.
 * Fixtures give single objects where lists are usual, so both forms are checked.
 */
package com.quasanor.arrivalguides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import com.quasanor.api.ArrivalS3Manager;
import com.quasanor.api.arrival.ArrivalS3Navigator;
import com.quasanor.api.guidepal.GuidePalS3Navigator;
import com.quasanor.arrivalguides.providers.CountryProvider;
import com.quasanor.arrivalguides.providers.GuideProvider;
import com.quasanor.models.arrival.City;
import com.quasanor.models.arrival.Continent;
import com.quasanor.models.arrival.Country;
import com.quasanor.util.DB;
import com.quasanor.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.server.FeedServer;

public class FeedTest extends AppTest {

	/**
	 * The stub server's base URL, from the system property FeedServer.FEED_URL names. Image URLs
	 * in the feed are built on it.
	 */
	static final String BASE = System.getProperty(FeedServer.FEED_URL);

	static ArrivalS3Manager manager(String lang) {
		// App language and format stay fixed; only the guide language varies, and it picks the
		// feed the city lists read.
		ArrivalS3Manager m = new ArrivalS3Manager("en", "json");
		m.setLangForLanguageGuide(lang);
		return m;
	}

	static List<String> isos(List<City> cities) {
		List<String> isos = new ArrayList<>();
		// Keeps the feed's order, so a whole list can be compared as one string.
		for (City c : cities) {
			isos.add(c.getISO());
		}
		return isos;
	}

	static City city(List<City> cities, String iso) {
		// A missing ISO gives index -1, so get throws.
		return cities.get(isos(cities).indexOf(iso));
	}

	@Test
	public void cityListFiltersByLanguageAndFollowsTheGuideLanguage() throws Exception {
		List<City> all = manager("en").getCityList();
		assertEquals("[NEWYORK, STOCKHOLM, GOTHENBURG, COPENHAGEN, LISBON, PORTO, SEVILLE, TOKYO]", isos(all).toString());
		City sthlm = city(all, "STOCKHOLM");
		assertEquals("Sweden", sthlm.getParent().getName());
		assertEquals(BASE + "/images/stockholm_1.png", sthlm.getImage());
		// Of all cities, only Stockholm has a guide in German or Swedish.
		assertEquals("[STOCKHOLM]", isos(manager("en").getCityList("de", "sv")).toString());
		assertEquals("[STOCKHOLM]", isos(manager("en").getLanguageGuides("SV")).toString());
		// With the guide language Portuguese, both the name and theLang come from that language's
		// feed.
		City lisboa = city(manager("pt").getCityList(), "LISBON");
		assertEquals("Lisboa", lisboa.getName());
		assertEquals("pt", lisboa.getTheLang());
	}

	@Test
	public void themesComeFromEveryCityWithSingleOrListedCategories() throws Exception {
		ArrivalS3Manager m = manager("sv");
		// Theme names come from the Swedish feed; the TreeMap sorts the ids so the string is
		// stable.
		assertEquals("{21=Design och arkitektur, 34=Vid vattnet}", new java.util.TreeMap<>(m.getThemeCategories()).toString());
		// New York has its one theme as a single Category object
		m = manager("en");
		// A theme's guides are every city carrying that category id, in feed order.
		assertEquals("[NEWYORK, STOCKHOLM, COPENHAGEN]", isos(m.getThemeGuides("21")).toString());
		assertEquals("[STOCKHOLM, GOTHENBURG, COPENHAGEN]", isos(m.getThemeGuides("34")).toString());
	}

	@Test
	public void sponsorImageFollowsTheAppLanguage() {
		ArrivalS3Manager m = manager("en");
		// The sponsor image follows the language from setLanguage. A language without a sponsor
		// gives an empty string.
		assertEquals(BASE + "/images/sponsor_en.png", m.getAppSponsorImage());
		m.setLanguage("sv");
		assertEquals(BASE + "/images/sponsor_sv.png", m.getAppSponsorImage());
		m.setLanguage("de");
		assertEquals("", m.getAppSponsorImage());
	}

	@Test
	public void continentsCountriesCitiesAndDestinations() throws Exception {
		ArrivalS3Manager m = manager("en");
		List<Continent> continents = m.getContinents();
		assertEquals("North America", continents.get(0).getName());
		List<Country> countries = m.getCountries(continents.get(1));
		assertEquals("Sweden", countries.get(0).getName());
		// Sweden's image here is the same as Stockholm's.
		assertEquals(BASE + "/images/stockholm_1.png", countries.get(0).getImage());
		assertEquals("Denmark", countries.get(1).getName());
		// North America holds one country with one destination: single objects
		Country us = m.getCountries(continents.get(0)).get(0);
		assertEquals("[NEWYORK]", isos(m.getCities(us)).toString());
		List<City> cities = m.getCities(countries.get(0));
		assertEquals("[STOCKHOLM, GOTHENBURG]", isos(cities).toString());
		// The country code is carried into each city's extra JSON.
		assertEquals("SE", cities.get(0).getExtraStuff().getString("countryCode"));

		JSONObject dest = m.getDestination(cities.get(0));
		// savename is the language, an underscore, then the ISO.
		assertEquals("en_STOCKHOLM", dest.getString("savename"));
		JSONObject guide = dest.getJSONObject("guide");
		assertEquals("Stockholm Visitor Centre", guide.getString("destinationpartnername"));
		assertTrue(guide.get("AvailableLanguages").toString().contains("SV"));
		JSONObject sv = m.getDestination(cities.get(0), "sv").getJSONObject("guide");
		assertEquals("Bra att veta", sv.getJSONArray("listCategories").getJSONObject(0).getString("title"));
		// Gothenburg has no Swedish guide, so the result is null rather than an exception.
		assertNull(m.getDestination(cities.get(1), "sv"));
	}

	@Test
	public void checkUpdatedFindsNewerGuidesAndKeepsTheLanguage() throws Exception {
		ArrivalS3Manager m = manager("en");
		City old = city(manager("sv").getCityList(), "STOCKHOLM");
		// A date older than the feed's counts as updated.
		old.setLastUpdated("2020-01-01");
		assertEquals(Collections.singletonList(old), m.checkUpdated(Collections.singletonList(old)));
		// checkUpdated reads the feed in the city's language, yet the manager's guide language is
		// left as before.
		assertEquals("en", m.getLangForLanguageGuide());
		// a feed that fails for the guide's language leaves the manager's language as it was
		Utils.getUrlAsJson(BASE + "/api/json/AllTravelguides?auth=arrivalguides&v=5&lang=zu&placeIds=true").remove("Continents");
		old.setTheLang("zu");
		try {
			m.checkUpdated(Collections.singletonList(old));
			fail();
		} catch (JSONException expected) {
		}
		assertEquals("en", m.getLangForLanguageGuide());
	}

	@Test
	public void countriesAndCitiesTakeSingleObjectsAndMissingImages() throws Exception {
		// a small feed of its own, under a language no other test asks for
		String url = BASE + "/api/json/AllTravelguides?auth=arrivalguides&v=5&lang=zz&placeIds=true";
		// A has one country as an object with two destinations, whose images are a single object
		// and a list. B has a country list whose one destination is an object with no images.
		Utils.getUrlAsJson(url).put("Continents", new JSONObject("{Continent: ["
				+ "{Name: A, NameInEnglish: Aland, Country: {CountryCode: AC, Name: Ac, Destination: ["
				+ "{ISO: A1, Name: A1, Images: {Image: {content: a1.png}}}, {ISO: A2, Name: A2, Images: {Image: [{content: a2.png}]}}]}},"
				+ "{Name: B, NameInEnglish: Bland, Country: [{CountryCode: BC, Name: Bc, Destination: {ISO: B1, Name: B1}}]}]}"));
		ArrivalS3Manager m = manager("zz");
		List<Continent> continents = m.getContinents();
		Country ac = m.getCountries(continents.get(0)).get(0);
		assertEquals("a1.png", ac.getImage());
		List<City> cities = m.getCities(ac);
		assertEquals("a1.png", cities.get(0).getImage());
		assertEquals("a2.png", cities.get(1).getImage());
		List<Country> b = m.getCountries(continents.get(1));
		assertEquals("Bc", b.get(0).getName());
		// A country without images gives a null image.
		assertNull(b.get(0).getImage());
	}

	@Test
	public void convertArrivalJsonReadsSectionsPlacesAndMeta() {
		// A destination in raw feed shape: one place as a single entry object, metas tagged by
		// type, and booking as an empty string, an empty list or a list.
		JSONObject dest = new JSONObject("{destination: {iso: NOWHERE, Name: N, description: d, icon: {url: i}, LastUpdated: '2024-01-01',"
				+ "Location: {lat: 1, lon: 2}, destinationpartner: {name: p, image: pi}, facts: {}, Categories: {Category: {Id: '7', Name: Seven}},"
				+ "sections: {section: ["
				+ "{id: '1', iso: eat, name: Eat, image: e, description: x, url: u, booking: '', pointsofinterest: {entry: "
				+ "{id: '9', title: T, description: D, Location: {lat: 3, lon: 4}, images: '', meta: ["
				+ "{type: phone, content: '123'}, {type: subway, subway: S}, {type: bookingModel, content: {type: Hotel, url: b}}]}}},"
				+ "{id: '2', iso: specialoffers, name: O, image: o, description: x, url: u, booking: [], pointsofinterest: ''},"
				+ "{id: '3', iso: see, name: See, image: s, description: x, url: u, booking: [{type: hotel}], pointsofinterest: ''}]}}}");
		// Converting for Swedish prefixes savenames with sv, while AvailableLanguages in the
		// result lists EN.
		JSONObject guide = manager("en").convertArrivalJson(dest, "sv");
		assertEquals("sv_NOWHERE", guide.getString("savename"));
		assertEquals("Seven", guide.getJSONArray("cats").getJSONObject(0).getString("Name"));
		assertEquals("EN", guide.getJSONArray("AvailableLanguages").getJSONObject(0).getJSONArray("Language").getJSONObject(0).getString("ISO"));
		JSONArray cats = guide.getJSONArray("listCategories");
		// The specialoffers section is dropped, leaving two of three sections. orderNr keeps each
		// section's position, 0 and 2.
		assertEquals(2, cats.length());
		assertEquals("0", cats.getJSONObject(0).getString("orderNr"));
		assertEquals("2", cats.getJSONObject(1).getString("orderNr"));
		// Booking becomes an array: empty for the empty string, one entry for the listed hotel.
		assertEquals(0, cats.getJSONObject(0).getJSONArray("booking").length());
		assertEquals(1, cats.getJSONObject(1).getJSONArray("booking").length());
		JSONObject place = cats.getJSONObject(0).getJSONArray("adviceSavename").getJSONObject(0);
		// Place savename is language_id_ISO, and indexCatSavename is language_ISO_sectionId, here
		// sv_NOWHERE_1.
		assertEquals("sv_9_NOWHERE", place.getString("savename"));
		assertEquals("sv_NOWHERE_1", place.getString("indexCatSavename"));
		assertEquals("123", place.getString("metaPhone"));
		assertEquals("S", place.getString("metaSubway"));
		// A bookingModel meta's content is split into a type and a URL.
		assertEquals("Hotel", place.getString("metaBookType"));
		assertEquals("b", place.getString("metaBookUrl"));
		// Images given as an empty string still yield one image entry.
		assertEquals(1, place.getJSONArray("arrivalGuideImages").length());
		assertEquals(0, cats.getJSONObject(1).getJSONArray("adviceSavename").length());
	}

	@Test
	public void categoryListsAndSingleOrMissingImagesKeepEveryDestination() throws Exception {
		String url = BASE + "/api/json/AllTravelguides?auth=arrivalguides&v=5&lang=zx&placeIds=true";
		// C1 has a category list and a single image object; C2 has neither. Both must still be
		// listed.
		Utils.getUrlAsJson(url).put("Continents", new JSONObject("{Continent: [{Name: C, NameInEnglish: Cland, Country: {CountryCode: CC, Name: Cc, Destination: ["
				+ "{ISO: C1, Name: C1, Location: [1, 2], Categories: [{Id: '7', Name: Seven}], Images: {Image: {content: c1.png}}}, {ISO: C2, Name: C2, Location: [3, 4]}]}}]}"));
		ArrivalS3Manager m = manager("zx");
		List<City> list = m.getCityList();
		assertEquals("[C1, C2]", isos(list).toString());
		assertEquals("c1.png", list.get(0).getImage());
		assertEquals("Seven", list.get(0).getCategories().getJSONObject(0).getString("Name"));
		Country cc = m.getCountries(m.getContinents().get(0)).get(0);
		assertEquals("[C1, C2]", isos(m.getCities(cc)).toString());
		// Categories given as a list read the same as a single Category object.
		JSONObject guide = m.convertArrivalJson(new JSONObject("{destination: {iso: C1, Name: C1, description: d, icon: {url: i}, LastUpdated: '2024-01-01',"
				+ "Location: {lat: 1, lon: 2}, destinationpartner: {name: p, image: pi}, facts: {}, Categories: [{Id: '7', Name: Seven}], sections: {section: []}}}"), "zx");
		assertEquals("Seven", guide.getJSONArray("cats").getJSONObject(0).getString("Name"));
	}

	@Test
	public void aFailedContinentFetchIsThrown() throws Exception {
		// a reply without continents, as a failing server gives
		Utils.getUrlAsJson(BASE + "/api/json/AllTravelguides?auth=arrivalguides&v=5&lang=zw&placeIds=true").remove("Continents");
		try {
			// The continent is built by hand, so the failure can come only from the feed lookup.
			manager("zw").getCountries(new Continent("Europa", "Europe", "zw"));
			fail();
		} catch (JSONException expected) {
		}
	}

	@Test
	public void aGuideInAnotherLanguageIsNamedForThatLanguage() throws Exception {
		City sthlm = city(manager("en").getCityList(), "STOCKHOLM");
		JSONObject sv = manager("en").getDestination(sthlm, "sv");
		// The destination and each category's guideSavename use the requested language, not the
		// manager's English.
		assertEquals("sv_STOCKHOLM", sv.getString("savename"));
		assertEquals("sv_STOCKHOLM", sv.getJSONObject("guide").getJSONArray("listCategories").getJSONObject(0).getString("guideSavename"));
	}

	@Test
	public void placesWithAnEmptyImageAreStillSaved() throws Exception {
		String url = BASE + "/api/json/AllTravelguides?auth=arrivalguides&v=5&lang=zv&placeIds=true";
		// One destination whose single image has empty content.
		Utils.getUrlAsJson(url).put("Continents", new JSONObject("{Continent: [{Name: D, NameInEnglish: Dland, Country: {CountryCode: DC, Name: Dc, Destination: "
				+ "{ISO: D1, Name: D1, Location: [1, 2], AvailableLanguages: {Language: [{ISO: ZV}]}, Images: {Image: [{content: ''}]}}}}]}"));
		// The app's shared manager is switched to zv for the save and restored in finally, so
		// later tests keep the app language.
		App.getS3Manager().setLangForLanguageGuide("zv");
		try {
			new com.quasanor.arrivalcore.core.Continent(new JSONObject("{_id: '1', Name: D, NameInEnglish: Dland, theLang: zv}")).updateCountries();
			com.quasanor.arrivalcore.core.City.fetchAndSaveGuidesInLang("zv");
		} finally {
			App.getS3Manager().setLangForLanguageGuide(App.getLang());
		}
		// One country row and one guide row saved for zv show the empty image did not drop the
		// destination.
		Cursor c = DB.getWhere(CountryProvider.uri(), "theLang", "zv");
		assertEquals(1, c.getCount());
		c.close();
		c = DB.getWhere(GuideProvider.uri(), "theLang", "zv");
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void navigatorsFetchFallBackAndCache() throws Exception {
		String missing = BASE + "/nothing";
		String sponsor = BASE + "/api/json/appsponsor";
		ArrivalS3Navigator nav = new ArrivalS3Navigator();
		// The first URL fails, so the fallback URL is fetched.
		assertTrue(nav.getJsonStr(missing, sponsor + "?lang=en").contains("sponsor_en"));
		// A null fallback still succeeds here because this navigator kept the earlier result. A
		// fresh navigator making the same call throws IOException.
		assertTrue(nav.getJsonStr(missing, null).contains("sponsor_en"));
		try {
			new ArrivalS3Navigator().getJsonStr(missing, null);
			fail();
		} catch (IOException expected) {
		}
		GuidePalS3Navigator gp = GuidePalS3Navigator.getInstance();
		// The cache is flushed first so earlier tests leave no entries.
		gp.flushCache();
		assertTrue(gp.getJsonStr(sponsor, new JSONObject("{lang: sv, auth: x}")).contains("sponsor_sv"));
		// The JSON's parameters are appended to the URL, and that full URL is the cache key.
		assertEquals("[" + sponsor + "?auth=x&lang=sv]", gp.getCached().keySet().toString());
		gp.flushCache();
		assertFalse(gp.getCached().containsKey(sponsor + "?auth=x&lang=sv"));
	}
}
