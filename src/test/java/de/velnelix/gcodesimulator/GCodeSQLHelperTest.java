/*
 * Tests GCodeSQLHelper under Robolectric with the application context, opening it before each test
 * and closing it after. The first test stores four parsed lines in one transaction, reads them
 * back by index and checks text, code and axis values, then adds rows through createGCode and raw
 * ContentValues and empties the store. The second test checks that a taken index is refused and
 * that an unknown code id reads back as UNKNOWN.
 */
package de.velnelix.gcodesimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.robolectric.RuntimeEnvironment;

import de.velnelix.Constants;
import de.velnelix.gcodes.GCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GCodeSQLHelperTest {

	private GCodeSQLHelper db;

	@Before
	public void open() {
		db = new GCodeSQLHelper(RuntimeEnvironment.getApplication());
		db.open();
	}

	@After
	public void close() {
		db.close();
	}

	@Test
	public void storesAndReadsBackLines() {
		String[] lines = { "G28", "G1 X10 Y20 E1.5 F1200", "M104 S200", "G0 Z0.3" };
		db.startTrans();
		for (int i = 0; i < lines.length; i++)
			assertTrue(db.insertGCode(new GCodeDB(lines[i], i), i) != -1);
		db.stopTrans();
		assertEquals(lines.length, db.getsize());

		GCode g = db.getGCode(1);
		assertEquals("G1 X10 Y20 E1.5 F1200", g.getCodeline().toString());
		assertEquals(Constants.GCDEF.G1, g.getGcode());
		assertEquals(10f, g.getX(), 0);
		assertEquals(20f, g.getY(), 0);
		assertEquals(1.5f, g.getE(), 0);
		assertEquals(1200f, g.getF(), 0);
		// 0.3 has no exact float, so a tolerance is used; 10, 20, 1.5 and 1200 are exact.
		assertEquals(0.3f, db.getGCode(3).getZ(), 1e-6);
		assertEquals(Constants.GCDEF.M104, db.getGCode(2).getGcode());
		// An index with no row gives null.
		assertNull(db.getGCode(99));

		GCode created = db.createGCode(new GCodeDB("G1 X5", 42));
		assertEquals("G1 X5", created.getCodeline().toString());
		assertEquals(5f, created.getX(), 0);
		// a line number that an earlier row holds still gives back the new row
		assertEquals("M84", db.createGCode(new GCodeDB("M84", 1)).getCodeline().toString());

		ContentValues v = db.getContentValues();
		v.put(GCodeSQLHelper.COL_IDX, 100);
		// The line text goes in as a byte blob, like GCodeDB.getData.
		v.put(GCodeSQLHelper.COL_GCODELINE, "M84".getBytes());
		v.put(GCodeSQLHelper.COL_GCDEF, Constants.GCDEF.M84.getId());
		db.insertContent();
		assertEquals(Constants.GCDEF.M84, db.getGCode(100).getGcode());
		// 4 inserted lines, 2 createGCode rows and 1 raw row give 7.
		assertEquals(7, db.getsize());

		db.clear();
		assertEquals(0, db.getsize());
	}

	@Test
	public void duplicateIndexAndUnknownCodeId() {
		assertTrue(db.insertGCode(new GCodeDB("G28", 0), 7) != -1);
		// Index 7 is taken, so the insert gives -1 and the first row stays.
		assertEquals(-1, db.insertGCode(new GCodeDB("G1 X1", 1), 7));
		assertEquals("G28", db.getGCode(7).getCodeline().toString());

		ContentValues v = db.getContentValues();
		v.put(GCodeSQLHelper.COL_IDX, 8);
		v.put(GCodeSQLHelper.COL_GCODELINE, "G99".getBytes());
		// No GCDEF constant has the id 4711; the test expects reading it back to give UNKNOWN, not
		// an exception.
		v.put(GCodeSQLHelper.COL_GCDEF, 4711);
		db.insertContent();
		assertEquals(Constants.GCDEF.UNKNOWN, db.getGCode(8).getGcode());
	}
}
