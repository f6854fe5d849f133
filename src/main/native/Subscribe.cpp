// TC_Subscribe's natives: subscriptions by subject and publications through the daemon.
#include "Net.h"
#include "com_talvirex_tcclient_TC_Subscribe.h"

static jint Publish(jlong h, const CProPackage& pkg)
{
	return h ? std::min(((CNetClient*)h)->Post(pkg, PK_PUBLISH, -1), 0) : 0;
}

static jint PublishData(JNIEnv* env, jlong h, jshort subject, jobject data)
{
	CProPackage pkg;
	pkg.m_nMFunc = subject;
	pkg.m_vData = DataBytes(env, data);
	return Publish(h, pkg);
}

extern "C"
{

JNIEXPORT jlong JNICALL Java_com_talvirex_tcclient_TC_1Subscribe_init(JNIEnv* env, jobject thiz, jint nMode)
{
	return NewNetClient(env, thiz, nMode);
}

JNIEXPORT jint JNICALL Java_com_talvirex_tcclient_TC_1Subscribe_connect(JNIEnv* env, jobject, jlong h, jstring server, jstring user, jstring password)
{
	return h ? ((CNetClient*)h)->Connect(JStr(env, server), JStr(env, user), JStr(env, password), true) : 0;
}

JNIEXPORT jint JNICALL Java_com_talvirex_tcclient_TC_1Subscribe_publishMsg__JS_3B(JNIEnv* env, jobject, jlong h, jshort subject, jbyteArray fmtdata)
{
	return PublishData(env, h, subject, fmtdata);
}

JNIEXPORT jint JNICALL Java_com_talvirex_tcclient_TC_1Subscribe_publishMsg__JSLjava_lang_String_2(JNIEnv* env, jobject, jlong h, jshort subject, jstring fmtData)
{
	return PublishData(env, h, subject, fmtData);
}

JNIEXPORT jint JNICALL Java_com_talvirex_tcclient_TC_1Subscribe_publishMsg__JJ(JNIEnv*, jobject, jlong h, jlong hproPkg)
{
	return hproPkg ? Publish(h, *(CProPackage*)hproPkg) : 0;
}

JNIEXPORT jlong JNICALL Java_com_talvirex_tcclient_TC_1Subscribe_makePublish__JSSS_3BBBLjava_lang_String_2(JNIEnv* env, jobject, jlong h, jshort servid, jshort funcid, jshort fmttype, jbyteArray fmtdata, jbyte fmtcompr, jbyte encrypt, jstring sessionid)
{
	return h ? (jlong)MakePackage(env, servid, funcid, fmttype, fmtdata, fmtcompr, encrypt, sessionid) : 0;
}

JNIEXPORT jlong JNICALL Java_com_talvirex_tcclient_TC_1Subscribe_makePublish__JSSSLjava_lang_String_2BBLjava_lang_String_2(JNIEnv* env, jobject, jlong h, jshort servid, jshort funcid, jshort fmttype, jstring fmtData, jbyte fmtcompr, jbyte encrypt, jstring sessionid)
{
	return h ? (jlong)MakePackage(env, servid, funcid, fmttype, fmtData, fmtcompr, encrypt, sessionid) : 0;
}

JNIEXPORT jint JNICALL Java_com_talvirex_tcclient_TC_1Subscribe_subscribeMsg(JNIEnv*, jobject, jlong h, jint subject)
{
	if (!h)
		return 0;
	CNetClient* pCln = (CNetClient*)h;
	CProPackage pkg, answer;
	pkg.m_nMFunc = (short)subject;
	if (!pCln->Call(pkg, PK_SUBSCRIBE, 10000, answer))
		return pCln->m_nErrNo;
	pCln->m_vSubjects.push_back((short)subject);
	return 0;
}

}
