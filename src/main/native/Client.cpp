// TC_Client's natives and the connection to the daemon (CNetClient).
#include "Net.h"
#include "com_talvirex_tcclient_TC_Client.h"
#include <netdb.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <sys/socket.h>
#include <unistd.h>
#include <cstring>

using namespace std::chrono;

static jclass g_clsProPackage;

static std::string Text(const ByteVec& v)
{
	return std::string(v.begin(), v.end());
}

// Turns r into an error reply with a text.
static void ErrorReply(CProPackage& r, const std::string& strText)
{
	r.m_nTermType = PK_REPLY;
	r.m_cReturnFlag = 1;
	r.m_cCompress = r.m_cEncrypt = r.m_cUnicodeData = 0;
	r.m_vData.assign(strText.begin(), strText.end());
	r.m_nDecoded = 1;
}

static bool ReadPackage(int nSock, CProPackage& pkg)
{
	uint8_t head[4];
	if (recv(nSock, head, 4, MSG_WAITALL) != 4)
		return false;
	ByteVec v(head, head + 4);
	v.resize(std::max<uint32_t>(PackageWireLength(head), 4));
	return recv(nSock, v.data() + 4, v.size() - 4, MSG_WAITALL) == (ssize_t)v.size() - 4 && DecodePackage(v.data(), v.size(), pkg);
}

jobject NewJPackage(JNIEnv* env, const CProPackage& pkg)
{
	static jmethodID mid = env->GetMethodID(g_clsProPackage, "<init>", "(JZ)V");
	return env->NewObject(g_clsProPackage, mid, (jlong)new CProPackage(pkg), JNI_TRUE);
}

bool CallJava(JNIEnv* env, jobject jObj, const char* pszName, const char* pszSig, jobject jArg, bool bDefault)
{
	jobject jThis = env->NewLocalRef(jObj);
	if (!jThis)
		return bDefault;
	jclass cls = env->GetObjectClass(jThis);
	jmethodID mid = env->GetMethodID(cls, pszName, pszSig);
	bool bRet = bDefault;
	if (!mid)
		env->ExceptionClear();
	else if (pszSig[strlen(pszSig) - 1] == 'Z')
		bRet = env->CallBooleanMethod(jThis, mid, jArg);
	else if (pszSig[strlen(pszSig) - 1] == 'I')
		env->CallIntMethod(jThis, mid, jArg);
	else
		env->CallVoidMethod(jThis, mid, jArg);
	if (env->ExceptionCheck())
	{
		env->ExceptionDescribe();
		env->ExceptionClear();
	}
	env->DeleteLocalRef(cls);
	env->DeleteLocalRef(jThis);
	return bRet;
}

CNetClient::CNetClient(JNIEnv* env, jobject thiz, int nMode) : m_jThis(env->NewWeakGlobalRef(thiz)), m_nMode(nMode)
{
	if (!g_clsProPackage)
		g_clsProPackage = (jclass)env->NewGlobalRef(env->FindClass("com/talvirex/tcclient/ProPackage"));
}

CNetClient::~CNetClient()
{
	Stop(-1);
	JNIEnv* env = AttachEnv();
	env->DeleteWeakGlobalRef(m_jThis);
	if (m_jCallback)
		env->DeleteGlobalRef(m_jCallback);
}

jlong NewNetClient(JNIEnv* env, jobject thiz, int nMode, int nAsyncTimeOut)
{
	CClient* pOld = StoredClient(env, thiz);
	CNetClient* pNew = new CNetClient(env, thiz, nMode);
	// TC_AsyncRequest keeps the mode of the TC_Request handle its constructor chain made first
	if (CNetClient* pNet = dynamic_cast<CNetClient*>(pOld); pNet && nAsyncTimeOut >= 0)
		pNew->m_nMode = pNet->m_nMode;
	pNew->m_nAsyncTimeOut = std::max(nAsyncTimeOut, 0);
	delete pOld;
	return (jlong)pNew;
}

