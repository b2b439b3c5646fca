package com.drabevan.lc.sayui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** J97: a form's phone field takes the number of the contact picked in the contacts app. */
@RunWith(RobolectricTestRunner.class)
public class J97ContactPickerTest {

	/** The contacts app's provider: one contact, Bob (id 7), with one number. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath("7").build())) {
				c.addRow(new Object[] { 7L, "Bob" });
			} else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
					&& (ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=7").equals(selection)) {
				c.addRow(new Object[] { "+44 20 7946 0018" });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void pickedContactsNumberIsSent() throws Exception {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		app = new AppHarness("src/test/resources/sayui/contacts");
		Activity activity = app.start();
		app.show("+");
		app.tap("+");
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath("7").build()));
		AppHarness.idle();
		app.tap("Submit");

		Map<String, Object> form = app.server.awaitPacket("FORM_ANSWER", 25000);
		Map<String, Object> phone = ((List<Map<String, Object>>) form.get("answers")).get(0);
		assertEquals("ti_phone", phone.get("answerId"));
		assertEquals("+44 20 7946 0018", phone.get("text"));
	}
}
