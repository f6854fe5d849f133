// The native recordset: fields, records stored by field type, cursor, packing.
#include "Recordset.h"
#include "ByteStream.h"
#include <algorithm>
#include <cmath>
#include <cstring>

namespace
{
	const char ERS_MAGIC[] = "ERS1";
	const char EMR_MAGIC[] = "EMR1";

	bool IsIntType(int nType)
	{
		return nType >= fdtype_bool && nType <= fdtype_int8;
	}

	bool IsRealType(int nType)
	{
		return nType == fdtype_real4 || nType == fdtype_real8 || nType == fdtype_enofloat || nType == fdtype_enomoney;
	}

	bool IsTextType(int nType)
	{
		return nType == fdtype_string || nType == fdtype_unistring;
	}

	// Bytes of a number of this type in FieldValue.
	int TypeWidth(int nType)
	{
		switch (nType)
		{
		case fdtype_int2: return 2;
		case fdtype_int4: case fdtype_real4: case fdtype_enofloat: return 4;
		case fdtype_int8: case fdtype_real8: case fdtype_enomoney: return 8;
		default: return 1;
		}
	}

	// An integer kept in the range of its type.
	int64_t FitInt(int nType, int64_t nValue)
	{
		switch (nType)
		{
		case fdtype_bool: return nValue != 0;
		case fdtype_int1: return (uint8_t)nValue;
		case fdtype_int2: return (int16_t)nValue;
		case fdtype_int4: return (int32_t)nValue;
		default: return nValue;
		}
	}

	double FitReal(int nType, double dValue)
	{
		return TypeWidth(nType) == 4 ? (float)dValue : dValue;
	}

	// The shortest text that reads back as the same double.
	std::string RealText(double dValue)
	{
		char sz[32];
		for (int nPrec = 15; nPrec <= 17; nPrec++)
		{
			snprintf(sz, sizeof(sz), "%.*g", nPrec, dValue);
			if (strtod(sz, nullptr) == dValue)
				break;
		}
		return sz;
	}

	std::string ValueText(const CFieldValue& val)
	{
		switch (val.m_nKind)
		{
		case CFieldValue::fvInt: return std::to_string(val.m_nValue);
		case CFieldValue::fvReal: return RealText(val.m_dValue);
		default: return val.m_strValue;
		}
	}

	// Reads a whole text as a number; false when it is none.
	bool TextNumber(const std::string& str, int64_t& nValue, double& dValue)
	{
		if (str.empty())
			return false;
		char* pEnd = nullptr;
		nValue = strtoll(str.c_str(), &pEnd, 10);
		if (*pEnd == '\0')
		{
			dValue = (double)nValue;
			return true;
		}
		dValue = strtod(str.c_str(), &pEnd);
		nValue = (int64_t)dValue;
		return *pEnd == '\0';
	}

	// Converts val to the kind of fields of nType; false when it cannot be.
	bool ConvertValue(int nType, const CFieldValue& val, CFieldValue& out)
	{
		out = CFieldValue();
		if (val.m_nKind == CFieldValue::fvEmpty)
			return true;
		if (IsIntType(nType) || IsRealType(nType))
		{
			int64_t nValue = val.m_nValue;
			double dValue = val.m_dValue;
			if (val.m_nKind == CFieldValue::fvInt)
				dValue = (double)nValue;
			else if (val.m_nKind == CFieldValue::fvReal)
				nValue = (int64_t)dValue;
			else if (!TextNumber(val.m_strValue, nValue, dValue))
				return false;
			out.m_nKind = IsIntType(nType) ? CFieldValue::fvInt : CFieldValue::fvReal;
			out.m_nValue = FitInt(nType, nValue);
			out.m_dValue = FitReal(nType, dValue);
			return true;
		}
		out.m_nKind = IsTextType(nType) ? CFieldValue::fvText : CFieldValue::fvBytes;
		out.m_strValue = ValueText(val);
		return true;
	}

