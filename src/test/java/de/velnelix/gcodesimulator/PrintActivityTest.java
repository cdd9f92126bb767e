/*
 * Drives PrintActivity under Robolectric against a printer that is simulated on a shadow Bluetooth
 * socket. start() grants the Bluetooth permission, registers one bonded device and builds the
 * activity. connect() then picks that device from the list dialog, waits for the connection and
 * starts a thread that copies every byte the app writes into received and answers each newline
 * with ok. Posted UI work runs only when the main looper is idled, so console() and await() idle
 * it before they read. Macro slots have to be written before start(), and stop() ends the printer
 * loop and tears the activity down after each test.
 */
package de.velnelix.gcodesimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PrintActivityTest {

	/**
	 * Null when a test never built the activity, which is why stop() checks it before running the
	 * lifecycle down.
	 */
	private ActivityController<PrintActivity> controller;

	PrintActivity act;

	/** Everything the printer received */
	final ByteArrayOutputStream received = new ByteArrayOutputStream();

	/** While set, the printer holds back its ok */
	volatile boolean hold = false;

	/**
	 * Cleared by stop(); the printer thread checks it once per byte, so a thread blocked in read()
	 * notices only after its next byte or end of stream.
	 */
	private volatile boolean running = true;

	/**
	 * Starts the app as its host does, with one bonded printer. Macro slots must be set before.
	 */
	void start() {
		// Granted before the activity is built, so its Bluetooth calls are allowed from the first
		// lifecycle step on.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(printer).setName("Printer");
		// This single bonded device is what item 0 of the connect dialog selects in connect().
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
		// setup() runs create, start and resume, so the views exist before any test clicks them.
		controller = Robolectric.buildActivity(PrintActivity.class).setup();
		act = controller.get();
	}

	/** Connects through the device list; the printer answers each line with ok. */
	void connect() throws Exception {
		act.findViewById(R.id.buttonConnect).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// act.socket is read only after the connection is reported, so the shadow wraps the socket
		// the app actually opened.
		await(() -> act.sio.isConnected());
		final ShadowBluetoothSocket socket = shadowOf(act.socket);
		Thread printer = new Thread(() -> {
			try {
				// The sink holds what the app writes to the socket and the feeder supplies what
				// the app reads, so these are the printer's input and output.
				InputStream in = socket.getOutputStreamSink();
				OutputStream out = socket.getInputStreamFeeder();
				while (running) {
					int b = in.read();
					// -1 means the app's side of the stream ended, and the thread stops.
					if (b == -1)
						return;
					// Same lock as received(), which reads this buffer from the test thread.
					synchronized (received) {
						received.write(b);
					}
					// One ok per newline, so "G28\n" earns exactly one reply. While hold is set,
					// the reply waits, polling every 10 ms, which keeps the app's queue from
					// draining.
					if (b == '\n') {
						while (hold)
							Thread.sleep(10);
						out.write("ok\n".getBytes());
						out.flush();
					}
				}
			} catch (Exception e) {
			}
		});
		// Daemon, so a thread left blocked in read() cannot keep the JVM alive.
		printer.setDaemon(true);
		printer.start();
	}

	@After
	public void stop() {
		running = false;
		if (controller != null)
			controller.pause().stop().destroy();
	}

	String received() {
		synchronized (received) {
			return received.toString();
		}
	}

	String console() {
		// Idles first, so that console updates posted from other threads reach the TextView before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) act.findViewById(R.id.textConsole)).getText().toString();
	}

	void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about 10 s. Each round idles the main looper, so that UI work
		// the condition depends on can run.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Checks once more after a last idle, so a timeout fails here instead of returning
		// quietly.
		assertTrue(condition.getAsBoolean());
	}

	AlertDialog openMacroDialog() {
		act.findViewById(R.id.manualgc).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void send(AlertDialog dialog, String cmd) {
		((EditText) dialog.findViewById(R.id.gcodetxt)).setText(cmd);
		dialog.findViewById(R.id.buttonsend).performClick();
	}

	@Test
	public void typedCommandReachesPrinterAndSlotOne() throws Exception {
		start();
		connect();
		send(openMacroDialog(), "G28");
		// The typed line arrives with one newline and nothing else.
		await(() -> received().equals("G28\n"));
		assertTrue(console().contains("Send CMD: G28"));
		// A typed command is kept in slot MACRO1 under the name LAST COMMAND, with the name before
		// the semicolon and the commands after it, and it also appears in the dialog's first
		// macro.
		assertEquals("LAST COMMAND;G28\n", Settings.getPrefs(act, "MACRO1", ""));
		assertEquals("G28\n", act.macroDialog.macro[0].getMacro());
	}

	@Test
	public void hexCommandIsSentAsOneByte() throws Exception {
		start();
		connect();
		send(openMacroDialog(), "0x18");
		// "0x18" goes out as one raw byte plus the newline, so the printer holds exactly 2
		// characters.
		await(() -> received().length() == 2);
		assertEquals("\u0018\n", received());
	}

	@Test
	public void commandWithoutConnectionIsRefused() {
		start();
		send(openMacroDialog(), "G28");
		assertTrue(console().contains("Not connected"));
		// Without a connection, the print button must not start a print.
		act.findViewById(R.id.buttonPrint).performClick();
		assertFalse(act.sio.isPrinting());
	}

	@Test
	public void opensGivenModelAndSettingsMenu() throws Exception {
		File file = File.createTempFile("model", ".gcode");
		Files.write(file.toPath(), "G28\nG1 Z0.2\n; end\n".getBytes());
		controller = Robolectric.buildActivity(PrintActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
				.setup();
		act = controller.get();
		// The three file lines give a model of size 2: only the G-code lines count, not the
		// comment-only line.
		assertEquals(2, act.sio.getModel().size());
		shadowOf(act).clickMenuItem(R.id.menu_options);
		// The options menu item starts Settings.
		assertEquals(Settings.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void multiLineMacroRunsInOrder() throws Exception {
		Settings.updatePref(RuntimeEnvironment.getApplication(), "MACRO2",
				"MOVE;G91\n[PAUSE]\nG1 X5\n[CONTINUE]\n[WAITEMPTY]\nG90");
		start();
		connect();
		// List position 1 is slot MACRO2, written before start(). Its bracketed lines are steps
		// for the app, so only G91, G1 X5 and G90 reach the printer.
		shadowOf((ListView) openMacroDialog().findViewById(R.id.macrolist)).performItemClick(1);
		await(() -> received().equals("G91\nG1 X5\nG90\n"));
		String console = console();
		// The console shows the [PAUSE] step, then Pause, then Continue, and only after that the
		// last G-code line.
		assertTrue(console.indexOf("Send: [PAUSE]") < console.indexOf("Pause\n"));
		assertTrue(console.indexOf("Pause\n") < console.indexOf("Continue\n"));
		assertTrue(console.indexOf("Continue\n") < console.indexOf("Send: G90"));
		assertFalse(act.sio.isPause());
	}

	@Test
	public void printButtonPrintsModelAndPauseAtStopsAtLayer() throws Exception {
		Settings.updatePref(RuntimeEnvironment.getApplication(), "MACRO2", "PAUSE AT 2;[PAUSEAT]2");
		start();
		connect();
		// Withholding ok keeps the model from finishing before the pause-at macro at position 1
		// has been queued.
		hold = true;
		act.findViewById(R.id.buttonPrint).performClick();
		assertTrue(act.sio.isPrinting());
		shadowOf((ListView) openMacroDialog().findViewById(R.id.macrolist)).performItemClick(1);
		// hold is released only after the macro thread is done, so the [PAUSEAT]2 step is in place
		// before printing moves on.
		await(() -> !act.macroDialog.macroThread.isAlive());
		hold = false;
		await(() -> act.sio.isPause());
		// paused before layer 2's first line
		assertTrue(received().endsWith("G1 X10 Y10 E4\n"));

		// Resuming lets the rest of the model run to its end.
		act.sio.togglePause();
		await(() -> console().contains("Print finished"));
		// The tail runs from layer 2's first line through the closing lines, so nothing was
		// dropped or repeated across the pause.
		assertTrue(received().endsWith("G0 Z0.4\nG1 X30 Y10 E5\nG1 X30 Y30 E6\nG1 X10 Y30 E7\nG1 X10 Y10 E8\nG0 Z0.6\n"
				+ "G1 X30 Y10 E9\nG1 X30 Y30 E10\nG1 X10 Y30 E11\nG1 X10 Y10 E12\nM107\nM104 S0\nM140 S0\nG28 X0 Y0\nM84\n"));
		assertTrue(received().startsWith("G21 ; millimetres\nG90 ; absolute positioning\n"));
	}

	@Test
	public void longPressEditIsSavedAndEmptyingRemovesIt() throws Exception {
		start();
		// A non-macro preference, checked at the end to show that removing a macro leaves other
		// keys alone.
		Settings.updatePref(act, Settings.PREF_BEDTEMPP1, "60");
		ListView list = (ListView) openMacroDialog().findViewById(R.id.macrolist);
		// Position 2 is slot MACRO3; the name and the command are stored upper-cased, so "home"
		// and "g28" become "HOME;G28".
		editMacro(list, 2, "home", "g28");
		assertEquals("HOME;G28", Settings.getPrefs(act, "MACRO3", ""));
		assertEquals(1, act.macroDialog.macro[2].getType());

		editMacro(list, 2, "home", "");
		// Emptying the command removes the key entirely, so the null default comes back.
		assertNull(Settings.getPrefs(act, "MACRO3", null));
		assertEquals("60", Settings.getPrefs(act, Settings.PREF_BEDTEMPP1, ""));
	}

	private void editMacro(ListView list, int position, String name, String cmd) {
		// Calls the long-click listener directly with a fresh row view from the adapter; the
		// position also serves as the item id.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list),
				position, position);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.macroname)).setText(name);
		((EditText) edit.findViewById(R.id.macrotxt)).setText(cmd);
		// The positive button saves, and idling lets the posted work finish before the prefs are
		// read.
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
