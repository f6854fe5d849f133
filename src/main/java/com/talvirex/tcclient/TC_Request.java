package com.talvirex.tcclient;

/**
 * @Class Name: TC_Request 
 * <p> For sending Requests to the application service within the application network
 * <p> To get the response of each request, override the method "OnRecvResponse"
 */

public class TC_Request extends TC_Client {
	
	/**
	 * Constructs an object of TC_Request
	 */
	public TC_Request() {
		// Mode 1 selects the connect-and-reconnect native object, per the constructor docs below.
		// TC_Service defaults to 0 instead.
		m_pNativeCln = init(1);
	}
	
	/**
	 * Constructs an object of TC_Request
	 * @param nativeMode -
	 * 		 0: its related C object of TC_Request do not have the logic of connect-and-reconnect
	 * 		 1: its related C object of TC_Request have the logic of connect-and-reconnect
	 */
	public TC_Request(int nativeMode) {
		m_pNativeCln = init(nativeMode);
	}
	
	public int connect(String server, String user, String password) {
		return connect(m_pNativeCln, server, user, password);
	}
	
	/**
	 * Sends a request to the application service
	 * @param serv_id - The identifier of service
	 * @param func_id - The identifier of the request
	 * @param fmt_type - Data format type (1 for C-StructInfo; 2 for JSON; 4 for XML)
	 * @param req_data - Data of the request
	 * @return The message id of the sending request(-1 for failed)
	 */
	public int sendRequest(short serv_id, short func_id, short fmt_type,
			byte req_data[]) {
		// Shorthand form: no compression (0), encrypt type 0, no session id (null) and a 30000 ms
		// (30 second) timeout. Use the long form to change any of these.
		return sendRequest(m_pNativeCln, serv_id, func_id, fmt_type, req_data, 
				ProPackage.Compress_None, ProPackage.Encrypt_None, null, 30000);
	}
	
	/**
	 * Sends a request to the application service
	 * @param serv_id - The identifier of service
	 * @param func_id - The identifier of the request
	 * @param fmt_type - Data format type (1 for C-StructInfo; 2 for JSON; 4 for XML)
	 * @param req_data - Data of the request
	 * @param fmtcompr - Data compress type (0 for no-compression)
	 * @param fmt_encrypt - Data encrypt type
	 * @param sessionid - The session information of request
	 * @param ntimeout - The timeout value of the request in millisecond
	 * @return The message id of the sending request(-1 for failed)
	 */
	public int sendRequest(short serv_id, short func_id, short fmt_type, 
			byte req_data[], byte fmtcompr, byte fmt_encrypt, String sessionid,
			int ntimeout) {
		// The timeout is in milliseconds and is passed to the native side unchanged.
		return sendRequest(m_pNativeCln, serv_id, func_id, fmt_type, req_data, 
				fmtcompr, fmt_encrypt, sessionid, ntimeout);
	}
	
	/**
	 * Sends a request to the application service
	 * @param serv_id - The identifier of service
	 * @param func_id - The identifier of the request
	 * @param fmt_type - Data format type (1 for C-StructInfo; 2 for JSON; 4 for XML)
	 * @param req_data - Data of the request
	 * @return The message id of the sending request(-1 for failed)
	 */
	public int sendRequest(short serv_id, short func_id, short fmt_type,
			String req_data) {
		// Same defaults as the byte[] shorthand: compression 0, encrypt 0, null session id and a
		// 30000 ms timeout.
		return sendRequest(m_pNativeCln, serv_id, func_id, fmt_type, req_data, 
				ProPackage.Compress_None, ProPackage.Encrypt_None, null, 30000);
	}
	
	/**
	 * Sends a request to the application service
	 * @param serv_id - The identifier of service
	 * @param func_id - The identifier of the request
	 * @param fmt_type - Data format type (1 for C-StructInfo; 2 for JSON; 4 for XML)
	 * @param req_data - Data of the request
	 * @param fmtcompr - Data compress type (0 for no-compression)
	 * @param fmt_encrypt - Data encrypt type
	 * @param sessionid - The session information of request
	 * @param ntimeout - The timeout value of the request in millisecond
	 * @return The message id of the sending request
	 */
	public int sendRequest(short serv_id, short func_id, short fmt_type,
			String req_data, byte fmtcompr, byte fmt_encrypt, String sessionid, int ntimeout) {
		return sendRequest(m_pNativeCln, serv_id, func_id, fmt_type, req_data,
				fmtcompr, fmt_encrypt, sessionid, ntimeout);
	}
	
