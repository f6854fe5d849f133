/*
 * Wraps a native protocol package that Java reaches only through the long handle in m_pNativePkg:
 * each public accessor passes that handle to a private native method, so all package state lives
 * on the native side. The byte constant groups are codes for data type, content type, compression,
 * encryption and language. m_bMngNtPkg decides whether finalize frees the native object, and every
 * constructor except the (long, boolean) one sets it to true. clone and getErsData build new Java
 * wrappers that take ownership of handles returned by native code.
 */
package com.talvirex.tcclient;

/**
 * 协议包类。<br>
 */
public class ProPackage 
{
	/**
	 * 表示客户端发出的请求是以SOAP方式，数据以STRUCT结构体形式进行传送。
	 */
	public static final byte DATATYPE_STRUCT = 0x00;       			
	/**
	 * 表示客户端发出的请求是以SOAP方式，数据以RECORDSET结构体形式进行传送。
	 */
	public static final byte DATATYPE_RECORDSET = 0x01;       		
	/**
	 * 表示客户端发出的请求是以SOAP方式，数据以XML字符串格式进行传送。
	 */
	public static final byte DATATYPE_XML = 0x02;       			
	/**
	 * 表示客户端发出的请求数据以STRING方式进行传送，且只以STRING类型作返回。
	 */
	public static final byte DATATYPE_STRING = 0x03;     			
	/**
	 * 表示客户端发出的请求以RESTFUL方式，数据以JSON字符串格式进行传送。
	 */
	public static final byte DATATYPE_JSON = 0x04;     			
	
	/**
	 * 数据包中的数据以BMP格式给出。
	 */
	public static final byte CONTENTTYPE_IMAGE_BMP = 0x00;    	
	/**
	 * 数据包中的数据以GIF格式给出。
	 */
	public static final byte CONTENTTYPE_IMAGE_GIF = 0x01;    	
	/**
	 * 数据包中的数据以JPEG格式给出。
	 */
	public static final byte CONTENTTYPE_IMAGE_JPEG = 0x02;   	
	/**
	 * 数据包中的数据以PNG格式给出。
	 */
	public static final byte CONTENTTYPE_IMAGE_PNG = 0x03;    	
	/**
	 * 数据包中的数据以CSS格式给出。
	 */
	public static final byte CONTENTTYPE_TEXT_CSS = 0x04;     	
	/**
	 * 数据包中的数据以HTML格式给出。
	 */
	public static final byte CONTENTTYPE_TEXT_HTML = 0x05;    	
	/**
	 * 数据包中的数据以PLAI格式给出。
	 */
	public static final byte CONTENTTYPE_TEXT_PLAIN = 0x06;   	
	/**
	 * 数据包中的数据以RTF格式给出。
	 */
	public static final byte CONTENTTYPE_TEXT_RTF = 0x07;     	
	/**
	 * 数据包中的数据以WML格式给出。
	 */
	public static final byte CONTENTTYPE_TEXT_WML = 0x08;     	
	/**
	 * 数据包中的数据以WMLCS格式给出。
	 */
	public static final byte CONTENTTYPE_TEXT_WMLCS = 0x09;   	
	/**
	 * 数据包中的数据以XML格式给出。
	 */
	public static final byte CONTENTTYPE_TEXT_XML = 0x0A;     	
	/**
	 * 数据包中的数据以BASI格式给出。
	 */
	public static final byte CONTENTTYPE_AUDIO_BASIC = 0x0B;  	
	/**
	 * 数据包中的数据以G7XX格式给出。
	 */
	public static final byte CONTENTTYPE_AUDIO_G7XX = 0x0C;   	
	/**
	 * 数据包中的数据以MIDI格式给出。
	 */
	public static final byte CONTENTTYPE_AUDIO_MIDI = 0x0D;   	
	/**
	 * 数据包中的数据以MPEG格式给出。
	 */
	public static final byte CONTENTTYPE_AUDIO_MPEG = 0x0E;   	
	/**
	 * 数据包中的数据以WAV格式给出。
	 */
	public static final byte CONTENTTYPE_AUDIO_WAV = 0x0F;    	
	/**
	 * 数据包中的数据以XAIF格式给出。
	 */
	public static final byte CONTENTTYPE_AUDIO_XAIF = 0x10;   	
	/**
	 * 数据包中的数据以JPEG格式给出。
	 */
	public static final byte CONTENTTYPE_VEDIO_JPEG = 0x11;   	
	/**
	 * 数据包中的数据以G2XX格式给出。
	 */
	public static final byte CONTENTTYPE_VEDIO_G2XX = 0x12;   	
	/**
	 * 数据包中的数据以MPEG格式给出。
	 */
	public static final byte CONTENTTYPE_VEDIO_MPEG = 0x13;   	
	/**
	 * 数据包中的数据以MOV格式给出。
	 */
	public static final byte CONTENTTYPE_VEDIO_MOV = 0x14;    	
	/**
	 * 数据包中的数据以AVI格式给出。
	 */
	public static final byte CONTENTTYPE_VEDIO_AVI = 0x15;    	
	/**
	 * 数据包中的数据以RM格式给出。
	 */
	public static final byte CONTENTTYPE_APPS_RM = 0x16;      	
	/**
	 * 数据包中的数据以MSWORD格式给出。
	 */
	public static final byte CONTENTTYPE_APPS_MSWORD = 0x17;  	
	/**
	 * 数据包中的数据以EXCEL格式给出。
	 */
	public static final byte CONTENTTYPE_APPS_EXCEL = 0x18;   	
	/**
	 * 数据包中的数据以PPT格式给出。
	 */
	public static final byte CONTENTTYPE_APPS_PPT = 0x19;     	
	/**
	 * 数据包中的数据以GZIP格式给出。
	 */
	public static final byte CONTENTTYPE_APPS_GZIP = 0x1A;    	
	/**
	 * 数据包中的数据以JS格式给出。
	 */
	public static final byte CONTENTTYPE_APPS_JS = 0x1B;      	
	/**
	 * 其它，未加列举的格式。
	 */
	public static final byte CONTENTTYPE_APPS_OTHER = 0x1C;   	