	// Orders two values: empty first, numbers by value, text by its characters.
	int CompareValue(const CFieldValue& a, const CFieldValue& b)
	{
		if (a.m_nKind == CFieldValue::fvEmpty || b.m_nKind == CFieldValue::fvEmpty)
			return (a.m_nKind != CFieldValue::fvEmpty) - (b.m_nKind != CFieldValue::fvEmpty);
		if (a.m_nKind == CFieldValue::fvInt && b.m_nKind == CFieldValue::fvInt)
			return (a.m_nValue > b.m_nValue) - (a.m_nValue < b.m_nValue);
		if (a.m_nKind <= CFieldValue::fvReal && b.m_nKind <= CFieldValue::fvReal)
		{
			double da = a.m_nKind == CFieldValue::fvInt ? a.m_nValue : a.m_dValue;
			double db = b.m_nKind == CFieldValue::fvInt ? b.m_nValue : b.m_dValue;
			return (da > db) - (da < db);
		}
		return ValueText(a).compare(ValueText(b));
	}

	void WriteRecordset(CWriter& w, const CENORecordset& rs)
	{
		w.m_vOut.insert(w.m_vOut.end(), ERS_MAGIC, ERS_MAGIC + 4);
		w.Put(rs.m_vFields.size(), 4);
		for (CFieldDesc* pFd : rs.m_vFields)
		{
			w.Put((uint32_t)pFd->m_nType, 4);
			w.Put(pFd->m_bUniDesc, 1);
			w.PutBytes(pFd->m_strName);
			w.PutBytes(pFd->m_strDesc);
		}
		w.PutBytes(rs.m_strInfo);
		w.Put(rs.m_bUniInfo, 1);
		w.Put(rs.m_nStatus, 1);
		w.Put(rs.m_vRecords.size(), 4);
		for (const std::vector<CFieldValue>& vRecord : rs.m_vRecords)
			for (const CFieldValue& val : vRecord)
			{
				w.Put(val.m_nKind, 1);
				if (val.m_nKind == CFieldValue::fvInt)
					w.Put(val.m_nValue, 8);
				else if (val.m_nKind == CFieldValue::fvReal)
				{
					uint64_t nBits;
					memcpy(&nBits, &val.m_dValue, 8);
					w.Put(nBits, 8);
				}
				else if (val.m_nKind != CFieldValue::fvEmpty)
					w.PutBytes(val.m_strValue);
			}
	}

	bool ReadRecordset(CReader& r, CENORecordset& rs)
	{
		if (r.m_nLen - r.m_nPos < 4 || memcmp(r.m_pData + r.m_nPos, ERS_MAGIC, 4) != 0)
			return false;
		r.m_nPos += 4;
		for (size_t nFields = r.Get(4); r.m_bOk && rs.m_vFields.size() < nFields;)
		{
			CFieldDesc* pFd = new CFieldDesc;
			rs.m_vFields.push_back(pFd);
			pFd->m_nType = (int)r.Get(4);
			pFd->m_bUniDesc = r.Get(1) != 0;
			pFd->m_strName = r.GetStr();
			pFd->m_strDesc = r.GetStr();
		}
		rs.m_strInfo = r.GetStr();
		rs.m_bUniInfo = r.Get(1) != 0;
		rs.m_nStatus = (decltype(rs.m_nStatus))r.Get(1);
		for (size_t nRecords = r.Get(4); r.m_bOk && rs.m_vRecords.size() < nRecords;)
		{
			std::vector<CFieldValue> vRecord(rs.m_vFields.size());
			for (CFieldValue& val : vRecord)
			{
				val.m_nKind = (decltype(val.m_nKind))r.Get(1);
				if (val.m_nKind == CFieldValue::fvInt)
					val.m_nValue = (int64_t)r.Get(8);
				else if (val.m_nKind == CFieldValue::fvReal)
				{
					uint64_t nBits = r.Get(8);
					memcpy(&val.m_dValue, &nBits, 8);
				}
				else if (val.m_nKind != CFieldValue::fvEmpty)
					val.m_strValue = r.GetStr();
				if (val.m_nKind > CFieldValue::fvBytes)
					r.m_bOk = false;
			}
			rs.m_vRecords.push_back(vRecord);
		}
		rs.m_nCurrent = rs.m_vRecords.empty() ? -1 : 0;
		return r.m_bOk;
	}
}

CENORecordset& CENORecordset::operator=(const CENORecordset& src)
{
	if (this == &src)
		return *this;
	RemoveAll(true);
	for (CFieldDesc* pFd : src.m_vFields)
		m_vFields.push_back(new CFieldDesc(*pFd));
	m_vRecords = src.m_vRecords;
	m_strInfo = src.m_strInfo;
	m_bUniInfo = src.m_bUniInfo;
	m_nStatus = src.m_nStatus;
	m_nCurrent = src.m_nCurrent;
	return *this;
}

