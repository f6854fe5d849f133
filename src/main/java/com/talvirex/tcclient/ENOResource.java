/*
 * Wraps a native multi-language string resource. InitResource loads strings from JSON, and they
 * are looked up by resource id and a language given as a type number or a name. Methods that take
 * a name first convert it with GetLanguageType on the same handle. instance() keeps a shared
 * wrapper for the native global, and instance(ENOResource) makes another object's handle the
 * native global. Other instances hold a native resource made by init and freed by finalize or
 * ReleaseObject.
 */
package com.talvirex.tcclient;

/**
 * 多语言支持.
 */
public class ENOResource
{
	public ENOResource()
	{
		m_pNativeRes = init();
	}

	/**
	 * 禁止修改...
	 */
	public ENOResource(long pRes)
	{
		// Wraps a handle that already exists; instance() uses this for the native global.
		m_pNativeRes = pRes;
	}

	/**
	 * 建立单独的资源管理. 为一般对象管理机制...
	 * 不是全局...
	 */
	public ENOResource(int nLangType)
	{
		m_pNativeRes = init();
		SetDefaultLanguage(m_pNativeRes, nLangType);
	}

	/**
	 * 建立单独的资源管理. 为一般对象管理机制...
	 * 不是全局...
	 */
	public ENOResource(String pszLangType)
	{
		m_pNativeRes = init();
		// The new native resource itself turns the name into a type number, so init must run
		// first.
		SetDefaultLanguage(m_pNativeRes, GetLanguageType(m_pNativeRes, pszLangType));
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize()
	{
		try
		{
			finalizer(m_pNativeRes);
		}
		finally
		{
			// Zeroed even if finalizer throws; instance() checks for this zero to wrap the global
			// again.
			m_pNativeRes = 0;
		}
	}

	public void NewObject() {}
	public void NewObject(int nLangType) 
	{
		SetDefaultLanguage(m_pNativeRes, nLangType);
	}
	public void NewObject(String pszLangType) 
	{
		SetDefaultLanguage(m_pNativeRes, GetLanguageType(m_pNativeRes, pszLangType));
	}
	public void ReleaseObject() {
		// Frees the native resource now. If this was the global wrapper, the next instance() call
		// builds a new one.
		finalize();
	}
	
	public long NativeENOResource()
	{
		return m_pNativeRes;
	}

	/**
	 * 全局资源管理.
	 */
	public static synchronized ENOResource instance()
	{
		// Wraps the native global once, and again after that wrapper was released. It is
		// synchronized so that concurrent first calls share one wrapper.
		if (m_pInstance == null || m_pInstance.m_pNativeRes == 0)
			m_pInstance = new ENOResource(GetInstance());

		return m_pInstance;
	}

	/**
	 * 设置全局服务端资源管理.
	 */
	public static void instance(ENOResource pRes)
	{
		// A null argument is ignored. Only the native global is set here, and m_pInstance is left
		// as it was.
		if (pRes != null)
			SetInstance(pRes.NativeENOResource());
	}

	/**
	 * 根据语言类型取得语言名称. ENOEnum.ENO_LANG_TYPE***
	 */
	public String GetLanguageName(int nLangType)
	{
		return GetLanguageName(m_pNativeRes, nLangType);
	}

	/**
	 * 根据语言名称取得语言类型. ENOEnum.ENO_LANG_TYPE***
	 */
	public int GetLanguageType(String pszLangType)
	{
		return GetLanguageType(m_pNativeRes, pszLangType);
	}
	
	/**
	 * 设置当前语言.
	 */
	public void SetDefaultLanguage(String pszLangType)
	{
		SetDefaultLanguage(m_pNativeRes, GetLanguageType(m_pNativeRes, pszLangType));
	}
	
	/**
	 * 设置当前语言. ENOEnum.ENO_LANG_TYPE***
	 */
	public void SetDefaultLanguage(int nLangType)
	{
		SetDefaultLanguage(m_pNativeRes, nLangType);
	}

	/**
	 * 用json初始化资源.
	 */
	public void InitResource(String pszJson)
	{
		InitResource(m_pNativeRes, pszJson);
	}

	/**
	 * 根据资源ID,取得资源字符串.
	 */
	public String GetString(final String pszId, String pszLangName)
	{
		// Example: GetString(id, name) returns the same as GetString(id, GetLanguageType(name)).
		return GetString(m_pNativeRes, pszId, GetLanguageType(m_pNativeRes, pszLangName));
	}
	
	/**
	 * 根据资源ID,取得资源字符串.
	 */
	public String GetString(final String pszId, int nLangType)
	{
		return GetString(m_pNativeRes, pszId, nLangType);
	}

	private native long init();
	private native void finalizer(long pRes);
	private native static long GetInstance();
	private native static void SetInstance(long pRes);
	private native String GetLanguageName(long pRes, int nLangType);
	private native int GetLanguageType(long pRes, String pszLangType);
	private native void SetDefaultLanguage(long pRes, int nLangType);
	private native void InitResource(long pRes, String pszJson);
	private native String GetString(long pRes, String pszId, int nLangType);

    private long m_pNativeRes;
	/**
	 * The shared wrapper from instance(); it is replaced once its handle has been zeroed.
	 */
	private static ENOResource m_pInstance = null;
}
