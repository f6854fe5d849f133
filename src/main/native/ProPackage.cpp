// The native half of ProPackage: a CProPackage per handle.
#include "ProPackage.h"
#include "Recordset.h"
#include "com_talvirex_tcclient_ProPackage.h"

#define PKG(p) ((CProPackage*)(p))
#define PKG_FN(name) JNICALL Java_com_talvirex_tcclient_ProPackage_##name

// A getter and a setter of one header field.
#define PKG_GET(jtype, Get, field) \
	JNIEXPORT jtype PKG_FN(Get)(JNIEnv*, jobject, jlong p) { return p ? (jtype)PKG(p)->field : 0; }
#define PKG_SET(jtype, Set, field) \
	JNIEXPORT void PKG_FN(Set)(JNIEnv*, jobject, jlong p, jtype v) { if (p) PKG(p)->field = v; }
#define PKG_FIELD(jtype, Get, Set, field) PKG_GET(jtype, Get, field) PKG_SET(jtype, Set, field)
// The same for a byte[] field.
#define PKG_BYTES(Get, Set, field) \
	JNIEXPORT jbyteArray PKG_FN(Get)(JNIEnv* env, jobject, jlong p) \
	{ return p ? NewJBytes(env, PKG(p)->field.data(), PKG(p)->field.size()) : nullptr; } \
	JNIEXPORT void PKG_FN(Set)(JNIEnv* env, jobject, jlong p, jbyteArray a) { if (p) PKG(p)->field = JBytes(env, a); }

extern "C"
{

JNIEXPORT jlong PKG_FN(init)(JNIEnv*, jobject, jshort t, jshort v)
{
	CProPackage* pPkg = new CProPackage;
	pPkg->m_nTermType = t;
	pPkg->m_nProductVersion = v;
	return (jlong)pPkg;
}

JNIEXPORT void PKG_FN(finalizer)(JNIEnv*, jobject, jlong p)
{
	delete PKG(p);
}

JNIEXPORT jlong PKG_FN(clone)(JNIEnv*, jobject, jlong p)
{
	return p ? (jlong)new CProPackage(*PKG(p)) : 0;
}

JNIEXPORT jshort PKG_FN(getVersion)(JNIEnv*, jobject, jlong p)
{
	return p ? PROPKG_VERSION : 0;
}

PKG_FIELD(jshort, getTermType, setTermType, m_nTermType)
PKG_FIELD(jint, getPackageID, setPackageID, m_nPackageID)
PKG_FIELD(jint, getClientID, setClientID, m_nClientID)
PKG_FIELD(jboolean, IsHttpReq, setIsHttpReq, m_bHttpReq)
PKG_FIELD(jboolean, IsChunkedRes, setIsChunkedRes, m_bChunkedRes)
PKG_FIELD(jboolean, WithHttpHeader, setWithHttpHeader, m_bWithHttpHeader)
PKG_FIELD(jbyte, getContentType, setContentType, m_cContentType)
PKG_BYTES(getClntIPAddr, setClntIPAddr, m_vClntIPAddr)
PKG_FIELD(jshort, getMFunc, setMFunc, m_nMFunc)
PKG_FIELD(jshort, getSFunc, setSFunc, m_nSFunc)
PKG_FIELD(jshort, getProductVersion, setProductVersion, m_nProductVersion)
PKG_FIELD(jbyte, getCompress, setCompress, m_cCompress)
PKG_FIELD(jbyte, getEncrypt, setEncrypt, m_cEncrypt)
PKG_FIELD(jbyte, getReturnFlag, setReturnFlag, m_cReturnFlag)
PKG_BYTES(getSessionID, setSessionID, m_vSessionID)
PKG_FIELD(jshort, getAppMFunc, setAppMFunc, m_nAppMFunc)
PKG_FIELD(jshort, getAppSFunc, setAppSFunc, m_nAppSFunc)
PKG_FIELD(jbyte, getUnicodeData, setUnicodeData, m_cUnicodeData)
PKG_FIELD(jbyte, getFormatType, setFormatType, m_cFormatType)
PKG_BYTES(getReserved, setReserved, m_vReserved)
PKG_FIELD(jbyte, getLanguage, setLanguage, m_cLanguage)
PKG_SET(jbyte, setServRate, m_cServRate)
PKG_GET(jint, isDecoded, m_nDecoded)
PKG_GET(jint, getDataLength, m_vData.size())

JNIEXPORT jbyteArray PKG_FN(getData)(JNIEnv* env, jobject, jlong p)
{
	return p ? NewJBytes(env, PKG(p)->m_vData.data(), PKG(p)->m_vData.size()) : nullptr;
}

JNIEXPORT jlongArray PKG_FN(getErsData)(JNIEnv* env, jobject, jlong p)
{
	return p ? ConstructMRHandles(env, PKG(p)->m_vData.data(), PKG(p)->m_vData.size()) : nullptr;
}

JNIEXPORT jstring PKG_FN(getStrData)(JNIEnv* env, jobject, jlong p)
{
	if (!p)
		return nullptr;
	const ByteVec& v = PKG(p)->m_vData;
	// Unicode as IsUnicodeData reads it: a byte above 0.
	return NewJStr(env, PKG(p)->m_cUnicodeData > 0 ? FromUtf16LEBytes(v.data(), v.size()) : std::string(v.begin(), v.end()));
}

JNIEXPORT jint PKG_FN(getPackageSize)(JNIEnv*, jobject, jlong p)
{
	return p ? (jint)EncodePackage(*PKG(p)).size() : 0;
}

}
