/*
 * Callback contract passed to native code by both SetCallback methods.
 */
package com.talvirex.tcclient;

/**
 *  异步回调接口。 <br>
 */
public interface JniCallback 
{	
	public void OnCallback( TC_AsyncParams params );
}
