// The connection to the daemon behind TC_Request, TC_AsyncRequest, TC_Service and TC_Subscribe.
#pragma once
#include "Client.h"
#include "AsyncParams.h"
#include "Control.h"
#include <atomic>
#include <chrono>
#include <condition_variable>
#include <map>
#include <thread>

// Error numbers of the connection.
enum { ERR_CONNECT = -1, ERR_REFUSED = -2, ERR_TIMEOUT = -3, ERR_REPLY = -4, ERR_ENCODE = -5 };

class CNetClient : public CClient
{
public:
	CNetClient(JNIEnv* env, jobject thiz, int nMode);
	~CNetClient();

	jweak m_jThis;	// the Java client, for its callbacks
	int m_nMode;	// 1: reconnects when the connection drops
	int m_nAsyncTimeOut = 0;	// TC_AsyncRequest's timeout in ms, 0 for none
	jobject m_jCallback = nullptr;	// TC_AsyncRequest's JniCallback
	std::string m_strHost, m_strUser, m_strPassword, m_strServInfo;
	int m_nPort = 0;
	std::vector<short> m_vSubjects;	// sent again after a reconnect, as the registration is
	int m_nSock = -1;
	int m_nClientID = 0;
	bool m_bClosing = false, m_bLoopDone = true;
	std::thread m_thread;	// runs Run(), unless a service handles on its caller's thread
	std::thread::id m_runID;
	std::mutex m_mutex, m_sendMutex;
	std::condition_variable m_cond;
	std::atomic<int> m_nNextID { 0 };

	// A request that waits for its reply.
	struct CPending
	{
		int m_nWait;	// 0: a caller waits (Call); 1: OnRecvResponse; 2: the asynchronous params
		bool m_bDone = false, m_bTimedOut = false;
		CProPackage m_reply;	// the request's header until the reply comes
		CAsyncParams* m_pParams = nullptr;
		jobject m_jKeep = nullptr;	// the Java params, kept from Post until Finished
		std::chrono::steady_clock::time_point m_tEnd;
	};
	std::map<int, CPending> m_mPending;

	bool IsActive() override { return m_nSock >= 0; }
	void Close() override { Stop(-1); }
	int SendCommand(JNIEnv* env, CProPackage& pkg, int nTimeOut) override;

	// Connects to "host:port", logs in (and registers m_strServInfo): 0, or < 0 with the error set.
	int Connect(const std::string& strServer, const std::string& strUser, const std::string& strPassword, bool bThread);
	// Closes the connection and waits up to nWait ms (-1: no limit) for the reader loop to end.
	void Stop(int nWait);
	// Sends a copy of pkg as kind nKind with its payload encoded; nWait as CPending's, or -1 for no reply.
	// Gives the package id, or < 0 with the error set.
	int Post(const CProPackage& pkg, short nKind, int nWait, int nTimeOut = 0, CAsyncParams* pParams = nullptr);
	// Posts pkg and waits for its reply: true, or false with the error set.
	bool Call(const CProPackage& pkg, short nKind, int nTimeOut, CProPackage& reply);
	bool Write(const CProPackage& pkg);
	void Run();	// reads the connection until Stop

private:
	int Handshake(std::string& strErr);
	void Drop();
	void ReadOne(JNIEnv* env, int nSock);	// reads and dispatches what comes within 50 ms
	void Dispatch(JNIEnv* env, CProPackage& pkg);
	void Finished(JNIEnv* env, CPending& pending);
	void CheckTimeOuts(JNIEnv* env);
};

// The handle of thiz: a new CNetClient that replaces (and frees) the one a superclass constructor stored.
jlong NewNetClient(JNIEnv* env, jobject thiz, int nMode, int nAsyncTimeOut = -1);
// The payload on sending (compress, then encrypt) and on receipt; false (with strErr) when it can't.
bool EncodePayload(CProPackage& pkg, std::string& strErr);
bool DecodePayload(CProPackage& pkg);
// The bytes of a byte[] or a String (UTF-8).
ByteVec DataBytes(JNIEnv* env, jobject jData);
// A package for makeRequest and makePublish.
CProPackage* MakePackage(JNIEnv* env, short nMFunc, short nSFunc, short nFmt, jobject jData, jbyte cCompr, jbyte cEncrypt, jstring jSession);
// A Java ProPackage that owns a copy of pkg.
jobject NewJPackage(JNIEnv* env, const CProPackage& pkg);
// Calls a void, int or boolean method of jObj with one argument or none; bDefault when it is missing.
bool CallJava(JNIEnv* env, jobject jObj, const char* pszName, const char* pszSig, jobject jArg, bool bDefault);
