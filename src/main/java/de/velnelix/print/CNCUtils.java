package de.velnelix.print;

import de.velnelix.Constants;
import de.velnelix.PositionXYZ;
import de.velnelix.gcodes.GCode;
import de.velnelix.gcodes.GCodeFactory;
import de.velnelix.gcodes.MemoryEfficientString;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class to handle Grbl specific stuff (capabilities)
 */
public class CNCUtils {

	
	public static final String GRBLZERO_Z0_MACHINECOORDS = "G53 G0 Z0"; //TODO this implies Z<0 in machine cs
	
	/**
	 * The v is optional and only one digit is allowed on each side of the dot, so "Grbl v0.7"
	 * yields "0.7" and "Grbl 1.1g [$ for help]" yields "1.1g".
	 */
	public static final String GRBL_VER_REGEX = ".*Grbl v*([0-9]\\.[0-9][a-zA-Z]*).*";
	public static final Pattern GRBL_VER_PATTERN = Pattern.compile(GRBL_VER_REGEX);
	
	/**
	 * Simple check if CNC controller supports Grbl
	 */
	public static boolean isGrbl(String dataStr) {
		// Case-sensitive substring test, so the banner may appear anywhere in the received text.
		return dataStr.contains("Grbl");
	}
	
	/**
	 * Try to parse Grbl version type is arbitrary, e.g. "Grbl 0.9g"
	 * Return value string is 0.9j => Might make sense to use double, but that breaks compatibility for 0.9a e.g.
	 */
	public static String getGrblVersion(String dataStr) {
		Matcher m = GRBL_VER_PATTERN.matcher(dataStr);
		// Returned unchanged when the pattern finds no version, as for the Marlin banner in main.
		String grblversion = "unkown";
		if (m.find()) {
			grblversion = m.group(1); 
		}
		return grblversion;
	}

	public static final GCode GRBLSTATUS = GCodeFactory.getGCode("?",-1); //Delivers statusstring without executing next command
	public static final GCode GRBLHOME = GCodeFactory.getGCode("$H",-1);
	/**
	 * G10 L20 P0 sets the active work coordinate system so that the current position reads as the
	 * given values.
	 */
	public static final GCode GRBLZEROALL = GCodeFactory.getGCode("G10 L20 P0 X0Y0Z0",-1);
	public static final GCode GRBLZEROX = GCodeFactory.getGCode("G10 L20 P0 X0",-1);
	public static final GCode GRBLZEROY = GCodeFactory.getGCode("G10 L20 P0 Y0",-1);
	public static final GCode GRBLZEROZ = GCodeFactory.getGCode("G10 L20 P0 Z0",-1);
	
	/**
	 * Sending ascii 133 to grbl will cancel a running jog
	 */
	public static final GCode GRBLJOGCANCEL = GCodeFactory.getGCode(""+(char)0X85,-1);
	
	
	/**
	 * Store status string during runtime, updates are done one level higher
	 * 
	 * Example Grbl 1.1 Status: 
	 * <Idle,MPos:5.529,0.560,7.000,WPos:1.529,-5.440,-0.000|Bf:15,127|FS:0,0|Ov:100,100,100>
	 * Run, Hold, Jog, Alarm, Door, Check, Home, Sleep
	 *
	 */
	public static class GRBLStatus {
		/**
		 * Fixed 100-byte backing store; the ReceiveBuffer in main is sized to match.
		 */
		public MemoryEfficientString statusstring = new MemoryEfficientString(new byte[100]);
		/** Not final, because Grbl doesn't have enums, and being checked whatever grbl sends **/
		public String status = "idle";		
		public PositionXYZ mpos = new PositionXYZ(0,0,0);

		public PositionXYZ wpos = new PositionXYZ(0,0,0);
		public PositionXYZ wco = new PositionXYZ(0,0,0);

		public int feedov = 100;
		public int rapidov = 100;
		public int spindleov = 100;
		
