/*
 * Tests SerialPrinter with no device attached. connect() hands it a PipedInputStream for replies
 * and an OutputStream that records every byte into sent and, while answering is true, writes ok
 * back through the paired PipedOutputStream at each newline. Console text is collected in a
 * StringBuffer through the callback given to the constructor. Results show up only after a while,
 * so await() polls for up to about 5 s.
 */
package de.velnelix.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.velnelix.Model;
import de.velnelix.gcodes.GCodeFactory;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.function.BooleanSupplier;

public class SerialPrinterTest {

	private final StringBuffer console = new StringBuffer();

	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

	private volatile boolean answering = true;

	/** A printer on the other end of the stream that answers each line with ok while answering */
	private SerialPrinter connect(long timeout) throws IOException {
		// The second argument is the wait for an ok in milliseconds; at 100 the console reports
		// "No ok within 100 ms".
		SerialPrinter sio = new SerialPrinter(txt -> console.append(txt).append('\n'), timeout);
		PipedInputStream answers = new PipedInputStream();
		final PipedOutputStream printer = new PipedOutputStream(answers);
		sio.connect(answers, new OutputStream() {
			public void write(int b) throws IOException {
				synchronized (sent) {
					sent.write(b);
				}
				// The reply is written on the same write call that delivers the newline.
				if (b == '\n' && answering) {
					printer.write("ok\n".getBytes());
					printer.flush();
				}
			}
		});
		return sio;
	}

	private String sent() {
		synchronized (sent) {
			return sent.toString();
		}
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
			Thread.sleep(20);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void homeXYPauseStoresAndRestoresPosition() throws Exception {
		SerialPrinter sio = connect(5000);
		sio.setModel(new Model(new ByteArrayInputStream("G1 X10 Y20 Z0.2\nG1 X11\nG1 X12\n".getBytes())));
		sio.setHomeXYPause(true);
		sio.setPauseAtLine(2);
		sio.setPrintMode(true, true);
		await(() -> sio.isPause() && sent().endsWith("G28 X0 Y0\n"));
		assertEquals("G1 X10 Y20 Z0.2\nG1 X11\nG28 X0 Y0\n", sent());
		sio.togglePause();
		await(() -> !sio.isPrinting());
		assertTrue(sent().endsWith("G28 X0 Y0\nG0 X11.0 Y20.0 Z0.2\nG1 X12\n"));
		assertTrue(console.toString().endsWith("Print finished\n"));
	}

	@Test
	public void fullQueueTimeoutAndExtruderSwitch() throws Exception {
		// No ok will ever come, so every line waits out the 100 ms timeout.
		answering = false;
		SerialPrinter sio = connect(100);
		sio.setActiveExtruder(-1);
		sio.setActiveExtruder(-1);
		// Two calls with -1 send T1 and then T0.
		await(() -> sent().equals("T1\nT0\n"));
		assertTrue(console.toString().contains("No ok within 100 ms for: T1"));

		int accepted = 0;
		// With nothing acknowledged, QUEUESIZE + 2 attempts fill the queue; at most QUEUESIZE + 1
		// may be accepted.
		for (int i = 0; i < SerialPrinter.QUEUESIZE + 2; i++)
			if (sio.addToPrintQueue(GCodeFactory.getGCode("M105", 0), false))
				accepted++;
		assertTrue(accepted <= SerialPrinter.QUEUESIZE + 1);
		// With the interrupt flag set, an add that passes true must return false rather than
		// block.
		Thread.currentThread().interrupt();
		assertFalse(sio.addToPrintQueue(GCodeFactory.getGCode("M105", 0), true));
	}
}
