// Shared helpers of the native half: the JavaVM, string, byte and JSON conversions.
#include "tcclient.h"
#include <openssl/evp.h>
#include <cstdio>
#include <cstdlib>
#include <cstring>
#include <cctype>

JavaVM* g_pJavaVM = nullptr;

extern "C" JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM* vm, void*)
{
	g_pJavaVM = vm;
	return JNI_VERSION_1_8;
}

JNIEnv* AttachEnv()
{
	JNIEnv* env = nullptr;
	if (g_pJavaVM->GetEnv((void**)&env, JNI_VERSION_1_8) == JNI_OK)
		return env;
	g_pJavaVM->AttachCurrentThreadAsDaemon((void**)&env, nullptr);
	return env;
}

std::u16string Utf8ToUtf16(const std::string& str)
{
	std::u16string out;
	for (size_t i = 0; i < str.size();)
	{
		uint8_t c = str[i];
		int nMore = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
		uint32_t nCode = nMore ? c & (0x3F >> nMore) : c;
		if (i + nMore >= str.size())
			nMore = (int)(str.size() - i - 1);
		for (int k = 1; k <= nMore; k++)
			nCode = (nCode << 6) | (str[i + k] & 0x3F);
		i += nMore + 1;
		if (nCode >= 0x10000)
		{
			nCode -= 0x10000;
			out += (char16_t)(0xD800 + (nCode >> 10));
			out += (char16_t)(0xDC00 + (nCode & 0x3FF));
		}
		else
			out += (char16_t)nCode;
	}
	return out;
}

std::string Utf16ToUtf8(const std::u16string& str)
{
	std::string out;
	for (size_t i = 0; i < str.size(); i++)
	{
		uint32_t nCode = str[i];
		if (nCode >= 0xD800 && nCode < 0xDC00 && i + 1 < str.size() && str[i + 1] >= 0xDC00 && str[i + 1] < 0xE000)
			nCode = 0x10000 + ((nCode - 0xD800) << 10) + (str[++i] - 0xDC00);
		if (nCode < 0x80)
			out += (char)nCode;
		else if (nCode < 0x800)
			out += { (char)(0xC0 | (nCode >> 6)), (char)(0x80 | (nCode & 0x3F)) };
		else if (nCode < 0x10000)
			out += { (char)(0xE0 | (nCode >> 12)), (char)(0x80 | ((nCode >> 6) & 0x3F)), (char)(0x80 | (nCode & 0x3F)) };
		else
			out += { (char)(0xF0 | (nCode >> 18)), (char)(0x80 | ((nCode >> 12) & 0x3F)),
				(char)(0x80 | ((nCode >> 6) & 0x3F)), (char)(0x80 | (nCode & 0x3F)) };
	}
	return out;
}

std::string Utf16LEBytes(const std::string& strUtf8)
{
	std::string out;
	for (char16_t c : Utf8ToUtf16(strUtf8))
		out += { (char)(c & 0xFF), (char)(c >> 8) };
	return out;
}

std::string FromUtf16LEBytes(const uint8_t* pData, size_t nLen)
{
	std::u16string str;
	for (size_t i = 0; i + 1 < nLen; i += 2)
		str += (char16_t)(pData[i] | (pData[i + 1] << 8));
	return Utf16ToUtf8(str);
}

std::string JStr(JNIEnv* env, jstring jstr)
{
	if (!jstr)
		return "";
	const jchar* pChars = env->GetStringChars(jstr, nullptr);
	std::u16string str((const char16_t*)pChars, env->GetStringLength(jstr));
	env->ReleaseStringChars(jstr, pChars);
	return Utf16ToUtf8(str);
}

jstring NewJStr(JNIEnv* env, const std::string& str)
{
	std::u16string u16 = Utf8ToUtf16(str);
	return env->NewString((const jchar*)u16.data(), (jsize)u16.size());
}

ByteVec JBytes(JNIEnv* env, jbyteArray arr)
{
	ByteVec v;
	if (arr)
	{
		v.resize(env->GetArrayLength(arr));
		env->GetByteArrayRegion(arr, 0, (jsize)v.size(), (jbyte*)v.data());
	}
	return v;
}

jbyteArray NewJBytes(JNIEnv* env, const void* pData, size_t nLen)
{
	jbyteArray arr = env->NewByteArray((jsize)nLen);
	env->SetByteArrayRegion(arr, 0, (jsize)nLen, (const jbyte*)pData);
	return arr;
}

jlongArray NewJLongs(JNIEnv* env, const std::vector<jlong>& vals)
{
	jlongArray arr = env->NewLongArray((jsize)vals.size());
	env->SetLongArrayRegion(arr, 0, (jsize)vals.size(), vals.data());
	return arr;
}

