/*
 * Converts between ints and big-endian byte arrays, treating bytes as unsigned.
 */
package com.dortavan.drivermate.utils;

public class ByteUtil	{
	
	public static byte[] int2Byte(int value) {
		byte[] ret = new byte[4];
		for (int i = 0; i < 4; i++) {
			// Most significant byte first: 0x01020304 gives {1, 2, 3, 4}.
			ret[i] = (byte) ((value >> 8 * (3 - i)) & 0xff);
		}
		return ret;
	}


	public final static long unsignedIntToLong(byte[] b) {

		long l = 0;

		// Masking with 0xff stops sign extension, so four 0xff bytes give 4294967295 rather than
		// -1. Only b[0..3] are read.
		l = b[0] & 0xff;
		l <<= 8;

		l |= b[1] & 0xff;
		l <<= 8;

		l |= b[2] & 0xff;
		l <<= 8;

		l |= b[3] & 0xff;

		return l;

	}
	
	public static final int unsignedShortToInt(byte[] b) {

		int i = 0;
		i = b[0] & 0xFF;
		i = i << 8;
		i |= b[1] & 0xFF;
		return i;
	}

	public static final int unsignedShortToInt(byte b1, byte b2) {

		int i = 0;
		i = b1 & 0xFF;
		i = i << 8;
		i |= b2 & 0xFF;
		return i;
	}


}
