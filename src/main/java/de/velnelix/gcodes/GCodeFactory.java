package de.velnelix.gcodes;

import de.velnelix.Constants;

public class GCodeFactory {

	/**
	 * Parses one line. Its code is the first word (G0, M104, T1 ...); anything else, such as "?",
	 * "$H" or 0x85, is UNKNOWN. Text after ';' is a comment. lineindex is the line's place in its
	 * file (-1 or 0 for commands outside a file); the memory-saving GCode does not keep it.
	 */
	public static GCode getGCode(String line, int lineindex) {
		// Only line ends are cut: a single control char such as 0x18 is the command itself.
		String text = line.replaceAll("[\r\n]+$", "");
		int comment = text.indexOf(';');
		// Uppercasing lets "g1 x10" parse as G1. An empty or comment-only line gives one empty
		// word and so UNKNOWN.
		String[] words = (comment == -1 ? text : text.substring(0, comment)).trim().toUpperCase()
				.split("\\s+");
		// The kept text still holds its comment and original case.
		GCode gc = new GCodeMemSave(text, getGCDEF(words[0]));
		for (int i = 1; i < words.length; i++) {
			// The masks E 1, F 2, X 4, Y 8, Z 16 follow the letters' order in "EFXYZ".
			int axis = words[i].length() < 2 ? -1 : "EFXYZ".indexOf(words[i].charAt(0));
			if (axis != -1)
				gc.setInitialized((short) (1 << axis), Constants.parseFloat(words[i].substring(1), 0));
		}
		return gc;
	}

	private static Constants.GCDEF getGCDEF(String word) {
		if (!word.matches("[GMT][0-9]+"))
			return Constants.GCDEF.UNKNOWN;
		try {
			// parseInt drops leading zeros, so G01 becomes G1. A number beyond int range throws
			// NumberFormatException, an IllegalArgumentException, and gives UNKNOWN.
			return Constants.GCDEF.valueOf(word.charAt(0) + String.valueOf(Integer.parseInt(word.substring(1))));
		} catch (IllegalArgumentException e) {
			return Constants.GCDEF.UNKNOWN;
		}
	}
}