		//Example <Idle,MPos:2.533,0.514,-0.002,WPos:-7.467,-5.486,-0.002|Bf:14,124|FS:0,0>
		public void setStatusString(ReceiveBuffer rb) {
			// The raw bytes must be copied before parsing, because both positions are searched in
			// statusstring.
			rb.copyInto(statusstring);//copy raw bytes
			parseStatus();
		}
		
		public void parseStatus() {
			updatePosition("MPos:", ',');
			updatePosition("WPos:", ',');
		}
		
		public PositionXYZ updatePosition(String cmd,char sep) {
			int start = statusstring.indexOf(cmd.toCharArray(), 0);
			if (start == -1)
				return null;
			
			// The first separator after the label ends X, so three separators must follow the
			// label; if fewer are found, null is returned and the position is left unchanged.
			int posstart = statusstring.indexOf(sep,start+1);
			if (posstart == -1)
				return null;
			int posstart2 = statusstring.indexOf(sep,posstart+1);
			if (posstart2 == -1)
				return null;
			int posstart3 = statusstring.indexOf(sep,posstart2+1);
			if (posstart3 == -1)
				return null;
			
			// For "MPos:5.529,0.560,7.000," X is the text between the label's end and the first
			// comma, giving x=5.529, y=0.560, z=7.000; unparsable text falls back to 0. Each label updates its
			// own field: MPos: mpos, WPos: wpos.
			float x = Constants.parseFloat(statusstring.subSequence(start+cmd.length(), posstart), 0);
			float y = Constants.parseFloat(statusstring.subSequence(posstart+1, posstart2), 0);
			float z = Constants.parseFloat(statusstring.subSequence(posstart2+1, posstart3), 0);
			PositionXYZ pos = cmd.startsWith("W") ? wpos : mpos;
			pos.updatePos(x, y, z);
			System.out.println(cmd + pos);
			
			return null;
		}
		
		
	}
	
	public static void main(String[] args) {
		String tests[] = new String[]{"Grbl v0.7\ntest","Grbl 0.9d [$ for help]","Grbl 0.8 [$ for help]","Grbl 1.1g [$ for help]","blahblahdsfs#Grbl 1.1g [$ for help]dsfsfsd"," Marlin 1.1"};
		for (int i=0;i<tests.length;i++) {
			System.out.print("IsCNC:"+isGrbl(tests[i])+"  ");
			String grblver = getGrblVersion(tests[i]);
			System.out.println("Version:"+grblver);
		}
		
		GRBLStatus g = new GRBLStatus();
	    ReceiveBuffer rb = new ReceiveBuffer(100);
	    rb.put("<Idle,MPos:5.529,0.560,7.000,WPos:1.529,-5.440,-0.000|Bf:15,127|FS:0,0|Ov:100,100,100>".getBytes());
	    g.setStatusString(rb);
	}
	
	
	/** 
	 * Overrides for GRBL 1.1
	 * TODO: Only use when above specific grbl version
	 */
	public static enum Overrides {
		FEED_SETTO_100 (0x90),
		FEED_INCREASE_10 (0x91),
		FEED_DECREASE_10 (0x92),
		FEED_INCREASE_1 (0x93),
		FEED_DECREASE_1 (0x94),
		
		RAPID_SETTO_100 (0x95),
		RAPID_SETTO_50 (0x96),
		RAPID_SETTO_25 (0x97),
		
		SPINDLE_SETTO_100 (0x99),
		SPINDLE_INCREASE_10 (0x9A),
		SPINDLE_DECREASE_10 (0x9B),
		SPINDLE_INCREASE_1 (0x9C),
		SPINDLE_DECREASE_1 (0x9D);
		
		private byte cmd;
		
		Overrides(int code) {
			// The narrowing cast stores codes above 0x7F as negative bytes, e.g. 0x90 becomes
			// -112.
			cmd = (byte) code;
		}
		
		public String getCmd() {
			// mask to keep the unsigned code (0x90..0x9D) instead of a sign-extended char
			return ""+(char)(cmd & 0xFF);
		}
		
		
	}
	
}
