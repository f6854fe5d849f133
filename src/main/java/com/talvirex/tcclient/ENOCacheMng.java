/*
 * Fronts a native key-value data cache by passing the stored handle m_pNativeCm to a native call
 * in every method. Keys may be byte arrays, strings or ints. GetData turns a nonzero native entry
 * into a CCacheData that points back to this manager, and the caller returns it through ReleaseRef
 * when done. instance() wraps the native global cache once. Other instances hold a native cache
 * made by init and freed by finalize or ReleaseObject.
 */
package com.talvirex.tcclient;

/**
 * 数据缓存管理器.
 */
public class ENOCacheMng
{
	/**
	 * 默认数据缓存.
	 */
	public ENOCacheMng()
	{
		// Same as ENOCacheMng(int), but always passes a count of 4096 to init.
		m_pNativeCm = init(4096);
	}

	/**
	 * 禁止修改...
	 */
	public ENOCacheMng(long pCm)
	{
		// Wraps a handle that already exists; instance() uses this for the global cache.
		m_pNativeCm = pCm;
	}

	/**
	 * 一块独立的内存进行数据缓存.
	 */
	public ENOCacheMng(int nCnt)
	{
		m_pNativeCm = init(nCnt);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize()
	{
		try
		{
			finalizer(m_pNativeCm);
		}
		finally
		{
			// Zeroed even when finalizer throws, so this object stops holding the handle it passed
			// on.
			m_pNativeCm = 0;
		}
	}

	public void NewObject() {}
	public void NewObject(int nCount) {}
	public void ReleaseObject() {
		// Frees the native cache now instead of waiting for garbage collection.
		finalize(); 
	}
	
	/**
	 * 全局缓存管理.
	 */
	public static synchronized ENOCacheMng instance()
	{
		// Synchronized, so concurrent first calls create only one wrapper; once set, the same
		// object is returned every time.
		if (m_pInstance == null)
			m_pInstance = new ENOCacheMng(GetInstance());

		return m_pInstance;
	}

	/**
	 * 数据缓存条目个数.
	 */
	public int GetSize()
	{
		return GetSize(m_pNativeCm);
	}

	/**
	 * 关闭缓存，清除有数据.
	 */
	public void Close()
	{
		Close(m_pNativeCm);
	}

	////////////////////////////////////////////////////////////////////////////////
	// 数据获取.

	public CCacheData GetData(byte[] pszKey)
	{
		long pCd = GetData(m_pNativeCm, pszKey);
		// A zero handle means the key has no entry, and it is reported as null.
		if (pCd != 0)
			return new CCacheData(pCd, this);
		else
			return null;
	}

	public CCacheData GetData(String pszKey)
	{
		long pCd = GetData(m_pNativeCm, pszKey);
		if (pCd != 0)
			return new CCacheData(pCd, this);
		else
			return null;
	}

	public CCacheData GetData(int nKey)
	{
		long pCd = GetData(m_pNativeCm, nKey);
		if (pCd != 0)
			return new CCacheData(pCd, this);
		else
			return null;
	}

	/**
	 * 用完之后，释放掉(通过CCacheData产生，就需要释放，否则不能对其进行管理...).
	 */
	public void ReleaseRef(CCacheData pCd)
	{
		// Skips null objects and objects that were already reset, so releasing twice sends only
		// one native ReleaseRef. ResetNative also stops CCacheData.finalize from releasing again.
		if (pCd != null && pCd.NativeCCacheData() != 0) {
			ReleaseRef(m_pNativeCm, pCd.NativeCCacheData());
			pCd.ResetNative();
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// 数据缓存.

	/**
	 * @param pszKey         关键字.
	 * @param pData          要缓存的数据.
	 * @param nTotalLen      数据长度. 以字节为单位.
	 * @param bUniRes        unicode还是多字节.
	 */
	public boolean CacheData(byte[] pszKey, byte[] pData, int nTotalLen, boolean bUniRes)
	{
		return CacheData(m_pNativeCm, pszKey, pData, nTotalLen, bUniRes);
	}

	public boolean CacheData(String pszKey, byte[] pData, int nTotalLen, boolean bUniRes)
	{
		return CacheData(m_pNativeCm, pszKey, pData, nTotalLen, bUniRes);
	}

	public boolean CacheData(int nKey, byte[] pData, int nTotalLen, boolean bUniRes)
	{
		return CacheData(m_pNativeCm, nKey, pData, nTotalLen, bUniRes);
	}

	////////////////////////////////////////////////////////////////////////////////
	// 数据删除.

	public boolean RemoveData(byte[] pszKey)
	{
		return RemoveData(m_pNativeCm, pszKey);
	}

	public boolean RemoveData(String pszKey)
	{
		return RemoveData(m_pNativeCm, pszKey);
	}

	public boolean RemoveData(int nKey)
	{
		return RemoveData(m_pNativeCm, nKey);
	}

	private long m_pNativeCm;
	// 全局实例.
	private static ENOCacheMng m_pInstance = null;

	private native long init(int nTotalCnt);
	private native void finalizer(long pCm);
	private native static long GetInstance();
	private native int GetSize(long pCm);
	private native void Close(long pCm);
	private native long GetData(long pCm, byte[] pszKey);
	private native long GetData(long pCm, String pszKey);
	private native long GetData(long pCm, int nKey);
	private native void ReleaseRef(long pCm, long pCd);
	private native boolean CacheData(long pCm, byte[] pszKey, byte[] pData, int nTotalLen, boolean bUniRes);
	private native boolean CacheData(long pCm, String pszKey, byte[] pData, int nTotalLen, boolean bUniRes);
	private native boolean CacheData(long pCm, int nKey, byte[] pData, int nTotalLen, boolean bUniRes);
	private native boolean RemoveData(long pCm, byte[] pszKey);
	private native boolean RemoveData(long pCm, String pszKey);
	private native boolean RemoveData(long pCm, int nKey);
}
