// The native protocol package behind ProPackage: a header and a payload, and its wire form.
#pragma once
#include <cstdint>
#include <string>
#include <vector>

// The package format's own version, as ProPackage.getVersion gives it.
const short PROPKG_VERSION = 1;

struct CProPackage
{
	short m_nTermType = 0;
	int m_nPackageID = 0;
	int m_nClientID = 0;
	bool m_bHttpReq = false;
	bool m_bChunkedRes = false;
	bool m_bWithHttpHeader = false;
	int8_t m_cContentType = 0;
	std::vector<uint8_t> m_vClntIPAddr;
	short m_nMFunc = 0;
	short m_nSFunc = 0;
	short m_nProductVersion = 0;
	int8_t m_cCompress = 0;
	int8_t m_cEncrypt = 0;
	int8_t m_cReturnFlag = 0;
	std::vector<uint8_t> m_vSessionID;
	short m_nAppMFunc = 0;
	short m_nAppSFunc = 0;
	int8_t m_cUnicodeData = 0;
	int8_t m_cFormatType = 0;
	std::vector<uint8_t> m_vReserved;
	int8_t m_cLanguage = 0;
	int8_t m_cServRate = 0;
	// Local state, not on the wire: 1 once a received payload was decompressed and decrypted.
	int m_nDecoded = 0;
	std::vector<uint8_t> m_vData;
};

// The wire form: a 4-byte little-endian length of the whole encoding, then the header fields and the payload.
std::vector<uint8_t> EncodePackage(const CProPackage& pkg);
// Decodes one whole encoding (length prefix included); false when the bytes are no package.
bool DecodePackage(const uint8_t* pData, size_t nLen, CProPackage& pkg);
// The length that the first 4 bytes of an encoding announce.
uint32_t PackageWireLength(const uint8_t* pHead);
