/*
 * Models a country with an id, name, code, area code, internal flag and a list of cities. An
 * instance is built either from a JSON object by getCountry or from a Parcel. getCountry reads
 * each scalar field with a fallback default and turns each element of the citys array into a City
 * through City.getCity. A Parcel carries only the five scalar fields, so the city list does not
 * travel with it.
 */
package com.meltevia.taptip.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsarix.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Country implements Parcelable {

    private int id;
    private String countryName;
    private String countryCode;
    private int countryAreaCode;
    private boolean isInternal;
    /**
     * Starts as an empty list, so getCitys returns a non-null list unless setCitys(null) was
     * called. The Parcel constructor leaves it empty.
     */
    private List<City> citys = new ArrayList<>();

    public Country() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side alone
     * shifts every later value. The flag comes back from a byte, where any non-zero byte means
     * true.
     */
    protected Country(Parcel in) {
        id = in.readInt();
        countryName = in.readString();
        countryCode = in.readString();
        countryAreaCode = in.readInt();
        isInternal = in.readByte() != 0;
    }

    public static Country getCountry(JSONObject jsonObject) {
        Country country = new Country();
        // Missing keys fall back to -1 for the numeric fields, an empty string for text and false
        // for the flag, so an absent id reads as -1.
        country.setId(JsonUtils.optIntFromKeys(jsonObject, -1, "id"));
        country.setCountryName(JsonUtils.optStringFromKeys(jsonObject, "", "countryName"));
        country.setCountryAreaCode(JsonUtils.optIntFromKeys(jsonObject, -1, "countryAreaCode"));
        country.setCountryCode(JsonUtils.optStringFromKeys(jsonObject, "", "countryCode"));
        country.setIsInternal(JsonUtils.optBoolean(jsonObject, false, "isInternal"));
        JSONArray citys = JsonUtils.optJSONArray(jsonObject, "citys");
        for (int i = 0; i < citys.length(); i++) {
            // A JSONException on one element is printed and that city is skipped, and the loop
            // goes on to the next index. A bad entry at index 2 of 5 still leaves the other four
            // cities in the list.
            try {
                country.addCity(City.getCity(citys.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return country;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(countryName);
        dest.writeString(countryCode);
        dest.writeInt(countryAreaCode);
        dest.writeByte((byte) (isInternal ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public int getCountryAreaCode() {
        return countryAreaCode;
    }

    public void setCountryAreaCode(int countryAreaCode) {
        this.countryAreaCode = countryAreaCode;
    }

    public boolean isIsInternal() {
        return isInternal;
    }

    public void setIsInternal(boolean isInternal) {
        this.isInternal = isInternal;
    }

    public List<City> getCitys() {
        return citys;
    }

    public void setCitys(List<City> citys) {
        this.citys = citys;
    }

    /**
     * Creates a new list when setCitys(null) has cleared it, so adding never hits a null list.
     */
    public void addCity(City city) {
        if (citys == null) {
            citys = new ArrayList<City>();
        }
        citys.add(city);
    }
}