int CNetClient::Connect(const std::string& strServer, const std::string& strUser, const std::string& strPassword, bool bThread)
{
	Stop(-1);
	size_t nColon = strServer.rfind(':');
	m_strHost = strServer.substr(0, nColon);
	m_nPort = nColon == std::string::npos ? 7100 : atoi(strServer.c_str() + nColon + 1);
	m_strUser = strUser;
	m_strPassword = strPassword;
	std::string strErr;
	int nRet = Handshake(strErr);
	if (nRet < 0)
	{
		SetError(nRet, strErr);
		return nRet;
	}
	SetError(0, "");
	m_bClosing = m_bLoopDone = false;
	if (bThread)
		m_thread = std::thread([this] { Run(); });
	return 0;
}

// Opens the socket, logs in, registers the service and subscribes again: 0, or < 0 with strErr.
int CNetClient::Handshake(std::string& strErr)
{
	addrinfo hints {}, *pAddr;
	hints.ai_family = AF_INET;
	hints.ai_socktype = SOCK_STREAM;
	int nSock = -1, nOn = 1;
	if (!getaddrinfo(m_strHost.c_str(), std::to_string(m_nPort).c_str(), &hints, &pAddr))
	{
		nSock = socket(AF_INET, SOCK_STREAM, 0);
		if (connect(nSock, pAddr->ai_addr, pAddr->ai_addrlen))
			close(nSock), nSock = -1;
		freeaddrinfo(pAddr);
	}
	if (nSock < 0)
	{
		strErr = "cannot connect to " + m_strHost + ":" + std::to_string(m_nPort);
		return ERR_CONNECT;
	}
	setsockopt(nSock, IPPROTO_TCP, TCP_NODELAY, &nOn, sizeof(nOn));
	std::vector<CProPackage> vSteps(1);
	vSteps[0].m_nTermType = PK_LOGIN;
	std::string strLogin = m_strUser + "\n" + m_strPassword;
	vSteps[0].m_vData.assign(strLogin.begin(), strLogin.end());
	if (!m_strServInfo.empty())
	{
		vSteps.emplace_back().m_nTermType = PK_REGISTER;
		vSteps.back().m_vData.assign(m_strServInfo.begin(), m_strServInfo.end());
	}
	for (short nSubject : m_vSubjects)
	{
		vSteps.emplace_back().m_nTermType = PK_SUBSCRIBE;
		vSteps.back().m_nMFunc = nSubject;
	}
	for (CProPackage& pkg : vSteps)
	{
		pkg.m_nPackageID = ++m_nNextID;
		ByteVec v = EncodePackage(pkg);
		CProPackage answer;
		bool bOk = send(nSock, v.data(), v.size(), MSG_NOSIGNAL) == (ssize_t)v.size();
		while (bOk && (bOk = ReadPackage(nSock, answer)) && answer.m_nPackageID != pkg.m_nPackageID)
			;
		if (!bOk || answer.m_cReturnFlag)
		{
			close(nSock);
			strErr = bOk ? Text(answer.m_vData) : "the daemon closed the connection";
			return bOk ? ERR_REFUSED : ERR_CONNECT;
		}
		if (pkg.m_nTermType == PK_LOGIN)
			m_nClientID = answer.m_nClientID;
	}
	std::lock_guard<std::mutex> lock(m_mutex);
	m_nSock = nSock;
	return 0;
}

void CNetClient::Drop()
{
	std::lock_guard<std::mutex> lock(m_mutex);
	if (m_nSock >= 0)
		close(m_nSock);
	m_nSock = -1;
}

void CNetClient::Stop(int nWait)
{
	std::unique_lock<std::mutex> lock(m_mutex);
	m_bClosing = true;
	if (m_nSock >= 0)
		shutdown(m_nSock, SHUT_RDWR);
	bool bSelf = !m_bLoopDone && m_runID == std::this_thread::get_id();
	if (!bSelf && nWait < 0)
		m_cond.wait(lock, [this] { return m_bLoopDone; });
	else if (!bSelf)
		m_cond.wait_for(lock, milliseconds(nWait), [this] { return m_bLoopDone; });
	bool bDone = m_bLoopDone;
	lock.unlock();
	if (bSelf && m_thread.joinable())
		m_thread.detach();
	else if (bDone && m_thread.joinable())
		m_thread.join();
	if (bDone)
		Drop();
}

