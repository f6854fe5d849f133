// The native half of TC_AsyncParams: a stack of pushed values, and the result of an asynchronous call.
#include "AsyncParams.h"
#include "Recordset.h"
#include "com_talvirex_tcclient_TC_AsyncParams.h"

#define PARAMS_FN(name) JNICALL Java_com_talvirex_tcclient_TC_1AsyncParams_##name
// Locks the params of handle p, or returns ret for handle 0.
#define PARAMS_LOCK(ret) \
	if (!p) return ret; \
	CAsyncParams* pParams = (CAsyncParams*)p; \
	std::lock_guard<std::mutex> lock(pParams->m_mutex)

// Frees the global references of the pushed objects and empties the stack.
static void DropItems(JNIEnv* env, CAsyncParams* pParams)
{
	for (CAsyncParams::CItem& item : pParams->m_vItems)
		if (item.m_cKind == 'L')
			env->DeleteGlobalRef(item.m_val.l);
	pParams->m_vItems.clear();
}

CAsyncParams::~CAsyncParams()
{
	JNIEnv* env = AttachEnv();
	DropItems(env, this);
	env->DeleteWeakGlobalRef(m_jThis);
	env->DeleteGlobalRef(m_jCallback);
}

void CAsyncParams::Finish(JNIEnv* env, const ByteVec& vData, bool bUniData, bool bError, const std::string& strError, jobject jFallback)
{
	jobject jCallback;
	{
		std::lock_guard<std::mutex> lock(m_mutex);
		m_vResData = vData;
		m_bUniData = bUniData;
		m_bAsyncError = bError;
		m_strAsyncError = strError;
		jCallback = m_jCallback ? m_jCallback : jFallback;
	}
	jobject jThis = env->NewLocalRef(m_jThis);
	if (jCallback && jThis)
	{
		jclass cls = env->GetObjectClass(jCallback);
		env->CallVoidMethod(jCallback, env->GetMethodID(cls, "OnCallback", "(Lcom/talvirex/tcclient/TC_AsyncParams;)V"), jThis);
		if (env->ExceptionCheck())
			env->ExceptionDescribe();	// prints and clears what the callback threw
		env->DeleteLocalRef(cls);
	}
	env->DeleteLocalRef(jThis);
}

static void Push(JNIEnv* env, jlong p, char cKind, jvalue val)
{
	PARAMS_LOCK();
	if (cKind == 'L')
		val.l = env->NewGlobalRef(val.l);
	pParams->m_vItems.push_back({ cKind, val });
}

// Pops the top item when it is of kind cKind; else sets the error flag and gives false.
static bool Pop(JNIEnv* env, jlong p, char cKind, jvalue& val)
{
	PARAMS_LOCK(false);
	if (pParams->m_vItems.empty() || pParams->m_vItems.back().m_cKind != cKind)
		return pParams->m_bError = true, false;
	val = pParams->m_vItems.back().m_val;
	pParams->m_vItems.pop_back();
	if (cKind == 'L')
	{
		jobject jGlobal = val.l;
		val.l = env->NewLocalRef(jGlobal);
		env->DeleteGlobalRef(jGlobal);
	}
	return true;
}

// Push and Pop of one kind; the kind is the signature letter.
#define PARAMS_ITEM(jtype, Sig, Kind, member) \
	JNIEXPORT void PARAMS_FN(Push__J##Sig)(JNIEnv* env, jobject, jlong p, jtype v) \
	{ jvalue val; val.member = v; Push(env, p, #Sig[0], val); } \
	JNIEXPORT jtype PARAMS_FN(Pop##Kind)(JNIEnv* env, jobject, jlong p) \
	{ jvalue val; return Pop(env, p, #Sig[0], val) ? val.member : 0; }

extern "C"
{

JNIEXPORT jlong PARAMS_FN(init)(JNIEnv* env, jobject thiz)
{
	CAsyncParams* pParams = new CAsyncParams;
	pParams->m_jThis = env->NewWeakGlobalRef(thiz);
	return (jlong)pParams;
}

JNIEXPORT void PARAMS_FN(finalizer)(JNIEnv*, jobject, jlong p)
{
	delete (CAsyncParams*)p;
}

JNIEXPORT void PARAMS_FN(SetCallback)(JNIEnv* env, jobject, jlong p, jobject cb)
{
	PARAMS_LOCK();
	env->DeleteGlobalRef(pParams->m_jCallback);
	pParams->m_jCallback = env->NewGlobalRef(cb);
}

JNIEXPORT jbyteArray PARAMS_FN(GetResData)(JNIEnv* env, jobject, jlong p)
{
	PARAMS_LOCK(nullptr);
	return NewJBytes(env, pParams->m_vResData.data(), pParams->m_vResData.size());
}

JNIEXPORT jlongArray PARAMS_FN(GetErsData)(JNIEnv* env, jobject, jlong p)
{
	PARAMS_LOCK(nullptr);
	return ConstructMRHandles(env, pParams->m_vResData.data(), pParams->m_vResData.size());
}

JNIEXPORT jstring PARAMS_FN(GetStrData)(JNIEnv* env, jobject, jlong p)
{
	PARAMS_LOCK(nullptr);
	const ByteVec& v = pParams->m_vResData;
	return NewJStr(env, pParams->m_bUniData ? FromUtf16LEBytes(v.data(), v.size()) : std::string(v.begin(), v.end()));
}

JNIEXPORT jboolean PARAMS_FN(IsAsyncError)(JNIEnv*, jobject, jlong p)
{
	PARAMS_LOCK(false);
	return pParams->m_bAsyncError;
}

JNIEXPORT jstring PARAMS_FN(GetAsyncError)(JNIEnv* env, jobject, jlong p)
{
	PARAMS_LOCK(nullptr);
	return NewJStr(env, pParams->m_strAsyncError);
}

PARAMS_ITEM(jboolean, Z, Bool, z)
PARAMS_ITEM(jint, I, Int, i)
PARAMS_ITEM(jlong, J, Long, j)
PARAMS_ITEM(jfloat, F, Float, f)
PARAMS_ITEM(jdouble, D, Double, d)
PARAMS_ITEM(jobject, Ljava_lang_Object_2, Object, l)

JNIEXPORT void PARAMS_FN(Reset)(JNIEnv* env, jobject, jlong p)
{
	PARAMS_LOCK();
	DropItems(env, pParams);
	pParams->m_bError = false;
}

JNIEXPORT jlong PARAMS_FN(GetItems)(JNIEnv*, jobject, jlong p)
{
	PARAMS_LOCK(0);
	return (jlong)pParams->m_vItems.size();
}

JNIEXPORT jboolean PARAMS_FN(IsError)(JNIEnv*, jobject, jlong p)
{
	PARAMS_LOCK(false);
	return pParams->m_bError;
}

}
