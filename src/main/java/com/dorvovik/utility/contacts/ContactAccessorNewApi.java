/*
 * Loads a picked contact's name and one phone number through two ContactsContract queries, the
 * first giving the ID the second filters on.
 */
package com.dorvovik.utility.contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class ContactAccessorNewApi extends ContactAccessor {

    @Override
    public Intent getPickContactIntent() {
        return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    }

    @Override
    public ContactInfo loadContact(ContentResolver resolver, Uri contactUri) {

        ContactInfo contactInfo = new ContactInfo();

        // Stays -1 if the contact URI returns no row; the display name then stays unset and the
        // phone query filters on -1.
        long contactId = -1;

        // Get contact id and contact name from contact uri.
        Cursor cursor = resolver.query(contactUri, new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
        try{
                if (cursor.moveToFirst()) {
                    contactId = cursor.getLong(0);
                    contactInfo.setDisplayName(cursor.getString(1));
                }
        }finally{
            cursor.close();
        }


        // Sorting by IS_SUPER_PRIMARY descending puts the number marked as default first, so only
        // that row is read; otherwise the first row returned is used.
        Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,new String[] { Phone.NUMBER,}, Phone.CONTACT_ID + "=" + contactId, null, Phone.IS_SUPER_PRIMARY + " DESC");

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
