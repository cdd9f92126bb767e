/*
 * Runs the manual command dialog: typed commands go straight to the printer queue, and the macro
 * list below them can be run, edited or deleted. A macro runs on a background thread held in
 * macroThread, and a new one starts only when that thread is not alive. The macro to run is passed
 * through the static field mac, and run() reads it. Multi-line macros are executed line by line,
 * with bracketed keywords handled locally and all other lines queued as G-code. Dialog buttons
 * talk back to the running macro by interrupting the thread or by calling notifyAll on this
 * object, which executeMacro waits on.
 */
package de.velnelix.gcodesimulator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import de.velnelix.gcodes.GCodeFactory;
import de.velnelix.print.ConsoleIf;
import de.velnelix.print.SerialPrinter;

public class MacroDialog implements Runnable {

	Thread macroThread = null;

	/**
	 * Static, so it is shared by every instance; runMacro and the list click set it just before
	 * starting the thread that reads it.
	 */
	static GCodeMacro mac;

	/**
	 * Loaded once in the constructor; slot position p is saved under the preference key
	 * MACRO(p+1), so slot 0 maps to MACRO1.
	 */
	final GCodeMacro[] macro;

	/**
	 * Kept so that a [CLOSE] line in a running macro can dismiss the dialog.
	 */
	AlertDialog inputDialog = null;

	Activity act;

	ConsoleIf cons;

	SerialPrinter sio;

	public MacroDialog(Activity act, ConsoleIf cons, SerialPrinter sio) {
		this.act = act;
		this.cons = cons;
		this.sio = sio;
		macro = SimulatorUtils.getMacroDefinitions(act);
	}

