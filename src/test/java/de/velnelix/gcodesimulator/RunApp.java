package de.velnelix.gcodesimulator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here, Robolectric (mvn -q test -Dtest=RunApp): the launcher activity
 * with a bonded Bluetooth printer in Robolectric's shadow, which answers each line with ok. It
 * connects, sends G28 from the manual G-code dialog, prints the example model and shows the
 * console. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		// Used as a plain helper: JUnit runs its @After only in its own class, so stop() is called
		// by hand.
		final PrintActivityTest app = new PrintActivityTest();
		app.start();
		app.connect();
		app.send(app.openMacroDialog(), "G28");
		app.act.findViewById(R.id.buttonPrint).performClick();
		app.await(() -> app.console().contains("Print finished"));
		System.out.println(app.console());
		// Ends the printer thread and destroys the activity.
		app.stop();
	}
}
