/*
 * Holds seven public string constants that share one dotted prefix, so any code naming these
 * values uses identical text.
 */
package kr.jaltafen.centernew;

public class VncConstants {
	public static final String REL_HOST = "android.androidVNC.HOST";
	public static final String REL_PORT = "android.androidVNC.PORT";
	public static final String CENTERID = "android.androidVNC.CENTERID";
	public static final String CLIENTID = "android.androidVNC.CLIENTID";
	public static final String CONNECTION = "android.androidVNC.CONNECTION";
	public static final String QUALITY = "android.androidVNC.QUALITY";
	public static final String ORIENTATION = "android.androidVNC.ORIENTATION";
}
