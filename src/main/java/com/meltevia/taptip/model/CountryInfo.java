/*
 * Holds one country entry, built from JSON by fromJson and then read and changed through plain
 * getters and setters.
 */
package com.meltevia.taptip.model;

import com.pelsarix.util.StringUtils;

import org.json.JSONObject;

public class CountryInfo {

    private String id;
    private String countryName;
    private String countryCode;
    private String countryAreaCode;
    /**
     * Set only through setInternal; fromJson supplies false as the fallback when parsing.
     */
    private boolean isInternal;

    public static CountryInfo fromJson(JSONObject json) {
        CountryInfo item = new CountryInfo();
        // The id, name, area code and country code lookups all pass "" as the fallback argument to
        // StringUtils.
        item.setId(StringUtils.optStringFromKeys(json, "", new String[]{""}));
        item.setCountryName(StringUtils.optStringFromKeys(json, "", new String[]{"countryName"}));
        item.setCountryAreaCode(StringUtils.optStringFromKeys(json, "", new String[]{"countryAreaCode"}));
        item.setCountryCode(StringUtils.optStringFromKeys(json, "", new String[]{"countryCode"}));
        // The internal flag is read as a boolean through optBoolean rather than as a string.
        item.setInternal(StringUtils.optBoolean(json, false, new String[]{"isInternal"}));
        return item;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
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

    public String getCountryAreaCode() {
        return countryAreaCode;
    }

    public void setCountryAreaCode(String countryAreaCode) {
        this.countryAreaCode = countryAreaCode;
    }

    public boolean isInternal() {
        return isInternal;
    }

    public void setInternal(boolean internal) {
        isInternal = internal;
    }
}