bool CNetClient::Write(const CProPackage& pkg)
{
	ByteVec v = EncodePackage(pkg);
	std::lock_guard<std::mutex> lock(m_sendMutex);
	return m_nSock >= 0 && send(m_nSock, v.data(), v.size(), MSG_NOSIGNAL) == (ssize_t)v.size();
}

int CNetClient::Post(const CProPackage& pkgIn, short nKind, int nWait, int nTimeOut, CAsyncParams* pParams)
{
	if (m_nSock < 0)
	{
		SetError(ERR_CONNECT, "not connected");
		return ERR_CONNECT;
	}
	CProPackage pkg = pkgIn;
	std::string strErr;
	if (!EncodePayload(pkg, strErr))
	{
		SetError(ERR_ENCODE, strErr);
		return ERR_ENCODE;
	}
	pkg.m_nTermType = nKind;
	pkg.m_nPackageID = ++m_nNextID;
	if (nWait >= 0)
	{
		std::lock_guard<std::mutex> lock(m_mutex);
		CPending& p = m_mPending[pkg.m_nPackageID];
		p.m_nWait = nWait;
		p.m_reply = pkgIn;
		p.m_reply.m_nPackageID = pkg.m_nPackageID;
		p.m_pParams = pParams;
		p.m_jKeep = pParams ? AttachEnv()->NewGlobalRef(pParams->m_jThis) : nullptr;
		p.m_tEnd = nTimeOut > 0 ? steady_clock::now() + milliseconds(nTimeOut) : steady_clock::time_point::max();
	}
	if (!Write(pkg))
	{
		std::lock_guard<std::mutex> lock(m_mutex);
		if (auto it = m_mPending.find(pkg.m_nPackageID); it != m_mPending.end() && it->second.m_jKeep)
			AttachEnv()->DeleteGlobalRef(it->second.m_jKeep);
		m_mPending.erase(pkg.m_nPackageID);
		SetError(ERR_CONNECT, "the connection is closed");
		return ERR_CONNECT;
	}
	SetError(0, "");
	return pkg.m_nPackageID;
}

bool CNetClient::Call(const CProPackage& pkg, short nKind, int nTimeOut, CProPackage& reply)
{
	int nID = Post(pkg, nKind, 0);
	if (nID < 0)
		return false;
	std::unique_lock<std::mutex> lock(m_mutex);
	CPending& p = m_mPending[nID];
	steady_clock::time_point tEnd = steady_clock::now() + milliseconds(nTimeOut);
	// on the reader thread (from a callback) the call reads the connection itself
	bool bReader = !m_bLoopDone && m_runID == std::this_thread::get_id();
	int nSock;
	while (bReader && !p.m_bDone && (nSock = m_nSock) >= 0 && steady_clock::now() < tEnd)
	{
		lock.unlock();
		ReadOne(AttachEnv(), nSock);
		lock.lock();
	}
	bool bDone = bReader ? p.m_bDone : m_cond.wait_until(lock, tEnd, [&p] { return p.m_bDone; });
	reply = std::move(p.m_reply);
	m_mPending.erase(nID);
	lock.unlock();
	if (!bDone)
		SetError(ERR_TIMEOUT, "no reply within " + std::to_string(nTimeOut) + " ms");
	else if (reply.m_cReturnFlag)
		SetError(ERR_REPLY, Text(reply.m_vData));
	return bDone && !reply.m_cReturnFlag;
}

int CNetClient::SendCommand(JNIEnv* env, CProPackage& pkg, int nTimeOut)
{
	CProPackage reply;
	m_bReturned = false;
	bool bOk = Call(pkg, PK_REQUEST, nTimeOut, reply);
	if (bOk || m_nErrNo == ERR_REPLY)
	{
		m_bReturned = true;
		// a TC_Request gets the reply in OnRecvResponse too
		jobject jPkg = NewJPackage(env, reply);
		CallJava(env, m_jThis, "OnRecvResponse", "(Lcom/talvirex/tcclient/ProPackage;)I", jPkg, false);
		env->DeleteLocalRef(jPkg);
	}
	return bOk;
}

