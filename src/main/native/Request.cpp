// TC_Request's and TC_AsyncRequest's natives, and the payload's compression and encryption.
#include "Net.h"
#include "com_talvirex_tcclient_TC_Request.h"
#include "com_talvirex_tcclient_TC_AsyncRequest.h"
#include <openssl/evp.h>
#include <openssl/provider.h>
#include <zlib.h>

// The ProPackage.Compress_* and Encrypt_* values.
enum { COMPRESS_HFS = 0x11, COMPRESS_GZIP = 0x12, ENCRYPT_3DES = 0x21, ENCRYPT_3DES_KEY, ENCRYPT_AES, ENCRYPT_BLOWFISH, ENCRYPT_RSA };

// The fixed key of Encrypt_3DES_KEY.
static const char FIXED_3DES_KEY[] = "tcclient-3des-fixed-key";

static bool Deflate(ByteVec& v, int nBits, int nStrategy)
{
	z_stream zs {};
	if (deflateInit2(&zs, Z_DEFAULT_COMPRESSION, Z_DEFLATED, nBits, 8, nStrategy) != Z_OK)
		return false;
	ByteVec vOut(deflateBound(&zs, v.size()) + 32);
	zs.next_in = v.data();
	zs.avail_in = (uInt)v.size();
	zs.next_out = vOut.data();
	zs.avail_out = (uInt)vOut.size();
	bool bOk = deflate(&zs, Z_FINISH) == Z_STREAM_END;
	vOut.resize(zs.total_out);
	deflateEnd(&zs);
	if (bOk)
		v.swap(vOut);
	return bOk;
}

static bool Inflate(ByteVec& v)
{
	z_stream zs {};
	inflateInit2(&zs, 47);	// a zlib or gzip header
	zs.next_in = v.data();
	zs.avail_in = (uInt)v.size();
	ByteVec vOut;
	uint8_t buf[16384];
	int nRet;
	do
	{
		zs.next_out = buf;
		zs.avail_out = sizeof(buf);
		nRet = inflate(&zs, Z_NO_FLUSH);
		vOut.insert(vOut.end(), buf, buf + sizeof(buf) - zs.avail_out);
	} while (nRet == Z_OK);
	inflateEnd(&zs);
	if (nRet == Z_STREAM_END)
		v.swap(vOut);
	return nRet == Z_STREAM_END;
}

static const EVP_CIPHER* Cipher(int8_t cEncrypt)
{
	static std::once_flag once;
	std::call_once(once, [] { OSSL_PROVIDER_load(nullptr, "legacy"); OSSL_PROVIDER_load(nullptr, "default"); });	// Blowfish is a legacy cipher
	switch (cEncrypt)
	{
	case ENCRYPT_3DES: case ENCRYPT_3DES_KEY: return EVP_des_ede3_cbc();
	case ENCRYPT_AES: return EVP_aes_256_cbc();
	case ENCRYPT_BLOWFISH: return EVP_bf_cbc();
	}
	return nullptr;
}

// Key and IV come from the session id, or the fixed key for Encrypt_3DES_KEY.
static bool Crypt(CProPackage& pkg, bool bEncrypt)
{
	const EVP_CIPHER* pCipher = Cipher(pkg.m_cEncrypt);
	ByteVec vKey = pkg.m_vSessionID;
	if (pkg.m_cEncrypt == ENCRYPT_3DES_KEY)
		vKey.assign(FIXED_3DES_KEY, FIXED_3DES_KEY + sizeof(FIXED_3DES_KEY) - 1);
	uint8_t key[EVP_MAX_KEY_LENGTH], iv[EVP_MAX_IV_LENGTH];
	EVP_BytesToKey(pCipher, EVP_sha256(), nullptr, vKey.data(), (int)vKey.size(), 1, key, iv);
	EVP_CIPHER_CTX* ctx = EVP_CIPHER_CTX_new();
	ByteVec vOut(pkg.m_vData.size() + EVP_MAX_BLOCK_LENGTH);
	int n1 = 0, n2 = 0;
	bool bOk = EVP_CipherInit_ex(ctx, pCipher, nullptr, key, iv, bEncrypt)
		&& EVP_CipherUpdate(ctx, vOut.data(), &n1, pkg.m_vData.data(), (int)pkg.m_vData.size())
		&& EVP_CipherFinal_ex(ctx, vOut.data() + n1, &n2);
	EVP_CIPHER_CTX_free(ctx);
	vOut.resize(n1 + n2);
	if (bOk)
		pkg.m_vData.swap(vOut);
	return bOk;
}

