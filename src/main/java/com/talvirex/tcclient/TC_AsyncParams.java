/*
 * Wraps a native parameter block for asynchronous calls, reached only through the handle in
 * m_pNativeParam. TC_AsyncQuery and TC_AsyncRequest pass that handle with each request, and
 * results, error state and pushed values are then read back through the same handle. Every method
 * forwards to a private native method; only GetErsData adds Java-side conversion.
 */
package com.talvirex.tcclient;

/**
 * 异步通讯回调参数包类。<br>
 */
public class TC_AsyncParams 
{
	private long m_pNativeParam;

	/**
	 * Frees the native object unconditionally, because this class has no ownership flag and its
	 * only constructor creates its own object. The finally block zeroes the handle even if
	 * finalizer throws.
	 */
	protected void finalize()
	{
		try 
		{
			finalizer( m_pNativeParam );
		}		
		finally
		{
			m_pNativeParam = 0;
		}
	}
	
	public TC_AsyncParams()
	{
		m_pNativeParam = init();
	}
	
	public void NewObject()
	{	
		
	}
	
	/**
	 * Frees the native object at once; the handle is then 0, so a later finalize by the garbage
	 * collector passes 0 to finalizer.
	 */
	public void ReleaseObject()
	{	
		finalize();
	}
	
	public long NativeAsyncParams()
	{	
		return m_pNativeParam;
	}
	
	public void SetCallback( JniCallback cb )
	{
		SetCallback( m_pNativeParam , cb);
	}
	
	public byte[] GetResData()
	{	
		return GetResData( m_pNativeParam );
	}
	
	/**
	 * Same conversion as ProPackage.getErsData: null or empty gives null, 0 entries give null
	 * elements, and the rest give owning ENORecordset wrappers.
	 */
	public ENORecordset[] GetErsData()
	{
		long[] ersp = GetErsData( m_pNativeParam );
		
		if( ersp != null && ersp.length > 0 )
		{
			ENORecordset[] ers = new ENORecordset[ersp.length];
			
			for( int i = 0 ; i < ersp.length ; i ++ )
			{
				if( ersp[i] != 0 )
					ers[i] = new ENORecordset( ersp[i] , true );
				else
					ers[i] = null;
			}
			
			return ers;
		}
		else
			return null;
	}
	
	public String GetStrData()
	{	
		return GetStrData( m_pNativeParam );
	}
	
	public boolean IsAsyncError()
	{
		return IsAsyncError( m_pNativeParam );
	}
	
	public String GetAsyncError()
	{
		return GetAsyncError( m_pNativeParam );
	}
	
	public void Push( boolean v )
	{
		Push( m_pNativeParam , v );
	}
	
	public void Push( int v )
	{
		Push( m_pNativeParam , v );
	}
	
	public void Push( long v )
	{
		Push( m_pNativeParam , v );
	}
	
	public void Push( float v )
	{
		Push( m_pNativeParam , v );
	}
	
	public void Push( double v )
	{
		Push( m_pNativeParam , v );
	}
	
	/**
	 * Java picks among these overloads at compile time: a short, byte or char argument widens to
	 * Push(int), while a boxed Integer matches this Object overload without unboxing.
	 */
	public void Push( Object v )
	{
		Push( m_pNativeParam , v );
	}
	
	public boolean PopBool()
	{
		return PopBool( m_pNativeParam );
	}
	
	public int PopInt()
	{
		return PopInt( m_pNativeParam );
	}
	
	public long PopLong()
	{
		return PopLong( m_pNativeParam );
	}
	
	public float PopFloat()
	{
		return PopFloat( m_pNativeParam ); 
	}
	
	public double PopDouble()
	{
		return PopDouble( m_pNativeParam );
	}
	
	public Object PopObject()
	{
		return PopObject( m_pNativeParam );
	}
	
	public void Reset()
	{
		Reset( m_pNativeParam );
	}
	
	public long GetItems()
	{
		return GetItems( m_pNativeParam );
	}	
	
	public boolean IsError()
	{
		return IsError( m_pNativeParam );
	}
	
	//creator
	private native long init();
	
	//finalizer
	private native void finalizer( long p );
	
	//SetCallback
	private native void SetCallback( long p , JniCallback cb );
	
	//GetResData
	private native byte[] GetResData( long p );
	
	//GetErsData
	private native long[] GetErsData( long p );
	
	//GetStrData
	private native String GetStrData( long p );
	
	//IsAsyncError
	private native boolean IsAsyncError( long p );
	
	//GetAsyncError
	private native String GetAsyncError( long p );
	
	//Push
	private native void Push( long p , boolean v );
	
	private native void Push( long p , int v );
	
	private native void Push( long p , long v );
	
	private native void Push( long p , float v );
	
	private native void Push( long p , double v );
	
	private native void Push( long p , Object v );	
	
	//PopBool
	private native boolean PopBool( long p );
	
	//PopInt
	private native int PopInt( long p );
	
	//PopLong
	private native long PopLong( long p );
	
	//PopFloat
	private native float PopFloat( long p );
	
	//PopDouble
	private native double PopDouble( long p );
	
	//PopObject
	private native Object PopObject( long p );
	
	//Reset
	private native void Reset( long p );
	
	//GetItems
	private native long GetItems( long p );
	
	//IsError
	private native boolean IsError( long p );
}
