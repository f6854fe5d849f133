// JNI of TC_System: environment, options, the log backend, the process-wide event, byte and JSON conversions.
#include "Recordset.h"
#include "com_talvirex_tcclient_TC_System.h"
#include <mysql.h>
#include <openssl/crypto.h>
#include <arpa/inet.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>
#include <condition_variable>
#include <cstdio>
#include <ctime>
#include <mutex>

#define SYS(ret, name) JNIEXPORT ret JNICALL Java_com_talvirex_tcclient_TC_1System_##name

namespace
{
	// The log backend: lines go to a file and to a UDP listener once it is set, else to stderr.
	struct CLogBackend
	{
		std::mutex m_mutex;
		bool m_bSet = false;
		int m_nLevelToGo = 0;
		FILE* m_pFile = nullptr;
		int m_nSocket = -1;
		sockaddr_in m_addr = {};
	} g_log;

	void StopLog()
	{
		std::lock_guard<std::mutex> lock(g_log.m_mutex);
		if (g_log.m_pFile)
			fclose(g_log.m_pFile);
		if (g_log.m_nSocket >= 0)
			close(g_log.m_nSocket);
		g_log.m_pFile = nullptr;
		g_log.m_nSocket = -1;
		g_log.m_bSet = false;
	}

	// The process-wide event; a pulse releases the threads waiting at that moment.
	struct CEvent
	{
		std::mutex m_mutex;
		std::condition_variable m_cond;
		bool m_bSet = false;
		bool m_bPulse = true;
		uint64_t m_nPulses = 0;
	} g_event;

	bool g_bInited = false;
	std::mutex g_initMutex;
}

