package de.velnelix.print;

import de.velnelix.Constants;
import de.velnelix.Model;
import de.velnelix.PositionXYZ;
import de.velnelix.gcodes.GCode;
import de.velnelix.gcodes.GCodeFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends G-code to a printer over a serial stream, one command at a time: each command is answered
 * by the printer's "ok". Manual and macro commands wait in the print queue and go before the next
 * line of the model being printed.
 */
public class SerialPrinter implements Runnable {

	public static final int QUEUESIZE = 20;

	/**
	 * Built once and reused for every pause.
	 */
	public static final GCode HOMEXY = GCodeFactory.getGCode("G28 X0 Y0", -1);

	private final ConsoleIf cons;

	/** How long the sender waits for the printer's ok, in ms */
	private final long timeout;

	/**
	 * Bounded at 20. A non-waiting offer on a full queue drops the command.
	 */
	private final BlockingQueue<GCode> printQueue = new ArrayBlockingQueue<GCode>(QUEUESIZE);

	/**
	 * Cleared before each send, so a late ok cannot release the next command.
	 */
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

	/**
	 * null means disconnected. Either thread sets it on failure, which ends the sender loop.
	 */
	private volatile OutputStream out = null;

	private volatile boolean printing = false, pause = false, homeXYPause = false;

	private volatile Model model = null;

	/**
	 * printIdx, pauseAtLine and recoverPoint are changed under this object's lock.
	 */
	private int printIdx = 0;

	/**
	 * -1 means no pause line is set.
	 */
	private int pauseAtLine = -1;

	private int activeExtruder = 0;

	private final PositionXYZ pos = new PositionXYZ(0, 0, 0);

	private PositionXYZ recoverPoint = null;

	public SerialPrinter(ConsoleIf cons, long timeout) {
		this.cons = cons;
		this.timeout = timeout;
	}

	/**
	 * Starts reading the printer's answers and sending to it.
	 */
	public void connect(final InputStream in, OutputStream out) {
		// out is set before the threads start, so the sender's loop sees the printer as connected.
		this.out = out;
		Thread reader = new Thread(new Runnable() {
			public void run() {
				readAnswers(in);
			}
		}, "PrinterReader");
		// Daemon threads do not keep the process alive.
		reader.setDaemon(true);
		reader.start();
		Thread sender = new Thread(this, "PrinterSender");
		sender.setDaemon(true);
		sender.start();
	}

	public boolean isConnected() {
		return out != null;
	}

	/**
	 * With wait, blocks until the queue has room and returns false when interrupted; without, never
	 * blocks and returns false when the queue is full.
	 */
	public boolean addToPrintQueue(GCode gc, boolean wait) {
		if (!isConnected()) {
			cons.appendText("Not connected, command not sent: " + gc);
			return false;
		}
		if (!wait)
			return printQueue.offer(gc);
		try {
			while (isConnected()) {
				// The 500 ms retry lets a lost connection end the wait.
				if (printQueue.offer(gc, 500, TimeUnit.MILLISECONDS))
					return true;
			}
		} catch (InterruptedException e) {
		}
		return false;
	}

	public int getPrintQueueSize() {
		return printQueue.size();
	}

	public void setModel(Model m) {
		model = m;
	}

	public Model getModel() {
		return model;
	}

	/**
	 * Starts or stops printing the model; fromStart sets the next line to the model's first. Stopping
	 * drops a pause line set before.
	 */
	public synchronized void setPrintMode(boolean print, boolean fromStart) {
		if (fromStart)
			printIdx = 0;
		// Without a model nothing prints.
		printing = print && model != null;
		pause = false;
		if (!printing)
			pauseAtLine = -1;
		cons.appendText(printing ? "Start printing" : "Stop printing");
	}

	public boolean isPrinting() {
		return printing;
	}

	public synchronized void setPauseAtLine(int idx) {
		pauseAtLine = idx;
	}

	public boolean isPause() {
		return pause;
	}

