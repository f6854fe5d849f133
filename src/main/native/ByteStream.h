// Little-endian writing and reading of packed bytes, shared by the package wire form and recordset packs.
#pragma once
#include <cstdint>
#include <string>
#include <vector>

class CWriter
{
public:
	std::vector<uint8_t> m_vOut;
	void Put(uint64_t nValue, int nBytes)
	{
		for (int i = 0; i < nBytes; i++)
			m_vOut.push_back((uint8_t)(nValue >> (8 * i)));
	}
	void PutBytes(const void* pData, size_t nLen)
	{
		Put(nLen, 4);
		m_vOut.insert(m_vOut.end(), (const uint8_t*)pData, (const uint8_t*)pData + nLen);
	}
	void PutBytes(const std::vector<uint8_t>& v) { PutBytes(v.data(), v.size()); }
	void PutBytes(const std::string& str) { PutBytes(str.data(), str.size()); }
};

class CReader
{
public:
	const uint8_t* m_pData;
	size_t m_nLen, m_nPos = 0;
	bool m_bOk = true;
	CReader(const uint8_t* pData, size_t nLen) : m_pData(pData), m_nLen(nLen) {}
	uint64_t Get(int nBytes)
	{
		uint64_t nValue = 0;
		if (m_nPos + nBytes > m_nLen) { m_bOk = false; return 0; }
		for (int i = 0; i < nBytes; i++)
			nValue |= (uint64_t)m_pData[m_nPos++] << (8 * i);
		return nValue;
	}
	std::string GetStr()
	{
		size_t n = (size_t)Get(4);
		if (!m_bOk || n > m_nLen - m_nPos) { m_bOk = false; return {}; }
		m_nPos += n;
		return std::string((const char*)m_pData + m_nPos - n, n);
	}
	std::vector<uint8_t> GetBytes()
	{
		std::string str = GetStr();
		return std::vector<uint8_t>(str.begin(), str.end());
	}
};
