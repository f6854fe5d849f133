// JNI of ENORecordset and FieldDesc, over CENORecordset and CFieldDesc.
#include "Recordset.h"
#include "com_talvirex_tcclient_ENORecordset.h"
#include "com_talvirex_tcclient_FieldDesc.h"
#include <algorithm>

#define ERS(ret, name) JNIEXPORT ret JNICALL Java_com_talvirex_tcclient_ENORecordset_##name
#define FD(ret, name) JNIEXPORT ret JNICALL Java_com_talvirex_tcclient_FieldDesc_##name
// The object of handle p; a call with handle 0 returns what follows.
#define GET_RS CENORecordset* pRs = (CENORecordset*)p; if (!pRs) return
#define GET_FD CFieldDesc* pFd = (CFieldDesc*)p; if (!pFd) return

namespace
{
	// Moves the cursor to nNew; past either end it stops at BOF or EOF and gives false.
	jboolean MoveTo(CENORecordset* pRs, long long nNew)
	{
		if (nNew == (int)nNew && pRs->SetCurrent((int)nNew))
			return true;
		pRs->m_nCurrent = nNew < 0 ? -1 : pRs->RowsAffected();
		return false;
	}

	jstring FieldText(JNIEnv* env, CFieldDesc* pFd, bool bName)
	{
		return pFd ? NewJStr(env, bName ? pFd->m_strName : pFd->m_strDesc) : nullptr;
	}
}