	/**
	 * Entering a pause with home XY on stores a recovery point and homes X and Y; leaving a pause
	 * moves back to a stored recovery point before the next model line.
	 */
	public synchronized void togglePause() {
		pause = !pause;
		// A pause without home XY leaves any stored recovery point unchanged.
		if (pause && homeXYPause) {
			setRecoverPoint();
			// On a full queue the home move is dropped, but the recovery point is still stored.
			printQueue.offer(HOMEXY);
		} else if (!pause && recoverPoint != null) {
			// Queued commands go before model lines, so this move runs first, e.g. "G0 X10.0 Y20.0
			// Z0.3".
			printQueue.offer(GCodeFactory.getGCode("G0 X" + recoverPoint.x + " Y" + recoverPoint.y + " Z"
					+ recoverPoint.z, -1));
			recoverPoint = null;
		}
		cons.appendText(pause ? "Pause" : "Continue");
	}

	public boolean isHomeXYPause() {
		return homeXYPause;
	}

	public void setHomeXYPause(boolean on) {
		homeXYPause = on;
	}

	public synchronized void setRecoverPoint() {
		recoverPoint = new PositionXYZ(pos.x, pos.y, pos.z);
	}

	/**
	 * n >= 0 selects extruder n, -1 switches between the first two.
	 */
	public void setActiveExtruder(int n) {
		// -1 turns 0 into 1 and any other extruder into 0, e.g. 2 becomes 0.
		activeExtruder = n >= 0 ? n : (activeExtruder == 0 ? 1 : 0);
		// On a full queue the T command is dropped, although activeExtruder has already changed.
		addToPrintQueue(GCodeFactory.getGCode("T" + activeExtruder, -1), false);
	}

	/**
	 * The sender: queued commands first, then the model's next line while printing.
	 */
	public void run() {
		try {
			while (isConnected()) {
				GCode gc = printQueue.poll();
				if (gc == null)
					gc = nextPrintLine();
				if (gc == null)
					gc = printQueue.poll(100, TimeUnit.MILLISECONDS);
				if (gc != null)
					send(gc);
			}
		} catch (InterruptedException e) {
		} catch (IOException e) {
			cons.appendText("Send failed: " + e.getMessage());
			// Clearing out stops this loop and makes isConnected false.
			out = null;
		}
	}

	private synchronized GCode nextPrintLine() {
		if (!printing || pause)
			return null;
		// Checked before the line is taken, so the pause happens before line pauseAtLine. The
		// pause fires once.
		if (printIdx == pauseAtLine) {
			pauseAtLine = -1;
			togglePause();
			return null;
		}
		if (printIdx >= model.size()) {
			printing = false;
			cons.appendText("Print finished");
			return null;
		}
		return model.getLine(printIdx++);
	}

	private void send(GCode gc) throws IOException, InterruptedException {
		OutputStream o = out;
		if (o == null)
			return;
		// Only an ok that arrives for this command counts.
		answers.clear();
		// The stored bytes go out unchanged; the newline ends the command.
		o.write(gc.getCodeline().getBytes());
		o.write('\n');
		o.flush();
		// The position is updated on send, not on ok. Only G0 and G1 move it, and unset axes keep
		// their value.
		if (gc.getGcode() == Constants.GCDEF.G0 || gc.getGcode() == Constants.GCDEF.G1) {
			synchronized (this) {
				pos.updatePos(gc.isInitialized(GCode.X) ? gc.getX() : pos.x,
						gc.isInitialized(GCode.Y) ? gc.getY() : pos.y, gc.isInitialized(GCode.Z) ? gc.getZ() : pos.z);
			}
		}
		// Without an ok, a warning is shown and the next command is sent anyway.
		if (answers.poll(timeout, TimeUnit.MILLISECONDS) == null)
			cons.appendText("No ok within " + timeout + " ms for: " + gc);
	}

	/**
	 * Shows the printer's answers on the console; an "ok" releases the sender.
	 */
	private void readAnswers(InputStream in) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
			String line;
			while ((line = reader.readLine()) != null) {
				// Any line starting with "ok", such as "ok T:200", releases the sender; other
				// lines are only shown.
				if (line.startsWith("ok"))
					answers.offer(line);
				else
					cons.appendText(line);
			}
		} catch (IOException e) {
			cons.appendText("Connection lost: " + e.getMessage());
		}
		// End of stream or an error marks the printer disconnected, which also stops the sender.
		out = null;
	}
}
