/*
 * Holds a contact's display name and phone number; either stays null when never set, as when a
 * lookup finds no matching row.
 */
package com.dorvovik.utility.contacts;

public class ContactInfo {

    private String mDisplayName;
    private String mPhoneNumber;


    public String getDisplayName() {
        return mDisplayName;
    }


    public String getPhoneNumber() {
        return mPhoneNumber;
    }


    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }


    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

}
