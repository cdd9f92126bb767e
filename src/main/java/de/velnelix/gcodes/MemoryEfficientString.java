package de.velnelix.gcodes;

import java.util.Arrays;

/**
 * A CharSequence over a byte[], one byte a char (ISO-8859-1), so that a char such as 0x85 stays a
 * single byte when sent.
 */
public class MemoryEfficientString implements CharSequence {

	private byte[] data;

	private int length;

	public MemoryEfficientString(byte[] data) {
		// data is used as given, not copied, and its whole length counts.
		this.data = data;
		this.length = data.length;
	}

	public MemoryEfficientString(CharSequence txt) {
		this(new byte[txt.length()]);
		for (int i = 0; i < length; i++)
			data[i] = (byte) txt.charAt(i);
	}

	/**
	 * Replaces the content with the first len bytes of src.
	 */
	public void setBytes(byte[] src, int len) {
		// The array only grows. A shorter len keeps the old array, and bytes past length are
		// ignored.
		if (len > data.length)
			data = new byte[len];
		System.arraycopy(src, 0, data, 0, len);
		length = len;
	}

	public byte[] getBytes() {
		// Returns a copy of exactly length bytes, so callers cannot change the content.
		return Arrays.copyOf(data, length);
	}

	public int length() {
		return length;
	}

	public char charAt(int index) {
		// The mask undoes sign extension: byte -123 gives char 0x85, not a negative value.
		return (char) (data[index] & 0xFF);
	}

	public CharSequence subSequence(int start, int end) {
		return new MemoryEfficientString(Arrays.copyOfRange(data, start, end));
	}

	public int indexOf(char c, int from) {
		for (int i = from; i < length; i++) {
			if (charAt(i) == c)
				return i;
		}
		return -1;
	}

	public int indexOf(char[] str, int from) {
		// Stopping at length - str.length keeps i + j below length. An empty str returns from.
		for (int i = from; i <= length - str.length; i++) {
			int j = 0;
			while (j < str.length && charAt(i + j) == str[j])
				j++;
			if (j == str.length)
				return i;
		}
		return -1;
	}

	public String toString() {
		char[] chars = new char[length];
		for (int i = 0; i < length; i++)
			chars[i] = charAt(i);
		return new String(chars);
	}
}
