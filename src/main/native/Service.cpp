// TC_Service's natives: a service registered with the daemon, answering the requests it routes here.
#include "Net.h"
#include "com_talvirex_tcclient_TC_Service.h"

static jint SendResponse(JNIEnv* env, jlong h, jlong p, jobject data, jbyte compr)
{
	if (!h || !p)
		return -1;
	// the reply keeps the request's ids, function numbers, session id and encryption
	CProPackage reply = *(CProPackage*)p;
	reply.m_vData = DataBytes(env, data);
	reply.m_cCompress = compr;
	reply.m_cUnicodeData = reply.m_cReturnFlag = 0;
	reply.m_nTermType = PK_REPLY;
	std::string strErr;
	CNetClient* pCln = (CNetClient*)h;
	if (!EncodePayload(reply, strErr))
		pCln->SetError(ERR_ENCODE, strErr);
	else if (!pCln->Write(reply))
		pCln->SetError(ERR_CONNECT, "not connected");
	else
		return 0;
	return pCln->m_nErrNo;
}

extern "C"
{

JNIEXPORT jlong JNICALL Java_com_talvirex_tcclient_TC_1Service_init(JNIEnv* env, jobject thiz, jint nMode)
{
	return NewNetClient(env, thiz, nMode);
}

JNIEXPORT jint JNICALL Java_com_talvirex_tcclient_TC_1Service_registerService(JNIEnv* env, jobject thiz, jlong h, jstring serv_info, jstring proactive, jstring proa_admin, jint proa_port, jint svcflag)
{
	if (!h)
		return 0;
	CNetClient* pCln = (CNetClient*)h;
	pCln->m_strServInfo = JStr(env, serv_info);
	if (pCln->m_strServInfo.empty())
	{
		// the service's own default: GetServiceInfo(serv_info)
		jmethodID mid = env->GetMethodID(env->GetObjectClass(thiz), "GetServiceInfo", "(Ljava/lang/String;)Ljava/lang/String;");
		pCln->m_strServInfo = JStr(env, (jstring)env->CallObjectMethod(thiz, mid, serv_info));
	}
	if (pCln->m_strServInfo.empty())
	{
		pCln->SetError(ERR_REFUSED, "no serv_info to register");
		return ERR_REFUSED;
	}
	int nRet = pCln->Connect(JStr(env, proactive) + ":" + std::to_string(proa_port), JStr(env, proa_admin), "", svcflag != 0);
	if (nRet == 0 && svcflag == 0)
		pCln->Run();
	return nRet;
}

JNIEXPORT jint JNICALL Java_com_talvirex_tcclient_TC_1Service_sendResponse__JJ_3BB(JNIEnv* env, jobject, jlong h, jlong p, jbyteArray recvdata, jbyte fmtcompr)
{
	return SendResponse(env, h, p, recvdata, fmtcompr);
}

JNIEXPORT jint JNICALL Java_com_talvirex_tcclient_TC_1Service_sendResponse__JJLjava_lang_String_2B(JNIEnv* env, jobject, jlong h, jlong p, jstring recvdata, jbyte fmtcompr)
{
	return SendResponse(env, h, p, recvdata, fmtcompr);
}

JNIEXPORT void JNICALL Java_com_talvirex_tcclient_TC_1Service_closeService(JNIEnv*, jobject, jlong h, jint waittm)
{
	if (!h)
		return;
	CNetClient* pCln = (CNetClient*)h;
	pCln->Post(CProPackage(), PK_UNREGISTER, -1);
	pCln->m_strServInfo.clear();
	pCln->Stop(waittm);
}

}
