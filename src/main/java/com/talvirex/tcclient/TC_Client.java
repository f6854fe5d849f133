package com.talvirex.tcclient;

/**
 * 客户端连接基类。<br>
 * 扩展类有TC_Request及其子类，如TC_AsyncRequest（继承自TC_Request）、TC_AsyncQuery（继承自TC_Database）。<br>
 */
public class TC_Client 
{
	/**
	 * Subclass constructors such as TC_AsyncRequest and TC_AsyncQuery assign this field from their
	 * own native init.
	 */
	protected long m_pNativeCln;
	
	/**
	 * There is no ownership flag, so the handle is always freed. The finally block zeroes it even
	 * if finalizer throws.
	 */
	protected void finalize()
	{   
		try 
		{
			finalizer( m_pNativeCln );  
		} 
		finally 
		{		
			m_pNativeCln = 0;
		}
	}
	
	/**
	 * 空方法，保留接口
	 */
	public void NewObject()
	{
		
	}
	
	/**
	 * 空方法，保留接口
	 * 
	 * @param mode 通讯模式
	 */
	public void NewObject( int mode )
	{
		
	}
	
	/**
	 * 构造函数。以通讯模式1创建底层连接对象
	 */
	public TC_Client()
	{
		// The default constructor uses communication mode 1.
		m_pNativeCln = init( 1 );
	}
	
	/**
	 * 构造函数。以指定通讯模式创建底层连接对象
	 * 
	 * @param mode 通讯模式
	 */
	public TC_Client(int mode)
	{
		m_pNativeCln = init( mode );
	}
	
	/**
	 * 释放对象方法
	 */
	public void ReleaseObject()
	{
		// Only this method and finalize zero the handle. Close leaves m_pNativeCln unchanged.
		finalize();
	}
	
	/**
	 * 查看连接是否已被激活
	 * 
	 * @return 是否已被激活
	 */
	public boolean IsActive()
	{	
		return IsActive( m_pNativeCln );
	}
	
	/**
	 * 查看当前命令或者异步请求是否已经正常返回
	 * 
	 * @return 是否正常返回
	 */
	public boolean IsReturnedCommand()
	{	
		return IsReturnedCommand( m_pNativeCln );
	}
	
	/**
	 * 错误赋值
	 * 
	 * @param errno 错误号码
	 * @param errstr 错误信息
	 */
	public void SetError( int errno , String errstr )
	{
		SetError( m_pNativeCln , errno , errstr );
	}
	
	/**
	 * 获取错误信息
	 * 
	 * @return 错误信息
	 */
	public String GetErrMsg()
	{
		return GetErrMsg( m_pNativeCln );
	}
	
	/**
	 * 获得发生错误的错误号
	 * 
	 * @return 错误号
	 */
	public int IsError()
	{
		// Returns the error number as an int, not a boolean.
		return IsError( m_pNativeCln );
	}
	
	/**
	 * 以Post的方式发送同步请求，超时时间为30000
	 * 
	 * @param MFunc 主控功能代码
	 * @param SFunc 子控功能代码
	 * @param data 发送到服务器的结构数据
	 * @return 操作成功返回:1，操作失败返回:0，操作失败时采用TC_Client.GetErrMsg()方法获得错误信息。
	 * 
	 */
	public int SendCommand( short MFunc , short SFunc , byte[] data )
	{
		// Same as the TimeOut overload called with 30000.
		return SendCommand( m_pNativeCln , MFunc , SFunc , data , 30000 );
	}
	
	/**
	 * 以Post的方式发送同步请求，并指定超时时间
	 * 
	 * @param MFunc 主控功能代码
	 * @param SFunc 子控功能代码
	 * @param data 发送到服务器的结构数据
	 * @param TimeOut 超时时间
	 * @return 操作成功返回:1，操作失败返回:0，操作失败时采用TC_Client.GetErrMsg()方法获得错误信息。
	 * 
	 */
	public int SendCommand( short MFunc , short SFunc , byte[] data , int TimeOut )
	{
		return SendCommand( m_pNativeCln , MFunc , SFunc , data , TimeOut );
	}
	
	/**
	 * 以Post的方式发送同步请求，超时时间为30000
	 * 
	 * @param MFunc 主控功能代码
	 * @param SFunc 子控功能代码
	 * @param data 发送到服务器的数据
	 * @return 操作成功返回:1，操作失败返回:0，操作失败时采用TC_Client.GetErrMsg()方法获得错误信息。
	 * 
	 */
	public int SendCommand( short MFunc , short SFunc , String data )
	{
		return SendCommand( m_pNativeCln , MFunc , SFunc , data , 30000 );
	}
	
	/**
	 * 以Post的方式发送同步请求，并指定超时时间
	 * 
	 * @param MFunc 主控功能代码
	 * @param SFunc 子控功能代码
	 * @param data 发送到服务器的数据
	 * @param TimeOut 超时时间
	 * @return 操作成功返回:1，操作失败返回:0，操作失败时采用TC_Client.GetErrMsg()方法获得错误信息。
	 * 
	 */
	public int SendCommand( short MFunc , short SFunc , String data , int TimeOut )
	{
		return SendCommand( m_pNativeCln , MFunc , SFunc , data , TimeOut );
	}
	
	/**
	 * 以Post的方式发送同步请求，超时时间为30000
	 * 
	 * @param pkg 要发送的包
	 * @return 操作成功返回:1，操作失败返回:0，操作失败时采用TC_Client.GetErrMsg()方法获得错误信息。
	 */
	public int SendCommand( ProPackage pkg )
	{
		// A null pkg returns 0 without a native call and without calling SetError, so GetErrMsg is
		// not updated for that case.
		if( pkg != null )
			return SendCommand( m_pNativeCln , pkg.NativeProPackage() , 30000 );
		else
			return 0;
	}
		
	/**
	 * 以Post的方式发送同步请求，并指定超时时间
	 * 
	 * @param pkg 要发送的包
	 * @param TimeOut 超时时间
	 * @return 操作成功返回:1，操作失败返回:0，操作失败时采用TC_Client.GetErrMsg()方法获得错误信息。
	 */
	public int SendCommand( ProPackage pkg , int TimeOut )
	{
		if( pkg != null )
			return SendCommand( m_pNativeCln , pkg.NativeProPackage() , TimeOut );
		else
			return 0;
	}
	
	/**
	 * 关闭连接方法
	 */
	public void Close()
	{
		Close( m_pNativeCln );
	}
	
	//creator
	private native long init( int mode );
	
	//finalizer
	private native void finalizer( long p );
	
	//IsActive
	private native boolean IsActive( long p );
		
	//IsReturnedCommand
	private native boolean IsReturnedCommand( long p );
	
	//SetError
	private native void SetError( long p , int errno , String errstr );
	
	//GetErrMsg
	private native String GetErrMsg( long p );
	
	//IsError
	private native int IsError( long p );
	
	//SendCommand
	private native int SendCommand( long p , short MFunc , short SFunc , byte[] data , int TimeOut );
	
	//SendCommand
	private native int SendCommand( long p , short MFunc , short SFunc , String data , int TimeOut );
	
	//SendCommand
	private native int SendCommand( long p , long pkg , int TimeOut );
	
	//Close
	private native void Close( long p );
}
