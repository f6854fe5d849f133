// The native half of ENOCacheMng and CCacheData: a cache of at most a given count of refcounted entries.
#include "Recordset.h"
#include "com_talvirex_tcclient_ENOCacheMng.h"
#include "com_talvirex_tcclient_CCacheData.h"
#include <atomic>
#include <list>
#include <mutex>
#include <unordered_map>

// One cached entry: the cache holds one reference while it keeps it, each GetData one more.
struct CCacheData
{
	std::string m_strKey;
	ByteVec m_vData;
	bool m_bUniRes = false;
	std::atomic<int> m_nRef{ 1 };
};

static void ReleaseData(CCacheData* pCd)
{
	if (--pCd->m_nRef == 0)
		delete pCd;
}

class CCacheMng
{
public:
	explicit CCacheMng(int nTotalCnt) : m_nTotalCnt(nTotalCnt) {}
	~CCacheMng() { Close(); }

	std::mutex m_mutex;
	int m_nTotalCnt;
	std::list<CCacheData*> m_lstData;	// oldest first
	std::unordered_map<std::string, std::list<CCacheData*>::iterator> m_mapData;

	bool Remove(const std::string& strKey)
	{
		auto it = m_mapData.find(strKey);
		if (it == m_mapData.end())
			return false;
		ReleaseData(*it->second);
		m_lstData.erase(it->second);
		m_mapData.erase(it);
		return true;
	}
	void Add(CCacheData* pCd)
	{
		Remove(pCd->m_strKey);
		while (!m_lstData.empty() && (int)m_lstData.size() >= m_nTotalCnt)
			Remove(m_lstData.front()->m_strKey);
		m_mapData[pCd->m_strKey] = m_lstData.insert(m_lstData.end(), pCd);
	}
	CCacheData* Get(const std::string& strKey)
	{
		auto it = m_mapData.find(strKey);
		if (it == m_mapData.end())
			return nullptr;
		++(*it->second)->m_nRef;
		return *it->second;
	}
	void Close()
	{
		for (CCacheData* pCd : m_lstData)
			ReleaseData(pCd);
		m_lstData.clear();
		m_mapData.clear();
	}
};

// The process-wide cache, never freed.
static CCacheMng* GlobalCache()
{
	static CCacheMng* s_pCacheMng = new CCacheMng(4096);
	return s_pCacheMng;
}

// Keys: text and bytes by their UTF-8 bytes, ints apart from them.
static std::string BytesKey(JNIEnv* env, jbyteArray a)
{
	ByteVec v = JBytes(env, a);
	return "S" + std::string(v.begin(), v.end());
}

static std::string IntKey(jint n)
{
	return "I" + std::string((const char*)&n, sizeof(n));
}

#define CM_FN(name) JNICALL Java_com_talvirex_tcclient_ENOCacheMng_##name
#define CM(p) ((CCacheMng*)(p))
#define CD(p) ((CCacheData*)(p))

static jlong GetData(jlong p, const std::string& strKey)
{
	if (!p)
		return 0;
	std::lock_guard<std::mutex> lock(CM(p)->m_mutex);
	return (jlong)CM(p)->Get(strKey);
}

static jboolean CacheData(JNIEnv* env, jlong p, const std::string& strKey, jbyteArray pData, jint nTotalLen, jboolean bUniRes)
{
	ByteVec vData = JBytes(env, pData);
	if (!p || nTotalLen < 0 || (size_t)nTotalLen > vData.size())
		return false;
	CCacheData* pCd = new CCacheData;
	pCd->m_strKey = strKey;
	pCd->m_vData.assign(vData.begin(), vData.begin() + nTotalLen);
	pCd->m_bUniRes = bUniRes;
	std::lock_guard<std::mutex> lock(CM(p)->m_mutex);
	CM(p)->Add(pCd);
	return true;
}

static jboolean RemoveData(jlong p, const std::string& strKey)
{
	if (!p)
		return false;
	std::lock_guard<std::mutex> lock(CM(p)->m_mutex);
	return CM(p)->Remove(strKey);
}