extern "C"
{

SYS(void, initEnv)(JNIEnv*, jclass)
{
	std::lock_guard<std::mutex> lock(g_initMutex);
	if (g_bInited)
		return;
	OPENSSL_init_crypto(0, nullptr);
	mysql_library_init(0, nullptr, nullptr);	// before client threads use the database library
	g_bInited = true;
}

SYS(void, finiEnv)(JNIEnv*, jclass)
{
	std::lock_guard<std::mutex> lock(g_initMutex);
	StopLog();
	g_bInited = false;
}

SYS(jstring, getOptValue)(JNIEnv* env, jclass, jobjectArray args, jstring parapre, jstring defval)
{
	std::string strPre = JStr(env, parapre);
	jsize nArgs = args ? env->GetArrayLength(args) : 0;
	for (jsize i = 0; i < nArgs && !strPre.empty(); i++)
	{
		std::string strArg = JStr(env, (jstring)env->GetObjectArrayElement(args, i));
		if (strArg == strPre && i + 1 < nArgs)
			return (jstring)env->GetObjectArrayElement(args, i + 1);
		if (strArg.size() > strPre.size() && strArg.compare(0, strPre.size(), strPre) == 0)
			return NewJStr(env, strArg.substr(strPre.size()));
	}
	return defval;
}

SYS(void, setLogMsgBackend)(JNIEnv* env, jclass, jstring addr, jint nPort, jint nLevelToGo, jstring logpath)
{
	StopLog();
	std::string strAddr = JStr(env, addr), strPath = JStr(env, logpath);
	std::lock_guard<std::mutex> lock(g_log.m_mutex);
	g_log.m_nLevelToGo = nLevelToGo;
	if (!strPath.empty())
		g_log.m_pFile = fopen(strPath.c_str(), "a");
	if (!strAddr.empty() && nPort > 0)
	{
		g_log.m_addr.sin_family = AF_INET;
		g_log.m_addr.sin_port = htons(nPort);
		if (inet_pton(AF_INET, strAddr == "localhost" ? "127.0.0.1" : strAddr.c_str(), &g_log.m_addr.sin_addr) == 1)
			g_log.m_nSocket = socket(AF_INET, SOCK_DGRAM, 0);
	}
	g_log.m_bSet = true;
}

SYS(void, stopLogMsgBackend)(JNIEnv*, jclass)
{
	StopLog();
}

SYS(void, LOG)(JNIEnv* env, jclass, jint nLevel, jstring sdata)
{
	static const char* s_pszLevels[] = { "LOG_OTHER", "LOG_ERROR", "LOG_INFO", "LOG_DEBUG" };
	timeval tv;
	gettimeofday(&tv, nullptr);
	tm tmNow;
	localtime_r(&tv.tv_sec, &tmNow);
	char szTime[32], szMs[24];
	strftime(szTime, sizeof(szTime), "%Y-%m-%d %H:%M:%S", &tmNow);
	snprintf(szMs, sizeof(szMs), ".%03ld ", (long)tv.tv_usec / 1000);
	std::string strLine = szTime + std::string(szMs) + (nLevel >= 0 && nLevel <= 3 ? s_pszLevels[nLevel] : "LOG_OTHER")
		+ " " + JStr(env, sdata) + "\n";
	std::lock_guard<std::mutex> lock(g_log.m_mutex);
	if (!g_log.m_bSet)
	{
		fputs(strLine.c_str(), stderr);
		return;
	}
	if (nLevel > g_log.m_nLevelToGo)
		return;
	if (g_log.m_pFile)
	{
		fputs(strLine.c_str(), g_log.m_pFile);
		fflush(g_log.m_pFile);
	}
	if (g_log.m_nSocket >= 0)
		sendto(g_log.m_nSocket, strLine.data(), strLine.size(), 0, (sockaddr*)&g_log.m_addr, sizeof(g_log.m_addr));
}

SYS(void, startEvent)(JNIEnv*, jclass, jboolean bPulse)
{
	std::lock_guard<std::mutex> lock(g_event.m_mutex);
	g_event.m_bSet = false;
	g_event.m_bPulse = bPulse;
}

SYS(void, waitEvent)(JNIEnv*, jclass)
{
	std::unique_lock<std::mutex> lock(g_event.m_mutex);
	uint64_t nPulses = g_event.m_nPulses;
	g_event.m_cond.wait(lock, [nPulses] { return g_event.m_bSet || g_event.m_nPulses != nPulses; });
}

SYS(void, stopEvent)(JNIEnv*, jclass)
{
	std::lock_guard<std::mutex> lock(g_event.m_mutex);
	if (g_event.m_bPulse)
		g_event.m_nPulses++;
	else
		g_event.m_bSet = true;
	g_event.m_cond.notify_all();
}

SYS(jbyteArray, getAscBytes)(JNIEnv* env, jclass, jstring istr)
{
	if (!istr)
		return nullptr;
	std::string strOut;
	for (char16_t c : Utf8ToUtf16(JStr(env, istr)))
		strOut += c < 0x80 ? (char)c : '?';
	return NewJBytes(env, strOut.data(), strOut.size());
}

SYS(jbyteArray, getUnicodeBytes)(JNIEnv* env, jclass, jstring istr)
{
	if (!istr)
		return nullptr;
	std::string strOut = Utf16LEBytes(JStr(env, istr));
	return NewJBytes(env, strOut.data(), strOut.size());
}

SYS(jbyteArray, getUtf8Bytes)(JNIEnv* env, jclass, jstring istr)
{
	if (!istr)
		return nullptr;
	std::string strOut = JStr(env, istr);
	return NewJBytes(env, strOut.data(), strOut.size());
}

SYS(jstring, convErsToJson)(JNIEnv* env, jclass, jlongArray handles)
{
	if (!handles)
		return nullptr;
	std::vector<jlong> vHandles = JLongs(env, handles);
	std::string strJson = "[";
	for (size_t i = 0; i < vHandles.size(); i++)
		strJson += (i ? "," : "") + (vHandles[i] ? ((CENORecordset*)vHandles[i])->ToJson() : std::string("null"));
	return NewJStr(env, strJson + "]");
}

}
