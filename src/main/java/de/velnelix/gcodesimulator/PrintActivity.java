/*
 * Builds the printer screen around one SerialPrinter: onCreate creates it, gives it the loaded
 * model and hands it to the MacroDialog, and the buttons connect, open the manual command dialog
 * or start and stop printing. Connecting lists bonded Bluetooth devices, opens an RFCOMM socket on
 * a background thread and passes its streams to SerialPrinter.connect, which starts the printer's
 * reader and sender threads. The timeout setting is read once on create and the home XY pause
 * setting on every resume. Messages from any thread reach the console through appendText, which
 * posts them to the UI thread.
 */
package de.velnelix.gcodesimulator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.velnelix.Model;
import de.velnelix.print.ConsoleIf;
import de.velnelix.print.SerialPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The printer screen: connects to a bonded Bluetooth printer, prints the model and opens the
 * manual G-code / macro dialog. Printer traffic is shown on the console.
 */
public class PrintActivity extends Activity implements ConsoleIf {

	/** The standard serial port profile */
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	SerialPrinter sio;

	MacroDialog macroDialog;

	BluetoothSocket socket;

	private TextView console;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print);
		console = (TextView) findViewById(R.id.textConsole);
		// The setting is in seconds and the printer wants ms; the long literal makes the product
		// long, so the default 10 gives 10000 ms.
		sio = new SerialPrinter(this, Settings.getPrefs(this, Settings.PREF_COMMTIMEOUT, 10) * 1000L);
		macroDialog = new MacroDialog(this, this, sio);
		// loadModel stores the model with sio.setModel, so it has to run after sio is created.
		loadModel();

		findViewById(R.id.buttonConnect).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chooseDevice();
			}
		});
		findViewById(R.id.manualgc).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				macroDialog.showMacroInputDialog(v);
			}
		});
		findViewById(R.id.buttonPrint).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A second press while printing stops the print; because fromStart is true, the
				// next start begins again at the model's first line.
				if (sio.isPrinting())
					sio.setPrintMode(false, true);
				else if (sio.isConnected())
					sio.setPrintMode(true, true);
				else
					appendText(getString(R.string.pleaseconnect));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read here rather than in onCreate, so that a change made in the Settings screen applies
		// as soon as the user comes back.
		sio.setHomeXYPause(Settings.getPrefs(this, Settings.PREF_HOMEXYPAUSE, false));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing the socket ends its streams, so SerialPrinter's reader stops and sets out to
		// null, which also ends its sender loop.
		closeSocket();
	}

	/**
	 * The G-code file the activity was opened with, else the example model.
	 */
	private void loadModel() {
		try {
			// Without intent data, for example when started from the launcher, the bundled example
			// model is printed.
			InputStream in = getIntent().getData() != null ? getContentResolver().openInputStream(
					getIntent().getData()) : getResources().openRawResource(R.raw.examplemodel);
			sio.setModel(new Model(in));
			appendText(getString(R.string.loadingmodel) + " " + sio.getModel().size() + " lines");
		} catch (IOException e) {
			appendText(getString(R.string.modelloaderr) + " " + e);
		}
	}

	private void chooseDevice() {
		// From Android 12 on, BLUETOOTH_CONNECT is a runtime permission; after asking for it the
		// method returns, and the device list opens on the next press.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				&& checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.BLUETOOTH_CONNECT }, 0);
			return;
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
		// The adapter is null on a device without Bluetooth, and getBondedDevices may give null,
		// so both cases end in the no-device message.
		if (adapter != null && adapter.getBondedDevices() != null)
			devices.addAll(adapter.getBondedDevices());
		if (devices.isEmpty()) {
			appendText(getString(R.string.nodevicefound));
			return;
		}
		String[] names = new String[devices.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = devices.get(i).getName() + " " + devices.get(i).getAddress();
		new AlertDialog.Builder(this).setTitle(R.string.printer_connection).setItems(names,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						connect(devices.get(which));
					}
				}).show();
	}

	private void connect(final BluetoothDevice device) {
		// Any earlier socket is closed first, so reconnecting does not keep a second link open.
		closeSocket();
		appendText(getString(R.string.connecting) + " " + device.getName());
		// socket.connect blocks until the link is up or fails, so it runs off the UI thread;
		// appendText posts the result back.
		new Thread(new Runnable() {
			public void run() {
				try {
					socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					socket.connect();
					sio.connect(socket.getInputStream(), socket.getOutputStream());
					appendText(getString(R.string.connected) + " " + device.getName());
				} catch (IOException e) {
					// On failure sio.connect is never reached, and only the error text is shown.
					appendText(getString(R.string.failed) + " " + e.getMessage());
				}
			}
		}, "Connect").start();
	}

	private void closeSocket() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.menu_options, Menu.NONE, R.string.menu_settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_options) {
			startActivity(new Intent(this, Settings.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called from any thread; shown on the console.
	 */
	public void appendText(final String txt) {
		runOnUiThread(new Runnable() {
			public void run() {
				// A newline is added only when one is missing, so every message ends on its own
				// line.
				console.append(txt.endsWith("\n") ? txt : txt + "\n");
			}
		});
	}
}
