/*
 * Wraps a native recordset handle: a table of typed fields and records with a cursor, which can be
 * packed into bytes and rebuilt from them. Every instance method passes m_pNativeRs to a native
 * call, and m_bMngNtRs decides whether finalize frees that handle. The usual order is InsertField
 * to define columns, InsertRecord to add rows, UpdateRecord to fill fields, then ExportData; or
 * ImportData or ConstructMR to read bytes, then the Fetch and Get or To readers. The single-value
 * constructors and NewObject overloads build one-row recordsets holding an int, a double, a
 * string, or an int and a string.
 */
package com.talvirex.tcclient;

/**
 * 类似于ADO的RecordSet，支持记录集数据打包.
 */
public class ENORecordset
{
	/// TS数据转换错误.
	public static final int ENOREC_DONE = 0;
	/**
	 * These are the return codes of the int-returning calls. The wrappers here produce
	 * ENOREC_FIELD_ERR themselves for a null descriptor or an unknown field name, and
	 * ENOREC_FORMAT_ERR for a null merge source.
	 */
	public static final int ENOREC_FORMAT_ERR = 1;
	public static final int ENOREC_RECORD_ERR = 2;
	public static final int ENOREC_FIELD_ERR = 3;
	public static final int ENOREC_UPDATE_ERR = 4;

	/**
	 * 自动管理...
	 */
	public ENORecordset()
	{
		// This object owns the new native recordset, so finalize frees it.
		m_bMngNtRs = true;
		m_pNativeRs = init();
	}

