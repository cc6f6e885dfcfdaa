/*
 * Loads country data from the JSON file at App.configPath and filters it. Each call reads and
 * parses the whole file again, and getCities builds on getCountries(true).
 */
package com.meltevia.taptip.config;

import com.meltevia.taptip.activities.App;
import com.meltevia.taptip.domain.City;
import com.meltevia.taptip.domain.Country;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryRepository {
	public static JSONObject readJsonFile() throws Exception {
		File file = new File(App.configPath);
		BufferedReader reader = new BufferedReader(new FileReader(file));
		StringBuffer stringBuffer = new StringBuffer();
		String str;
		// Lines are joined without separators, which JSON parsing tolerates.
		while ((str = reader.readLine()) != null) {
			stringBuffer.append(str);
		}
		reader.close();
		JSONObject json = new JSONObject(stringBuffer.toString());
		return json;
	}
	public static List<Country> getCountries(boolean flag) {
		List<Country> list = new ArrayList<Country>();
		try {

			JSONObject json = readJsonFile();
			JSONArray jsonArray = json.getJSONArray("countrys");
			for (int i = 0; i < jsonArray.length(); i++) {
				Country country = Country.getCountry(jsonArray.getJSONObject(i));
				// true keeps every country; false drops those marked internal.
				if (flag) {
					list.add(country);
				} else {
					if (!country.isIsInternal()) {
						list.add(country);
					}
				}
			}
		} catch (Exception e) {
			// A read or parse failure returns whatever was collected before it, so the list may be
			// partial or empty.
			e.printStackTrace();
		}
		return list;
	}
	
	public static List<City> getCities(int countryId) {
		List<Country> list = getCountries(true);
		List<City> cities = new ArrayList<City>();
		for (int i = 0; i < list.size(); i++) {
			// The loop never stops early, so with duplicate ids the last match wins. For example,
			// ids 1, 2, 1 with countryId 1 give the third entry's cities. No match returns an
			// empty list.
			cities = list.get(i).getId() == countryId ? list
					.get(i).getCitys() : cities;
		}
		return cities;
	}
}
