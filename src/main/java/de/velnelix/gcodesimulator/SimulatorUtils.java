package de.velnelix.gcodesimulator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.nfc.NfcAdapter;
import android.preference.PreferenceManager;
import android.widget.Toast;

import de.velnelix.PositionXYZ;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class SimulatorUtils {

	public static final int MACROS = 10;

	public static final String CONFIGFILE = "gcodeconfig.txt";

	/**
	 * Macro slots MACRO1 ... MACRO10, stored as NAME;COMMAND. Slot 1 unset is the last command slot,
	 * any other unset slot is an empty slot.
	 */
	public static GCodeMacro[] getMacroDefinitions(Activity act) {
		GCodeMacro[] macros = new GCodeMacro[MACROS];
		for (int i = 0; i < MACROS; i++) {
			// Keys are one-based (MACRO1 to MACRO10) while i is zero-based.
			String def = Settings.getPrefs(act, "MACRO" + (i + 1), i == 0 ? GCodeMacro.LASTCOMMAND + ";"
					: "EMPTY;[EMPTY_SLOT]");
			int sep = def.indexOf(';');
			// Text without ';' becomes the name with an empty command. Only the first ';' splits,
			// so the command may contain ';'.
			macros[i] = sep == -1 ? new GCodeMacro(def, "") : new GCodeMacro(def.substring(0, sep),
					def.substring(sep + 1));
		}
		return macros;
	}

	public static void showError(Activity act, String msg) {
		new AlertDialog.Builder(act).setTitle(R.string.failed).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static void showHelp(Activity act, String msg) {
		new AlertDialog.Builder(act).setTitle(R.string.help).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * A short tone, when the finish tone setting is on.
	 */
	public static void playSound(Activity act) {
		if (Settings.getPrefs(act, Settings.PREF_FINISHTONE, false)) {
			// A 300 ms beep on the notification stream.
			new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(
					ToneGenerator.TONE_PROP_BEEP, 300);
		}
	}

	/**
	 * Bed size as "XxYxZ" in mm, e.g. "200x200x180". Null when the text is no valid bed size.
	 */
	public static PositionXYZ parseBedsize(String txt) {
		// Requires digits with an optional fraction and a lowercase x, with no sign, so
		// "200X200X180" and "-1x2x3" fail.
		if (!txt.matches("[0-9]+(\\.[0-9]+)?x[0-9]+(\\.[0-9]+)?x[0-9]+(\\.[0-9]+)?"))
			return null;
		String[] size = txt.split("x");
		PositionXYZ bed = new PositionXYZ(Float.parseFloat(size[0]), Float.parseFloat(size[1]),
				Float.parseFloat(size[2]));
		// Zero sizes such as "0x200x180" pass the pattern but still give null.
		return bed.x > 0 && bed.y > 0 && bed.z > 0 ? bed : null;
	}

	/**
	 * Lets the user save the configuration (all settings as text) to an NFC tag or to a file.
	 */
	public static void chooseSaveConfigType(final Activity act) {
		// Read when the dialog opens, so settings changed after that are not included.
		final String config = getConfig(act);
		new AlertDialog.Builder(act).setTitle(R.string.saveconfig).setItems(
				new CharSequence[] { act.getString(R.string.nfctag), act.getString(R.string.savefile) },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0)
							saveConfigToNfc(act, config);
						else
							saveConfigToFile(act, config);
					}
				}).show();
	}

	private static String getConfig(Activity act) {
		StringBuilder sb = new StringBuilder();
		// The TreeMap sorts the keys, so the text lists one "key=value" per line in a fixed order.
		Map<String, ?> all = new TreeMap<String, Object>(PreferenceManager.getDefaultSharedPreferences(act)
				.getAll());
		for (Map.Entry<String, ?> e : all.entrySet())
			sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		return sb.toString();
	}

	/**
	 * A touched tag comes back to Settings with the config in the nfcMessage extra, which
	 * Settings.writeTag writes.
	 */
	private static void saveConfigToNfc(Activity act, String config) {
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(act);
		if (nfc == null) {
			showError(act, "This device has no NFC");
			return;
		}
		// SINGLE_TOP reuses a Settings already on top instead of starting another.
		Intent intent = new Intent(act, Settings.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra("nfcMessage", config);
		PendingIntent pi = PendingIntent.getActivity(act, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
				| PendingIntent.FLAG_MUTABLE);
		// With null filters and tech lists, any tag is dispatched, but only while act is in the
		// foreground.
		nfc.enableForegroundDispatch(act, pi, null, null);
		Toast.makeText(act, "Touch an NFC tag to write the configuration", Toast.LENGTH_LONG).show();
	}

	private static void saveConfigToFile(Activity act, String config) {
		// App-private storage; each save overwrites the same file.
		File file = new File(act.getFilesDir(), CONFIGFILE);
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(config.getBytes("UTF-8"));
			out.close();
			showHelp(act, "Configuration saved to " + file.getAbsolutePath());
		} catch (IOException e) {
			showError(act, "Saving the configuration failed: " + e);
		}
	}
}