CENORecordset::~CENORecordset()
{
	RemoveAll(true);
}

int CENORecordset::InsertField(const CFieldDesc& fd, int nIndex)
{
	if (nIndex < 0 || nIndex > FieldCount())
		nIndex = FieldCount();
	m_vFields.insert(m_vFields.begin() + nIndex, new CFieldDesc(fd));
	for (std::vector<CFieldValue>& vRecord : m_vRecords)
		vRecord.insert(vRecord.begin() + nIndex, CFieldValue());
	return ENOREC_DONE;
}

int CENORecordset::DeleteField(int nIndex)
{
	if (!Field(nIndex))
		return ENOREC_FIELD_ERR;
	delete m_vFields[nIndex];
	m_vFields.erase(m_vFields.begin() + nIndex);
	for (std::vector<CFieldValue>& vRecord : m_vRecords)
		vRecord.erase(vRecord.begin() + nIndex);
	return ENOREC_DONE;
}

int CENORecordset::FieldsIndex(const std::string& strName) const
{
	for (int i = 0; i < FieldCount(); i++)
		if (m_vFields[i]->m_strName == strName)
			return i;
	return -1;
}

CFieldDesc* CENORecordset::Field(int nIndex) const
{
	return nIndex >= 0 && nIndex < FieldCount() ? m_vFields[nIndex] : nullptr;
}

int CENORecordset::InsertRecord(int nIndex, int nCount)
{
	if (nCount <= 0)
		return ENOREC_RECORD_ERR;
	if (nIndex < 0 || nIndex > RowsAffected())
		nIndex = RowsAffected();
	m_vRecords.insert(m_vRecords.begin() + nIndex, nCount, std::vector<CFieldValue>(m_vFields.size()));
	m_nCurrent = nIndex;
	return ENOREC_DONE;
}

int CENORecordset::DeleteRecord(int nIndex, int nCount)
{
	if (nIndex < 0 || nCount <= 0 || nCount > RowsAffected() - nIndex)
		return ENOREC_RECORD_ERR;
	m_vRecords.erase(m_vRecords.begin() + nIndex, m_vRecords.begin() + nIndex + nCount);
	m_nCurrent = std::min(m_nCurrent, RowsAffected() - 1);
	return ENOREC_DONE;
}

namespace
{
	// Writes val, converted to the field's type, into the current record.
	int UpdateValue(CENORecordset& rs, int nField, const CFieldValue& val)
	{
		CFieldDesc* pFd = rs.Field(nField);
		if (!pFd)
			return ENOREC_FIELD_ERR;
		if (rs.IsBOF() || rs.IsEOF())
			return ENOREC_RECORD_ERR;
		CFieldValue conv;
		if (!ConvertValue(pFd->m_nType, val, conv))
			return ENOREC_UPDATE_ERR;
		rs.m_vRecords[rs.m_nCurrent][nField] = conv;
		return ENOREC_DONE;
	}
}

int CENORecordset::UpdateInt(int nField, int64_t nValue)
{
	CFieldValue val;
	val.m_nKind = CFieldValue::fvInt;
	val.m_nValue = nValue;
	return UpdateValue(*this, nField, val);
}

int CENORecordset::UpdateReal(int nField, double dValue)
{
	CFieldValue val;
	val.m_nKind = CFieldValue::fvReal;
	val.m_dValue = dValue;
	return UpdateValue(*this, nField, val);
}

int CENORecordset::UpdateText(int nField, const std::string& strUtf8)
{
	CFieldValue val;
	val.m_nKind = CFieldValue::fvText;
	val.m_strValue = strUtf8;
	return UpdateValue(*this, nField, val);
}

