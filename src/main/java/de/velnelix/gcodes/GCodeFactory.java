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
		String[] words = (comment == -1 ? text : text.substring(0, comment)).trim().toUpperCase()
				.split("\\s+");
		GCode gc = new GCodeMemSave(text, getGCDEF(words[0]));
		for (int i = 1; i < words.length; i++) {
			if (words[i].length() < 2)
				continue;
			float value = Constants.parseFloat(words[i].substring(1), 0);
			switch (words[i].charAt(0)) {
			case 'E':
				gc.setInitialized(GCode.E, value);
				break;
			case 'F':
				gc.setInitialized(GCode.F, value);
				break;
			case 'X':
				gc.setInitialized(GCode.X, value);
				break;
			case 'Y':
				gc.setInitialized(GCode.Y, value);
				break;
			case 'Z':
				gc.setInitialized(GCode.Z, value);
				break;
			}
		}
		return gc;
	}

	private static Constants.GCDEF getGCDEF(String word) {
		if (!word.matches("[GMT][0-9]+"))
			return Constants.GCDEF.UNKNOWN;
		try {
			return Constants.GCDEF.valueOf(word.charAt(0) + String.valueOf(Integer.parseInt(word.substring(1))));
		} catch (IllegalArgumentException e) {
			return Constants.GCDEF.UNKNOWN;
		}
	}
}
