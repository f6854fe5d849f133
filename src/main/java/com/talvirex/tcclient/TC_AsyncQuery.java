package com.talvirex.tcclient;

/**
 * 异步请求调用类。<br>
 */
public class TC_AsyncQuery extends TC_Database 
{	
	public TC_AsyncQuery( )
	{
		// The handle from this class's own native init is stored in the inherited m_pNativeCln,
		// which every inherited call and finalize then use.
		m_pNativeCln = init();
	}
	
	/**
	 *  执行异步通知请求。<br>
	 *  @param params 异步通知信息包(TC_AsyncParams类的实例)<br>
	 *  @param SQLCommand SQL语句。<br>
	 *  @return 返回值，0表示调用失败，1表示调用成功。
	 */
	public int asyncExecute( TC_AsyncParams params , String SQLCommand )
	{	
		// A null params package returns 0, the failure code, without any native call.
		if( params != null )
			return asyncExecute( m_pNativeCln , params.NativeAsyncParams() , SQLCommand );
		else
			return 0;
	}
	
	/**
	 *  执行异步通知请求。<br>
	 *  @param params 异步通知信息包(TC_AsyncParams类的实例)<br>
	 *  @param TableName 查询记录操作的数据表名称。<br>
	 *  @param Fields 查询的字段。查询多个字段用半角的逗号隔开，如：TableName=“表中字段1，表中字段2，...”，若查询所有的字段，用TableName=*。<br>
	 *  @param Filter 过滤条件。过滤条件是一个SQL的过滤子句，如: ( 订单金额 < 10000 )。<br>
	 *  @param Sort 排序声明。排序声明可用于将查询的记录排序后再提交给调用程序。<br>
	 *  @param PageIndex 页索引。本参数是从多少页开始，从第一页起算为1，设0或负数为不分页。<br>
	 *  @param RecordsPerPage 页记录数。本参数是每页记录数。<br>
	 *  @return 返回值，0表示调用失败，1表示调用成功。
	 */
	public int asyncQueryRecord( TC_AsyncParams params , String TableName , String Fields , 
			String Filter , String Sort , int PageIndex , int RecordsPerPage )
	{
		// Null params returns 0 without a native call. PageIndex and RecordsPerPage pass through
		// unchanged; a PageIndex of 0 or less means no paging.
		if( params != null )
			return asyncQueryRecord( m_pNativeCln , params.NativeAsyncParams() , TableName , Fields , Filter , Sort , PageIndex , RecordsPerPage );
		else
			return 0;
	}

	//creator
	private native long init( );
	
	//asyncExecute
	private native int asyncExecute( long hclient , long params , String SQLCommand );

	//asyncQueryRecord
	private native int asyncQueryRecord( long hclient , long params , String TableName , String Fields , String Filter , String Sort , int PageIndex , int RecordsPerPage );
}
