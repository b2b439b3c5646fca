/*
 * Picks a contacts access implementation by platform API level and defines the two operations each
 * must provide: building a pick-contact intent and loading a picked contact.
 */
package com.dorvovik.utility.contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public abstract class ContactAccessor {

    private static ContactAccessor sInstance;

    public static ContactAccessor getInstance(){
        // Created on first call and reused afterwards.
        if (sInstance == null){
            if(Integer.parseInt(Build.VERSION.SDK) < 5){
                sInstance = new ContactAccessorOldApi();
            }
            else{
                sInstance = new ContactAccessorNewApi();
            }
        }
        return sInstance;
    }

    public abstract ContactInfo loadContact(ContentResolver resolver, Uri contactUri);
    public abstract Intent getPickContactIntent();

}
