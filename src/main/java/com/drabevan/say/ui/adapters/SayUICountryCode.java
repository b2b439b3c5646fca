package com.drabevan.say.ui.adapters;

/**
 * One row of the country-code picker: the display name and its dialing code, e.g. "+44".
 */
public class SayUICountryCode {

    private final String countryName;
    private final String countryCode;

    public SayUICountryCode(String countryName, String countryCode) {
        this.countryName = countryName;
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