void CNetClient::Run()
{
	JNIEnv* env = AttachEnv();
	{
		std::lock_guard<std::mutex> lock(m_mutex);
		m_runID = std::this_thread::get_id();
	}
	for (;;)
	{
		int nSock;
		{
			std::lock_guard<std::mutex> lock(m_mutex);
			if (m_bClosing)
				break;
			nSock = m_nSock;
		}
		if (nSock < 0)
		{
			// the connection dropped: mode 1 asks Reconnect(), then connects again for up to a minute
			if (m_nMode != 1 || !CallJava(env, m_jThis, "Reconnect", "()Z", nullptr, true))
				break;
			std::string strErr;
			for (int i = 0; i < 300 && !m_bClosing && Handshake(strErr) < 0; i++)
			{
				CheckTimeOuts(env);
				std::this_thread::sleep_for(milliseconds(200));
			}
			if (m_nSock < 0)
				break;
			continue;
		}
		ReadOne(env, nSock);
	}
	Drop();
	// what still waits for a reply gets an error now
	std::vector<CPending> vLeft;
	std::unique_lock<std::mutex> lock(m_mutex);
	for (auto it = m_mPending.begin(); it != m_mPending.end();)
	{
		ErrorReply(it->second.m_reply, "the connection is closed");
		it->second.m_bDone = true;
		if (it->second.m_nWait == 0)
			++it;
		else
		{
			vLeft.push_back(std::move(it->second));
			it = m_mPending.erase(it);
		}
	}
	lock.unlock();
	for (CPending& p : vLeft)
		Finished(env, p);
	lock.lock();
	m_bLoopDone = true;
	m_cond.notify_all();
}

void CNetClient::ReadOne(JNIEnv* env, int nSock)
{
	pollfd fd { nSock, POLLIN, 0 };
	if (poll(&fd, 1, 50) > 0)
	{
		CProPackage pkg;
		if (ReadPackage(nSock, pkg))
			Dispatch(env, pkg);
		else
			Drop();
	}
	CheckTimeOuts(env);
}

void CNetClient::Dispatch(JNIEnv* env, CProPackage& pkg)
{
	DecodePayload(pkg);
	if (pkg.m_nTermType == PK_REQUEST || pkg.m_nTermType == PK_PUBLISH)
	{
		env->PushLocalFrame(8);
		CallJava(env, m_jThis, pkg.m_nTermType == PK_REQUEST ? "OnRequest" : "OnPublish", "(Lcom/talvirex/tcclient/ProPackage;)V", NewJPackage(env, pkg), false);
		env->PopLocalFrame(nullptr);
		return;
	}
	// an answer or a reply: to whoever waits for its id
	std::unique_lock<std::mutex> lock(m_mutex);
	auto it = m_mPending.find(pkg.m_nPackageID);
	if (it == m_mPending.end())
		return;
	it->second.m_reply = std::move(pkg);
	it->second.m_bDone = true;
	m_cond.notify_all();
	if (it->second.m_nWait == 0)
		return;
	CPending p = std::move(it->second);
	m_mPending.erase(it);
	lock.unlock();
	Finished(env, p);
}

void CNetClient::CheckTimeOuts(JNIEnv* env)
{
	std::vector<CPending> vDone;
	std::unique_lock<std::mutex> lock(m_mutex);
	for (auto it = m_mPending.begin(); it != m_mPending.end();)
		if (it->second.m_nWait && it->second.m_tEnd <= steady_clock::now())
		{
			it->second.m_bTimedOut = true;
			ErrorReply(it->second.m_reply, "no reply in time (timeout)");
			vDone.push_back(std::move(it->second));
			it = m_mPending.erase(it);
		}
		else
			++it;
	lock.unlock();
	for (CPending& p : vDone)
		Finished(env, p);
}

