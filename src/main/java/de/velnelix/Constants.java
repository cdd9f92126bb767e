package de.velnelix;

/**
 * Shared definitions: the G-codes the project sends or reads, and number parsing helpers.
 */
public class Constants {

	/**
	 * G-codes by id. G codes keep their number, M codes are 1000 + number, T codes 2000 + number.
	 */
	public static enum GCDEF {
		/**
		 * M and T ids are offset so that G1, M1 and T1 cannot share an id.
		 */
		G0(0), G1(1), G10(10), G21(21), G28(28), G53(53), G90(90), G91(91), G92(92),
		M82(1082), M84(1084), M104(1104), M105(1105), M106(1106), M107(1107), M109(1109),
		M140(1140), M190(1190),
		T0(2000), T1(2001),
		UNKNOWN(-1);

		private final short id;

		GCDEF(int id) {
			// The cast keeps every id as given: the largest, T1 at 2001, fits a short.
			this.id = (short) id;
		}

		public short getId() {
			return id;
		}

		/**
		 * Throws IllegalArgumentException for an id that no constant has.
		 */
		public static GCDEF getGCDEF(short id) {
			for (GCDEF def : values()) {
				if (def.id == id)
					return def;
			}
			// Callers reading stored ids must catch this or check ids first; UNKNOWN is not
			// returned here.
			throw new IllegalArgumentException("Unknown GCDEF id:" + id);
		}
	}

	/**
	 * Text that is no number gives def. Adding 0 turns "-0.000" into 0.
	 */
	public static float parseFloat(CharSequence txt, float def) {
		try {
			// Surrounding spaces are allowed, so " 12.5 " gives 12.5. A null txt throws, because
			// only NumberFormatException is caught.
			return Float.parseFloat(txt.toString().trim()) + 0f;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Dual extruder offset as "X,Y" in mm, e.g. "18.5,0". Null when the text is no valid offset.
	 */
	public static PositionXYZ parseOffset(String txt) {
		// A trailing comma yields one part, because split drops trailing empty strings, so "18.5,"
		// is rejected.
		String[] parts = txt.split(",");
		if (parts.length != 2)
			return null;
		float x = parseFloat(parts[0], Float.NaN);
		float y = parseFloat(parts[1], Float.NaN);
		if (Float.isNaN(x) || Float.isNaN(y))
			return null;
		return new PositionXYZ(x, y, 0);
	}
}
