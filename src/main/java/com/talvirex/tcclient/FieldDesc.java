package com.talvirex.tcclient;

/**
 * 字段描述基类。
 * 
 */
public class FieldDesc
{
	
	/** 字段类型：未知字段类型 */
	public static final int fdtype_unknow = 0x00000000;
	/** 字段类型：BOOLEAN */
	public static final int fdtype_bool = 0x00000001;
	/** 字段类型：8位无符号整数 BYTE */
	public static final int fdtype_int1 = 0x00000002;
	/** 字段类型：16位有符号整数 SHORT */
	public static final int fdtype_int2 = 0x00000003;
	/** 字段类型：32位有符号整数 INTEGER */
	public static final int fdtype_int4 = 0x00000004;
	/** 字段类型：64位有符号整数 LONG */
	public static final int fdtype_int8 = 0x00000005;
	/** 字段类型：4字节单精度浮点数 SINGLE */
	public static final int fdtype_real4 = 0x00000006;
	/** 字段类型：8字节双精度浮点数 DOUBLE */
	public static final int fdtype_real8 = 0x00000007;
	/** 字段类型：ASCII字符串 */
	public static final int fdtype_string = 0x00000009;
	/** 字段类型：数组 */
	public static final int fdtype_array = 0x0000000E;
	/** 字段类型：UNICODE字符串 */
	public static final int fdtype_unistring = 0x00000065;
	/** 字段类型：ENO4字节浮点数 */
	public static final int fdtype_enofloat = 0x00000066;
	/** 字段类型：ENO8字节浮点数 */
	public static final int fdtype_enomoney = 0x00000067;

	/**
	 * True when this wrapper owns the native descriptor and must free it in finalize. False for a
	 * handle whose owner frees it elsewhere.
	 */
	private boolean m_bMngNtFd;
	/**
	 * Native descriptor address passed to every native call. It becomes 0 after finalize or
	 * ReleaseObject.
	 */
	private long m_pNativeFd;
	
	/**
	 * The native object is freed only when it is owned. The finally block zeroes the handle even
	 * if finalizer throws, so any later call on this wrapper passes 0 instead of the old address.
	 */
	protected void finalize()
	{
		try
		{
			if( m_bMngNtFd ) finalizer( m_pNativeFd );
		} 
		finally 
		{			
			m_pNativeFd = 0;		
		}		
	}
	
	/**
	 *  构造函数。创建并接管一个新的底层字段描述对象
	 */
	public FieldDesc()
	{			
		m_bMngNtFd = true;
		// This constructor allocates the descriptor, so the instance owns it.
		m_pNativeFd = init();		
	}
	
	/**
	 * 构造函数。包装已有的底层字段描述对象
	 * @param fd 存储了字段描述信息的指针
	 * @param mng 是否接管
	 */
	public FieldDesc( long fd , boolean mng )
	{	
		// With mng true, this wrapper frees fd in finalize. Only one wrapper per handle should
		// pass true, or finalizer runs more than once for the same address.
		m_bMngNtFd = mng;
		m_pNativeFd = fd;	
	}
	
	/**
	 * 空方法，保留接口
	 */
	public void NewObject()
	{
		
	}
	
	/**
	 * 构造字段描述对象方法
	 * 
	 * @param fieldName 指定设置的字段属于的字段名
	 * @param fieldType 指定设置的字段属于的字段类型
	 */
	public FieldDesc( String fieldName , int fieldType )
	{			
		m_bMngNtFd = true;
		m_pNativeFd = init();		
		
		// init must run first, because setFieldInfo writes into the descriptor it returns.
		setFieldInfo( m_pNativeFd , fieldName , fieldType );		
	}
	
	/**
	 * 构造字段描述对象方法
	 * 
	 * @param fieldName 指定设置的字段属于的字段名
	 * @param fieldType 指定设置的字段属于的字段类型
	 * @param fieldDesc 指定设置的字段描述
	 * @param UseUnicode 指定字节数组是否使用unicode编码
	 */
	public FieldDesc( String fieldName , int fieldType , String fieldDesc , boolean UseUnicode )
	{		
		m_bMngNtFd = true;
		m_pNativeFd = init();		
		
		setFieldInfo( m_pNativeFd , fieldName , fieldType );
		// UseUnicode decides how the description is stored natively. IsUniFieldDesc reports that
		// choice later.
		setFieldDesc( m_pNativeFd , fieldDesc , UseUnicode );		
	}
	
	/**
	 * 释放字段描述对象方法
	 */
	public void ReleaseObject()
	{	
		// Frees the descriptor now instead of waiting for garbage collection. NativeFieldDesc
		// returns 0 afterwards.
		finalize();
	}
	
	/**
	 * 底层指针方法
	 * 
	 * @return 本对象在底层的地址
	 */
	public long NativeFieldDesc()
	{
		return m_pNativeFd;
	}
	
	/**
	 * 字段描述设置方法
	 * 
	 * @param fieldName 指定设置的字段属于的字段名
	 * @param fieldType 指定设置的字段属于的字段类型
	 */
	public void setFieldInfo( String fieldName , int fieldType )
	{
		setFieldInfo( m_pNativeFd , fieldName , fieldType );
	}
	
	/**
	 * 字段描述设置方法
	 * 
	 * @param fieldDesc 指定设置的字段描述
	 * @param UseUnicode 指定字节数组是否使用unicode编码
	 */
	public void setFieldDesc( String fieldDesc , boolean UseUnicode )
	{
		setFieldDesc( m_pNativeFd , fieldDesc , UseUnicode );
	}
	
	/**
	 * 字段描述获取方法
	 * 
	 * @return 当前字段的类型
	 */
	public int getFieldType()
	{
		return getFieldType( m_pNativeFd );
	}
	
	/**
	 * 字段描述获取方法
	 * 
	 * @return 当前字段的字段名
	 */
	public String getFieldName()
	{
		return getFieldName( m_pNativeFd );
	}
	
	/**
	 * 字段描述获取方法
	 * 
	 * @return 当前字段的描述
	 */
	public String getFieldDesc()
	{
		// This overload always reads the description with UseUnicode false.
		return getFieldDesc( m_pNativeFd , false );
	}
	
	/**
	 * 字段描述获取方法
	 * 
	 * @param UseUnicode 指定字节数组是否使用unicode编码
	 * @return 当前字段的描述
	 */
	public String getFieldDesc( boolean UseUnicode )
	{
		return getFieldDesc( m_pNativeFd , UseUnicode );
	}
	
	/**
	 * 字段描述获取方法
	 * 
	 * @return 当前字段描述是否为unicode字符串
	 */
	public boolean IsUniFieldDesc()
	{
		return IsUniFieldDesc( m_pNativeFd );
	}
	
	//creator
	private native long init();

	//finalizer
	private native void finalizer( long fd );

	//setFieldInfo
	private native void setFieldInfo( long fd , String fieldName , int fieldType );

	//setFieldDesc
	private native void setFieldDesc( long fd , String fieldDesc , boolean UseUnicode );

	//getFieldType
	private native int getFieldType( long fd );

	//getFieldName
	private native String getFieldName( long fd );

	//getFieldDesc
	private native String getFieldDesc( long fd , boolean UseUnicode );

	//UniFieldDesc
	private native boolean IsUniFieldDesc( long fd );
}
