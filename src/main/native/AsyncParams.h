// The native object behind TC_AsyncParams: a stack of pushed values, and the result of an asynchronous call.
#pragma once
#include "tcclient.h"
#include <mutex>

class CAsyncParams
{
public:
	~CAsyncParams();

	struct CItem
	{
		char m_cKind;	// the JNI signature letter: Z, I, J, F, D, or L (a global reference)
		jvalue m_val;
	};
	std::mutex m_mutex;
	std::vector<CItem> m_vItems;
	bool m_bError = false;
	jweak m_jThis = nullptr;	// the Java TC_AsyncParams that init made this for
	jobject m_jCallback = nullptr;	// global reference to the JniCallback of SetCallback

	// The result side, filled when an asynchronous call ends.
	ByteVec m_vResData;
	bool m_bUniData = false;	// m_vResData is UTF-16LE text
	bool m_bAsyncError = false;
	std::string m_strAsyncError;

	// Stores the result, then runs OnCallback(the Java params) on the params' callback, else on jFallback (may be null).
	void Finish(JNIEnv* env, const ByteVec& vData, bool bUniData, bool bError, const std::string& strError, jobject jFallback);
};
