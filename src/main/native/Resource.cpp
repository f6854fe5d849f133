// The native half of ENOResource, and TC_System.setLocale: texts by id in the ProPackage.LANGTYPE_* languages.
#include "tcclient.h"
#include "com_talvirex_tcclient_ENOResource.h"
#include "com_talvirex_tcclient_TC_System.h"
#include <map>
#include <memory>
#include <mutex>
#include <strings.h>

static const char* const g_pszLangNames[] = { "ENG", "CHN", "HK", "JPN", "KOR", "GEN", "FRA", "ITA" };
const int LANG_COUNT = 8;

// The content, shared by the process-wide resource after SetInstance.
struct CResData
{
	int m_nDefLang = 0;
	std::map<std::string, std::string> m_mapText[LANG_COUNT];
};

struct CResource
{
	std::shared_ptr<CResData> m_pData = std::make_shared<CResData>();
};

// One lock for all resources, as their content may be shared.
static std::mutex g_resMutex;

// The process-wide resource, never freed.
static CResource* GlobalRes()
{
	static CResource* s_pRes = new CResource;
	return s_pRes;
}

static int LangType(const std::string& strName)
{
	for (int i = 0; i < LANG_COUNT; i++)
		if (strcasecmp(strName.c_str(), g_pszLangNames[i]) == 0)
			return i;
	return -1;
}

static void SetDefLang(CResource* pRes, int nLangType)
{
	std::lock_guard<std::mutex> lock(g_resMutex);
	if (nLangType >= 0 && nLangType < LANG_COUNT)
		pRes->m_pData->m_nDefLang = nLangType;
}

#define RES_FN(name) JNICALL Java_com_talvirex_tcclient_ENOResource_##name
#define RES(p) ((CResource*)(p))

extern "C"
{

JNIEXPORT jlong RES_FN(init)(JNIEnv*, jobject)
{
	return (jlong)new CResource;
}

JNIEXPORT void RES_FN(finalizer)(JNIEnv*, jobject, jlong p)
{
	if (RES(p) != GlobalRes())
	{
		std::lock_guard<std::mutex> lock(g_resMutex);
		delete RES(p);
	}
}

JNIEXPORT jlong RES_FN(GetInstance)(JNIEnv*, jclass)
{
	return (jlong)GlobalRes();
}

// The process-wide resource keeps its handle and shares p's content from now on.
JNIEXPORT void RES_FN(SetInstance)(JNIEnv*, jclass, jlong p)
{
	std::lock_guard<std::mutex> lock(g_resMutex);
	if (p)
		GlobalRes()->m_pData = RES(p)->m_pData;
}

JNIEXPORT jstring RES_FN(GetLanguageName)(JNIEnv* env, jobject, jlong p, jint nLangType)
{
	return p && nLangType >= 0 && nLangType < LANG_COUNT ? NewJStr(env, g_pszLangNames[nLangType]) : nullptr;
}

JNIEXPORT jint RES_FN(GetLanguageType)(JNIEnv* env, jobject, jlong p, jstring jName)
{
	return p ? LangType(JStr(env, jName)) : 0;
}

JNIEXPORT void RES_FN(SetDefaultLanguage)(JNIEnv*, jobject, jlong p, jint nLangType)
{
	if (p)
		SetDefLang(RES(p), nLangType);
}

// Adds {"ENG": {"id": "text", ...}, ...}; other names and values are skipped.
JNIEXPORT void RES_FN(InitResource)(JNIEnv* env, jobject, jlong p, jstring jJson)
{
	CJsonValue json;
	if (!p || !ParseJson(JStr(env, jJson), json))
		return;
	std::lock_guard<std::mutex> lock(g_resMutex);
	for (auto& lang : json.m_vItems)
	{
		int nLang = LangType(lang.first);
		if (nLang >= 0)
			for (auto& text : lang.second.m_vItems)
				if (text.second.m_nKind == CJsonValue::jsString)
					RES(p)->m_pData->m_mapText[nLang][text.first] = text.second.m_strValue;
	}
}

// The text in nLangType, else in the default language, else null.
JNIEXPORT jstring RES_FN(GetString)(JNIEnv* env, jobject, jlong p, jstring jId, jint nLangType)
{
	if (!p)
		return nullptr;
	std::string strId = JStr(env, jId);
	std::lock_guard<std::mutex> lock(g_resMutex);
	CResData* pData = RES(p)->m_pData.get();
	for (int nLang : { nLangType, pData->m_nDefLang })
	{
		if (nLang < 0 || nLang >= LANG_COUNT)
			continue;
		auto it = pData->m_mapText[nLang].find(strId);
		if (it != pData->m_mapText[nLang].end())
			return NewJStr(env, it->second);
	}
	return nullptr;
}

JNIEXPORT jboolean JNICALL Java_com_talvirex_tcclient_TC_1System_setLocale(JNIEnv* env, jclass, jstring jLang)
{
	int nLang = LangType(JStr(env, jLang));
	if (nLang < 0)
		return false;
	SetDefLang(GlobalRes(), nLang);
	return true;
}

}