	/**
	 * Makes request package to be sent to the application service.
	 * @param serv_id - The identifiler of service
	 * @param func_id - The identifier of the request
	 * @param fmt_type - Data format type (1 for C-StructInfo; 2 for JSON; 4 for XML)
	 * @param req_data - Data of the request
	 * @return The ProPackage object, having all of the information 
	 * for sending a request(null for failed)
	 */
	public ProPackage makeRequest(short serv_id, short func_id, short fmt_type,
			byte req_data[]) {
		// Unlike sendRequest, building a package takes no timeout. Compression and encrypt default
		// to 0 and the session id to null.
		long hpktret = makeRequest(m_pNativeCln, serv_id, func_id, fmt_type, req_data,
				ProPackage.Compress_None, ProPackage.Encrypt_None, null);
		// A zero native handle means the package could not be built, so callers get null and must
		// check for it. A non-zero handle is wrapped with true as the second argument.
		if (hpktret != 0) {
			return new ProPackage(hpktret, true);
		} else {
			return null;
		}
	}
	
	/**
	 * Makes request package to be sent to the application service.
	 * @param serv_id - The identifiler of service
	 * @param func_id - The identifier of the request
	 * @param fmt_type - Data format type (1 for C-StructInfo; 2 for JSON; 4 for XML)
	 * @param req_data - Data of the request
	 * @param fmtcompr - Data compress type (0 for no-compression)
	 * @param fmt_encrypt - Data encrypt type
	 * @param sessionid - The session information of request
	 * @return The ProPackage object, having all of the information 
	 * for sending a request(null for failed)
	 */
	public ProPackage makeRequest(short serv_id, short func_id, short fmt_type,
			byte req_data[], byte fmtcompr, byte fmt_encrypt, String sessionid) {
		// Same null-on-zero-handle rule as the shorthand form, with the caller's compression,
		// encrypt type and session id passed through.
		long hpktret = makeRequest(m_pNativeCln, serv_id, func_id, fmt_type, req_data,
				fmtcompr, fmt_encrypt, sessionid);
		if (hpktret != 0) {
			return new ProPackage(hpktret, true);
		} else {
			return null;
		}
	}
	
	/**
	 * Makes request package to be sent to the application service.
	 * @param serv_id - The identifiler of service
	 * @param func_id - The identifier of the request
	 * @param fmt_type - Data format type (1 for C-StructInfo; 2 for JSON; 4 for XML)
	 * @param req_data - Data of the request
	 * @return The ProPackage object, having all of the information 
	 * for sending a request(null for failed) 
	 */
	public ProPackage makeRequest(short serv_id, short func_id, short fmt_type,
			String req_data) {
		// String payload with the same defaults as the byte[] shorthand: compression 0, encrypt 0
		// and a null session id.
		long hpktret = makeRequest(m_pNativeCln, serv_id, func_id, fmt_type, req_data,
				ProPackage.Compress_None, ProPackage.Encrypt_None, null);
		if (hpktret != 0) {
			return new ProPackage(hpktret, true);
		} else {
			return null;
		}
	}
	
	/**
	 * Makes request package to be sent to the application service.
	 * @param serv_id - The identifiler of service
	 * @param func_id - The identifier of the request
	 * @param fmt_type - Data format type (1 for C-StructInfo; 2 for JSON; 4 for XML)
	 * @param req_data - Data of the request
	 * @param fmtcompr - Data compress type (0 for no-compression)
	 * @param fmt_encrypt - Data encrypt type
	 * @param sessionid - The session information of request
	 * @return The ProPackage object, having all of the information 
	 * for sending a request(null for failed)
	 */
	public ProPackage makeRequest(short serv_id, short func_id, short fmt_type,
			String req_data, byte fmtcompr, byte fmt_encrypt, String sessionid) {
		long hpktret = makeRequest(m_pNativeCln, serv_id, func_id, fmt_type, req_data,
				fmtcompr, fmt_encrypt, sessionid);
		if (hpktret != 0) {
			return new ProPackage(hpktret, true);
		} else {
			return null;
		}
	}

	/**
	 * Subclasses override this to receive responses, as the class docs say. The base version
	 * ignores the package and returns 0.
	 */
	protected int  OnRecvResponse(ProPackage proPkg) {return 0;};
	
	/**
	 * The base version does nothing and returns true. Subclasses may override it.
	 */
	protected boolean Reconnect() {return true;};
	
	
	/**
	 * The argument is the native mode given to the constructor, 0 or 1.
	 */
	private native long init(int nativeMode);
	
	private native int connect(long hclient, String server, String user, String password);
	
	private native int sendRequest(long hclient, short serv_id, short func_id, short fmt_type,
			byte req_data[], byte fmtcompr, byte fmt_encrypt, String sessionid, int ntimeout);
	
	private native int sendRequest(long hclient, short serv_id, short func_id, short fmt_type,
			String req_data, byte fmtcompr, byte fmt_encrypt, String sessionid, int ntimeout);
	
	private native long makeRequest(long hclient, short serv_id, short func_id, short fmt_type,
			byte req_data[], byte fmtcompr, byte fmt_encrypt, String sessionid);
	
	private native long makeRequest(long hclient, short serv_id, short func_id, short fmt_type,
			String req_data, byte fmtcompr, byte fmt_encrypt, String sessionid);
}