	/**
	 * 指定数据包通信过程中不使用压缩算法。
	 */
	public static final byte Compress_None = 0x00;       //无压缩算法
	/**
	 * 指定数据包通信过程中使用huffman压缩算法。
	 */
	public static final byte Compress_HFS = 0x11;        //huffman压缩算法
	/**
	 * 指定数据包通信过程中使用GZIP压缩算法。
	 */
	public static final byte Compress_GZIP = 0x12;       //GZIP压缩算法
			
	/**
	 * 指定数据包通信过程中不使用加密算法。
	 */
	public static final byte Encrypt_None = 0x00;        //无加密算法
	/**
	 * 指定数据包通信过程中使用动态密码来进行3DES加密算法。
	 */
	public static final byte Encrypt_3DES = 0x21;        //3DES算法
	/**
	 * 指定数据包通信过程中使用固定密码来进行3DES加密算法。
	 */
	public static final byte Encrypt_3DES_KEY = 0x22;    //3DES算法+密钥
	/**
	 * 指定数据包通信过程中使用AES加密算法。
	 */
	public static final byte Encrypt_AES = 0x23;         //AES算法
	/**
	 * 指定数据包通信过程中使用Blowfish加密算法。
	 */
	public static final byte Encrypt_BLOWFISH = 0x24;    //BLOWFISH算法
	/**
	 * 指定数据包通信过程中使用RSA加密算法。
	 */
	public static final byte Encrypt_RSA = 0x25;         //RSA非对称加密+3DES混合算法

	/**
	 * 英文
	 */
	public static final byte LANGTYPE_ENG = 0x00;             //英文
	/**
	 * 简体中文
	 */
	public static final byte LANGTYPE_CHN = 0x01;             //简体中文
	/**
	 * 繁体中文
	 */
	public static final byte LANGTYPE_HK = 0x02;              //繁体中文
	/**
	 * 日本文
	 */
	public static final byte LANGTYPE_JPN = 0x03;             //日本文
	/**
	 * 韩文
	 */
	public static final byte LANGTYPE_KOR = 0x04;             //韩文
	/**
	 * 英文
	 */
	public static final byte LANGTYPE_GEN = 0x05;             //英文
	/**
	 * 法文
	 */
	public static final byte LANGTYPE_FRA = 0x06;             //法文
	/**
	 * 意大利文
	 */
	public static final byte LANGTYPE_ITA = 0x07;             //意大利文
	
	/**
	 * Address of the native package; it becomes 0 once finalize has run, and any accessor called
	 * after that hands 0 to native code.
	 */
	private long m_pNativePkg;
	
    /**
     * True when this wrapper owns the native package and must free it in finalize; false leaves
     * the native object untouched here.
     */
    private boolean m_bMngNtPkg;

