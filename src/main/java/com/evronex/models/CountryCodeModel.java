package com.evronex.models;

/**
 * One row of the country picker: country name, dialling code (digits only) and flag image path.
 */
public class CountryCodeModel {
    /**
     * A plain holder: every field is null until its setter is called.
     */
    private String countryName;
    private String countryCode;
    /**
     * The accessor names keep this field's underscore.
     */
    private String country_img_path;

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

    public String getCountry_img_path() {
        return country_img_path;
    }

    public void setCountry_img_path(String country_img_path) {
        this.country_img_path = country_img_path;
    }
}