// A reply, or an error package for a timeout, goes to OnRecvResponse or to the asynchronous params.
void CNetClient::Finished(JNIEnv* env, CPending& p)
{
	CProPackage& r = p.m_reply;
	env->PushLocalFrame(8);
	if (p.m_nWait == 1)
		CallJava(env, m_jThis, "OnRecvResponse", "(Lcom/talvirex/tcclient/ProPackage;)I", NewJPackage(env, r), false);
	else
	{
		m_bReturned = !p.m_bTimedOut;
		p.m_pParams->Finish(env, r.m_vData, r.m_cUnicodeData != 0, r.m_cReturnFlag != 0, r.m_cReturnFlag ? Text(r.m_vData) : "", m_jCallback);
		env->DeleteGlobalRef(p.m_jKeep);
	}
	env->PopLocalFrame(nullptr);
}

extern "C"
{

JNIEXPORT jlong JNICALL Java_com_talvirex_tcclient_TC_1Client_init(JNIEnv*, jobject, jint)
{
	return (jlong)new CClient();
}

JNIEXPORT void JNICALL Java_com_talvirex_tcclient_TC_1Client_finalizer(JNIEnv*, jobject, jlong p)
{
	delete (CClient*)p;
}

JNIEXPORT jboolean JNICALL Java_com_talvirex_tcclient_TC_1Client_IsActive(JNIEnv*, jobject, jlong p)
{
	return p && ((CClient*)p)->IsActive();
}

JNIEXPORT jboolean JNICALL Java_com_talvirex_tcclient_TC_1Client_IsReturnedCommand(JNIEnv*, jobject, jlong p)
{
	return p && ((CClient*)p)->m_bReturned;
}

JNIEXPORT void JNICALL Java_com_talvirex_tcclient_TC_1Client_SetError(JNIEnv* env, jobject, jlong p, jint nErrNo, jstring jErrMsg)
{
	if (p)
		((CClient*)p)->SetError(nErrNo, JStr(env, jErrMsg));
}

JNIEXPORT jstring JNICALL Java_com_talvirex_tcclient_TC_1Client_GetErrMsg(JNIEnv* env, jobject, jlong p)
{
	if (!p)
		return nullptr;
	std::lock_guard<std::mutex> lock(((CClient*)p)->m_errMutex);
	return NewJStr(env, ((CClient*)p)->m_strErrMsg);
}

JNIEXPORT jint JNICALL Java_com_talvirex_tcclient_TC_1Client_IsError(JNIEnv*, jobject, jlong p)
{
	return p ? ((CClient*)p)->m_nErrNo : 0;
}

static jint SendData(JNIEnv* env, jlong p, jshort nMFunc, jshort nSFunc, jobject jData, jint nTimeOut)
{
	if (!p)
		return 0;
	CProPackage pkg;
	pkg.m_nMFunc = nMFunc;
	pkg.m_nSFunc = nSFunc;
	pkg.m_vData = DataBytes(env, jData);
	return ((CClient*)p)->SendCommand(env, pkg, nTimeOut);
}

JNIEXPORT jint JNICALL Java_com_talvirex_tcclient_TC_1Client_SendCommand__JSS_3BI(JNIEnv* env, jobject, jlong p, jshort nMFunc, jshort nSFunc, jbyteArray jData, jint nTimeOut)
{
	return SendData(env, p, nMFunc, nSFunc, jData, nTimeOut);
}

JNIEXPORT jint JNICALL Java_com_talvirex_tcclient_TC_1Client_SendCommand__JSSLjava_lang_String_2I(JNIEnv* env, jobject, jlong p, jshort nMFunc, jshort nSFunc, jstring jData, jint nTimeOut)
{
	return SendData(env, p, nMFunc, nSFunc, jData, nTimeOut);
}

JNIEXPORT jint JNICALL Java_com_talvirex_tcclient_TC_1Client_SendCommand__JJI(JNIEnv* env, jobject, jlong p, jlong pkg, jint nTimeOut)
{
	return p && pkg ? ((CClient*)p)->SendCommand(env, *(CProPackage*)pkg, nTimeOut) : 0;
}

JNIEXPORT void JNICALL Java_com_talvirex_tcclient_TC_1Client_Close(JNIEnv*, jobject, jlong p)
{
	if (p)
		((CClient*)p)->Close();
}

}
