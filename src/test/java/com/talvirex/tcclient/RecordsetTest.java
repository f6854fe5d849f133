/*
 * Exercises ENORecordset: building fields and rows, moving the cursor, sorting, and typed reads
 * with conversion. Also covers export and import of single packs and multi-recordset packs,
 * turning fields into rows, merging, error codes and the info flags. fruits builds the three-row
 * table most tests start from.
 */
package com.talvirex.tcclient;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RecordsetTest
{
	@BeforeAll
	static void init()
	{
		TC_System.initEnv();
	}

	static ENORecordset fruits()
	{
		ENORecordset rs = new ENORecordset();
		// Position -1 appends; price is then inserted at 1, so the field order becomes id, price,
		// name.
		rs.InsertField("id", FieldDesc.fdtype_int4, -1);
		rs.InsertField("name", FieldDesc.fdtype_string, "fruit", false, -1);
		rs.InsertField(new FieldDesc("price", FieldDesc.fdtype_real8), 1);
		String[] names = { "pear", "apple", "fig" };
		for (int i = 0; i < names.length; i++)
		{
			// Appends one row and makes it current, so the updates fill it by field index: 0 id, 1
			// price, 2 name.
			rs.InsertRecord(-1, 1);
			// The id is given as text and stored as int4: pear gets 3, apple 2 and fig 1, with
			// prices 0.0, 0.5 and 1.0.
			rs.UpdateRecord(0, String.valueOf(3 - i));
			rs.UpdateRecord(1, 0.5 * i);
			rs.UpdateRecord(2, names[i]);
		}
		return rs;
	}

	@Test
	void buildSortNavigatePack()
	{
		ENORecordset rs = fruits();
		assertEquals(3, rs.RowsAffected());
		assertEquals("price", rs.GetFieldName(1));
		assertEquals("fruit", rs.GetFieldDesc("name"));
		// Sorting by name gives apple, fig, pear, which is the order of ids 2, 1, 3 in the
		// expected string.
		assertTrue(rs.Sort("name"));
		StringBuilder seen = new StringBuilder();
		for (boolean b = rs.FetchFirst(); b; b = rs.FetchNext())
			seen.append(rs.GetInt("id")).append(rs.GetString(2)).append(rs.GetFloat(1)).append(' ');
		assertEquals("2apple0.5 1fig1.0 3pear0.0 ", seen.toString());
		// FetchNext has moved past the last row, and FetchPrev steps back onto row 2, which holds
		// pear.
		assertTrue(rs.IsEOF());
		assertTrue(rs.FetchPrev());
		assertEquals(2, rs.GetCurrent());
		// The int4 value 3 is stored as four bytes, low byte first.
		assertArrayEquals(new byte[] { 3, 0, 0, 0 }, rs.FieldValue(0));
		assertEquals("3", rs.ToString(0));
		// Reading the name text "pear" as an int gives 0.
		assertEquals(0, rs.GetInt(2));

		byte[] pack = rs.ExportData();
		assertEquals(pack.length, rs.ExportSize());
		ENORecordset back = new ENORecordset();
		// Importing with false replaces the contents, so a re-export is byte-identical; importing
		// with true appends the three rows again, giving six.
		assertEquals(ENORecordset.ENOREC_DONE, back.ImportData(pack, false));
		assertArrayEquals(pack, back.ExportData());
		assertEquals(ENORecordset.ENOREC_DONE, back.ImportData(pack, true));
		assertEquals(6, back.RowsAffected());
	}

	@Test
	void multiPackKeepsNullSlot()
	{
		// The null entry survives as a null slot; the (7, "seven", true) constructor builds one
		// row with ER_Int and ER_String fields.
		byte[] pack = ENORecordset.ExportMRData(new ENORecordset[] { fruits(), null, new ENORecordset(7, "seven", true) });
		ENORecordset[] rss = ENORecordset.ConstructMR(pack, false);
		assertEquals(3, rss.length);
		assertNull(rss[1]);
		assertEquals(3, rss[0].RowsAffected());
		assertEquals("seven", rss[2].GetString("ER_String"));
		assertTrue(rss[2].IsU16Codes());
		// With the true flag the text is held as UTF-16LE, two bytes per character.
		assertArrayEquals(new byte[] { 's', 0, 'e', 0, 'v', 0, 'e', 0, 'n', 0 }, rss[2].FieldValue(1));
	}

	@Test
	void transposeAndMerge()
	{
		ENORecordset des = new ENORecordset();
		// Fields become rows: three fields give three rows, and the three rows plus a column of
		// field names give four fields. Row 2 is the name field, in the unsorted order pear,
		// apple, fig.
		ENORecordset.RecordsetDataConvert(fruits(), des);
		assertEquals(3, des.RowsAffected());
		assertEquals(4, des.FieldCount());
		des.SetCurrent(2);
		assertEquals("name", des.GetString(0));
		assertEquals("fig", des.GetString(3));

		ENORecordset rs = new ENORecordset(5);
		// Merging without the flag appends the other recordset's rows but keeps only this one's
		// single field: 1 + 3 = 4 rows.
		assertEquals(ENORecordset.ENOREC_DONE, rs.Merge(fruits(), false));
		assertEquals(1, rs.FieldCount());
		// With the flag the missing ER_String field is added as well, giving 2 fields and 5 rows.
		rs.Merge(new ENORecordset(1, "x", false), true);
		assertEquals(2, rs.FieldCount());
		assertEquals(5, rs.RowsAffected());
		rs.InsertRecord(-1, 35);
		// Merging a recordset into itself doubles it: 5 + 35 = 40 rows become 80.
		assertEquals(ENORecordset.ENOREC_DONE, rs.Merge(rs, false));
		assertEquals(80, rs.RowsAffected());
	}

	@Test
	void errorCodes()
	{
		ENORecordset rs = fruits();
		assertEquals(ENORecordset.ENOREC_FIELD_ERR, rs.DeleteField(9));
		assertEquals(ENORecordset.ENOREC_FIELD_ERR, rs.DeleteField("none"));
		assertEquals(ENORecordset.ENOREC_FIELD_ERR, rs.UpdateRecord(-1, 1));
		assertEquals(-1, rs.FieldsIndex("none"));
		assertEquals(ENORecordset.ENOREC_RECORD_ERR, rs.InsertRecord(0, 0));
		assertEquals(ENORecordset.ENOREC_RECORD_ERR, rs.DeleteRecord(1, Integer.MAX_VALUE));
		// "twelve" cannot be turned into the int4 id, so the update is refused.
		assertEquals(ENORecordset.ENOREC_UPDATE_ERR, rs.UpdateRecord(0, "twelve"));
		assertEquals(ENORecordset.ENOREC_FORMAT_ERR, rs.ImportData(new byte[] { 1, 2, 3 }, false));
		assertFalse(rs.Sort("none"));
		assertFalse(rs.SetCurrent(3));
		// The failed Skip leaves the cursor past the end, so the following update has no current
		// row.
		assertFalse(rs.Skip(Integer.MAX_VALUE));
		assertTrue(rs.IsEOF());
		assertEquals(ENORecordset.ENOREC_RECORD_ERR, rs.UpdateRecord(0, 1));
		// RemoveAll(false) drops the rows but keeps the fields; ReleaseObject drops the fields as
		// well, after which ExportData returns null.
		rs.RemoveAll(false);
		assertEquals(3, rs.FieldCount());
		assertTrue(rs.IsBOF() && rs.IsEOF());
		rs.ReleaseObject();
		assertEquals(0, rs.FieldCount());
		assertNull(rs.ExportData());
	}

	@Test
	void infoAndStatus()
	{
		ENORecordset rs = new ENORecordset(1.5);
		rs.SetRecordsetInfo("note", true);
		rs.SetETCInfo();
		ENORecordset copy = new ENORecordset();
		// Importing from another recordset also copies its info text and status flags.
		copy.ImportData(rs);
		assertEquals("note", copy.RecordsetInfo());
		assertTrue(copy.IsUniResInfo() && copy.IsETCInfo() && !copy.IsOkInfo() && !copy.IsErrorInfo());
		FieldDesc fd = copy.FieldDesc(0);
		// The rename shows in copy, so the FieldDesc returned is the one the recordset itself
		// uses.
		fd.setFieldInfo("renamed", FieldDesc.fdtype_real4);
		assertEquals("renamed", copy.GetFieldName(0));
		copy.RemoveAll(true);
		assertEquals(0, copy.FieldCount());
		assertEquals("", copy.RecordsetInfo());
	}
}
