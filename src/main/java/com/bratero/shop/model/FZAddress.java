/*
 * Holds one delivery address. getPreview formats it for an address box, and getCountryIdStr gives
 * the key used in the countries map.
 */
package com.bratero.shop.model;

/**
 * A delivery address of the user.
 */
public class FZAddress {

    /**
     * id has a getter but no setter.
     */
    private int id;
    private String address1;
    private String address2;
    private String firstname;
    private String lastname;
    /**
     * The field is named postal_code, while its accessors are getPostalCode and setPostalCode.
     */
    private String postal_code;
    private String state;
    private String city;
    private int countryId;

    public int getId() {
        return id;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getPostalCode() {
        return postal_code;
    }

    public void setPostalCode(String postalCode) {
        this.postal_code = postalCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    /** The key of this address's country in the shop's countries map. */
    public String getCountryIdStr() {
        // countryId 33 gives "33".
        return String.valueOf(countryId);
    }

    /** The text of an address box: name, street lines, then postal code and city. */
    public String getPreview() {
        StringBuilder sb = new StringBuilder();
        // The name and address1 are always written; a null one shows as "null", as
        // StringBuilder.append does.
        sb.append(firstname).append(' ').append(lastname).append('\n').append(address1);
        // The optional lines appear only when they are neither null nor empty. A full result reads
        // "first last\nline1\nline2\n75001 city\nstate".
        if (address2 != null && !address2.equals("")) {
            sb.append('\n').append(address2);
        }
        sb.append('\n').append(postal_code).append(' ').append(city);
        if (state != null && !state.equals("")) {
            sb.append('\n').append(state);
        }
        return sb.toString();
    }
}
