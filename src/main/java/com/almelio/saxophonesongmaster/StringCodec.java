/*
 * Passes an encoded string through unchanged: decode returns exactly the text it is given.
 */
package com.almelio.saxophonesongmaster;

/**
 * The YouTube player key is kept encoded in the code. This build carries no decoder for it: the
 * text is handed on as it is.
 */
public class StringCodec {
	static String decode(String encoded) {
		return encoded;
	}
}