int CENORecordset::UpdateRaw(int nField, const uint8_t* pData, size_t nLen)
{
	CFieldDesc* pFd = Field(nField);
	if (!pFd)
		return ENOREC_FIELD_ERR;
	int nType = pFd->m_nType;
	if (nType == fdtype_unistring)
		return UpdateText(nField, FromUtf16LEBytes(pData, nLen));
	if (!IsIntType(nType) && !IsRealType(nType))
	{
		CFieldValue val;
		val.m_nKind = CFieldValue::fvBytes;
		val.m_strValue.assign((const char*)pData, nLen);
		return UpdateValue(*this, nField, val);
	}
	int nWidth = TypeWidth(nType);
	if ((int)nLen < nWidth)
		return ENOREC_UPDATE_ERR;
	uint64_t nBits = 0;
	memcpy(&nBits, pData, nWidth);
	if (IsIntType(nType))	// sign extension comes from FitInt
		return UpdateInt(nField, (int64_t)nBits);
	if (nWidth == 4)
	{
		float fValue;
		memcpy(&fValue, &nBits, 4);
		return UpdateReal(nField, fValue);
	}
	double dValue;
	memcpy(&dValue, &nBits, 8);
	return UpdateReal(nField, dValue);
}

const CFieldValue* CENORecordset::Value(int nField) const
{
	if (!Field(nField) || IsBOF() || IsEOF())
		return nullptr;
	return &m_vRecords[m_nCurrent][nField];
}

bool CENORecordset::ToInt(int nField, int64_t& nValue) const
{
	CFieldValue conv;
	const CFieldValue* pVal = Value(nField);
	if (!pVal || !ConvertValue(fdtype_int8, *pVal, conv))
		return false;
	nValue = conv.m_nValue;
	return true;
}

bool CENORecordset::ToReal(int nField, double& dValue) const
{
	CFieldValue conv;
	const CFieldValue* pVal = Value(nField);
	if (!pVal || !ConvertValue(fdtype_real8, *pVal, conv))
		return false;
	dValue = conv.m_dValue;
	return true;
}

bool CENORecordset::ToText(int nField, std::string& strUtf8) const
{
	const CFieldValue* pVal = Value(nField);
	if (!pVal)
		return false;
	strUtf8 = ValueText(*pVal);
	return true;
}

bool CENORecordset::RawValue(int nField, std::string& data) const
{
	const CFieldValue* pVal = Value(nField);
	if (!pVal || pVal->m_nKind == CFieldValue::fvEmpty)
		return false;
	int nType = m_vFields[nField]->m_nType;
	if (pVal->m_nKind == CFieldValue::fvInt || pVal->m_nKind == CFieldValue::fvReal)
	{
		uint64_t nBits = (uint64_t)pVal->m_nValue;
		float fValue = (float)pVal->m_dValue;
		if (pVal->m_nKind == CFieldValue::fvReal && TypeWidth(nType) == 4)
			memcpy(&nBits, &fValue, 4);
		else if (pVal->m_nKind == CFieldValue::fvReal)
			memcpy(&nBits, &pVal->m_dValue, 8);
		data.clear();
		for (int i = 0; i < TypeWidth(nType); i++)
			data += (char)(nBits >> (8 * i));
	}
	else
		data = nType == fdtype_unistring ? Utf16LEBytes(pVal->m_strValue) : pVal->m_strValue;
	return true;
}

bool CENORecordset::SetCurrent(int nCurrent)
{
	if (nCurrent < 0 || nCurrent >= RowsAffected())
		return false;
	m_nCurrent = nCurrent;
	return true;
}

bool CENORecordset::Sort(const std::string& strField)
{
	int nField = FieldsIndex(strField);
	if (nField < 0)
		return false;
	std::stable_sort(m_vRecords.begin(), m_vRecords.end(),
		[nField](const std::vector<CFieldValue>& a, const std::vector<CFieldValue>& b)
		{ return CompareValue(a[nField], b[nField]) < 0; });
	m_nCurrent = m_vRecords.empty() ? -1 : 0;
	return true;
}

void CENORecordset::RemoveAll(bool bTotalClear)
{
	m_vRecords.clear();
	m_nCurrent = -1;
	if (!bTotalClear)
		return;
	for (CFieldDesc* pFd : m_vFields)
		delete pFd;
	m_vFields.clear();
	m_strInfo.clear();
	m_bUniInfo = false;
	m_nStatus = stNone;
}

