/*
 * Exercises the Settings preference activity under Robolectric, one screen at a time. open()
 * builds Settings with an intent that shows a single fragment without headers and returns the
 * PreferenceFragment it created. enter() and check() then feed in values, either through an
 * EditTextPreference's OK path or straight to a preference's change listener. A rejected value
 * shows an alert, which latestDialogMessage() reads; each case dismisses it, so the next case does
 * not see a stale dialog. The license test also starts LicenseServer in its own JVM and polls the
 * main looper for the reply dialog.
 */
package de.velnelix.gcodesimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Replaced by every open() call; the license and NFC tests later use it for controller.get()
	 * and newIntent().
	 */
	private ActivityController<Settings> controller;

	/** Opens Settings on one screen, as its header does */
	private PreferenceFragment open(Class<?> fragment) {
		// With EXTRA_SHOW_FRAGMENT and EXTRA_NO_HEADERS, PreferenceActivity shows only the named
		// fragment, as tapping its header would.
		Intent intent = new Intent(app, Settings.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName())
				.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		controller = Robolectric.buildActivity(Settings.class, intent).setup();
		// Returns the first PreferenceFragment found, and fails with AssertionError when the
		// activity made none.
		for (Fragment f : controller.get().getFragmentManager().getFragments())
			if (f instanceof PreferenceFragment)
				return (PreferenceFragment) f;
		throw new AssertionError("no screen for " + fragment);
	}

	private String latestDialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when there is no dialog or it has been closed, so a dismissed error from an earlier
		// case reads as no message.
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage());
	}

	/** Types a value into an edit preference and presses OK, as a user does */
	private void enter(EditTextPreference p, String value) {
		p.getEditText().setText(value);
		// onClick records the positive button and onDismiss closes the dialog. At that point
		// EditTextPreference hands the text to its change listener and stores it only if the
		// listener returns true.
		p.onClick(null, DialogInterface.BUTTON_POSITIVE);
		p.onDismiss(null);
	}

	@Test
	public void headersOpenTheirScreensWithSummaries() {
		controller = Robolectric.buildActivity(Settings.class).setup();
		List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
		controller.get().onBuildHeaders(headers);
		// Six headers, in the same order as the rows of summaries.
		assertEquals(6, headers.size());
		// Each row gives a key on that header's screen and the summary its default value produces;
		// a null summary means the preference must instead carry an ACTION_VIEW intent.
		String[][] summaries = { { "extrusionfactor", "100" }, { "baudrate", "115200" },
				{ "bedsize", "200 x 200 x 200 mm" }, { "dualoffset", "0,0" }, { "GCSversion", "Version: V1.0\n" },
				{ "gcodereference", null } };
		for (int i = 0; i < headers.size(); i++) {
			Preference p = open(classOf(headers.get(i).fragment))
					.findPreference(summaries[i][0]);
			if (summaries[i][1] != null)
				assertEquals(summaries[i][1], String.valueOf(p.getSummary()));
			else
				assertEquals(Intent.ACTION_VIEW, p.getIntent().getAction());
		}
	}

	private static Class<?> classOf(String name) {
		try {
			// A header's fragment field holds a class name, so it is turned into the class that
			// open() expects.
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void temperatureIsCheckedBeforeItIsStored() {
		EditTextPreference p = (EditTextPreference) open(Settings.PrinterPreferenceFragment.class).findPreference(
				Settings.PREF_EXTTEMPP1);
		// 350 is out of range and "abc" is not a number; both show invalidtemp and leave the
		// stored default of 200.
		for (String bad : new String[] { "350", "abc" }) {
			enter(p, bad);
			assertEquals(app.getString(R.string.invalidtemp), latestDialogMessage());
			assertEquals("200", Settings.getPrefs(app, Settings.PREF_EXTTEMPP1, ""));
			ShadowDialog.getLatestDialog().dismiss();
		}
		enter(p, "210");
		assertEquals("210", Settings.getPrefs(app, Settings.PREF_EXTTEMPP1, ""));
		// An accepted value is stored and also becomes the summary.
		assertEquals("210", p.getSummary());
	}

	@Test
	public void valueChecksAtTheirLimits() {
		PreferenceFragment printer = open(Settings.PrinterPreferenceFragment.class);
		// Each case is a key, a value and the expected message id, with 0 meaning accepted.
		// Temperatures 0 and 300 pass while 301 and -1 fail; movespeed 10000 passes and extspeed
		// 10001 fails; bed size needs three positive numbers.
		Object[][] cases = { { "exttmpp1", "0", 0 }, { "bedtmpp3", "300", 0 }, { "bedtmpp2", "301", R.string.invalidtemp },
				{ "exttmpp2", "-1", R.string.invalidtemp }, { "movespeed", "10000", 0 },
				{ "extspeed", "10001", R.string.invalidspeed }, { "extrusionfactor", "101", R.string.invalidextrude },
				{ "speedpercent", "101", R.string.invalidpercent }, { "bedsize", "300x300x400", 0 },
				{ "bedsize", "200x200", R.string.invalidbed }, { "bedsize", "0x200x200", R.string.invalidbed } };
		check(printer, cases);
		// retractfactor accepts -100 and rejects -101 and text.
		Object[][] general = { { "retractfactor", "-100", 0 }, { "retractfactor", "-101", R.string.invalidretract },
				{ "retractfactor", "abc", R.string.invalidretract } };
		check(open(Settings.GeneralPreferenceFragment.class), general);
		// dualoffset needs exactly two numbers, so one or three values, or a letter, are refused;
		// paintahead accepts -200 but not -201.
		Object[][] render = { { "dualoffset", "18.5,-2", 0 }, { "dualoffset", "18.5", R.string.invalidoffset },
				{ "dualoffset", "a,1", R.string.invalidoffset }, { "dualoffset", "1,2,3", R.string.invalidoffset },
				{ "paintahead", "-200", 0 }, { "paintahead", "-201", R.string.invalidpaint } };
		check(open(Settings.RenderPreferenceFragment.class), render);
	}

	private void check(PreferenceFragment screen, Object[][] cases) {
		for (Object[] c : cases) {
			Preference p = screen.findPreference((String) c[0]);
			int message = (Integer) c[2];
			// Calls the listener directly, without any dialog. It must return true exactly when
			// the case expects no message, and key=value labels any failure.
			assertEquals(c[0] + "=" + c[1], message == 0, p.getOnPreferenceChangeListener().onPreferenceChange(p, c[1]));
			// An accepted value must leave no dialog showing.
			assertEquals(c[0] + "=" + c[1], message == 0 ? null : app.getString(message), latestDialogMessage());
			if (message != 0)
				ShadowDialog.getLatestDialog().dismiss();
		}
	}

	@Test
	public void licenseKeyIsRefusedLocallyAndByTheServer() throws Exception {
		PreferenceFragment about = open(Settings.AboutPreferenceFragment.class);
		EditTextPreference lic = (EditTextPreference) about.findPreference(Settings.PREF_LIC);
		for (String key : new String[] { "SHORT_1_2_3", "ABCDEFGH_12_3456789_1234" }) {
			enter(lic, key);
			assertEquals(app.getString(R.string.invalidkey), latestDialogMessage());
			ShadowDialog.getLatestDialog().dismiss();
		}
		// The longer key is also refused by onupdateK.
		assertFalse(Settings.onupdateK("ABCDEFGH_12_3456789_1234"));

		// Runs LicenseServer with this JVM's own java binary on port 8642, merging its error
		// output into what is read below.
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/LicenseServer.java", "8642").redirectErrorStream(true).start();
		try {
			// The server prints its first line only after server.start(), so reading it waits
			// until the port is listening.
			new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			new WebAccess("ABCDEFGH_12_3456789_1234", controller.get(), lic);
			String expected = app.getString(R.string.contactlicresp, "REFUSED: unknown license key");
			// The reply comes back asynchronously, so this polls up to 500 times at 20 ms, idling
			// the looper so that the dialog can be shown.
			for (int i = 0; i < 500 && !expected.equals(latestDialogMessage()); i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(expected, latestDialogMessage());
			// After the refusal, the stored key reads "None".
			assertEquals("None", Settings.getPrefs(app, Settings.PREF_LIC, ""));
		} finally {
			// Done in finally, so the server process ends even when an assertion fails.
			server.destroy();
		}
	}

	@Test
	public void configGoesToNfcTagOrFile() throws Exception {
		PreferenceFragment general = open(Settings.GeneralPreferenceFragment.class);
		Preference button = general.findPreference("nfcbutton");
		ShadowNfcAdapter.setNfcHardwareExists(true);
		// Both the shadow adapter's hardware flag and the package feature are set, so that the app
		// sees NFC as present.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		button.getOnPreferenceClickListener().onPreferenceClick(button);
		// Item 0 picks the NFC tag and item 1 the file, as used further down.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(app)).getIntent();
		Intent touched = shadowOf(dispatch).getSavedIntent();
		// The PendingIntent the app handed to the adapter carries the config as key=value lines in
		// its "nfcMessage" extra.
		assertTrue(touched.getStringExtra("nfcMessage").contains("extrusionfactor=100\n"));
		// The tag touched: the system hands it to Settings, which writes it.
		touched.putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag());
		controller.newIntent(touched);
		// The mock tag cannot be written, so Settings reports it in a toast.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error writing NFC tag"));

		ShadowNfcAdapter.setNfcHardwareExists(false);
		button.getOnPreferenceClickListener().onPreferenceClick(button);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Without NFC hardware, choosing the tag option shows this message instead.
		assertEquals("This device has no NFC", latestDialogMessage());

		button.getOnPreferenceClickListener().onPreferenceClick(button);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		File file = new File(app.getFilesDir(), SimulatorUtils.CONFIGFILE);
		// The file option writes CONFIGFILE into the app's files directory in the same key=value
		// line format.
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("movespeed=3000\n"));
	}

	@Test
	public void aboutOpensTutorial() {
		Preference tutorial = open(Settings.AboutPreferenceFragment.class).findPreference("tutorial");
		tutorial.getOnPreferenceClickListener().onPreferenceClick(tutorial);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), started.getComponent().getClassName());
		// Builds the tutorial from the intent Settings started; its first page shows tut0.
		TutorialActivity tut = Robolectric.buildActivity(TutorialActivity.class, started).setup().get();
		assertEquals(app.getString(R.string.tut0), ((TextView) tut.findViewById(R.id.tuttxt)).getText().toString());
	}
}
