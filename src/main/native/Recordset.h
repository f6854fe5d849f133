// The native recordset behind ENORecordset and FieldDesc.
#pragma once
#include "tcclient.h"

// Result codes, as ENORecordset.ENOREC_*.
enum { ENOREC_DONE = 0, ENOREC_FORMAT_ERR = 1, ENOREC_RECORD_ERR = 2, ENOREC_FIELD_ERR = 3, ENOREC_UPDATE_ERR = 4 };

// Field types, as FieldDesc.fdtype_*.
enum
{
	fdtype_unknow = 0x00, fdtype_bool = 0x01, fdtype_int1 = 0x02, fdtype_int2 = 0x03, fdtype_int4 = 0x04,
	fdtype_int8 = 0x05, fdtype_real4 = 0x06, fdtype_real8 = 0x07, fdtype_string = 0x09, fdtype_array = 0x0E,
	fdtype_unistring = 0x65, fdtype_enofloat = 0x66, fdtype_enomoney = 0x67
};

// The descriptor that FieldDesc wraps.
struct CFieldDesc
{
	std::string m_strName;
	int m_nType = fdtype_unknow;
	std::string m_strDesc;
	bool m_bUniDesc = false;
};

// One value of a record, stored by its field's type.
struct CFieldValue
{
	enum { fvEmpty, fvInt, fvReal, fvText, fvBytes } m_nKind = fvEmpty;
	int64_t m_nValue = 0;
	double m_dValue = 0;
	std::string m_strValue;	// UTF-8 text, or the bytes
};

class CENORecordset
{
public:
	CENORecordset() {}
	CENORecordset(const CENORecordset& src) { *this = src; }
	CENORecordset& operator=(const CENORecordset& src);
	~CENORecordset();

	// Fields: nIndex < 0 or past the end appends; existing records get an empty value.
	int InsertField(const CFieldDesc& fd, int nIndex);
	int DeleteField(int nIndex);
	int FieldsIndex(const std::string& strName) const;
	int FieldCount() const { return (int)m_vFields.size(); }
	CFieldDesc* Field(int nIndex) const;

	// Records: InsertRecord makes the first new record current.
	int InsertRecord(int nIndex, int nCount);
	int DeleteRecord(int nIndex, int nCount);
	int RowsAffected() const { return (int)m_vRecords.size(); }

	// Writes into the current record, converting to the field's type.
	int UpdateInt(int nField, int64_t nValue);
	int UpdateReal(int nField, double dValue);
	int UpdateText(int nField, const std::string& strUtf8);
	int UpdateRaw(int nField, const uint8_t* pData, size_t nLen);	// as FieldValue gives them

	// The value of a field in the current record (null when there is none).
	const CFieldValue* Value(int nField) const;
	bool ToInt(int nField, int64_t& nValue) const;
	bool ToReal(int nField, double& dValue) const;
	bool ToText(int nField, std::string& strUtf8) const;
	bool RawValue(int nField, std::string& data) const;

	// Cursor, as in ADO: -1 is BOF, RowsAffected() is EOF.
	int m_nCurrent = -1;
	bool IsBOF() const { return m_vRecords.empty() || m_nCurrent < 0; }
	bool IsEOF() const { return m_vRecords.empty() || m_nCurrent >= (int)m_vRecords.size(); }
	bool SetCurrent(int nCurrent);

	bool Sort(const std::string& strField);
	void RemoveAll(bool bTotalClear);
	int Merge(const CENORecordset& src, bool bFull);

	// Packing: Export gives the bytes that Import reads back.
	std::string Export() const;
	int Import(const uint8_t* pData, size_t nLen, bool bReserve);
	static std::string ExportMR(const std::vector<CENORecordset*>& vRss);	// null slots allowed
	// New recordsets owned by the caller (null for a null slot); false when the bytes are no pack.
	static bool ConstructMR(const uint8_t* pData, size_t nLen, std::vector<CENORecordset*>& vRss);
	// The records as a JSON array of objects.
	std::string ToJson() const;

	std::vector<CFieldDesc*> m_vFields;
	std::vector<std::vector<CFieldValue>> m_vRecords;
	std::string m_strInfo;
	bool m_bUniInfo = false;
	enum { stNone, stOk, stError, stETC } m_nStatus = stNone;
};

// Handles of recordsets for a Java long[] (ConstructMR results, null slots as 0).
jlongArray NewRecordsetHandles(JNIEnv* env, const std::vector<CENORecordset*>& vRss);
// Reads an ExportMRData pack into new recordsets for the Java side; null when it is no pack.
jlongArray ConstructMRHandles(JNIEnv* env, const uint8_t* pData, size_t nLen);