bool EncodePayload(CProPackage& pkg, std::string& strErr)
{
	if (pkg.m_cEncrypt == ENCRYPT_RSA)
	{
		strErr = "Encrypt_RSA needs a key pair, which this API cannot name: use another Encrypt_* type";
		return false;
	}
	bool bOk = (pkg.m_cCompress == COMPRESS_GZIP ? Deflate(pkg.m_vData, 31, Z_DEFAULT_STRATEGY)
			: pkg.m_cCompress == COMPRESS_HFS ? Deflate(pkg.m_vData, 15, Z_HUFFMAN_ONLY) : true)
		&& (!Cipher(pkg.m_cEncrypt) || Crypt(pkg, true));
	if (!bOk)
		strErr = "the payload cannot be compressed or encrypted";
	return bOk;
}

bool DecodePayload(CProPackage& pkg)
{
	pkg.m_nDecoded = (!Cipher(pkg.m_cEncrypt) || Crypt(pkg, false))
		&& ((pkg.m_cCompress != COMPRESS_GZIP && pkg.m_cCompress != COMPRESS_HFS) || Inflate(pkg.m_vData));
	return pkg.m_nDecoded;
}

ByteVec DataBytes(JNIEnv* env, jobject jData)
{
	if (jData && env->IsInstanceOf(jData, env->FindClass("java/lang/String")))
	{
		std::string str = JStr(env, (jstring)jData);
		return ByteVec(str.begin(), str.end());
	}
	return JBytes(env, (jbyteArray)jData);
}

CProPackage* MakePackage(JNIEnv* env, short nMFunc, short nSFunc, short nFmt, jobject jData, jbyte cCompr, jbyte cEncrypt, jstring jSession)
{
	CProPackage* pPkg = new CProPackage;
	pPkg->m_nMFunc = nMFunc;
	pPkg->m_nSFunc = nSFunc;
	pPkg->m_cFormatType = (int8_t)nFmt;
	pPkg->m_cCompress = cCompr;
	pPkg->m_cEncrypt = cEncrypt;
	std::string strSession = JStr(env, jSession);
	pPkg->m_vSessionID.assign(strSession.begin(), strSession.end());
	pPkg->m_vData = DataBytes(env, jData);
	return pPkg;
}

static jint SendRequest(JNIEnv* env, jlong h, jshort s, jshort f, jshort t, jobject r, jbyte c, jbyte e, jstring id, jint n)
{
	if (!h)
		return -1;
	CProPackage* pPkg = MakePackage(env, s, f, t, r, c, e, id);
	int nID = ((CNetClient*)h)->Post(*pPkg, PK_REQUEST, 1, n);
	delete pPkg;
	return nID > 0 ? nID : -1;
}

// Sends an asynchronous request; its reply or timeout goes to the params and their callback.
static jint AsyncRequest(jlong h, jlong hParams, const CProPackage& pkg)
{
	if (!h || !hParams)
		return 0;
	CNetClient* pCln = (CNetClient*)h;
	pCln->m_bReturned = false;
	return pCln->Post(pkg, PK_REQUEST, 2, pCln->m_nAsyncTimeOut, (CAsyncParams*)hParams) > 0;
}

static jint AsyncData(JNIEnv* env, jlong h, jlong hParams, jshort nMFunc, jshort nSFunc, jshort nPVN, jobject jData, jbyte cCompress, jbyte cEncrypt, jstring jDData)
{
	CProPackage* pPkg = MakePackage(env, nMFunc, nSFunc, 0, jData, cCompress, cEncrypt, jDData);
	pPkg->m_nProductVersion = nPVN;
	jint nRet = AsyncRequest(h, hParams, *pPkg);
	delete pPkg;
	return nRet;
}