	/**
	 * Frees the native package only when this wrapper owns it. The finally block zeroes the handle
	 * even if finalizer throws. ReleaseObject calls this directly, and the garbage collector may
	 * call it again later; by then the handle is already 0, so an owning wrapper passes 0 to
	 * finalizer.
	 */
	protected void finalize()
	{
		try 
		{
			if( m_bMngNtPkg ) finalizer( m_pNativePkg );
		}
		finally
		{
			m_pNativePkg = 0;
		}
	}
	
	/**
	 * Creates and owns a new native package, passing 0 for both of the shorts that the (type,
	 * version) constructor forwards to init.
	 */
	public ProPackage()
	{
		m_bMngNtPkg = true;
		m_pNativePkg = init( (short)0 , (short)0 );
	}
	
	/**
	 * Wraps an existing handle without creating anything. Pass mng as true only if this wrapper
	 * alone should free the native object, because two owning wrappers of one handle would each
	 * call finalizer on it.
	 */
	public ProPackage( long pkg , boolean mng )
	{
		m_bMngNtPkg = mng;
		m_pNativePkg = pkg;
	}
	
	/**
	 * Does nothing; the native package already exists from the constructor.
	 */
	public void NewObject()
	{
		
	}
	
    /**
     * Sets terminal type and product version on the existing native package through the same
     * natives as setTermType and setProductVersion; it neither allocates a new package nor changes
     * ownership.
     */
    public void NewObject( short type , short version )
    {
    	setTermType( m_pNativePkg , type );
		setProductVersion( m_pNativePkg , version );
    }
	
	/**
	 * Creates and owns a new native package, handing type and version straight to init rather than
	 * setting them afterwards.
	 */
	public ProPackage( short type , short version )
	{
		m_bMngNtPkg = true;
		m_pNativePkg = init( type , version );		
	}
	
	/**
	 * Runs finalize at once instead of waiting for the garbage collector; the wrapper should not
	 * be used afterwards because its handle is then 0.
	 */
	public void ReleaseObject()
	{
		finalize();
	}	
	
	/**
	 * Exposes the raw handle so other wrappers can pass this package to native code, as
	 * TC_Client.SendCommand and TC_AsyncRequest.asyncRequest do; callers receive no ownership.
	 */
	public long NativeProPackage()
	{	
		return m_pNativePkg;	
	}
		
	/**
	 * Overrides Object.clone with a covariant return type and without calling super.clone, so no
	 * Cloneable check applies and no CloneNotSupportedException can arise. The native clone
	 * returns a new handle, and the result wraps it with ownership set.
	 */
	@Override
	public ProPackage clone()
	{
		long pkg = clone( m_pNativePkg );		
		return new ProPackage( pkg , true );
	}
	
	public short getVersion()
	{
		return getVersion( m_pNativePkg );
	}	
	
	public void setTermType( short type )
	{
		setTermType( m_pNativePkg , type );
	}
	
	public short getTermType()
	{
		return getTermType( m_pNativePkg );
	}
	
	public void setPackageID( int id )
	{
		setPackageID( m_pNativePkg , id );
	}
	
	public int getPackageID()
	{
		return getPackageID( m_pNativePkg );
	}
	
	public void setClientID( int id )
	{
		setClientID( m_pNativePkg , id );
	}
	
	public int getClientID()
	{
		return getClientID( m_pNativePkg );
	}
	
	public void setIsHttpReq( boolean b )
	{
		setIsHttpReq( m_pNativePkg , b );
	}
	
	public boolean IsHttpReq()
	{
		return IsHttpReq( m_pNativePkg );
	}
	
	public void setIsChunkedRes( boolean b )
	{
		setIsChunkedRes( m_pNativePkg , b );
	}
	
	public boolean IsChunkedRes()
	{
		return IsChunkedRes( m_pNativePkg );
	}
	
	public void setWithHttpHeader( boolean b )
	{
		setWithHttpHeader( m_pNativePkg , b );
	}
	
	public boolean WithHttpHeader()
	{
		return WithHttpHeader( m_pNativePkg );
	}
	
	/**
	 * The byte passes to native code without a range check; the CONTENTTYPE_* constants above are
	 * the codes this class defines for it.
	 */
	public void setContentType( byte b )
	{
		setContentType( m_pNativePkg , b );
	}
	
	public byte getContentType()
	{
		return getContentType( m_pNativePkg );
	}
	
	/**
	 * The array goes to native code as given; its length is not checked on the Java side.
	 */
	public void setClntIPAddr( byte[] ia )
	{
		setClntIPAddr( m_pNativePkg , ia );
	}
	
