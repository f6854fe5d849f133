/*
 * Runs TC_Database and TC_AsyncQuery against a live database server. setUp recreates a scratch
 * database and selects it on the shared connection db, and table builds a three-row table that the
 * tests read back. Rows go in as JSON text or as an exported recordset pack. A key value and a
 * comparison flag choose the rows to update, delete or query, and results are read through
 * getResult. Each test builds its own table name, so their data stays apart.
 */
package com.talvirex.tcclient;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.*;

// Runs against MariaDB at TC_DB_ADDR (127.0.0.1:3306) as TC_DB_USER (root) with TC_DB_PASSWORD (empty).
class TC_DatabaseTest
{
	/**
	 * The database name is part of the address, so the other and query connections select it
	 * directly; setUp removes it to reach the server before the database exists.
	 */
	static final String ADDR = env("TC_DB_ADDR", "127.0.0.1:3306") + "/tcclient_test";
	static final String USER = env("TC_DB_USER", "root"), PASSWORD = env("TC_DB_PASSWORD", "");
	static TC_Database db;

	static String env(String name, String def)
	{
		String value = System.getenv(name);
		return value != null ? value : def;
	}

	@BeforeAll
	static void setUp()
	{
		TC_System.initEnv();
		db = new TC_Database();
		// For these calls 1 means success; the message is shown if the connect fails.
		assertEquals(1, db.connect(ADDR.replace("/tcclient_test", ""), USER, PASSWORD), db.GetErrMsg());
		// Removes leftovers of an earlier run, so CREATE DATABASE does not fail.
		db.execute("DROP DATABASE IF EXISTS tcclient_test");
		assertEquals(1, db.execute("CREATE DATABASE tcclient_test"));
		assertEquals(1, db.execute("USE tcclient_test"));
	}

	@AfterAll
	static void tearDown()
	{
		db.execute("DROP DATABASE tcclient_test");
	}

	// A table from FieldDescs (id int4 as the key, name, score) with rows 1 to 3 appended as JSON.
	static void table(String name)
	{
		FieldDesc[] fds = { new FieldDesc("id", FieldDesc.fdtype_int4, "row key", false), null,
			new FieldDesc("name", FieldDesc.fdtype_string), new FieldDesc("score", FieldDesc.fdtype_real8) };
		assertEquals(1, db.createTable("tcclient_test", name, fds), db.GetErrMsg());
		for (int i = 1; i <= 3; i++)
			assertEquals(1, db.appendRecord(name, "" + i, "", 0, "{\"name\":\"n" + i + "\",\"score\":" + i + ".5}"), db.GetErrMsg());
	}

	// A field of every row of the client's result, each followed by a comma.
	static String column(TC_Database client, String field)
	{
		String values = "";
		ENORecordset rs = client.getResult();
		// Reads every row from the first to EOF; an empty result gives "".
		for (rs.FetchFirst(); !rs.IsEOF(); rs.FetchNext())
			values += rs.ToString(field) + ",";
		return values;
	}

	@Test
	void rowsByKey()
	{
		table("t1");
		ENORecordset rs = new ENORecordset();
		rs.InsertField("name", FieldDesc.fdtype_string, -1);
		rs.InsertField("score", FieldDesc.fdtype_real8, -1);
		rs.InsertRecord(-1, 1);
		rs.UpdateRecord(0, "n4");
		rs.UpdateRecord(1, 4.5);
		// The fourth row is appended from a recordset pack instead of JSON, with field names that
		// match the columns.
		assertEquals(1, db.appendRecord("t1", "4", "", 0, rs.ExportData()), db.GetErrMsg());
		// ">=" with key 2 selects ids 2 to 4, so the names read n2, n3, n4.
		assertEquals(1, db.queryRecord("t1", "2", ">=", "id,name", 0, 0));
		assertEquals("n2,n3,n4,", column(db, "name"));
		// Keys below 4 are 1, 2 and 3, and the arguments 1 and 1 leave only the second of them, id
		// 2.
		assertEquals(1, db.queryRecord("t1", "4", "<", "*", 1, 1));
		assertEquals("2,", column(db, "id"));
		assertEquals(1, db.updateRecord("t1", "1", "=", "name", "{\"name\":\"x\"}"));
		rs.UpdateRecord(1, 9.0);
		// An empty flag matches key 2 exactly, and only the named score field is written from the
		// pack, so name stays n2 while score becomes 9.
		assertEquals(1, db.updateRecord("t1", "2", "", "score", rs.ExportData()));
		// Both batch entries target rows with id 3 or more; row 3 ends with 8, the last entry, and
		// row 4 is deleted afterwards.
		assertEquals(1, db.startUpdBatch("t1", "3", ">=", "score"));
		db.addUpdBatch("{\"score\":7}");
		db.addUpdBatch("{\"score\":8}");
		assertEquals(1, db.flushUpdBatch(), db.GetErrMsg());
		assertEquals(1, db.deleteRecord("t1", "4", ""));
		db.queryRecord("t1", "", "", "*", 0, 0);
		assertEquals("x,n2,n3,", column(db, "name"));
		// Whole scores come back without decimals, as 9 and 8, while 1.5 keeps its fraction.
		assertEquals("1.5,9,8,", column(db, "score"));
	}

