/*
 * Wraps a native cached-data handle that ENOCacheMng.GetData hands out, and forwards it to native
 * calls for the bytes, the length and recordsets. The handle goes back to its manager through
 * ReleaseRef, called directly or from finalize. ReleaseRef then calls ResetNative, which zeroes
 * both fields.
 */
package com.talvirex.tcclient;

/**
 * 数据缓存返回,引用计数管理.
 */
public class CCacheData
{
	/**
	 * 禁止修改...
	 */
	public CCacheData(long pCd, ENOCacheMng pCM)
	{
		m_pCacheMng = pCM;
		m_pNativeCd = pCd;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize()
	{
		try
		{
			// After ResetNative the manager field is null, so finalizing an object that was
			// already released sends nothing.
			if (m_pCacheMng != null)
				m_pCacheMng.ReleaseRef(this);
		}
		finally
		{
			m_pNativeCd = 0;
			m_pCacheMng = null;
		}
	}

	/**
	 * Java那边反正是属于手动管理呗...
	 */
	public void ResetNative()
	{
		m_pNativeCd = 0;
		m_pCacheMng = null;
	}

	public long NativeCCacheData()
	{
		return m_pNativeCd;
	}

	/**
	 * 数据内存.
	 */
	public byte[] GetData()
	{
		return GetData(m_pNativeCd);
	}

	/**
	 * 数据长度.
	 */
	public int GetLength()
	{
		return GetLength(m_pNativeCd);
	}

	/**
	 * 数据转换为记录集列表.
	 */
	public ENORecordset[] GetErsData(boolean bUniRes)
	{
		long[] pNativeRss = GetErsData(m_pNativeCd, bUniRes);
		// Each nonzero handle becomes an ENORecordset created with ownership true, so its finalize
		// frees it. Zero handles stay null slots, and a null or empty native result returns null,
		// not an empty array.
		if (pNativeRss != null && pNativeRss.length > 0)
		{
			final ENORecordset[] pRss = new ENORecordset[pNativeRss.length];
			for (int i = 0; i < pNativeRss.length; i++)
			{
				if (pNativeRss[i] != 0)
					pRss[i] = new ENORecordset(pNativeRss[i], true);
				else
					pRss[i] = null;
			}
			return pRss;
		}
		return null;
	}

	private long m_pNativeCd;
	private ENOCacheMng m_pCacheMng;

	private native byte[] GetData(long pCd);
	private native int GetLength(long pCd);
	private native long[] GetErsData(long pCd, boolean bUniRes);
}
