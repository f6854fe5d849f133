package com.talvirex.tcclient;

/**
 * 异步请求调用类。<br>
 */
public class TC_AsyncRequest extends TC_Request 
{	
	public TC_AsyncRequest( )
	{
		// With no argument, the native init receives timeout 0.
		m_pNativeCln = init( 0 );
	}
	
	public TC_AsyncRequest( int timeout )
	{
		m_pNativeCln = init( timeout );
	}
	
	/**
	 * 设置非阻塞超时时间
	 * @param milliSecs 超时时间
	 */
	public void SetTimeout( int milliSecs )
	{
		// The value is in milliseconds and is applied to the existing native request.
		SetTimeout( m_pNativeCln , milliSecs );
	}
	
	/**
	 * 设置回调方法
	 * @param cb 异步回调方法
	 */
	public void SetCallback( JniCallback cb )
	{
		SetCallback( m_pNativeCln , cb );
	}
	
	/**
	 * 以Post的方式发送异步请求
	 * 
	 * @param params 异步通知信息包(TC_AsyncParams类的实例)
	 * @param MFunc 主控功能代码
	 * @param SFunc 子控功能代码
	 * @param PVN 产品版本号
	 * @param pData 发送到服务器的结构数据
	 * @return 操作成功返回:1，操作失败返回:0，操作失败时采用TC_Client.GetErrMsg()方法获得错误信息。
	 */
	public int asyncRequest( TC_AsyncParams params , short MFunc , short SFunc , short PVN , byte[] pData )
	{
		// This overload sends no compression and no encryption: Compress and Encrypt are both 0,
		// matching Compress_None and Encrypt_None, and DData is null. Null params returns 0
		// without a native call.
		if( params != null )
			return asyncRequest( m_pNativeCln , params.NativeAsyncParams() , MFunc , SFunc , PVN , pData , ProPackage.Compress_None , ProPackage.Encrypt_None , null );
		else
			return 0;
	}
	
	/**
	 * 以Post的方式发送异步请求
	 * 
	 * @param params 异步通知信息包(TC_AsyncParams类的实例)
	 * @param MFunc 主控功能代码
	 * @param SFunc 子控功能代码
	 * @param PVN 产品版本号
	 * @param pData 发送到服务器的结构数据
	 * @param Compress 数据包是否压缩，且使用何种压缩算法，详见Compress_*的定义。
	 * @param Encrypt 数据包是否加密，且使用何种加密算法，详见Encrypt_*的定义。
	 * @param DData 数据包加解密资料
	 * @return 操作成功返回:1，操作失败返回:0，操作失败时采用TC_Client.GetErrMsg()方法获得错误信息。
	 */
	public int asyncRequest( TC_AsyncParams params , short MFunc , short SFunc , short PVN , byte[] pData , byte Compress , byte Encrypt , String DData )
	{
		if( params != null )
			return asyncRequest( m_pNativeCln , params.NativeAsyncParams() , MFunc , SFunc , PVN , pData , Compress , Encrypt , DData );
		else
			return 0;
	}
	
	/**
	 * 以Post的方式发送异步请求
	 * 
	 * @param params 异步通知信息包(TC_AsyncParams类的实例)
	 * @param MFunc 主控功能代码
	 * @param SFunc 子控功能代码
	 * @param PVN 产品版本号
	 * @param pData 发送到服务器的结构数据
	 * @return 操作成功返回:1，操作失败返回:0，操作失败时采用TC_Client.GetErrMsg()方法获得错误信息。
	 */
	public int asyncRequest( TC_AsyncParams params , short MFunc , short SFunc , short PVN , String pData )
	{
		// The String overload uses the same defaults: Compress 0, Encrypt 0 and DData null.
		if( params != null )
			return asyncRequest( m_pNativeCln , params.NativeAsyncParams() , MFunc , SFunc , PVN , pData , ProPackage.Compress_None , ProPackage.Encrypt_None , null );
		else
			return 0;
	}
	
	/**
	 * 以Post的方式发送异步请求
	 * 
	 * @param params 异步通知信息包(TC_AsyncParams类的实例)
	 * @param MFunc 主控功能代码
	 * @param SFunc 子控功能代码
	 * @param PVN 产品版本号
	 * @param pData 发送到服务器的数据
	 * @param Compress 数据包是否压缩，且使用何种压缩算法，详见Compress_*的定义。
	 * @param Encrypt 数据包是否加密，且使用何种加密算法，详见Encrypt_*的定义。
	 * @param DData 数据包加解密资料
	 * @return 操作成功返回:1，操作失败返回:0，操作失败时采用TC_Client.GetErrMsg()方法获得错误信息。
	 */
	public int asyncRequest( TC_AsyncParams params , short MFunc , short SFunc , short PVN , String pData , byte Compress , byte Encrypt , String DData )
	{
		if( params != null )
			return asyncRequest( m_pNativeCln , params.NativeAsyncParams() , MFunc , SFunc , PVN , pData , Compress , Encrypt , DData );
		else
			return 0;
	}
	
	/**
	 * 以Post的方式发送异步请求
	 * 
	 * @param params 异步通知信息包(TC_AsyncParams类的实例)
	 * @param pkg 数据和资料包,包括主控功能代码、子控功能代码、产品版本号、数据包压缩、数据包加密、数据包加解密资料、发送到服务器的结构数据或纯文本数据等
	 * @return 操作成功返回:1，操作失败返回:0，操作失败时采用TC_Client.GetErrMsg()方法获得错误信息。
	 */
	public int asyncRequest( TC_AsyncParams params , ProPackage pkg )
	{
		// Both arguments must be non-null, otherwise it returns 0 without a native call. Function
		// codes, version, compression and encryption come from pkg rather than from arguments.
		if( params != null && pkg != null )
			return asyncRequest( m_pNativeCln , params.NativeAsyncParams() , pkg.NativeProPackage() );
		else
			return 0;
	}

	//creator
	private native long init( int timeout );
	
	//SetTimeout
	private native void SetTimeout( long hclient , int timeout );
	
	//SetCallback
	private native void SetCallback( long hclient , JniCallback cb );
	
	//asyncRequest
	private native int asyncRequest( long hclient , long params , short MFunc , short SFunc , short PVN , byte[] pData , byte Compress , byte Encrypt , String DData );
	
	//asyncRequest
	private native int asyncRequest( long hclient , long params , short MFunc , short SFunc , short PVN , String pData , byte Compress , byte Encrypt , String DData );
	
	//asyncRequest
	private native int asyncRequest( long hclient , long params , long pkg );
}