	/**
	 * 禁止修改...
	 */
	public ENORecordset(long pRs, boolean bMng)
	{
		// Pass bMng false when another object owns the handle, and true to give ownership to this
		// wrapper. CCacheData.GetErsData and ConstructMR pass true.
		m_bMngNtRs = bMng;
		m_pNativeRs = pRs;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize()
	{
		try
		{

			// Only an owning wrapper frees the native recordset. The handle is zeroed either way,
			// even when finalizer throws.
			if (m_bMngNtRs)
				finalizer(m_pNativeRs);
		}
		finally
		{
			m_pNativeRs = 0;
		}
	}

	/**
	 * 构造该类型的带指向.
	 */
	public ENORecordset(final int nValue)
	{
		m_bMngNtRs = true;
		m_pNativeRs = init();

		// The order matters: the field is appended (index -1) before the record, and the record
		// before UpdateRecord writes field index 0. Example: new ENORecordset(7) gives one record
		// whose "ER_Int" field holds 7.
		InsertField(m_pNativeRs, "ER_Int", FieldDesc.fdtype_int4, null, false, -1);
		InsertRecord(m_pNativeRs, -1, 1);
		UpdateRecord(m_pNativeRs, 0, nValue);
	}

	/**
	 * 构造该类型的带指向.
	 */
	public ENORecordset(final double dValue)
	{
		m_bMngNtRs = true;
		m_pNativeRs = init();

		InsertField(m_pNativeRs, "ER_Double", FieldDesc.fdtype_real8, null, false, -1);
		InsertRecord(m_pNativeRs, -1, 1);
		UpdateRecord(m_pNativeRs, 0, dValue);
	}

	/**
	 * 构造该类型的带指向.
	 */
	public ENORecordset(final String pszValue, boolean bUniRes)
	{
		m_bMngNtRs = true;
		m_pNativeRs = init();

		// bUniRes picks the unicode or multibyte string type and is also passed as the bUniDef
		// flag.
		InsertField(m_pNativeRs, "ER_String", bUniRes ? FieldDesc.fdtype_unistring : FieldDesc.fdtype_string, null, bUniRes, -1);
		InsertRecord(m_pNativeRs, -1, 1);
		UpdateRecord(m_pNativeRs, 0, pszValue);
	}

	/**
	 * 构造该类型的带指向.
	 */
	public ENORecordset(final int nValue, final String pszValue, boolean bUniRes)
	{
		m_bMngNtRs = true;
		m_pNativeRs = init();

		InsertField(m_pNativeRs, "ER_Int", FieldDesc.fdtype_int4, null, false, -1);
		InsertField(m_pNativeRs, "ER_String", bUniRes ? FieldDesc.fdtype_unistring : FieldDesc.fdtype_string, null, bUniRes, -1);
		// The int goes to field index 0 and the string to index 1, in the same order the two
		// fields were inserted.
		InsertRecord(m_pNativeRs, -1, 1);
		UpdateRecord(m_pNativeRs, 0, nValue);
		UpdateRecord(m_pNativeRs, 1, pszValue);
	}

	public long NativeRecordset()
	{
		return m_pNativeRs;
	}
	
	public void NewObject() {}
	public void ReleaseObject() {
		// Frees an owned native recordset now, through finalize.
		finalize();
	}

	public void NewObject(int nValue)
	{
		// On an empty recordset this gives the same one-record layout as ENORecordset(int). It
		// does not clear existing fields or records first, and the same holds for the other
		// NewObject overloads.
		InsertField(m_pNativeRs, "ER_Int", FieldDesc.fdtype_int4, null, false, -1);
		InsertRecord(m_pNativeRs, -1, 1);
		UpdateRecord(m_pNativeRs, 0, nValue);
	}
	
	public void NewObject(double dValue)
	{
		InsertField(m_pNativeRs, "ER_Double", FieldDesc.fdtype_real8, null, false, -1);
		InsertRecord(m_pNativeRs, -1, 1);
		UpdateRecord(m_pNativeRs, 0, dValue);
	}
	
	public void NewObject(String pszValue, boolean bUniRes)
	{
		InsertField(m_pNativeRs, "ER_String", bUniRes ? FieldDesc.fdtype_unistring : FieldDesc.fdtype_string, null, bUniRes, -1);
		InsertRecord(m_pNativeRs, -1, 1);
		UpdateRecord(m_pNativeRs, 0, pszValue);
	}
	
	public void NewObject(int nValue, String pszValue, boolean bUniRes)
	{
		InsertField(m_pNativeRs, "ER_Int", FieldDesc.fdtype_int4, null, false, -1);
		InsertField(m_pNativeRs, "ER_String", bUniRes ? FieldDesc.fdtype_unistring : FieldDesc.fdtype_string, null, bUniRes, -1);
		InsertRecord(m_pNativeRs, -1, 1);
		UpdateRecord(m_pNativeRs, 0, nValue);
		UpdateRecord(m_pNativeRs, 1, pszValue);
	}
	
	public boolean IsU16Codes()
	{
		return IsU16Codes(m_pNativeRs);
	}

	/**
	 * 行列互换.
	 */
	public static void RecordsetDataConvert(ENORecordset pNtRsSrc, ENORecordset pNtRsDes)
	{
		// Does nothing when either side is null.
		if (pNtRsSrc != null && pNtRsDes != null)
			RecordsetDataConvert(pNtRsSrc.NativeRecordset(), pNtRsDes.NativeRecordset());
	}

	/**
	 * 打包后的记录集信息.
	 */
	public String RecordsetInfo()
	{
		return RecordsetInfo(m_pNativeRs);
	}

	/**
	 * 打包后的记录集信息.
	 */
	public void SetRecordsetInfo(String pRsInfo, boolean bTagInfo)
	{
		SetRecordsetInfo(m_pNativeRs, pRsInfo, bTagInfo);
	}

	public boolean IsUniResInfo()
	{
		return IsUniResInfo(m_pNativeRs);
	}

	public void SetErrorInfo()
	{
		SetErrorInfo(m_pNativeRs);
	}

	public boolean IsErrorInfo()
	{
		return IsErrorInfo(m_pNativeRs);
	}

	public void SetOkInfo()
	{
		SetOkInfo(m_pNativeRs);
	}

	public boolean IsOkInfo()
	{
		return IsOkInfo(m_pNativeRs);
	}

	public void SetETCInfo()
	{
		SetETCInfo(m_pNativeRs);
	}

	public boolean IsETCInfo()
	{
		return IsETCInfo(m_pNativeRs);
	}

	/**
	 * 记录集间接打包.
	 */
	public static ENORecordset[] ConstructMR(byte[] pData, boolean bUniRes)
	{
		// Null or empty input returns null without a native call. Each nonzero handle from the
		// native parse becomes an owning ENORecordset, and a zero handle leaves a null slot.
		// Example: a native result {h1, 0, h2} becomes {rs1, null, rs2}.
		if (pData != null && pData.length > 0)
		{
			final long[] pNativeMrs = ConstructMRs(pData, bUniRes);
			if (pNativeMrs != null && pNativeMrs.length > 0)
			{
				final ENORecordset[] pMr = new ENORecordset[pNativeMrs.length];
				for (int i = 0; i < pNativeMrs.length; i++)
				{
					if (pNativeMrs[i] != 0)
						pMr[i] = new ENORecordset(pNativeMrs[i], true);
					else
						pMr[i] = null;
				}
				return pMr;
			}
		}

		return null;
	}

	public static byte[] ExportMRData(ENORecordset[] pMr)
	{
		// Works in the opposite direction to ConstructMR. Null entries are sent as handle 0 so
		// positions are kept, and a null or empty array returns null.
		if (pMr != null && pMr.length > 0)
		{
			final long[] pNativeMrs = new long[pMr.length];
			for (int i = 0; i < pMr.length; i++)
			{
				if (pMr[i] != null)
					pNativeMrs[i] = pMr[i].NativeRecordset();
				else
					pNativeMrs[i] = 0;
			}
			return ExportMRData(pNativeMrs);
		}
		return null;
	}

	/**
	 * 合并导入.
	 */
	public int ImportData(byte[] pData, boolean bReserve)
	{
		return ImportData(m_pNativeRs, pData, bReserve);
	}

	/**
	 * 合并导入.
	 */
	public void ImportData(ENORecordset pNtRSSrc)
	{
		// A null source is ignored.
		if (pNtRSSrc != null)
			ImportData(m_pNativeRs, pNtRSSrc.NativeRecordset());
	}

	/**
	 * 插入字段.
	 */
	public int InsertField(FieldDesc pNtFD, int nIndex)
	{
		// A null descriptor returns ENOREC_FIELD_ERR without a native call.
		if (pNtFD != null)
			return InsertField(m_pNativeRs, pNtFD.NativeFieldDesc(), nIndex);
		return ENORecordset.ENOREC_FIELD_ERR;
	}

	/**
	 * nType(见ENOEnum.ENO_COLTYPE_INTEGER).
	 * nIndex < 0时，表示插入在最后.
	 */
	public int InsertField(String pszName, int nType, int nIndex)
	{
		return InsertField(m_pNativeRs, pszName, nType, null, false, nIndex);
	}

	/**
	 * nType(见ENOEnum.ENO_COLTYPE_INTEGER).
	 * nIndex < 0时，表示插入在最后.
	 */
	public int InsertField(String pszName, int nType, String pszDesc, boolean bUniDef, int nIndex)
	{
		return InsertField(m_pNativeRs, pszName, nType, pszDesc, bUniDef, nIndex);
	}

	public int DeleteField(int nIndex)
	{
		return DeleteField(m_pNativeRs, nIndex);
	}

	public int DeleteField(final String pszName)
	{
		// Name lookups go through FieldsIndex. A negative index means the name was not found, and
		// the wrapper returns its own fallback, here ENOREC_FIELD_ERR, without a second native
		// call.
		int nIndex = FieldsIndex(m_pNativeRs, pszName);
		if (nIndex > -1)
			return DeleteField(m_pNativeRs, nIndex);
		return ENORecordset.ENOREC_FIELD_ERR;
	}

	/**
	 * nIndex < 0时，表示插入在最后.
	 */
	public int InsertRecord(int nIndex, int nCount)
	{
		return InsertRecord(m_pNativeRs, nIndex, nCount);
	}

	public int DeleteRecord(int nIndex, int nCount)
	{
		return DeleteRecord(m_pNativeRs, nIndex, nCount);
	}

	/**
	 * 更新记录集数据.
	 */
	public int UpdateRecord(int nIndex, byte[] pData, int nTotalLen)
	{
		return UpdateRecord(m_pNativeRs, nIndex, pData, nTotalLen);
	}

	public int UpdateRecord(int nIndex, int nValue)
	{
		return UpdateRecord(m_pNativeRs, nIndex, nValue);
	}

	public int UpdateRecord(int nIndex, long nValue)
	{
		return UpdateRecord(m_pNativeRs, nIndex, nValue);
	}

	public int UpdateRecord(int nIndex, double dValue)
	{
		return UpdateRecord(m_pNativeRs, nIndex, dValue);
	}

	public int UpdateRecord(int nIndex, String pszValue)
	{
		return UpdateRecord(m_pNativeRs, nIndex, pszValue);
	}

	/**
	 * 合并导入.
	 */
	public int Merge(ENORecordset pNtSrc, boolean bFull)
	{
		// A null source returns ENOREC_FORMAT_ERR.
		if (pNtSrc != null)
			return Merge(m_pNativeRs, pNtSrc.NativeRecordset(), bFull);
		return ENORecordset.ENOREC_FORMAT_ERR;
	}

	public boolean ReverseData()
	{
		return ReverseData(m_pNativeRs);
	}

	public void RemoveAll(boolean bTotalClear)
	{
		RemoveAll(m_pNativeRs, bTotalClear);
	}
	
	public boolean ShrinkData()
	{
		return ShrinkData(m_pNativeRs);
	}

	public boolean Sort(String pszFdName)
	{
		return Sort(m_pNativeRs, pszFdName);
	}

	/**
	 * 测量打包大小.
	 */
	public int ExportSize()
	{
		return ExportSize(m_pNativeRs);
	}

	/**
	 * 导出记录集打包数据(记录集相关信息打包到了开头).
	 */
	public byte[] ExportData()
	{
		return ExportData(m_pNativeRs);
	}

	public int FieldCount()
	{
		return FieldCount(m_pNativeRs);
	}

	public int RowsAffected()
	{
		return RowsAffected(m_pNativeRs);
	}

	public boolean FetchNext()
	{
		return FetchNext(m_pNativeRs);
	}

	public boolean FetchPrev()
	{
		return FetchPrev(m_pNativeRs);
	}

	public boolean Skip(int nCount)
	{
		return Skip(m_pNativeRs, nCount);
	}

	public int GetCurrent()
	{
		return GetCurrent(m_pNativeRs);
	}

	public boolean SetCurrent(int nCurrent)
	{
		return SetCurrent(m_pNativeRs, nCurrent);
	}

	public boolean FetchFirst()
	{
		return FetchFirst(m_pNativeRs);
	}

	public boolean FetchLast()
	{
		return FetchLast(m_pNativeRs);
	}

	public boolean IsBOF()
	{
		return IsBOF(m_pNativeRs);
	}

	public boolean IsEOF()
	{
		return IsEOF(m_pNativeRs);
	}

	public FieldDesc FieldDesc(int nIndex)
	{
		// A zero native handle gives null; otherwise the handle is wrapped with false as the
		// second FieldDesc argument.
		long pFieldDesc = FieldDesc(m_pNativeRs, nIndex);
		if (pFieldDesc != 0)
			return new FieldDesc(pFieldDesc, false);
		return null;
	}

	public FieldDesc FieldDesc(final String pszName)
	{
		int nIndex = FieldsIndex(m_pNativeRs, pszName);
		// Returns null both for an unknown name and for a zero descriptor handle.
		if (nIndex > -1)
		{
			long pFieldDesc = FieldDesc(m_pNativeRs, nIndex);
			if (pFieldDesc != 0)
				return new FieldDesc(pFieldDesc, false);
		}
		return null;
	}

	public int FieldsIndex(String pszFieldName)
	{
		return FieldsIndex(m_pNativeRs, pszFieldName);
	}

	public String GetFieldName(int nIndex)
	{
		return GetFieldName(m_pNativeRs, nIndex);
	}

	public int GetFieldType(int nIndex)
	{
		return GetFieldType(m_pNativeRs, nIndex);
	}

	public int GetFieldType(String pszFieldName)
	{
		int nIndex = FieldsIndex(m_pNativeRs, pszFieldName);
		// An unknown name returns 0 here. The String readers return null instead, and
		// IsUniFieldDesc returns false.
		if (nIndex > -1)
			return GetFieldType(m_pNativeRs, nIndex);

		return 0;
	}

	public String GetFieldDesc(int nIndex)
	{
		return GetFieldDesc(m_pNativeRs, nIndex);
	}

	public String GetFieldDesc(String pszFieldName)
	{
		int nIndex = FieldsIndex(m_pNativeRs, pszFieldName);
		if (nIndex > -1)
			return GetFieldDesc(m_pNativeRs, nIndex);

		return null;
	}

	public boolean IsUniFieldDesc(int nIndex)
	{
		return IsUniFieldDesc(m_pNativeRs, nIndex);
	}

	public boolean IsUniFieldDesc(String pszFieldName)
	{
		int nIndex = FieldsIndex(m_pNativeRs, pszFieldName);
		if (nIndex > -1)
			return IsUniFieldDesc(m_pNativeRs, nIndex);

		return false;
	}

	public byte[] FieldValue(int nIndex)
	{
		return FieldValue(m_pNativeRs, nIndex);
	}

	public byte[] FieldValue(String pszFieldName)
	{
		int nIndex = FieldsIndex(m_pNativeRs, pszFieldName);
		// An unknown name gives null, the same as a native null result.
		if (nIndex > -1)
			return FieldValue(m_pNativeRs, nIndex);

		return null;
	}

	public String GetString(int nIndex)
	{
		return GetString(m_pNativeRs, nIndex);
	}

	public String GetString(String pszFieldName)
	{
		int nIndex = FieldsIndex(m_pNativeRs, pszFieldName);
		if (nIndex > -1)
			return GetString(m_pNativeRs, nIndex);

		return null;
	}

	public int GetInt(int nIndex)
	{
		return GetInt(m_pNativeRs, nIndex);
	}

	public int GetInt(String pszFieldName)
	{
		int nIndex = FieldsIndex(m_pNativeRs, pszFieldName);
		// For the numeric readers an unknown name reads as 0, so the caller sees a missing field
		// and a stored zero the same way.
		if (nIndex > -1)
			return GetInt(m_pNativeRs, nIndex);

		return 0;
	}

	public long GetLong(int nIndex)
	{
		return GetLong(m_pNativeRs, nIndex);
	}

	public long GetLong(String pszFieldName)
	{
		int nIndex = FieldsIndex(m_pNativeRs, pszFieldName);
		if (nIndex > -1)
			return GetLong(m_pNativeRs, nIndex);

		return 0;
	}

	public double GetFloat(int nIndex)
	{
		return GetFloat(m_pNativeRs, nIndex);
	}

	public double GetFloat(String pszFieldName)
	{
		int nIndex = FieldsIndex(m_pNativeRs, pszFieldName);
		if (nIndex > -1)
			return GetFloat(m_pNativeRs, nIndex);

		return 0;
	}

	public String ToString(int nIndex)
	{
		return ToString(m_pNativeRs, nIndex);
	}

	public String ToString(String pszFieldName)
	{
		int nIndex = FieldsIndex(m_pNativeRs, pszFieldName);
		// The To readers fall back to null, 0, 0L and 0.0 for unknown names, the same as the Get
		// readers.
		if (nIndex > -1)
			return ToString(m_pNativeRs, nIndex);
		
		return null;
	}

	public int ToInt(int nIndex)
	{
		return ToInt(m_pNativeRs, nIndex);
	}

	public int ToInt(String pszFieldName)
	{
		int nIndex = FieldsIndex(m_pNativeRs, pszFieldName);
		if (nIndex > -1)
			return ToInt(m_pNativeRs, nIndex);
		else
			return 0;
	}

	public long ToLong(int nIndex)
	{
		return ToLong(m_pNativeRs, nIndex);
	}

	public long ToLong(String pszFieldName)
	{
		int nIndex = FieldsIndex(m_pNativeRs, pszFieldName);
		if (nIndex > -1)
			return ToLong(m_pNativeRs, nIndex);
		else
			return 0L;
	}

	public double ToFloat(int nIndex)
	{
		return ToFloat(m_pNativeRs, nIndex);
	}

	public double ToFloat(String pszFieldName)
	{
		// Falls back to 0.0 when the name is not found.
		int nIndex = FieldsIndex(m_pNativeRs, pszFieldName);
		if (nIndex > -1)
			return ToFloat(m_pNativeRs, nIndex);
		else
			return 0.0;
	}

	/**
	 * True when this wrapper created the native recordset or was given ownership of it; only
	 * finalize reads it.
	 */
	private boolean m_bMngNtRs;
	/**
	 * The native recordset pointer; it is zero after finalize or ReleaseObject.
	 */
	private long m_pNativeRs;

	/**
	 * Each instance native takes the handle first. The static ones take handles or bytes directly.
	 */
	private native long init();
	private native void finalizer(long pRs);
	private native static void RecordsetDataConvert(long pNtRsSrc, long pNtRsDes);
	private native static long[] ConstructMRs(byte[] pData, boolean bUniRes);
	private native static byte[] ExportMRData(long[] pNatives);
	private native boolean IsU16Codes(long pRs);
	private native String RecordsetInfo(long pRs);
	private native void SetRecordsetInfo(long pRs, String pRsInfo, boolean bTagInfo);
	private native boolean IsUniResInfo(long pRs);
	private native void SetErrorInfo(long pRs);
	private native boolean IsErrorInfo(long pRs);
	private native void SetOkInfo(long pRs);
	private native boolean IsOkInfo(long pRs);
	private native void SetETCInfo(long pRs);
	private native boolean IsETCInfo(long pRs);
	private native int ImportData(long pRs, byte[] pData, boolean bReserve);
	private native void ImportData(long pRs, long pNtRSSrc);
	private native int InsertField(long pRs, long pNtFD, int nIndex);
	private native int InsertField(long pRs, String pszName, int nType, String pszDesc, boolean bUniDef, int nIndex);
	private native int DeleteField(long pRs, int nIndex);
	private native int InsertRecord(long pRs, int nIndex, int nCount);
	private native int DeleteRecord(long pRs, int nIndex, int nCount);
	private native int UpdateRecord(long pRs, int nIndex, byte[] pData, int nLen);
	private native int UpdateRecord(long pRs, int nIndex, int nValue);
	private native int UpdateRecord(long pRs, int nIndex, long nValue);
	private native int UpdateRecord(long pRs, int nIndex, double dValue);
	private native int UpdateRecord(long pRs, int nIndex, String pszValue);
	private native int Merge(long pRs, long pNtSrc, boolean bFull);
	private native boolean ReverseData(long pRs);
	private native void RemoveAll(long pRs, boolean bTotalClear);
	private native boolean ShrinkData(long pRs);
	private native boolean Sort(long pRs, String pszFdName);
	private native int ExportSize(long pRs);
	private native byte[] ExportData(long pRs);
	private native int FieldCount(long pRs);
	private native int RowsAffected(long pRs);
	private native boolean FetchNext(long pRs);
	private native boolean FetchPrev(long pRs);
	private native boolean Skip(long pRs, int nCount);
	private native int GetCurrent(long pRs);
	private native boolean SetCurrent(long pRs, int nCurrent);
	private native boolean FetchFirst(long pRs);
	private native boolean FetchLast(long pRs);
	private native boolean IsBOF(long pRs);
	private native boolean IsEOF(long pRs);
	private native long FieldDesc(long pRs, int nIndex);
	private native int FieldsIndex(long pRs, String pszFieldName);
	private native String GetFieldName(long pRs, int nIndex);
	private native int GetFieldType(long pRs, int nIndex);
	private native String GetFieldDesc(long pRs, int nIndex);
	private native boolean IsUniFieldDesc(long pRs, int nIndex);
	private native byte[] FieldValue(long pRs, int nIndex);
	private native String GetString(long pRs, int nIndex);
	private native int GetInt(long pRs, int nIndex);
	private native long GetLong(long pRs, int nIndex);
	private native double GetFloat(long pRs, int nIndex);
	private native String ToString(long pRs, int nIndex);
	private native int ToInt(long pRs, int nIndex);
	private native long ToLong(long pRs, int nIndex);
	private native double ToFloat(long pRs, int nIndex);
}
