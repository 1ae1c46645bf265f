package com.prironex.vcds_mobile;

// Arrays.copyOfRange for byte arrays
public class C_ArraysCompat {
	// [Function]: bytes from..to-1 of src, zero-padded where to runs past its end
	public static byte[] copyOfRange(byte[] src, int from, int to) {
		byte[] dest = new byte[to - from];
		System.arraycopy(src, from, dest, 0, Math.min(src.length - from, dest.length));
		return dest;
	}
}