extern "C"
{

JNIEXPORT jlong CM_FN(init)(JNIEnv*, jobject, jint nTotalCnt)
{
	return (jlong)new CCacheMng(nTotalCnt);
}

JNIEXPORT void CM_FN(finalizer)(JNIEnv*, jobject, jlong p)
{
	if (CM(p) != GlobalCache())
		delete CM(p);
}

JNIEXPORT jlong CM_FN(GetInstance)(JNIEnv*, jclass)
{
	return (jlong)GlobalCache();
}

JNIEXPORT jint CM_FN(GetSize)(JNIEnv*, jobject, jlong p)
{
	if (!p)
		return 0;
	std::lock_guard<std::mutex> lock(CM(p)->m_mutex);
	return (jint)CM(p)->m_lstData.size();
}

JNIEXPORT void CM_FN(Close)(JNIEnv*, jobject, jlong p)
{
	if (!p)
		return;
	std::lock_guard<std::mutex> lock(CM(p)->m_mutex);
	CM(p)->Close();
}

JNIEXPORT void CM_FN(ReleaseRef)(JNIEnv*, jobject, jlong p, jlong pCd)
{
	if (p && pCd)
		ReleaseData(CD(pCd));
}

JNIEXPORT jlong CM_FN(GetData__J_3B)(JNIEnv* env, jobject, jlong p, jbyteArray k) { return GetData(p, BytesKey(env, k)); }
JNIEXPORT jlong CM_FN(GetData__JLjava_lang_String_2)(JNIEnv* env, jobject, jlong p, jstring k) { return GetData(p, "S" + JStr(env, k)); }
JNIEXPORT jlong CM_FN(GetData__JI)(JNIEnv*, jobject, jlong p, jint k) { return GetData(p, IntKey(k)); }

JNIEXPORT jboolean CM_FN(CacheData__J_3B_3BIZ)(JNIEnv* env, jobject, jlong p, jbyteArray k, jbyteArray d, jint n, jboolean b)
{
	return CacheData(env, p, BytesKey(env, k), d, n, b);
}
JNIEXPORT jboolean CM_FN(CacheData__JLjava_lang_String_2_3BIZ)(JNIEnv* env, jobject, jlong p, jstring k, jbyteArray d, jint n, jboolean b)
{
	return CacheData(env, p, "S" + JStr(env, k), d, n, b);
}
JNIEXPORT jboolean CM_FN(CacheData__JI_3BIZ)(JNIEnv* env, jobject, jlong p, jint k, jbyteArray d, jint n, jboolean b)
{
	return CacheData(env, p, IntKey(k), d, n, b);
}

JNIEXPORT jboolean CM_FN(RemoveData__J_3B)(JNIEnv* env, jobject, jlong p, jbyteArray k) { return RemoveData(p, BytesKey(env, k)); }
JNIEXPORT jboolean CM_FN(RemoveData__JLjava_lang_String_2)(JNIEnv* env, jobject, jlong p, jstring k) { return RemoveData(p, "S" + JStr(env, k)); }
JNIEXPORT jboolean CM_FN(RemoveData__JI)(JNIEnv*, jobject, jlong p, jint k) { return RemoveData(p, IntKey(k)); }

JNIEXPORT jbyteArray JNICALL Java_com_talvirex_tcclient_CCacheData_GetData(JNIEnv* env, jobject, jlong p)
{
	return p ? NewJBytes(env, CD(p)->m_vData.data(), CD(p)->m_vData.size()) : nullptr;
}

JNIEXPORT jint JNICALL Java_com_talvirex_tcclient_CCacheData_GetLength(JNIEnv*, jobject, jlong p)
{
	return p ? (jint)CD(p)->m_vData.size() : 0;
}

// The pack holds its own field types, so bUniRes is not needed to read it.
JNIEXPORT jlongArray JNICALL Java_com_talvirex_tcclient_CCacheData_GetErsData(JNIEnv* env, jobject, jlong p, jboolean)
{
	return p ? ConstructMRHandles(env, CD(p)->m_vData.data(), CD(p)->m_vData.size()) : nullptr;
}

}