	public byte[] getClntIPAddr()
	{
		return getClntIPAddr( m_pNativePkg );
	}
	
	public void setMFunc( short f )
	{
		setMFunc( m_pNativePkg , f );
	}
	
	public short getMFunc()
	{
		return getMFunc( m_pNativePkg );
	}
	
	public void setSFunc( short f )
	{
		setSFunc( m_pNativePkg , f );
	}
	
	public short getSFunc()
	{
		return getSFunc( m_pNativePkg );
	}
	
	public void setProductVersion( short v )
	{
		setProductVersion( m_pNativePkg , v );
	}
	
	public short getProductVersion()
	{
		return getProductVersion( m_pNativePkg );
	}
	
	/**
	 * Takes a Compress_* code; TC_AsyncRequest uses Compress_None when the caller gives none.
	 */
	public void setCompress( byte b )
	{	
		setCompress( m_pNativePkg , b );
	}
	
	public byte getCompress()
	{
		return getCompress( m_pNativePkg );
	}
	
	/**
	 * Takes an Encrypt_* code; TC_AsyncRequest uses Encrypt_None when the caller gives none.
	 */
	public void setEncrypt( byte b )
	{
		setEncrypt( m_pNativePkg , b );
	}
	
	public byte getEncrypt()
	{
		return getEncrypt( m_pNativePkg );
	}
	
	public void setReturnFlag( byte b )
	{
		setReturnFlag( m_pNativePkg , b );
	}
	
	public byte getReturnFlag()
	{
		return getReturnFlag( m_pNativePkg );
	}
	
	/**
	 * Like setClntIPAddr, the array reaches native code with no length check here.
	 */
	public void setSessionID( byte[] id )
	{
		setSessionID( m_pNativePkg , id );
	}
	
	public byte[] getSessionID()
	{
		return getSessionID( m_pNativePkg );
	}
	
	public void setAppMFunc( short f )
	{
		setAppMFunc( m_pNativePkg , f );
	}
	
	public short getAppMFunc()
	{
		return getAppMFunc( m_pNativePkg );
	}
	
	public void setAppSFunc( short f )
	{
		setAppSFunc( m_pNativePkg , f );
	}
	
	public short getAppSFunc()
	{
		return getAppSFunc( m_pNativePkg );
	}
	
	/**
	 * Stores 2 for true and 0 for false in the same native field that setUnicodeData writes, so
	 * the boolean and byte views share one value.
	 */
	public void setIsUnicodeData( boolean b )
	{
		setUnicodeData( m_pNativePkg , b ? (byte)2 : (byte)0 );
	}
	
	/**
	 * Reads true for any positive stored byte. For example, setIsUnicodeData(true) stores 2 and
	 * reads true, setUnicodeData((byte)1) also reads true, and a negative byte such as (byte)0x80,
	 * which is -128, reads false.
	 */
	public boolean IsUnicodeData()
	{
		return getUnicodeData( m_pNativePkg ) > 0;
	}
	
	/**
	 * Writes the raw byte, so values other than the 0 and 2 that setIsUnicodeData produces are
	 * possible.
	 */
	public void setUnicodeData( byte b )
	{
		setUnicodeData( m_pNativePkg , b );
	}
	
	public byte getUnicodeData()
	{
		return getUnicodeData( m_pNativePkg );
	}
	
	public void setFormatType( byte b )
	{
		setFormatType( m_pNativePkg , b );
	}
	
	public byte getFormatType()
	{
		return getFormatType( m_pNativePkg );
	}
	
	public void setReserved( byte[] r )
	{
		setReserved( m_pNativePkg , r );
	}
	
	public byte[] getReserved()
	{
		return getReserved( m_pNativePkg );
	}
	
	public int isDecoded()
	{	
		return isDecoded( m_pNativePkg );
	}
	
	public int getDataLength()
	{		
		return getDataLength( m_pNativePkg );
	}
	
	public byte[] getData()
	{
		return getData( m_pNativePkg );
	}

