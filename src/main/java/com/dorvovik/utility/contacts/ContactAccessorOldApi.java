package com.dorvovik.utility.contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;

/**
 * The contacts accessor for API levels below 5, on the old android.provider.Contacts provider.
 */
@SuppressWarnings("deprecation")
public class ContactAccessorOldApi extends ContactAccessor {

    @Override
    public Intent getPickContactIntent() {
        return new Intent(Intent.ACTION_PICK, People.CONTENT_URI);
    }

    @Override
    public ContactInfo loadContact(ContentResolver resolver, Uri contactUri) {

        ContactInfo contactInfo = new ContactInfo();

        long contactId = -1;

        // Get person id and name from contact uri.
        Cursor cursor = resolver.query(contactUri, new String[] { People._ID, People.NAME }, null, null, null);
        try{
                if (cursor.moveToFirst()) {
                    contactId = cursor.getLong(0);
                    contactInfo.setDisplayName(cursor.getString(1));
                }
        }finally{
            cursor.close();
        }

        // Sorting by ISPRIMARY descending puts the primary number first.
        Cursor phoneCursor = resolver.query(Phones.CONTENT_URI, new String[] { Phones.NUMBER }, Phones.PERSON_ID + "=?", new String[] { String.valueOf(contactId) }, Phones.ISPRIMARY + " DESC");

        try{
            if (phoneCursor.moveToFirst()) {
                contactInfo.setPhoneNumber(phoneCursor.getString(0));
            }
        }finally{
            phoneCursor.close();
        }
        return contactInfo;
    }

}
