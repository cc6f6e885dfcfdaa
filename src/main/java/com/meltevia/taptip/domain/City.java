package com.meltevia.taptip.domain;

import org.json.JSONObject;

/**
 * A city of the config's "citys" list (read by Gson through Country, or by getCity).
 */
public class City {

    private int id;
    private String cityName;

    public static City getCity(JSONObject jsonObject) {
        City city = new City();
        city.id = jsonObject.optInt("id");
        city.cityName = jsonObject.optString("cityName");
        return city;
    }

    public int getId() {
        return id;
    }

    public String getCityName() {
        return cityName;
    }
}
