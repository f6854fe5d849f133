// Shared helpers of the native half: the JavaVM, string and byte conversions.
#pragma once
#include <jni.h>
#include <cstdint>
#include <string>
#include <vector>

typedef std::vector<uint8_t> ByteVec;

// Kept by JNI_OnLoad for callbacks from native threads.
extern JavaVM* g_pJavaVM;

// Attaches the calling native thread (as a daemon) when needed and gives its JNIEnv.
JNIEnv* AttachEnv();

// Java String <-> UTF-8 (null gives "", and "" gives a Java "").
std::string JStr(JNIEnv* env, jstring jstr);
jstring NewJStr(JNIEnv* env, const std::string& str);

// UTF-8 <-> UTF-16 code units (little-endian when bytes are wanted).
std::u16string Utf8ToUtf16(const std::string& str);
std::string Utf16ToUtf8(const std::u16string& str);
std::string Utf16LEBytes(const std::string& strUtf8);
std::string FromUtf16LEBytes(const uint8_t* pData, size_t nLen);

// byte[] <-> bytes (null gives an empty vector).
ByteVec JBytes(JNIEnv* env, jbyteArray arr);
jbyteArray NewJBytes(JNIEnv* env, const void* pData, size_t nLen);
jlongArray NewJLongs(JNIEnv* env, const std::vector<jlong>& vals);
std::vector<jlong> JLongs(JNIEnv* env, jlongArray arr);

// Base64 of bytes, for JSON.
std::string Base64(const std::string& data);

// A JSON string literal of UTF-8 text, quotes included.
std::string JsonQuote(const std::string& str);

// A parsed JSON value: a small tree enough for the objects the SDK reads.
struct CJsonValue
{
	enum { jsNull, jsBool, jsNumber, jsString, jsArray, jsObject } m_nKind = jsNull;
	bool m_bValue = false;
	double m_dValue = 0;
	std::string m_strValue;	// string, or the number's own text
	std::vector<std::pair<std::string, CJsonValue>> m_vItems;	// array (names empty) or object
};
// Parses pszJson into val; false when it is no JSON.
bool ParseJson(const std::string& strJson, CJsonValue& val);