std::vector<jlong> JLongs(JNIEnv* env, jlongArray arr)
{
	std::vector<jlong> vals(arr ? env->GetArrayLength(arr) : 0);
	if (arr)
		env->GetLongArrayRegion(arr, 0, (jsize)vals.size(), vals.data());
	return vals;
}

std::string Base64(const std::string& data)
{
	std::string out(4 * ((data.size() + 2) / 3) + 1, '\0');
	int n = EVP_EncodeBlock((unsigned char*)&out[0], (const unsigned char*)data.data(), (int)data.size());
	out.resize(n);
	return out;
}

std::string JsonQuote(const std::string& str)
{
	std::string out = "\"";
	for (unsigned char c : str)
	{
		if (c == '"' || c == '\\')
			out += { '\\', (char)c };
		else if (c < 0x20)
		{
			char sz[8];
			snprintf(sz, sizeof(sz), "\\u%04x", c);
			out += sz;
		}
		else
			out += (char)c;
	}
	return out + "\"";
}

namespace
{
	// A recursive-descent reader of JSON text.
	class CJsonReader
	{
	public:
		const std::string& m_str;
		size_t m_nPos = 0;
		explicit CJsonReader(const std::string& str) : m_str(str) {}

		void SkipSpace()
		{
			while (m_nPos < m_str.size() && isspace((unsigned char)m_str[m_nPos]))
				m_nPos++;
		}
		bool Take(char c)
		{
			SkipSpace();
			if (m_nPos < m_str.size() && m_str[m_nPos] == c) { m_nPos++; return true; }
			return false;
		}
		bool ReadString(std::string& out)
		{
			if (!Take('"'))
				return false;
			std::u16string u16;
			while (m_nPos < m_str.size() && m_str[m_nPos] != '"')
			{
				char c = m_str[m_nPos++];
				if (c != '\\')
				{
					size_t nStart = m_nPos - 1;
					while (m_nPos < m_str.size() && m_str[m_nPos] != '"' && m_str[m_nPos] != '\\')
						m_nPos++;
					u16 += Utf8ToUtf16(m_str.substr(nStart, m_nPos - nStart));
					continue;
				}
				if (m_nPos >= m_str.size())
					return false;
				c = m_str[m_nPos++];
				const char* pszFrom = "bfnrt";
				const char* pszTo = "\b\f\n\r\t";
				if (c == 'u' && m_nPos + 4 <= m_str.size())
				{
					u16 += (char16_t)strtol(m_str.substr(m_nPos, 4).c_str(), nullptr, 16);
					m_nPos += 4;
				}
				else if (strchr(pszFrom, c) && c)
					u16 += (char16_t)pszTo[strchr(pszFrom, c) - pszFrom];
				else
					u16 += (char16_t)c;
			}
			out = Utf16ToUtf8(u16);
			return Take('"');
		}
		bool ReadValue(CJsonValue& val)
		{
			SkipSpace();
			if (m_nPos >= m_str.size())
				return false;
			char c = m_str[m_nPos];
			if (c == '"')
			{
				val.m_nKind = CJsonValue::jsString;
				return ReadString(val.m_strValue);
			}
			if (c == '{' || c == '[')
			{
				bool bObject = c == '{';
				val.m_nKind = bObject ? CJsonValue::jsObject : CJsonValue::jsArray;
				m_nPos++;
				if (Take(bObject ? '}' : ']'))
					return true;
				do
				{
					std::pair<std::string, CJsonValue> item;
					if (bObject && (!ReadString(item.first) || !Take(':')))
						return false;
					if (!ReadValue(item.second))
						return false;
					val.m_vItems.push_back(item);
				} while (Take(','));
				return Take(bObject ? '}' : ']');
			}
			for (const char* pszWord : { "true", "false", "null" })
				if (m_str.compare(m_nPos, strlen(pszWord), pszWord) == 0)
				{
					m_nPos += strlen(pszWord);
					val.m_nKind = *pszWord == 'n' ? CJsonValue::jsNull : CJsonValue::jsBool;
					val.m_bValue = *pszWord == 't';
					return true;
				}
			char* pEnd = nullptr;
			val.m_dValue = strtod(m_str.c_str() + m_nPos, &pEnd);
			size_t nEnd = pEnd - m_str.c_str();
			if (nEnd == m_nPos)
				return false;
			val.m_nKind = CJsonValue::jsNumber;
			val.m_strValue = m_str.substr(m_nPos, nEnd - m_nPos);
			m_nPos = nEnd;
			return true;
		}
	};
}

bool ParseJson(const std::string& strJson, CJsonValue& val)
{
	CJsonReader reader(strJson);
	val = CJsonValue();
	if (!reader.ReadValue(val))
		return false;
	reader.SkipSpace();
	return reader.m_nPos == strJson.size();
}
