/*
 * Plain JUnit checks of text parsing in the print package, with no Android runtime. They cover
 * Grbl banner detection and version extraction, machine and work positions read from Grbl status
 * reports through a ReceiveBuffer, G-code line parsing through GCodeFactory, and Model's split of
 * a G-code stream into layers.
 */
package de.velnelix.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.velnelix.Constants;
import de.velnelix.Model;
import de.velnelix.gcodes.GCode;
import de.velnelix.gcodes.GCodeFactory;

import org.junit.Test;

import java.io.ByteArrayInputStream;

public class CNCUtilsTest {

	@Test
	public void readsGrblVersionAndStatusPositions() {
		assertTrue(CNCUtils.isGrbl("Grbl 1.1g [$ for help]"));
		// The version is found after "Grbl " even with text in front of it, and a leading v is
		// dropped; a banner that is not Grbl gives the literal "unkown".
		assertEquals("1.1g", CNCUtils.getGrblVersion("blah#Grbl 1.1g [$ for help]"));
		assertEquals("0.7", CNCUtils.getGrblVersion("Grbl v0.7\ntest"));
		assertFalse(CNCUtils.isGrbl(" Marlin 1.1"));
		assertEquals("unkown", CNCUtils.getGrblVersion(" Marlin 1.1"));

		CNCUtils.GRBLStatus g = new CNCUtils.GRBLStatus();
		ReceiveBuffer rb = new ReceiveBuffer(100);
		rb.put("<Idle,MPos:5.529,0.560,7.000,WPos:1.529,-5.440,-0.000|Bf:15,127|FS:0,0|Ov:100,100,100>".getBytes());
		// The same GRBLStatus is reused below, so later reports update these fields.
		g.setStatusString(rb);
		assertPos(5.529f, 0.56f, 7f, g.mpos.x, g.mpos.y, g.mpos.z);
		assertPos(1.529f, -5.44f, 0f, g.wpos.x, g.wpos.y, g.wpos.z);

		// A shorter status after a longer one keeps nothing of the longer one: without WPos, wpos
		// stays as it was.
		rb.put("<Run,MPos:1.000,2.000,3.000,>".getBytes());
		g.setStatusString(rb);
		assertEquals("<Run,MPos:1.000,2.000,3.000,>", g.statusstring.toString());
		assertPos(1f, 2f, 3f, g.mpos.x, g.mpos.y, g.mpos.z);
		assertPos(1.529f, -5.44f, 0f, g.wpos.x, g.wpos.y, g.wpos.z);
		// Fewer than three separators after the label: the position is left unchanged.
		rb.put("<Idle,MPos:9,9>".getBytes());
		g.setStatusString(rb);
		assertPos(1f, 2f, 3f, g.mpos.x, g.mpos.y, g.mpos.z);
	}

	private static void assertPos(float x, float y, float z, float ax, float ay, float az) {
		// Float parsing of text such as "5.529" is only close, hence the 1e-4 tolerance.
		assertEquals(x, ax, 1e-4);
		assertEquals(y, ay, 1e-4);
		assertEquals(z, az, 1e-4);
	}

	@Test
	public void parsesGCodeLines() {
		// Lower-case letters parse. The values stop at the semicolon, while getCodeline keeps the
		// comment and drops only the newline.
		GCode g = GCodeFactory.getGCode("g1 x10.5 Y-2 E0.3 F1200 ; move\n", 3);
		assertEquals(Constants.GCDEF.G1, g.getGcode());
		assertEquals("g1 x10.5 Y-2 E0.3 F1200 ; move", g.getCodeline().toString());
		assertEquals(10.5f, g.getX(), 0);
		assertEquals(-2f, g.getY(), 0);
		assertEquals(0.3f, g.getE(), 1e-6);
		assertEquals(1200f, g.getF(), 0);
		assertTrue(g.isInitialized(GCode.X));
		assertFalse(g.isInitialized(GCode.Z));
		assertEquals(Constants.GCDEF.M104, GCodeFactory.getGCode("M104 S200", 0).getGcode());
		assertEquals(Constants.GCDEF.T1, GCodeFactory.getGCode("T1", 0).getGcode());
		// "G00" maps to G0, while G38.2 has no entry and yields UNKNOWN.
		assertEquals(Constants.GCDEF.G0, GCodeFactory.getGCode("G00 Z1", 0).getGcode());
		assertEquals(Constants.GCDEF.UNKNOWN, GCodeFactory.getGCode("G38.2 Z-5", 0).getGcode());
		assertEquals(Constants.GCDEF.UNKNOWN, CNCUtils.GRBLSTATUS.getGcode());
		assertEquals(Constants.GCDEF.UNKNOWN, CNCUtils.GRBLHOME.getGcode());
		// Real-time commands stay single bytes.
		assertEquals(1, CNCUtils.GRBLJOGCANCEL.getCodeline().getBytes().length);
		assertEquals((byte) 0x85, CNCUtils.GRBLJOGCANCEL.getCodeline().getBytes()[0]);
		assertEquals(0x93, CNCUtils.Overrides.FEED_INCREASE_1.getCmd().charAt(0));
	}

	@Test
	public void splitsModelIntoLayersWhereZRises() throws Exception {
		Model m = new Model(new ByteArrayInputStream(
				"; start\nG28\n\nG1 Z0.2\nG1 X1\nG1 Z0.4 ; next\nG1 Z0.3\nG1 X2\nG1 Z0.6\n".getBytes()));
		// The blank line and the comment-only line are dropped, leaving 7 lines.
		assertEquals(7, m.size());
		// Layers start at indices 0, 1 (Z up to 0.2), 3 (0.4) and 6 (0.6); Z dropping to 0.3 at
		// index 4 starts no new layer.
		assertEquals(0, m.getLayer(0).lowidx);
		assertEquals(1, m.getLayer(1).lowidx);
		assertEquals(3, m.getLayer(2).lowidx);
		assertEquals(6, m.getLayer(3).lowidx);
		assertEquals("G1 Z0.4 ; next", m.getLine(3).toString());
	}
}
