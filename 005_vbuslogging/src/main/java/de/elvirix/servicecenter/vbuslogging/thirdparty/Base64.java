package de.elvirix.servicecenter.vbuslogging.thirdparty;

/**
 * Base64 coding as the view uses it, handed to java.util.Base64.
 */
public class Base64 {

	public static byte[] decode(String input) {
		return java.util.Base64.getMimeDecoder().decode(input);
	}

	/**
	 * With lineSep the output is broken into lines of 76 characters, as MIME does.
	 */
	public static String encodeToString(byte[] input, boolean lineSep) {
		return (lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(input);
	}
}
