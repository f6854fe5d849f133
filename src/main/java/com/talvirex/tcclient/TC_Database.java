/*
 * Gives Java callers database operations through a native client: the constructor stores the
 * handle returned by init in the inherited m_pNativeCln, and each public method passes that handle
 * and its own arguments to the private native method of the same name. Most methods return the
 * native int result unchanged. getResult and createTable are the ones that add logic in Java. The
 * batch calls share table and column settings through that one handle, so they must run on the
 * same object.
 */
package com.talvirex.tcclient;

/**
 * @Class Name: TC_Database 
 * <p> For operating database objects(databases,tables,collections)
 */

public class TC_Database extends TC_Client {
	
	/**
	 * Every other method reads m_pNativeCln, so it depends on this handle having been set here.
	 */
	public TC_Database() {
		m_pNativeCln = init();
	}
	
	/**
	 * A zero handle from the native side means there is no result and maps to null. Any nonzero
	 * value is wrapped in an ENORecordset, with false passed as its second argument.
	 */
	public ENORecordset getResult() {
		long hret = getResult(m_pNativeCln);
		if (hret != 0) {
			return new ENORecordset(hret, false);
		}
		return null;
	}
	
	public int connect(String dbAddr, String dbUser, String password) {
		return connect(m_pNativeCln, dbAddr, dbUser, password);
	}
	
	public int execute(String sql) {
		return execute(m_pNativeCln, sql);
	}
	
	public int queryRecord(String sTable, String sRowKey, String sFlag,
			String sFieldNames, int nRanges, int nRowCount) {
		return queryRecord(m_pNativeCln, sTable, sRowKey, sFlag, sFieldNames,
				nRanges, nRowCount);
	}
	
	public int deleteRecord(String sTable, String sRowKey, String sFlag) {
		return deleteRecord(m_pNativeCln, sTable, sRowKey, sFlag);
	}
	
	/**
	 * The byte[] and String overloads reach separate native methods, chosen by the argument type.
	 */
	public int appendRecord(String sTable, String sRowKey, String sFlag,
			int fmtType, byte[] fmtData) {
		return appendRecord(m_pNativeCln, sTable, sRowKey, sFlag, fmtType, fmtData);
	}
	
	public int appendRecord(String sTable, String sRowKey, String sFlag,
			int fmtType, String fmtData) {
		return appendRecord(m_pNativeCln, sTable, sRowKey, sFlag, fmtType, fmtData);
	}
	
	public int updateRecord(String sTable, String sRowKey, String sFlag, 
			String sUpdCols, byte[] data) {
		return updateRecord(m_pNativeCln, sTable, sRowKey, sFlag, sUpdCols, data);
	}
	
	public int updateRecord(String sTable, String sRowKey, String sFlag,
			String sUpdCols, String fmtData) {
		return updateRecord(m_pNativeCln, sTable, sRowKey, sFlag, sUpdCols, fmtData);
	}
	
	/**
	 * startUpdBatch takes the table, row key, flag and columns, while addUpdBatch takes only data.
	 * The target is therefore held by the native handle between calls, up to flushUpdBatch.
	 */
	public int startUpdBatch(String sTable, String sRowKey, String sFlag,
			String sUpdCols) {
		return startUpdBatch(m_pNativeCln, sTable, sRowKey, sFlag, sUpdCols);
	}
	
	public void addUpdBatch(byte data[]) {
		addUpdBatch(m_pNativeCln, data);
	}
	
	public void addUpdBatch(String data) {
		addUpdBatch(m_pNativeCln, data);
	}
	
	public int flushUpdBatch() {
		return flushUpdBatch(m_pNativeCln);
	}
	
	public int showDatabases() {
		return showDatabases(m_pNativeCln);
	}
	
	public int showTables(String database) {
		return showTables(m_pNativeCln, database);
	}
	
	/**
	 * When descs is null or empty, this returns 0 without any native call, so a 0 result does not
	 * prove a table was made. Null entries become 0 in the same slot so positions stay aligned.
	 * For example, {a, null, c} becomes {ha, 0, hc}.
	 */
	public int createTable(String dbName, String tableName, FieldDesc[] descs) {
		if (descs != null && descs.length > 0) {
			long[] hfds = new long[descs.length];
			for (int i = 0; i < descs.length; i++) {
				if (descs[i] != null)
					hfds[i] = descs[i].NativeFieldDesc();
				else
					hfds[i] = 0;
			}
			return createTable(m_pNativeCln, dbName, tableName, hfds);
		} else {
			return 0;
		}
	}
	
	public int dropTable(String dbName, String tableName) {
		return dropTable(m_pNativeCln, dbName, tableName);
	}
	
	public int alterIndex(String dbName, String tableName, String fieldName, int ixType) {
		return alterIndex(m_pNativeCln, dbName, tableName, fieldName, ixType);
	}
	
	public int setAutoCommit(boolean autoCommit) {
		return setAutoCommit(m_pNativeCln, autoCommit);
	}
	
	public int endTransaction(String database, int trans_id) {
		return endTransaction(m_pNativeCln, database, trans_id);
	}
	
	
	/**
	 * Each native method except init takes the client handle as its first argument. That handle is
	 * the only link between this object and its native state.
	 */
	private native long init();
	
	private native long getResult(long hclient);
	
	private native int connect(long hclient, String dbAddr, String dbUser, String password);
	
	private native int execute(long hclient, String sql);
	
	private native int queryRecord(long hclient, String sTable, String sRowKey,
			String sFlag, String sFieldNames, int nRanges, int nRowCount);
	
	private native int deleteRecord(long hclient, String sTable,
			String sRowKey, String sFlag);
	
	private native int appendRecord(long hclient, String sTable, String sRowKey, 
			String sFlag, int fmtType, byte[] fmtData);
	
	private native int appendRecord(long hclient, String sTable, String sRowKey, 
			String sFlag, int fmtType, String fmtData);
	
	private native int updateRecord(long hclient, String sTable, String sRowKey,
			String sFlag, String sUpdCols, byte[] data);
	
	private native int updateRecord(long hclient, String sTable, String sRowKey,
			String sFlag, String sUpdCols, String fmtData);
	
	private native int startUpdBatch(long hclient, String sTable, String sRowKey,
			String sFlag, String sUpdCols);
	
	private native void addUpdBatch(long hclient, byte[] data);
	
	private native void addUpdBatch(long hclient, String data);
	
	private native int flushUpdBatch(long hclient);
	
	private native int showDatabases(long hclient);
	
	private native int showTables(long hclient, String database);
	
	private native int createTable(long hclient, String dbName, String tableName,
			long[] hfds);
	
	private native int dropTable(long hclient, String dbName, String tableName);
	
	private native int alterIndex(long hclient, String dbName, String tableName,
			String fieldName, int ixType);
	
	private native int setAutoCommit(long hclient, boolean commit);
	
	private native int endTransaction(long hclient, String database, int trans_id);
}