int CENORecordset::Merge(const CENORecordset& src, bool bFull)
{
	std::vector<int> vMap;
	for (CFieldDesc* pFd : src.m_vFields)
	{
		int nField = FieldsIndex(pFd->m_strName);
		if (nField < 0 && bFull)
		{
			nField = FieldCount();
			InsertField(*pFd, -1);
		}
		vMap.push_back(nField);
	}
	// by index up to the count at the start, as src may be this recordset
	for (size_t nRows = src.m_vRecords.size(), r = 0; r < nRows; r++)
	{
		const std::vector<CFieldValue>& vRecord = src.m_vRecords[r];
		std::vector<CFieldValue> vNew(m_vFields.size());
		for (size_t i = 0; i < vMap.size(); i++)
			if (vMap[i] >= 0)
				ConvertValue(m_vFields[vMap[i]]->m_nType, vRecord[i], vNew[vMap[i]]);
		m_vRecords.push_back(vNew);
	}
	if (m_nCurrent < 0 && !m_vRecords.empty())
		m_nCurrent = 0;
	return ENOREC_DONE;
}

std::string CENORecordset::Export() const
{
	CWriter w;
	WriteRecordset(w, *this);
	return std::string(w.m_vOut.begin(), w.m_vOut.end());
}

int CENORecordset::Import(const uint8_t* pData, size_t nLen, bool bReserve)
{
	CReader r(pData, nLen);
	CENORecordset rs;
	if (!ReadRecordset(r, rs) || r.m_nPos != nLen)
		return ENOREC_FORMAT_ERR;
	if (bReserve && FieldCount() > 0)
		return Merge(rs, true);
	*this = rs;
	return ENOREC_DONE;
}

std::string CENORecordset::ExportMR(const std::vector<CENORecordset*>& vRss)
{
	CWriter w;
	w.m_vOut.insert(w.m_vOut.end(), EMR_MAGIC, EMR_MAGIC + 4);
	w.Put(vRss.size(), 4);
	for (CENORecordset* pRs : vRss)
	{
		w.Put(pRs != nullptr, 1);
		if (pRs)
			WriteRecordset(w, *pRs);
	}
	return std::string(w.m_vOut.begin(), w.m_vOut.end());
}

bool CENORecordset::ConstructMR(const uint8_t* pData, size_t nLen, std::vector<CENORecordset*>& vRss)
{
	vRss.clear();
	CReader r(pData, nLen);
	if (nLen < 8 || memcmp(pData, EMR_MAGIC, 4) != 0)
		return false;
	r.m_nPos = 4;
	for (size_t nCount = r.Get(4); r.m_bOk && vRss.size() < nCount;)
	{
		CENORecordset* pRs = nullptr;
		if (r.Get(1))
		{
			pRs = new CENORecordset;
			r.m_bOk = r.m_bOk && ReadRecordset(r, *pRs);
		}
		vRss.push_back(pRs);
	}
	if (r.m_bOk && r.m_nPos == nLen)
		return true;
	for (CENORecordset* pRs : vRss)
		delete pRs;
	vRss.clear();
	return false;
}

std::string CENORecordset::ToJson() const
{
	std::string strJson = "[";
	for (const std::vector<CFieldValue>& vRecord : m_vRecords)
	{
		strJson += strJson.size() > 1 ? ",{" : "{";
		for (int i = 0; i < FieldCount(); i++)
		{
			const CFieldValue& val = vRecord[i];
			strJson += (i ? "," : "") + JsonQuote(m_vFields[i]->m_strName) + ":";
			if (val.m_nKind == CFieldValue::fvInt || (val.m_nKind == CFieldValue::fvReal && std::isfinite(val.m_dValue)))
				strJson += ValueText(val);
			else if (val.m_nKind == CFieldValue::fvText)
				strJson += JsonQuote(val.m_strValue);
			else if (val.m_nKind == CFieldValue::fvBytes)
				strJson += JsonQuote(Base64(val.m_strValue));
			else
				strJson += "null";
		}
		strJson += "}";
	}
	return strJson + "]";
}

jlongArray NewRecordsetHandles(JNIEnv* env, const std::vector<CENORecordset*>& vRss)
{
	std::vector<jlong> vHandles;
	for (CENORecordset* pRs : vRss)
		vHandles.push_back((jlong)pRs);
	return NewJLongs(env, vHandles);
}

jlongArray ConstructMRHandles(JNIEnv* env, const uint8_t* pData, size_t nLen)
{
	std::vector<CENORecordset*> vRss;
	if (!CENORecordset::ConstructMR(pData, nLen, vRss))
		return nullptr;
	return NewRecordsetHandles(env, vRss);
}