	/**
	 * Converts the native handle array into wrappers. A null or empty array gives null rather than
	 * an empty array, a 0 entry gives a null element, and each nonzero entry becomes an
	 * ENORecordset that owns its handle. For example, {h1, 0, h2} becomes [owner of h1, null,
	 * owner of h2].
	 */
	public ENORecordset[] getErsData()
	{
		long[] ersp = getErsData( m_pNativePkg );
		
		if( ersp != null && ersp.length > 0 )
		{
			ENORecordset[] ers = new ENORecordset[ersp.length];
			
			for( int i = 0 ; i < ersp.length ; i ++ )
			{
				// Zero entries stay null so each result index matches its index in the native
				// array.
				if( ersp[i] != 0 )
					ers[i] = new ENORecordset( ersp[i],true );
				else
					ers[i] = null;
			}
			
			return ers;
		}
		else
			return null;
	}
	
	public String getStrData()
	{		
		return getStrData( m_pNativePkg );
	}

	public int getPackageSize()
	{
		return getPackageSize( m_pNativePkg );
	}
	
	/**
	 * Takes a LANGTYPE_* code; the byte is not checked on the Java side.
	 */
	public void setLanguage( byte language )
	{
		setLanguage( m_pNativePkg , language );
	}
	
	public byte getLanguage()
	{
		return getLanguage( m_pNativePkg );
	}
	
	/**
	 * Rate byte passes straight to native code.
	 */
	public void setServRate(byte rate)
	{
		setServRate( m_pNativePkg , rate );
	}
	
	//creator
	private native long init( short t , short v );

	//finalizer
	private native void finalizer( long p );

	//clone
	private native long clone( long p );

	//getVersion
	private native short getVersion(long p);

	//setTermType
	private native void setTermType(long p, short t);

	//getTermType
	private native short getTermType(long p );

	//setPackageID
	private native void setPackageID( long p, int i );

	//getPackageID
	private native int getPackageID( long p );

	//setClientID
	private native void setClientID( long p, int i );

	//getClientID
	private native int getClientID( long p );

	//setIsHttpReq
	private native void setIsHttpReq( long p, boolean h );

	//IsHttpReq
	private native boolean IsHttpReq( long p );

	//setIsChunkedRes
	private native void setIsChunkedRes( long p, boolean b );

	//IsChunkedRes
	private native boolean IsChunkedRes( long p );

	//setWithHttpHeader
	private native void setWithHttpHeader( long p, boolean w );

	//WithHttpHeader
	private native boolean WithHttpHeader( long p );

	//setContentType
	private native void setContentType( long p, byte t );

	//getContentType
	private native byte getContentType( long p );

	//setClntIPAddr
	private native void setClntIPAddr( long p, byte[] a );

	//getClntIPAddr
	private native byte[] getClntIPAddr( long p );

	//setMFunc
	private native void setMFunc( long p, short f );

	//getMFunc
	private native short getMFunc( long p );

	//setSFunc
	private native void setSFunc( long p, short f );

	//getSFunc
	private native short getSFunc( long p );

	//setProductVersion
	private native void setProductVersion( long p, short v );

	//getProductVersion
	private native short getProductVersion( long p );

	//setCompress
	private native void setCompress( long p, byte c );

	//getCompress
	private native byte getCompress( long p );

	//setEncrypt
	private native void setEncrypt( long p, byte e );

	//getEncrypt
	private native byte getEncrypt( long p );

	//setReturnFlag
	private native void setReturnFlag( long p, byte n );

	//getReturnFlag
	private native byte getReturnFlag( long p );

	//setSessionID
	private native void setSessionID( long p, byte[] d );

	//getSessionID
	private native byte[] getSessionID( long p );

	//setAppMFunc
	private native void setAppMFunc( long p, short f );

	//getAppMFunc
	private native short getAppMFunc( long p );

	//setAppSFunc
	private native void setAppSFunc( long p, short f );

	//getAppSFunc
	private native short getAppSFunc( long p );

	//setUnicodeData
	private native void setUnicodeData( long p, byte b );

	//getUnicodeData
	private native byte getUnicodeData( long p );

	//setFormatType
	private native void setFormatType( long p, byte t );

	//getFormatType
	private native byte getFormatType( long p );

	//setReserved
	private native void setReserved( long p, byte[] r );

	//getReserved
	private native byte[] getReserved( long p );

	//isDecoded
	private native int isDecoded( long p );

	//getDataLength
	private native int getDataLength( long p );

	//getData
	private native byte[] getData( long p );

	//getErsData
	private native long[] getErsData( long p );

	//getStrData
	private native String getStrData( long p );
	
	//getPackageSize
	private native int getPackageSize( long p );
	
	//setLanguage
	private native void setLanguage( long p , byte b );
	
	//getLanguage
	private native byte getLanguage( long p );
	
	//setServRate
	private native void setServRate( long p , byte b );
}
