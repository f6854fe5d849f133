package com.talvirex.tcclient;

/**
 * @Class Name: TC_Subscribe 
 * <p> For client pub-sub mechanism.
 */

public class TC_Subscribe extends TC_Client {
	
	public TC_Subscribe() {
		// Defaults to mode 1, the same as TC_Request.
		m_pNativeCln = init(1);
	}
	
	public TC_Subscribe(int nativeMode) {
		m_pNativeCln = init(nativeMode);
	}
	
	public int connect(String server, String user, String password) {
		return connect(m_pNativeCln, server, user, password);
	}
	
	/**
	 * Publish a message to the network
	 * @param subject - The identifier of message
	 * @param fmtdata - Message data
	 * @return The result of publishing operation
	 */
	public int publishMsg(short subject, byte fmtdata[]) {
		return publishMsg(m_pNativeCln, subject, fmtdata);
	}
	
	/**
	 * Publish a message to the network
	 * @param subject - The identifier of message
	 * @param fmtdata - Message data
	 * @return The result of publishing operation
	 */
	public int publishMsg(short subject, String fmtdata) {
		return publishMsg(m_pNativeCln, subject, fmtdata);
	}
	
	/**
	 * Publish a message to the network
	 * @param hproPkg - Function result package
	 * @return The result of publishing operation
	 */
	public int publishMsg(ProPackage hproPkg) {
		// A null package returns 0 without reaching the native side.
		if (hproPkg != null) {
			return publishMsg(m_pNativeCln, hproPkg.NativeProPackage());
		}
		return 0;
	}
	
	//Package the message data
	public ProPackage makePublish(short servid, short funcid, short fmttype, byte fmtdata[]) {
		// Shorthand form: compression 0, encrypt 0 and a null session id. A zero native handle
		// yields null, and any other handle is wrapped with true, as in TC_Request.makeRequest.
		long hpktret = makePublish(m_pNativeCln, servid, funcid, fmttype, 
				fmtdata, ProPackage.Compress_None, ProPackage.Encrypt_None, null);
		if (hpktret != 0) {
			return new ProPackage(hpktret, true);
		} else {
			return null;
		}
	}
	
	//Package the message data
	public ProPackage makePublish(short servid, short funcid, short fmttype, byte fmtdata[], byte fmtcompr, 
			byte encrypt, String sessionid) {
		long hpktret = makePublish(m_pNativeCln, servid, funcid, fmttype, 
				fmtdata, fmtcompr, encrypt, sessionid);
		if (hpktret != 0) {
			return new ProPackage(hpktret, true);
		} else {
			return null;
		}
	}
	
	//Package the message data
	public ProPackage makePublish(short servid, short funcid, short fmttype, String fmtData) {
		// String payload with the same defaults and the same null-on-zero-handle rule as the
		// byte[] shorthand.
		long hpktret = makePublish(m_pNativeCln, servid, funcid, fmttype,
				fmtData, ProPackage.Compress_None, ProPackage.Encrypt_None, null);
		if (hpktret != 0) {
			return new ProPackage(hpktret, true);
		} else {
			return null;
		}
	}
	
	//Package the message data
	public ProPackage makePublish(short servid, short funcid, short fmttype, String fmtData, byte fmtcompr, 
			byte encrypt, String sessionid) {
		long hpktret = makePublish(m_pNativeCln, servid, funcid, fmttype,
				fmtData, fmtcompr, encrypt, sessionid);
		if (hpktret != 0) {
			return new ProPackage(hpktret, true);
		} else {
			return null;
		}
	}
	
	/**
	 * Subscribe the message of specific subject
	 * @param subject - The identifier of message
	 * @return The result of subscribing operation
	 */
	public int subscribeMsg(int subject) {
		// The subject is an int here but a short in publishMsg. It is passed to the native side as
		// given.
		return subscribeMsg(m_pNativeCln, subject);
	}

	/**
	 * Override to receive published messages. The base version does nothing.
	 */
	protected void OnPublish(ProPackage proPkg) {};
	
	private native long init(int nativeMode);
	
	private native int connect(long hclient, String server, String user, String password);
	
	private native int publishMsg(long hclient, short subject, byte fmtdata[]);
	
	private native int publishMsg(long hclient, short subject, String fmtData);
	
	private native int publishMsg(long hclient, long hproPkg);
	
	private native long makePublish(long hclient, 
			short servid, short funcid, short fmttype, byte fmtdata[], 
			byte fmtcompr, byte encrypt, String sessionid);
	
	private native long makePublish(long hclient, 
			short servid, short funcid, short fmttype, String fmtData, 
			byte fmtcompr, byte encrypt, String sessionid);
	
	private native int subscribeMsg(long hclient, int subject);

}