	@Test
	void executeAndIndex()
	{
		table("t2");
		// COUNT(*) comes back as int8, and SUM gives 1.5 + 2.5 + 3.5 = 7.5.
		assertEquals(1, db.execute("SELECT COUNT(*) AS n, SUM(score) AS s FROM t2"));
		assertTrue(db.IsReturnedCommand());
		ENORecordset rs = db.getResult();
		assertEquals(FieldDesc.fdtype_int8, rs.GetFieldType(0));
		assertEquals(3, rs.GetInt("n"));
		assertEquals(7.5, rs.GetFloat("s"));
		// With mode 2 on name, a second n1 is refused with the server's duplicate-key error 1062;
		// mode 0 removes that, so the same append then succeeds.
		assertEquals(1, db.alterIndex("tcclient_test", "t2", "name", 2), db.GetErrMsg());
		// alterIndex leaves no result set behind.
		assertNull(db.getResult());
		assertEquals(0, db.appendRecord("t2", "9", "", 0, "{\"name\":\"n1\"}"));
		assertEquals(1062, db.IsError());
		assertEquals(1, db.alterIndex("tcclient_test", "t2", "name", 0), db.GetErrMsg());
		assertEquals(1, db.appendRecord("t2", "9", "", 0, "{\"name\":\"n1\"}"));
	}

	@Test
	void transactions()
	{
		table("t3");
		db.startUpdBatch("t3", "1", "", "score");
		db.addUpdBatch("{\"score\":0}");
		// The empty object makes flushUpdBatch return 0, and the score of 0 from the first entry
		// is not kept either, so row 1 still reads 1.5.
		db.addUpdBatch("{}");
		assertEquals(0, db.flushUpdBatch());
		db.queryRecord("t3", "1", "", "score", 0, 0);
		assertEquals("1.5,", column(db, "score"));

		// A second connection shows that the uncommitted delete stays invisible to others until
		// endTransaction.
		TC_Database other = new TC_Database();
		assertEquals(1, other.connect(ADDR, USER, PASSWORD));
		assertEquals(1, db.setAutoCommit(false));
		assertEquals(1, db.deleteRecord("t3", "", ""));
		other.queryRecord("t3", "", "", "*", 0, 0);
		assertEquals("1,2,3,", column(other, "id"));
		assertEquals(1, db.endTransaction("tcclient_test", 0));
		other.queryRecord("t3", "", "", "*", 0, 0);
		assertEquals("", column(other, "id"));
		// Autocommit is turned back on so later uses of db are not left inside an open
		// transaction.
		assertEquals(1, db.setAutoCommit(true));
		other.ReleaseObject();
	}

	@Test
	void asyncQueries() throws Exception
	{
		table("t4");
		TC_AsyncQuery query = new TC_AsyncQuery();
		assertEquals(1, query.connect(ADDR, USER, PASSWORD));
		BlockingQueue<TC_AsyncParams> done = new LinkedBlockingQueue<>();
		TC_AsyncParams params = new TC_AsyncParams();
		// Here the callback is set on the params, whereas TC_AsyncRequest takes it on the request.
		params.SetCallback(done::add);
		assertEquals(1, query.asyncExecute(params, "SELECT name FROM t4"));
		assertSame(params, done.poll(10, TimeUnit.SECONDS));
		assertTrue(query.IsReturnedCommand());
		assertEquals(3, params.GetErsData()[0].RowsAffected());
		// Ids above 1 in descending order are 3 and 2, and the arguments 2 and 1 leave one row, id
		// 2.
		assertEquals(1, query.asyncQueryRecord(params, "t4", "id", "id > 1", "id DESC", 2, 1));
		// The poll result is ignored; if no callback comes within 10 s, the reads below see the
		// previous results.
		done.poll(10, TimeUnit.SECONDS);
		ENORecordset page = params.GetErsData()[0];
		assertEquals(1, page.RowsAffected());
		assertEquals(2, page.GetInt("id"));
		// A syntax error arrives through the callback as an async error, while asyncExecute itself
		// still returns 1.
		assertEquals(1, query.asyncExecute(params, "SELEC 1"));
		done.poll(10, TimeUnit.SECONDS);
		assertTrue(params.IsAsyncError());
		assertTrue(params.GetAsyncError().contains("SQL syntax"));
	}

	@Test
	void errors()
	{
		// "!=" is not an accepted comparison flag, so queryRecord returns 0 with a "bad flag"
		// message.
		assertEquals(0, db.queryRecord("t1", "1", "!=", "*", 0, 0));
		assertTrue(db.GetErrMsg().contains("bad flag"));
		assertEquals(0, db.execute("SELEC 1"));
		assertEquals(1064, db.IsError());
	}
}
