package com.talvirex.tcclient;

/**
 * @class TC_System 
 * <p> For System level operations/data/settings.
 */

public class TC_System {

	static {
		// The native half: target/native/libtcclient.so, found through -Djava.library.path.
		System.loadLibrary("tcclient");
	}
	
	public native static void initEnv();
	public native static void finiEnv();
	
	public native static String getOptValue(String args[], String parapre, String defval);
	public native static boolean setLocale(String elang);
	
	public final static int LOG_OTHER = 0;
	public final static int LOG_ERROR = 1;
	public final static int LOG_INFO = 2;
	public final static int LOG_DEBUG = 3;
	
	public native static void setLogMsgBackend(String addr, int port, int ltogo,
			String logpath);
	public native static void stopLogMsgBackend();
	public native static void LOG(int lvfmt, String sdata);
	
	public static void startEvent() {
		// The no-argument form always passes true for isPulse.
		startEvent(true);
	}
	
	public native static void startEvent(boolean isPulse);
	public native static void	waitEvent();
	public native static void	stopEvent();
	
	/**
	 * Get ASCII code of input string
	 * @param istr - Input String
	 * @return Ascii code table
	 */
	public native static byte[] getAscBytes(String istr);
	
	/**
	 * Get UNICODE table of input string
	 * @param istr - Input String
	 * @return Unicode table
	 */
	public native static byte[] getUnicodeBytes(String istr);
	
	/**
	 * Get UTF8-BYTES of inputstring
	 * @param istr - Input String
	 * @return UTF8 table
	 */
	public native static byte[] getUtf8Bytes(String istr);
	
	/**
	 * The native form takes raw recordset handles. The public overload below builds that array.
	 */
	private native static String	convErsToJson(long ersary[]);
	
	public static String convErsToJson(ENORecordset ersary[]) {
		// A null or empty array returns null without a native call.
		if (ersary != null && ersary.length > 0) {
			long hersary[] = new long[ersary.length];
			for (int i = 0; i < ersary.length; i++) {
				// A null recordset is passed as a 0 handle so positions match the input. For
				// example, {r0, null} becomes {r0's handle, 0}.
				if (ersary[i] != null) {
					hersary[i] = ersary[i].NativeRecordset();
				} else {
					hersary[i] = 0;
				}
			}
			return convErsToJson(hersary);
		}
		return null;
	}
}
