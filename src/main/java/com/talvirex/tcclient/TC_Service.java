package com.talvirex.tcclient;

/**
 * @Class Name: TC_Service 
 * <p> 
 * <p> 1: TC_Service applications can process the remote calling from other SDK client applications.
 * <p>    The server site of a TC_Service application is a ProActive.
 * <p> 2: Override the method "OnRequest" to get and process the calling data from other clients.
 * <p> 3: Override the method "GetServiceInfo" to define the default information of a service.
 * <p> 4: TC_Service is also the base class for the implementation of TC_Publish
 */

public class TC_Service extends TC_Client {
	
	public TC_Service() {
		// Unlike TC_Request and TC_Subscribe, the default here is mode 0, which per the docs below
		// is without the reconnection mechanism.
		m_pNativeCln = init(0);
	}
	
	/**
	 * @param nativeMode -
	 * 		 0: Construct a TC_Service object whose related C object do not have
	 * 		 	the reconnection mechanism
	 * 		 1: Construct a TC_Service object whose related C object do have
	 * 		 	the reconnection mechanism
	 */
	public TC_Service(int nativeMode) {
		m_pNativeCln = init(nativeMode);
	}
	
	/**
	 * To register a service to the ProActive "daemon"
	 * @param serv_info - The service register information-
	 * 	  "servtag/servname/servcmd/servargs" in string
	 * @param proactive - The hostname/domain of the "daemon"
	 * @param proa_admin - The admin_user name for the "daemon"
	 * @param proa_port - The port number for the "daemon"
	 * @return Success = 0; Failure < 0
	 */
	public int registerService(String serv_info, String proactive,
			String proa_admin, int proa_port) {
		// svcflag defaults to 1, which the docs below describe as processing in a separate thread.
		return registerService(m_pNativeCln, serv_info, proactive, proa_admin,
				proa_port, 1);
	}
	
	/**
	 * To register a service to the ProActive "daemon"
	 * @param serv_info - The service register information-
	 * 	  "servtag/servname/servcmd/servargs" in string
	 * @param proactive - The hostname/domain of the "daemon"
	 * @param proa_admin - The admin_user name for the "daemon"
	 * @param proa_port - The port number for the "daemon"
	 * @param svcflag - The flags of service-
	 * 	  0 for process in main-thread; 1 for a seperate-thread (if you hope to
	 * 	  make a service register opearation as "nonblocked" in C/C++)
	 * @return Success = 0; Failure < 0
	 */
	public int registerService(String serv_info, String proactive, 
			String proa_admin, int proa_port, int svcflag) {
		return registerService(m_pNativeCln, serv_info, proactive, proa_admin,
				proa_port, svcflag);
	}
	
	/**
	 * To send the response data of a calling request to the origin calling client
	 * @param proPkg - ProPackage object of the response
	 * @param recvdata - Data of the response 
	 * @return Success = 0; Failure < 0
	 */
	public int sendResponse(ProPackage proPkg, byte recvdata[]) {
		// A null package returns 0, the documented success value, and nothing is sent. The same
		// applies to every sendResponse overload.
		if (proPkg != null) {
			// The response is tied to the request through the native handle of the package the
			// caller received.
			return sendResponse(m_pNativeCln, proPkg.NativeProPackage(), recvdata, ProPackage.Compress_None);
		}
		return 0;
	}
	
	/**
	 * To send the response data of a calling request to the origin calling client
	 * @param proPkg - ProPackage object of the response
	 * @param recvdata - Data of the response
	 * @param fmtcompr - Data compress type (0 for no-compression)
	 * @return Success = 0; Failure < 0
	 */
	public int sendResponse(ProPackage proPkg, byte recvdata[], byte fmtcompr) {
		if (proPkg != null) {
			return sendResponse(m_pNativeCln, proPkg.NativeProPackage(), recvdata, fmtcompr);
		}
		return 0;
	}
	
	/**
	 * To send the response data of a calling request to the origin calling client
	 * @param proPkg - ProPackage object of the response
	 * @param recvdata - Data of the response
	 * @return Success = 0; Failure < 0
	 */
	public int sendResponse(ProPackage proPkg, String recvdata) {
		if (proPkg != null) {
			return sendResponse(m_pNativeCln, proPkg.NativeProPackage(), recvdata, ProPackage.Compress_None);
		}
		return 0;
	}
	
	/**
	 * To send the response data of a calling request to the origin calling client
	 * @param proPkg - ProPackage object of the response
	 * @param recvdata - Data of the response
	 * @param fmtcompr - Data compress type (0 for no-compression)
	 * @return Success = 0; Failure < 0
	 */
	public int sendResponse(ProPackage proPkg, String recvdata, byte fmtcompr) {
		if (proPkg != null) {
			return sendResponse(m_pNativeCln, proPkg.NativeProPackage(), recvdata, fmtcompr);
		}
		return 0;
	}
	
	public void closeService() {
		// Passes -1 as the wait time. Use closeService(int) to pass any other value.
		closeService(m_pNativeCln, -1);
	}
	
	public void closeService(int waittm) {
		closeService(m_pNativeCln, waittm);
	}

	/**
	 * Override to handle incoming calls. The base version does nothing with the package.
	 */
	protected void OnRequest(ProPackage proPkg) {};
	
	/**
	 * The base version returns null. Override it to supply the service's default information.
	 */
	protected String GetServiceInfo(String argp) {return null;};
	
	
	private native long init(int clientmode);
	
	private native int registerService(long hclient, String serv_info, String proactive,
			String proa_admin, int proa_port, int svcflag);
	
	private native int sendResponse(long hclient, long proPkg, byte recvdata[], byte fmtcompr);
	
	private native int sendResponse(long hclient, long proPkg, String recvdata, byte fmtcompr);
	
	private native void closeService(long hclient, int waittm);
	
}