extern "C"
{

JNIEXPORT jlong JNICALL Java_com_talvirex_tcclient_TC_1Request_init(JNIEnv* env, jobject thiz, jint nMode)
{
	return NewNetClient(env, thiz, nMode);
}

JNIEXPORT jint JNICALL Java_com_talvirex_tcclient_TC_1Request_connect(JNIEnv* env, jobject, jlong h, jstring server, jstring user, jstring password)
{
	return h ? ((CNetClient*)h)->Connect(JStr(env, server), JStr(env, user), JStr(env, password), true) : 0;
}

JNIEXPORT jint JNICALL Java_com_talvirex_tcclient_TC_1Request_sendRequest__JSSS_3BBBLjava_lang_String_2I(JNIEnv* env, jobject, jlong h, jshort s, jshort f, jshort t, jbyteArray r, jbyte c, jbyte e, jstring id, jint n)
{
	return SendRequest(env, h, s, f, t, r, c, e, id, n);
}

JNIEXPORT jint JNICALL Java_com_talvirex_tcclient_TC_1Request_sendRequest__JSSSLjava_lang_String_2BBLjava_lang_String_2I(JNIEnv* env, jobject, jlong h, jshort s, jshort f, jshort t, jstring r, jbyte c, jbyte e, jstring id, jint n)
{
	return SendRequest(env, h, s, f, t, r, c, e, id, n);
}

JNIEXPORT jlong JNICALL Java_com_talvirex_tcclient_TC_1Request_makeRequest__JSSS_3BBBLjava_lang_String_2(JNIEnv* env, jobject, jlong h, jshort s, jshort f, jshort t, jbyteArray r, jbyte c, jbyte e, jstring id)
{
	return h ? (jlong)MakePackage(env, s, f, t, r, c, e, id) : 0;
}

JNIEXPORT jlong JNICALL Java_com_talvirex_tcclient_TC_1Request_makeRequest__JSSSLjava_lang_String_2BBLjava_lang_String_2(JNIEnv* env, jobject, jlong h, jshort s, jshort f, jshort t, jstring r, jbyte c, jbyte e, jstring id)
{
	return h ? (jlong)MakePackage(env, s, f, t, r, c, e, id) : 0;
}

JNIEXPORT jlong JNICALL Java_com_talvirex_tcclient_TC_1AsyncRequest_init(JNIEnv* env, jobject thiz, jint timeout)
{
	return NewNetClient(env, thiz, 1, timeout);
}

JNIEXPORT void JNICALL Java_com_talvirex_tcclient_TC_1AsyncRequest_SetTimeout(JNIEnv*, jobject, jlong h, jint timeout)
{
	if (h)
		((CNetClient*)h)->m_nAsyncTimeOut = timeout;
}

JNIEXPORT void JNICALL Java_com_talvirex_tcclient_TC_1AsyncRequest_SetCallback(JNIEnv* env, jobject, jlong h, jobject cb)
{
	if (!h)
		return;
	CNetClient* pCln = (CNetClient*)h;
	if (pCln->m_jCallback)
		env->DeleteGlobalRef(pCln->m_jCallback);
	pCln->m_jCallback = cb ? env->NewGlobalRef(cb) : nullptr;
}

JNIEXPORT jint JNICALL Java_com_talvirex_tcclient_TC_1AsyncRequest_asyncRequest__JJSSS_3BBBLjava_lang_String_2(JNIEnv* env, jobject, jlong h, jlong hParams, jshort nMFunc, jshort nSFunc, jshort nPVN, jbyteArray jData, jbyte cCompress, jbyte cEncrypt, jstring jDData)
{
	return AsyncData(env, h, hParams, nMFunc, nSFunc, nPVN, jData, cCompress, cEncrypt, jDData);
}

JNIEXPORT jint JNICALL Java_com_talvirex_tcclient_TC_1AsyncRequest_asyncRequest__JJSSSLjava_lang_String_2BBLjava_lang_String_2(JNIEnv* env, jobject, jlong h, jlong hParams, jshort nMFunc, jshort nSFunc, jshort nPVN, jstring jData, jbyte cCompress, jbyte cEncrypt, jstring jDData)
{
	return AsyncData(env, h, hParams, nMFunc, nSFunc, nPVN, jData, cCompress, cEncrypt, jDData);
}

JNIEXPORT jint JNICALL Java_com_talvirex_tcclient_TC_1AsyncRequest_asyncRequest__JJJ(JNIEnv*, jobject, jlong h, jlong hParams, jlong pkg)
{
	return pkg ? AsyncRequest(h, hParams, *(CProPackage*)pkg) : 0;
}

}
