// The package wire form, shared by the native half and the daemon stand-in.
#include "ProPackage.h"
#include "ByteStream.h"

namespace
{
	const char PKG_MAGIC[2] = { 'P', 'K' };
}

uint32_t PackageWireLength(const uint8_t* pHead)
{
	return pHead[0] | (pHead[1] << 8) | (pHead[2] << 16) | ((uint32_t)pHead[3] << 24);
}

std::vector<uint8_t> EncodePackage(const CProPackage& pkg)
{
	CWriter w;
	w.Put(0, 4);	// length, filled in below
	w.Put(PKG_MAGIC[0], 1);
	w.Put(PKG_MAGIC[1], 1);
	w.Put(PROPKG_VERSION, 2);
	w.Put(pkg.m_nTermType, 2);
	w.Put((uint32_t)pkg.m_nPackageID, 4);
	w.Put((uint32_t)pkg.m_nClientID, 4);
	w.Put(pkg.m_bHttpReq | (pkg.m_bChunkedRes << 1) | (pkg.m_bWithHttpHeader << 2), 1);
	w.Put((uint8_t)pkg.m_cContentType, 1);
	w.PutBytes(pkg.m_vClntIPAddr);
	w.Put((uint16_t)pkg.m_nMFunc, 2);
	w.Put((uint16_t)pkg.m_nSFunc, 2);
	w.Put((uint16_t)pkg.m_nProductVersion, 2);
	w.Put((uint8_t)pkg.m_cCompress, 1);
	w.Put((uint8_t)pkg.m_cEncrypt, 1);
	w.Put((uint8_t)pkg.m_cReturnFlag, 1);
	w.PutBytes(pkg.m_vSessionID);
	w.Put((uint16_t)pkg.m_nAppMFunc, 2);
	w.Put((uint16_t)pkg.m_nAppSFunc, 2);
	w.Put((uint8_t)pkg.m_cUnicodeData, 1);
	w.Put((uint8_t)pkg.m_cFormatType, 1);
	w.PutBytes(pkg.m_vReserved);
	w.Put((uint8_t)pkg.m_cLanguage, 1);
	w.Put((uint8_t)pkg.m_cServRate, 1);
	w.PutBytes(pkg.m_vData);
	uint32_t nLen = (uint32_t)w.m_vOut.size();
	for (int i = 0; i < 4; i++)
		w.m_vOut[i] = (uint8_t)(nLen >> (8 * i));
	return w.m_vOut;
}

bool DecodePackage(const uint8_t* pData, size_t nLen, CProPackage& pkg)
{
	CReader r(pData, nLen);
	if (r.Get(4) != nLen || r.Get(1) != (uint8_t)PKG_MAGIC[0] || r.Get(1) != (uint8_t)PKG_MAGIC[1])
		return false;
	r.Get(2);	// the format version of the sender
	pkg.m_nTermType = (short)r.Get(2);
	pkg.m_nPackageID = (int)r.Get(4);
	pkg.m_nClientID = (int)r.Get(4);
	int nFlags = (int)r.Get(1);
	pkg.m_bHttpReq = nFlags & 1;
	pkg.m_bChunkedRes = (nFlags >> 1) & 1;
	pkg.m_bWithHttpHeader = (nFlags >> 2) & 1;
	pkg.m_cContentType = (int8_t)r.Get(1);
	pkg.m_vClntIPAddr = r.GetBytes();
	pkg.m_nMFunc = (short)r.Get(2);
	pkg.m_nSFunc = (short)r.Get(2);
	pkg.m_nProductVersion = (short)r.Get(2);
	pkg.m_cCompress = (int8_t)r.Get(1);
	pkg.m_cEncrypt = (int8_t)r.Get(1);
	pkg.m_cReturnFlag = (int8_t)r.Get(1);
	pkg.m_vSessionID = r.GetBytes();
	pkg.m_nAppMFunc = (short)r.Get(2);
	pkg.m_nAppSFunc = (short)r.Get(2);
	pkg.m_cUnicodeData = (int8_t)r.Get(1);
	pkg.m_cFormatType = (int8_t)r.Get(1);
	pkg.m_vReserved = r.GetBytes();
	pkg.m_cLanguage = (int8_t)r.Get(1);
	pkg.m_cServRate = (int8_t)r.Get(1);
	pkg.m_vData = r.GetBytes();
	pkg.m_nDecoded = 0;
	return r.m_bOk && r.m_nPos == nLen;
}
