// The native client base behind TC_Client; the request, service, subscribe and database clients derive from it.
#pragma once
#include "tcclient.h"
#include "ProPackage.h"
#include <mutex>

class CClient
{
public:
	virtual ~CClient() {}

	// The error number (0 when none) and its text, for IsError and GetErrMsg.
	void SetError(int nErrNo, const std::string& strErrMsg)
	{
		std::lock_guard<std::mutex> lock(m_errMutex);
		m_nErrNo = nErrNo;
		m_strErrMsg = strErrMsg;
	}
	std::mutex m_errMutex;
	int m_nErrNo = 0;
	std::string m_strErrMsg;
	bool m_bReturned = false;	// the last command or asynchronous request has had its reply

	virtual bool IsActive() { return false; }
	virtual void Close() {}
	// Sends pkg and waits up to nTimeOut ms for its reply: 1, or 0 with the error set.
	virtual int SendCommand(JNIEnv* env, CProPackage& pkg, int nTimeOut)
	{
		SetError(-1, "not connected");
		return 0;
	}
};

// The handle a superclass constructor stored in TC_Client.m_pNativeCln, which a subclass's init replaces.
inline CClient* StoredClient(JNIEnv* env, jobject thiz)
{
	jfieldID fid = env->GetFieldID(env->FindClass("com/talvirex/tcclient/TC_Client"), "m_pNativeCln", "J");
	return (CClient*)env->GetLongField(thiz, fid);
}
