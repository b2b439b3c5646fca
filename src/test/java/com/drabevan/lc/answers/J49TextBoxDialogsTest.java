package com.drabevan.lc.answers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J49: alert, logic, action and toast text boxes: an alert's button runs a logic box that opens an action dialog whose choice shows a toast. */
@RunWith(RobolectricTestRunner.class)
public class J49TextBoxDialogsTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void alertLogicActionAndToastChain() throws Exception {
		app = Jobs.start("textbox", "Ask me");
		app.tap("Ask me");
		assertTrue(AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Shall we go on?", org.robolectric.Shadows.shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != alert, 5000));
		ShadowAlertDialog action = org.robolectric.Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Pick a fruit", action.getTitle().toString());
		assertEquals("Pears", action.getItems()[1].toString());
		action.clickOnItem(0);
		assertTrue(AppHarness.waitFor(() -> "You picked apples".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}
}