	@SuppressLint("ClickableViewAccessibility")
	protected void showMacroInputDialog(final View anchorView) {
		final View view_layout = View.inflate(act, R.layout.manualgcode, null);

		final EditText input = (EditText) view_layout.findViewById(R.id.gcodetxt);
		final ListPopupWindow lpw = new ListPopupWindow(anchorView.getContext());

		final ArrayAdapter gcodeListAdapter = new ArrayAdapter<String>(anchorView.getContext(),
				android.R.layout.simple_list_item_1, anchorView.getResources().getStringArray(
						R.array.gcodelist));
		// Only ACTION_UP is handled. A touch at or right of the field width minus the right
		// drawable's width opens the command picker; if the field has no right drawable, the
		// lookup throws, the exception is printed and the touch is passed on.
		input.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					try {
						// touch on the right compound drawable opens the command list
						if (event.getX() >= input.getWidth()
								- input.getCompoundDrawables()[2].getBounds().width()) {
							lpw.setAdapter(gcodeListAdapter);
							lpw.setAnchorView(input);

							lpw.setModal(true);
							lpw.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position,
										long id) {
									String cmd = (String) gcodeListAdapter.getItem(position);
									// Everything from the first '(' on is cut and the rest
									// trimmed, so an entry such as "G28 (home)" puts "G28" into
									// the field.
									int idx = cmd.indexOf('(');
									if (idx != -1)
										cmd = cmd.substring(0, idx).trim();
									input.setText(cmd);
									lpw.dismiss();
								}
							});
							lpw.show();
							return true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return false;
			}
		});

		// An already running macro only triggers an error message; the dialog still opens.
		if (macroThread != null && macroThread.isAlive()) {
			SimulatorUtils.showError(act, act.getString(R.string.macrorun, mac));
		}

		final MacroAdapter macroAdapt = new MacroAdapter(anchorView.getContext(), R.layout.listentry,
				R.id.line, macro);

		Button bsend = (Button) view_layout.findViewById(R.id.buttonsend);
		AlertDialog.Builder b = new AlertDialog.Builder(anchorView.getContext(), R.style.MacroDialog).setTitle(
				R.string.macrotitle).setView(view_layout).setNegativeButton(R.string.close, null);
		// A layout with its own send button gets that button wired; otherwise the dialog gets a
		// send-and-close positive button and a plain send neutral button.
		if (bsend != null)
			bsend.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					executeCMDLine(input, macroAdapt);
				}
			});
		else
			b = b.setPositiveButton(R.string.sendclose, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					executeCMDLine(input, macroAdapt);
				}
			}).setNeutralButton(R.string.send, null);

		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				executeCMDLine(input, macroAdapt);
				// Returning false lets the default editor action run after the command has been
				// sent.
				return false;
			}
		});

		createMacroListView(view_layout, macroAdapt);
		b.setView(view_layout);
		inputDialog = b.show();
		int w = anchorView.getResources().getDisplayMetrics().widthPixels;
		int h = anchorView.getResources().getDisplayMetrics().heightPixels;
		// The window takes the full screen height and the screen width minus the console width
		// plus 2 pixels; for example, a 1920-pixel screen with a 600-pixel console gives 1318.
		int ofs = act.findViewById(R.id.textConsole).getWidth() + 2;
		inputDialog.getWindow().setLayout(w - ofs, h);

		inputDialog.getWindow().setBackgroundDrawableResource(R.drawable.black);
		inputDialog.getWindow().setGravity(Gravity.LEFT + Gravity.FILL_VERTICAL);
		Button nbut = inputDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		// Setting the listener after show() keeps the dialog open after a send, whereas a click
		// listener given to the builder would dismiss it.
		nbut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				executeCMDLine(input, macroAdapt);
			}
		});
	}

	private void executeCMDLine(final EditText input, final MacroAdapter macroAdapt) {
		// A newline is appended to the text before anything else, so it is also part of what gets
		// stored as the last command.
		String cmd = input.getText().toString() + "\n";
		cons.appendText("Send CMD: " + cmd);
		if (cmd.startsWith("0x")) {
			try {
				cons.appendText("Convert to binary command");
				// Hex input becomes one character: for example, "0x1B" decodes to 27 and is sent
				// as char 27 plus a newline. byteValue keeps only the low 8 bits, and if decoding
				// fails the text is sent unchanged.
				cmd = ((char) Integer.decode(cmd.trim()).byteValue()) + "\n";
			} catch (NumberFormatException nfe) {
				cons.appendText("failed to convert:" + nfe.getMessage());
			}
		}
		sio.addToPrintQueue(GCodeFactory.getGCode(cmd, 0), false);
		// first slot holds the last command
		if (macro[0].getType() == 6) {
			macro[0].setMacro(cmd);
			macroAdapt.notifyDataSetChanged();
			Settings.updatePref(act, "MACRO1", "LAST COMMAND;" + cmd);
		}
	}

	private void showMacroRunningWarn(String msg) {
		new AlertDialog.Builder(act).setMessage(msg).setCancelable(false).setPositiveButton(
				R.string.macrostop, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Stop interrupts the running macro thread; Close does nothing apart from
						// dismissing the warning.
						if (macroThread != null)
							macroThread.interrupt();
					}
				}).setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		}).show();
	}

	private void createMacroEditDialog(final MacroAdapter macroAdapt, AdapterView<?> parent,
			View view, final int position) {
		final GCodeMacro mi = (GCodeMacro) parent.getItemAtPosition(position);
		final EditText mn, ma;
		final View view_layout = View.inflate(act, R.layout.macroedit, null);
		mn = (EditText) view_layout.findViewById(R.id.macroname);
		ma = (EditText) view_layout.findViewById(R.id.macrotxt);

		AlertDialog.Builder b = new AlertDialog.Builder(view.getContext(), R.style.DialogFullscreenTheme).setTitle(
				null).setView(view_layout).setPositiveButton(R.string.save,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						// Name and text are upper-cased before saving. An empty text deletes the
						// slot's preference, while any other text is stored as "name;text"; either
						// way the in-memory slot is updated.
						String macroname = mn.getText().toString().toUpperCase();
						String cmd = ma.getText().toString().toUpperCase();
						if (cmd.isEmpty()) {
							Settings.deletePref(act, "MACRO" + (position + 1));
						} else {
							Settings.updatePref(act, "MACRO" + (position + 1), macroname + ";"
									+ cmd);
						}
						macro[position].setMacro(cmd);
						macro[position].setMacroName(macroname);
						macroAdapt.notifyDataSetChanged();

					}
				}).setNegativeButton(android.R.string.cancel, null).setNeutralButton(R.string.help,
				null);
		mn.setText(mi.getMacroName());
		ma.setText(mi.getMacro());
		final AlertDialog a = b.show();
		Button nbut = a.getButton(DialogInterface.BUTTON_NEUTRAL);
		// The Help listener is attached after show(), so opening the help text does not close the
		// editor.
		nbut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				SimulatorUtils.showHelp(
						act,
						"Macros support any Gcode and the following keywords\n"
								+ "    [PAUSE] - Pause printing - (Note: will NOT move aside, even if enabled)\n"
								+ "    [CONTINUE] - Continue from pause - restore recovery point\n"
								+ "    [STOREPOS] - Store recovery point\n"
								+ "    [STOP] - Stop printing\n"
								+ "    [CLOSE] - Close macro dialog and continue marco execution\n"
								+ "    [USER]msg - Show message and wait for user ok\n"
								+ "    [WAIT] - Wait for 5 seconds\n"
								+ "    [BEEP] - Play a tone (if configured)\n"
								+ "    [WAITEMPTY] - Wait for manual queue to become empty\n"
								+ "    [REPEAT]G1 X1 - Repeat command until user press ok\n"
								+ "    [DUAL] - Toggle dual extruder\n"
								+ "    [EXITIFPRINT] - This macro can only run when not printing\n"
								+ "    [EXITIFNOTPRINT] - This macro can only run when printing\n"
								+ "    [PAUSEAT]20 - Pause at Layer #20 - will move to 0.0 if enabled Note: Will continue with next macro line immediately\n"
								+ "    [PAUSEATLINE]2000 - Pause at LineNr #2000 - will move to 0.0 if enabled Note: Will continue with next macro line immediately\n");
			}
		});
	}

	private void createMacroListView(View view, final MacroAdapter macroAdapt) {

		ListView mllist = (ListView) view.findViewById(R.id.macrolist);

		mllist.setLongClickable(true);
		// A long click opens the editor for that slot; the true return value keeps it from also
		// counting as a normal click.
		mllist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				createMacroEditDialog(macroAdapt, parent, view, position);
				return true;
			}
		});
		mllist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A plain click starts the chosen macro on a new thread, unless one is still
				// running.
				if (macroThread != null && macroThread.isAlive()) {
					showMacroRunningWarn(act.getString(R.string.macrorun, mac));
				} else {
					mac = (GCodeMacro) parent.getItemAtPosition(position);
					macroThread = new Thread(MacroDialog.this);
					macroThread.start();

				}
			}

		});

		mllist.setAdapter(macroAdapt);

	}

	public void runMacro(GCodeMacro gm) {
		// Uses the same single-thread rule as a click on the list, for callers outside the dialog.
		if (macroThread != null && macroThread.isAlive()) {
			showMacroRunningWarn(act.getString(R.string.macrorun, mac));
		}else {
			mac = gm;
			macroThread = new Thread(this);
			macroThread.start();
		}
	}
	
	
	public void run() {
		if (mac != null) {
			try {
				executeMacro(mac);
			} catch (InterruptedException e) {
				cons.appendText("Cancel Macro execution");
			} catch (Exception e) {
				// Other failures, such as a non-numeric [PAUSEAT] argument, are only reported to
				// the console.
				cons.appendText("Unexpected error during macro execution:" + e);
			}
		}
	}

	private void executeMacro(GCodeMacro gm) throws InterruptedException {
		// The monitor must be held here so that [USER] can call wait() on this object; wait
		// releases it until the Continue button calls notifyAll.
		synchronized (this) {
			String lcmd = gm.getMacro();
			// multi-line macro
			if (gm.getType() == 5) {
				String[] lines = lcmd.trim().split("\n");
				for (int j = 0; j < lines.length; j++) {
					// Thread.interrupted clears the flag, so an interrupt stops the macro before
					// its next line.
					if (Thread.interrupted())
						return;
					cons.appendText("Send: " + lines[j]);
					// [PAUSE] must match the whole line, ignoring case, but every other keyword is
					// a case-sensitive prefix.
					if (lines[j].equalsIgnoreCase("[PAUSE]")) {
						if (!sio.isPause()) {
							// Home-XY pausing is switched off around the toggle, so this pause
							// does not move the head, and then it is restored.
							boolean movepause = sio.isHomeXYPause();
							if (movepause)
								sio.setHomeXYPause(false);
							sio.togglePause();
							if (movepause)
								sio.setHomeXYPause(true);

						}
					} else if (lines[j].startsWith("[PAUSEAT]")) {
						if (sio.isPrinting()) {
							int laynr = Integer.parseInt(lines[j].substring("[PAUSEAT]".length())
									.trim());
							// The layer number is turned into the first line index of that layer;
							// the keyword is ignored when not printing.
							sio.setPauseAtLine(sio.getModel().getLayer(laynr).lowidx);
						}
					} else if (lines[j].startsWith("[PAUSEATLINE]")) {
						if (sio.isPrinting()) {
							int linenr = Integer.parseInt(lines[j].substring("[PAUSEATLINE]".length())
									.trim());
							sio.setPauseAtLine(linenr);
						}
					} else if (lines[j].startsWith("[CONTINUE]")) {
						if (sio.isPause()) {
							sio.togglePause();
						}
					} else if (lines[j].startsWith("[STOREPOS]")) {
						sio.setRecoverPoint();
					} else if (lines[j].startsWith("[STOP]")) {
						sio.setPrintMode(false, true);
					} else if (lines[j].startsWith("[CLOSE]")) {
						if (inputDialog != null) {
							inputDialog.dismiss();
						}
					} else if (lines[j].startsWith("[EXITIFPRINT]")) {
						if (sio.isPrinting()) {
							String msg = act.getString(R.string.macrorune1);
							showMacroInterruptDialog(msg, "close");
							return;
						}
					} else if (lines[j].startsWith("[EXITIFNOTPRINT]")) {
						if (!sio.isPrinting()) {
							String msg = act.getString(R.string.macrorune2);
							showMacroInterruptDialog(msg, "close");
							return;
						}
					} else if (lines[j].startsWith("[DUAL]")) {
						sio.setActiveExtruder(-1);
					} else if (lines[j].startsWith("[USER]")) {
						// The dialog is shown on the UI thread and this thread blocks in wait();
						// the Stop button interrupts it, which makes wait throw and cancels the
						// macro.
						showMacroUSERDialog(lines[j]);
						wait();
					} else if (lines[j].startsWith("[REPEAT]") && lines[j].length() > 9) {
						showMacroInterruptDialog("Repeating command:" + lines[j].substring("[REPEAT]".length()), act.getString(R.string.macrowiederh));
						while (!Thread.interrupted() && sio.isConnected()) {
							// The command is resent after a 150 ms pause each time the queue
							// drains. The loop ends on an interrupt, a disconnect or a refused
							// queue entry, and the macro then carries on with its next line.
							if (!sio.addToPrintQueue(GCodeFactory.getGCode(lines[j].substring("[REPEAT]"
									.length()), 0), true)) {
								Log.d("SIM", "Repeat - interuptexception");
								break;
							}
							try {
								Thread.sleep(150);
								waitforEmptyQueue();
							} catch (InterruptedException e) {
								Log.d("SIM", "Repeat - interuptexception");
								break;
							}
						}
						continue;
					} else if (lines[j].startsWith("[WAIT]")) {
						// Blocks for 5 seconds; an interrupt during the sleep cancels the macro.
						Thread.sleep(5000);
					} else if (lines[j].startsWith("[BEEP]")) {
						SimulatorUtils.playSound(act);
					} else if (lines[j].startsWith("[EMPTY_SLOT]")){
						continue;
					} else if (lines[j].startsWith("[WAITEMPTY]")) {
						waitforEmptyQueue();
					} else {
						// A line the queue refuses ends the whole macro.
						if (!sio.addToPrintQueue(GCodeFactory.getGCode(lines[j], 0), true)) {
							cons.appendText("Cancel Macro execution");
							return;
						}
					}
				}
			} else {
				cons.appendText("Send: " + lcmd);
				if (!sio.addToPrintQueue(GCodeFactory.getGCode(lcmd, 0), true)) {
					cons.appendText("Failed Macro execution");
				}
			}
		}
	}

	private void showMacroInterruptDialog(final String msg, final String buttxt) {
		// Dialogs have to be built on the UI thread because macros run on their own thread; the
		// button interrupts whatever thread macroThread holds when it is clicked.
		act.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(act).setMessage(msg).setCancelable(false).setPositiveButton(
						buttxt, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								macroThread.interrupt();
								Log.d("SIM", "do interupt");
							}

						}).show();
			}
		});
	}

	private void showMacroUSERDialog(final String msg) {
		act.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(act).setMessage(msg.substring("[USER]".length())).setCancelable(
						false).setPositiveButton("Continue", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						synchronized (MacroDialog.this) {
							MacroDialog.this.notifyAll();
						}
					}
				}).setNegativeButton(R.string.macrostop, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						macroThread.interrupt();
						if (sio.isPrinting()) {
							SimulatorUtils.showError(act, act.getString(R.string.macrowarn));
						}
					}
				}).show();
			}
		});
	}

	private void waitforEmptyQueue() throws InterruptedException {
		int maxwait = 0;
		// Polls every 500 ms for at most 500 rounds (about 250 seconds) and stops earlier when the
		// queue is empty or the printer is disconnected.
		while (sio.getPrintQueueSize() != 0 && maxwait < 500 && sio.isConnected()) {
			maxwait++;
			Thread.sleep(500);
		}
	}

}
