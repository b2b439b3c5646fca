package com.drabevan.lc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): Robolectric creates the app from its manifest and launches
 * Re4ctorActivity against the content server named by -Dapp.entrance and -Dapp.gateway. Each screen's
 * visible text is printed and drawn to target/screens/NN.png; -Dapp.steps walks on from there:
 * "tap:TEXT" (a view's text, else its hint or content description; a tapped text field takes the
 * next "type:"), "type:TEXT" and "back", separated by ';'.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

	@Test
	public void run() throws Exception {
		AppHarness app = new AppHarness();
		app.start(System.getProperty("app.entrance", "http://127.0.0.2:29080/reactor3-entrance/"),
				System.getProperty("app.gateway", "socket://127.0.0.2:29063"));
		String steps = System.getProperty("app.steps", "");
		int screen = 0;
		show(app, screen++);
		for (String step : steps.split(";")) {
			if (step.isBlank()) {
				continue;
			}
			System.out.println("== step " + step.trim());
			if (step.trim().equals("back")) {
				app.back();
			} else if (step.trim().startsWith("tap:")) {
				app.tap(step.trim().substring(4));
			} else if (step.trim().startsWith("type:")) {
				app.type(step.trim().substring(5));
			}
			show(app, screen++);
		}
		app.stop();
	}

	/** Waits until the screen has settled (the same text twice), then prints and draws it. */
	private static void show(AppHarness app, int number) throws Exception {
		String[] last = {""};
		AppHarness.waitFor(() -> {
			String text = app.screenText();
			boolean settled = !text.isEmpty() && text.equals(last[0]);
			last[0] = text;
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				return true;
			}
			return settled;
		}, 20000);
		File png = new File("target/screens", String.format("%02d.png", number));
		app.savePng(png);
		System.out.println("== screen " + number + " (" + png + ")\n" + app.screenText());
	}
}