extern "C"
{

ERS(jlong, init)(JNIEnv*, jobject)
{
	return (jlong)new CENORecordset;
}

ERS(void, finalizer)(JNIEnv*, jobject, jlong p)
{
	delete (CENORecordset*)p;
}

// Rows become columns: one record per field of src, its name and then its values as text.
ERS(void, RecordsetDataConvert)(JNIEnv*, jclass, jlong src, jlong p)
{
	GET_RS;
	CENORecordset* pSrc = (CENORecordset*)src;
	if (!pSrc || pSrc == pRs)
		return;
	pRs->RemoveAll(true);
	CFieldDesc fd;
	fd.m_nType = fdtype_string;
	fd.m_strName = "FieldName";
	pRs->InsertField(fd, -1);
	for (int i = 1; i <= pSrc->RowsAffected(); i++)
	{
		fd.m_strName = "Record" + std::to_string(i);
		pRs->InsertField(fd, -1);
	}
	int nCurrent = pSrc->m_nCurrent;
	for (int nField = 0; nField < pSrc->FieldCount(); nField++)
	{
		pRs->InsertRecord(-1, 1);
		pRs->UpdateText(0, pSrc->Field(nField)->m_strName);
		for (int i = 0; i < pSrc->RowsAffected(); i++)
		{
			std::string strValue;
			pSrc->m_nCurrent = i;
			if (pSrc->ToText(nField, strValue))
				pRs->UpdateText(i + 1, strValue);
		}
	}
	pSrc->m_nCurrent = nCurrent;
	pRs->SetCurrent(0);
}

ERS(jlongArray, ConstructMRs)(JNIEnv* env, jclass, jbyteArray data, jboolean)
{
	ByteVec vData = JBytes(env, data);
	return ConstructMRHandles(env, vData.data(), vData.size());
}

ERS(jbyteArray, ExportMRData)(JNIEnv* env, jclass, jlongArray handles)
{
	if (!handles)
		return nullptr;
	std::vector<CENORecordset*> vRss;
	for (jlong h : JLongs(env, handles))
		vRss.push_back((CENORecordset*)h);
	std::string strPack = CENORecordset::ExportMR(vRss);
	return NewJBytes(env, strPack.data(), strPack.size());
}

ERS(jboolean, IsU16Codes)(JNIEnv*, jobject, jlong p)
{
	GET_RS false;
	return std::any_of(pRs->m_vFields.begin(), pRs->m_vFields.end(),
		[](CFieldDesc* pFd) { return pFd->m_nType == fdtype_unistring; });
}

ERS(jstring, RecordsetInfo)(JNIEnv* env, jobject, jlong p)
{
	GET_RS nullptr;
	return NewJStr(env, pRs->m_strInfo);
}

ERS(void, SetRecordsetInfo)(JNIEnv* env, jobject, jlong p, jstring info, jboolean bTagInfo)
{
	GET_RS;
	pRs->m_strInfo = JStr(env, info);
	pRs->m_bUniInfo = bTagInfo;
}

ERS(jboolean, IsUniResInfo)(JNIEnv*, jobject, jlong p)
{
	GET_RS false;
	return pRs->m_bUniInfo;
}

ERS(void, SetErrorInfo)(JNIEnv*, jobject, jlong p)
{
	GET_RS;
	pRs->m_nStatus = CENORecordset::stError;
}

ERS(jboolean, IsErrorInfo)(JNIEnv*, jobject, jlong p)
{
	GET_RS false;
	return pRs->m_nStatus == CENORecordset::stError;
}

ERS(void, SetOkInfo)(JNIEnv*, jobject, jlong p)
{
	GET_RS;
	pRs->m_nStatus = CENORecordset::stOk;
}

ERS(jboolean, IsOkInfo)(JNIEnv*, jobject, jlong p)
{
	GET_RS false;
	return pRs->m_nStatus == CENORecordset::stOk;
}

ERS(void, SetETCInfo)(JNIEnv*, jobject, jlong p)
{
	GET_RS;
	pRs->m_nStatus = CENORecordset::stETC;
}

ERS(jboolean, IsETCInfo)(JNIEnv*, jobject, jlong p)
{
	GET_RS false;
	return pRs->m_nStatus == CENORecordset::stETC;
}

ERS(jint, ImportData__J_3BZ)(JNIEnv* env, jobject, jlong p, jbyteArray data, jboolean bReserve)
{
	GET_RS 0;
	ByteVec vData = JBytes(env, data);
	return pRs->Import(vData.data(), vData.size(), bReserve);
}

ERS(void, ImportData__JJ)(JNIEnv*, jobject, jlong p, jlong src)
{
	GET_RS;
	if (src)
		*pRs = *(CENORecordset*)src;
}

ERS(jint, InsertField__JJI)(JNIEnv*, jobject, jlong p, jlong fd, jint nIndex)
{
	GET_RS 0;
	return fd ? pRs->InsertField(*(CFieldDesc*)fd, nIndex) : ENOREC_FIELD_ERR;
}

ERS(jint, InsertField__JLjava_lang_String_2ILjava_lang_String_2ZI)(JNIEnv* env, jobject, jlong p,
	jstring name, jint nType, jstring desc, jboolean bUniDef, jint nIndex)
{
	GET_RS 0;
	CFieldDesc fd;
	fd.m_strName = JStr(env, name);
	fd.m_nType = nType;
	fd.m_strDesc = JStr(env, desc);
	fd.m_bUniDesc = bUniDef;
	return pRs->InsertField(fd, nIndex);
}

ERS(jint, DeleteField)(JNIEnv*, jobject, jlong p, jint nIndex)
{
	GET_RS 0;
	return pRs->DeleteField(nIndex);
}

ERS(jint, InsertRecord)(JNIEnv*, jobject, jlong p, jint nIndex, jint nCount)
{
	GET_RS 0;
	return pRs->InsertRecord(nIndex, nCount);
}

ERS(jint, DeleteRecord)(JNIEnv*, jobject, jlong p, jint nIndex, jint nCount)
{
	GET_RS 0;
	return pRs->DeleteRecord(nIndex, nCount);
}

ERS(jint, UpdateRecord__JI_3BI)(JNIEnv* env, jobject, jlong p, jint nIndex, jbyteArray data, jint nLen)
{
	GET_RS 0;
	ByteVec vData = JBytes(env, data);
	if (nLen < 0 || nLen > (jint)vData.size())
		return ENOREC_UPDATE_ERR;
	return pRs->UpdateRaw(nIndex, vData.data(), nLen);
}

ERS(jint, UpdateRecord__JII)(JNIEnv*, jobject, jlong p, jint nIndex, jint nValue)
{
	GET_RS 0;
	return pRs->UpdateInt(nIndex, nValue);
}

ERS(jint, UpdateRecord__JIJ)(JNIEnv*, jobject, jlong p, jint nIndex, jlong nValue)
{
	GET_RS 0;
	return pRs->UpdateInt(nIndex, nValue);
}

ERS(jint, UpdateRecord__JID)(JNIEnv*, jobject, jlong p, jint nIndex, jdouble dValue)
{
	GET_RS 0;
	return pRs->UpdateReal(nIndex, dValue);
}

ERS(jint, UpdateRecord__JILjava_lang_String_2)(JNIEnv* env, jobject, jlong p, jint nIndex, jstring value)
{
	GET_RS 0;
	return pRs->UpdateText(nIndex, JStr(env, value));
}

ERS(jint, Merge)(JNIEnv*, jobject, jlong p, jlong src, jboolean bFull)
{
	GET_RS 0;
	return src ? pRs->Merge(*(CENORecordset*)src, bFull) : ENOREC_FORMAT_ERR;
}

ERS(jboolean, ReverseData)(JNIEnv*, jobject, jlong p)
{
	GET_RS false;
	std::reverse(pRs->m_vRecords.begin(), pRs->m_vRecords.end());
	return true;
}

ERS(void, RemoveAll)(JNIEnv*, jobject, jlong p, jboolean bTotalClear)
{
	GET_RS;
	pRs->RemoveAll(bTotalClear);
}

ERS(jboolean, ShrinkData)(JNIEnv*, jobject, jlong p)
{
	GET_RS false;
	pRs->m_vRecords.shrink_to_fit();
	pRs->m_vFields.shrink_to_fit();
	return true;
}

ERS(jboolean, Sort)(JNIEnv* env, jobject, jlong p, jstring name)
{
	GET_RS false;
	return pRs->Sort(JStr(env, name));
}

ERS(jint, ExportSize)(JNIEnv*, jobject, jlong p)
{
	GET_RS 0;
	return (jint)pRs->Export().size();
}

ERS(jbyteArray, ExportData)(JNIEnv* env, jobject, jlong p)
{
	GET_RS nullptr;
	std::string strPack = pRs->Export();
	return NewJBytes(env, strPack.data(), strPack.size());
}

ERS(jint, FieldCount)(JNIEnv*, jobject, jlong p)
{
	GET_RS 0;
	return pRs->FieldCount();
}

ERS(jint, RowsAffected)(JNIEnv*, jobject, jlong p)
{
	GET_RS 0;
	return pRs->RowsAffected();
}

ERS(jboolean, FetchNext)(JNIEnv*, jobject, jlong p)
{
	GET_RS false;
	return MoveTo(pRs, pRs->m_nCurrent + 1);
}

ERS(jboolean, FetchPrev)(JNIEnv*, jobject, jlong p)
{
	GET_RS false;
	return MoveTo(pRs, pRs->m_nCurrent - 1);
}

ERS(jboolean, Skip)(JNIEnv*, jobject, jlong p, jint nCount)
{
	GET_RS false;
	return MoveTo(pRs, (long long)pRs->m_nCurrent + nCount);
}

ERS(jint, GetCurrent)(JNIEnv*, jobject, jlong p)
{
	GET_RS 0;
	return pRs->m_nCurrent;
}

ERS(jboolean, SetCurrent)(JNIEnv*, jobject, jlong p, jint nCurrent)
{
	GET_RS false;
	return pRs->SetCurrent(nCurrent);
}

ERS(jboolean, FetchFirst)(JNIEnv*, jobject, jlong p)
{
	GET_RS false;
	return MoveTo(pRs, 0);
}

ERS(jboolean, FetchLast)(JNIEnv*, jobject, jlong p)
{
	GET_RS false;
	return MoveTo(pRs, pRs->RowsAffected() - 1);
}

ERS(jboolean, IsBOF)(JNIEnv*, jobject, jlong p)
{
	GET_RS false;
	return pRs->IsBOF();
}

ERS(jboolean, IsEOF)(JNIEnv*, jobject, jlong p)
{
	GET_RS false;
	return pRs->IsEOF();
}

// The recordset's own descriptor, not a copy.
ERS(jlong, FieldDesc)(JNIEnv*, jobject, jlong p, jint nIndex)
{
	GET_RS 0;
	return (jlong)pRs->Field(nIndex);
}

ERS(jint, FieldsIndex)(JNIEnv* env, jobject, jlong p, jstring name)
{
	GET_RS -1;
	return pRs->FieldsIndex(JStr(env, name));
}

ERS(jstring, GetFieldName)(JNIEnv* env, jobject, jlong p, jint nIndex)
{
	GET_RS nullptr;
	return FieldText(env, pRs->Field(nIndex), true);
}

ERS(jint, GetFieldType)(JNIEnv*, jobject, jlong p, jint nIndex)
{
	GET_RS 0;
	CFieldDesc* pFd = pRs->Field(nIndex);
	return pFd ? pFd->m_nType : fdtype_unknow;
}

ERS(jstring, GetFieldDesc)(JNIEnv* env, jobject, jlong p, jint nIndex)
{
	GET_RS nullptr;
	return FieldText(env, pRs->Field(nIndex), false);
}

ERS(jboolean, IsUniFieldDesc)(JNIEnv*, jobject, jlong p, jint nIndex)
{
	GET_RS false;
	CFieldDesc* pFd = pRs->Field(nIndex);
	return pFd && pFd->m_bUniDesc;
}

ERS(jbyteArray, FieldValue)(JNIEnv* env, jobject, jlong p, jint nIndex)
{
	GET_RS nullptr;
	std::string data;
	return pRs->RawValue(nIndex, data) ? NewJBytes(env, data.data(), data.size()) : nullptr;
}

ERS(jstring, GetString)(JNIEnv* env, jobject, jlong p, jint nIndex)
{
	GET_RS nullptr;
	const CFieldValue* pVal = pRs->Value(nIndex);
	return pVal && pVal->m_nKind == CFieldValue::fvText ? NewJStr(env, pVal->m_strValue) : nullptr;
}

ERS(jint, GetInt)(JNIEnv*, jobject, jlong p, jint nIndex)
{
	GET_RS 0;
	const CFieldValue* pVal = pRs->Value(nIndex);
	return pVal && pVal->m_nKind == CFieldValue::fvInt ? (jint)pVal->m_nValue : 0;
}

ERS(jlong, GetLong)(JNIEnv*, jobject, jlong p, jint nIndex)
{
	GET_RS 0;
	const CFieldValue* pVal = pRs->Value(nIndex);
	return pVal && pVal->m_nKind == CFieldValue::fvInt ? pVal->m_nValue : 0;
}

ERS(jdouble, GetFloat)(JNIEnv*, jobject, jlong p, jint nIndex)
{
	GET_RS 0;
	const CFieldValue* pVal = pRs->Value(nIndex);
	return pVal && pVal->m_nKind == CFieldValue::fvReal ? pVal->m_dValue : 0;
}

ERS(jstring, ToString)(JNIEnv* env, jobject, jlong p, jint nIndex)
{
	GET_RS nullptr;
	std::string strValue;
	return pRs->ToText(nIndex, strValue) ? NewJStr(env, strValue) : nullptr;
}

ERS(jint, ToInt)(JNIEnv*, jobject, jlong p, jint nIndex)
{
	GET_RS 0;
	int64_t nValue = 0;
	pRs->ToInt(nIndex, nValue);
	return (jint)nValue;
}

ERS(jlong, ToLong)(JNIEnv*, jobject, jlong p, jint nIndex)
{
	GET_RS 0;
	int64_t nValue = 0;
	pRs->ToInt(nIndex, nValue);
	return nValue;
}

ERS(jdouble, ToFloat)(JNIEnv*, jobject, jlong p, jint nIndex)
{
	GET_RS 0;
	double dValue = 0;
	pRs->ToReal(nIndex, dValue);
	return dValue;
}

FD(jlong, init)(JNIEnv*, jobject)
{
	return (jlong)new CFieldDesc;
}

FD(void, finalizer)(JNIEnv*, jobject, jlong p)
{
	delete (CFieldDesc*)p;
}

FD(void, setFieldInfo)(JNIEnv* env, jobject, jlong p, jstring name, jint nType)
{
	GET_FD;
	pFd->m_strName = JStr(env, name);
	pFd->m_nType = nType;
}

FD(void, setFieldDesc)(JNIEnv* env, jobject, jlong p, jstring desc, jboolean bUseUnicode)
{
	GET_FD;
	pFd->m_strDesc = JStr(env, desc);
	pFd->m_bUniDesc = bUseUnicode;
}

FD(jint, getFieldType)(JNIEnv*, jobject, jlong p)
{
	GET_FD 0;
	return pFd->m_nType;
}

FD(jstring, getFieldName)(JNIEnv* env, jobject, jlong p)
{
	return FieldText(env, (CFieldDesc*)p, true);
}

// The description is kept as text either way, so UseUnicode changes nothing on reading.
FD(jstring, getFieldDesc)(JNIEnv* env, jobject, jlong p, jboolean)
{
	return FieldText(env, (CFieldDesc*)p, false);
}

FD(jboolean, IsUniFieldDesc)(JNIEnv*, jobject, jlong p)
{
	GET_FD false;
	return pFd->m_bUniDesc;
}

}
