// TC_Database and TC_AsyncQuery on MariaDB, through its C client library.
#include "Client.h"
#include "Recordset.h"
#include "AsyncParams.h"
#include "com_talvirex_tcclient_TC_Database.h"
#include "com_talvirex_tcclient_TC_AsyncQuery.h"
#include <mysql.h>
#include <algorithm>
#include <climits>
#include <condition_variable>
#include <cstring>
#include <thread>

typedef std::vector<CFieldValue> ValueVec;
typedef std::vector<std::pair<std::string, CFieldValue>> NamedValues;

// Where to connect: from connect's "host[:port][/database]", user and password.
struct CDbAddr
{
	std::string m_strHost, m_strDb, m_strUser, m_strPassword;
	unsigned m_nPort = 0;
};

static int Fail(CClient* p, const std::string& strMsg)
{
	p->SetError(-1, strMsg);
	return 0;
}

// A new connection, or null with the error set in cln.
static MYSQL* Open(CClient& cln, const CDbAddr& addr)
{
	MYSQL* pConn = mysql_init(nullptr);
	mysql_options(pConn, MYSQL_SET_CHARSET_NAME, "utf8mb4");
	if (mysql_real_connect(pConn, addr.m_strHost.c_str(), addr.m_strUser.c_str(), addr.m_strPassword.c_str(),
		addr.m_strDb.empty() ? nullptr : addr.m_strDb.c_str(), addr.m_nPort, nullptr, 0))
		return pConn;
	cln.SetError(mysql_errno(pConn), mysql_error(pConn));
	mysql_close(pConn);
	return nullptr;
}

// The field type of a result column.
static int FieldType(const MYSQL_FIELD& f)
{
	bool bUnsigned = f.flags & UNSIGNED_FLAG;
	switch (f.type)
	{
	case MYSQL_TYPE_TINY: return bUnsigned ? fdtype_int1 : fdtype_int2;	// int1 is unsigned
	case MYSQL_TYPE_SHORT: return bUnsigned ? fdtype_int4 : fdtype_int2;
	case MYSQL_TYPE_YEAR: return fdtype_int2;
	case MYSQL_TYPE_INT24: return fdtype_int4;
	case MYSQL_TYPE_LONG: return bUnsigned ? fdtype_int8 : fdtype_int4;
	case MYSQL_TYPE_LONGLONG: return fdtype_int8;
	case MYSQL_TYPE_FLOAT: return fdtype_real4;
	case MYSQL_TYPE_DOUBLE: case MYSQL_TYPE_DECIMAL: case MYSQL_TYPE_NEWDECIMAL: return fdtype_real8;
	default:	// binary strings and blobs have the binary character set
		return f.charsetnr == 63 && (f.type >= MYSQL_TYPE_TINY_BLOB || f.type == MYSQL_TYPE_VARCHAR) ? fdtype_array : fdtype_string;
	}
}

static CENORecordset* NewRecordset(MYSQL_RES* pMeta)
{
	CENORecordset* pRs = new CENORecordset;
	MYSQL_FIELD* pFields = mysql_fetch_fields(pMeta);
	for (unsigned i = 0; i < mysql_num_fields(pMeta); i++)
	{
		CFieldDesc fd;
		fd.m_strName = pFields[i].name;
		fd.m_nType = FieldType(pFields[i]);
		pRs->InsertField(fd, -1);
	}
	return pRs;
}

// Runs strSql on pConn: as given when pParams is null, else prepared with those values.
// Rows go to a new pRs (left null when none). 1, or 0 with the error set in cln.
static int Run(CClient& cln, MYSQL* pConn, const std::string& strSql, const ValueVec* pParams, CENORecordset*& pRs)
{
	if (!pConn)
		return Fail(&cln, "not connected");
	if (!pParams)
	{
		if (mysql_real_query(pConn, strSql.data(), strSql.size()))
		{
			cln.SetError(mysql_errno(pConn), mysql_error(pConn));
			return 0;
		}
		MYSQL_RES* pRes = mysql_store_result(pConn);
		if (pRes)
		{
			pRs = NewRecordset(pRes);
			while (MYSQL_ROW row = mysql_fetch_row(pRes))
			{
				unsigned long* pLens = mysql_fetch_lengths(pRes);
				pRs->InsertRecord(-1, 1);
				for (int i = 0; i < pRs->FieldCount(); i++)
					if (row[i])
						pRs->UpdateText(i, std::string(row[i], pLens[i]));
			}
			mysql_free_result(pRes);
			pRs->SetCurrent(0);
		}
		while (!mysql_next_result(pConn))	// the further results of a procedure call
			mysql_free_result(mysql_store_result(pConn));
		if (pRes || !mysql_field_count(pConn))
			return 1;
		cln.SetError(mysql_errno(pConn), mysql_error(pConn));
		return 0;
	}
	static const enum_field_types nParamTypes[] = { MYSQL_TYPE_NULL, MYSQL_TYPE_LONGLONG, MYSQL_TYPE_DOUBLE, MYSQL_TYPE_STRING, MYSQL_TYPE_BLOB };
	std::vector<MYSQL_BIND> vIn(pParams->size());
	for (size_t i = 0; i < vIn.size(); i++)
	{
		const CFieldValue& val = (*pParams)[i];
		vIn[i].buffer_type = nParamTypes[val.m_nKind];
		vIn[i].buffer = val.m_nKind == CFieldValue::fvInt ? (void*)&val.m_nValue
			: val.m_nKind == CFieldValue::fvReal ? (void*)&val.m_dValue : (void*)val.m_strValue.data();
		vIn[i].buffer_length = val.m_strValue.size();
	}
	MYSQL_STMT* pStmt = mysql_stmt_init(pConn);
	my_bool bMaxLength = 1;
	mysql_stmt_attr_set(pStmt, STMT_ATTR_UPDATE_MAX_LENGTH, &bMaxLength);
	bool bOk = !mysql_stmt_prepare(pStmt, strSql.data(), strSql.size()) && !mysql_stmt_bind_param(pStmt, vIn.data())
		&& !mysql_stmt_execute(pStmt);
	MYSQL_RES* pMeta = bOk ? mysql_stmt_result_metadata(pStmt) : nullptr;
	if (pMeta)
	{
		// Integers and reals are read as such, the rest as text or bytes in buffers of the longest value.
		pRs = NewRecordset(pMeta);
		int nFields = pRs->FieldCount();
		bOk = !mysql_stmt_store_result(pStmt);
		std::vector<MYSQL_BIND> vOut(nFields);
		std::vector<std::string> vBufs(nFields);
		std::vector<unsigned long> vLens(nFields);
		std::vector<my_bool> vNulls(nFields);
		for (int i = 0; i < nFields; i++)
		{
			int nType = pRs->Field(i)->m_nType;
			vBufs[i].resize(std::max<size_t>(mysql_fetch_field_direct(pMeta, i)->max_length, 8) + 1);
			vOut[i].buffer_type = nType <= fdtype_int8 ? MYSQL_TYPE_LONGLONG : nType <= fdtype_real8 ? MYSQL_TYPE_DOUBLE : MYSQL_TYPE_STRING;
			vOut[i].buffer = &vBufs[i][0];
			vOut[i].buffer_length = vBufs[i].size();
			vOut[i].length = &vLens[i];
			vOut[i].is_null = &vNulls[i];
		}
		bOk = bOk && !mysql_stmt_bind_result(pStmt, vOut.data());
		while (bOk && !mysql_stmt_fetch(pStmt))
		{
			pRs->InsertRecord(-1, 1);
			for (int i = 0; i < nFields; i++)
			{
				if (vNulls[i])
					continue;
				int64_t nValue;
				double dValue;
				memcpy(&nValue, vBufs[i].data(), 8);
				memcpy(&dValue, vBufs[i].data(), 8);
				if (vOut[i].buffer_type == MYSQL_TYPE_LONGLONG)
					pRs->UpdateInt(i, nValue);
				else if (vOut[i].buffer_type == MYSQL_TYPE_DOUBLE)
					pRs->UpdateReal(i, dValue);
				else
					pRs->UpdateText(i, vBufs[i].substr(0, vLens[i]));
			}
		}
		pRs->SetCurrent(0);
		mysql_free_result(pMeta);
	}
	if (!bOk)
		cln.SetError(mysql_stmt_errno(pStmt), mysql_stmt_error(pStmt));
	mysql_stmt_close(pStmt);
	return bOk;
}

class CDatabase : public CClient
{
public:
	~CDatabase()
	{
		std::unique_lock<std::mutex> lock(m_asyncMutex);
		m_asyncCond.wait(lock, [this] { return !m_nAsync; });
		Close();
		delete m_pResult;
	}
	MYSQL* m_pConn = nullptr;
	CDbAddr m_addr;
	CENORecordset* m_pResult = nullptr;	// the rows of the last call, owned here
	bool m_bAutoCommit = true;
	// The batch: startUpdBatch's table, key, flag and columns, and each addUpdBatch's data (true for JSON).
	std::string m_strBatchTable, m_strBatchKey, m_strBatchFlag, m_strBatchCols;
	std::vector<std::pair<bool, std::string>> m_vBatch;
	// The asynchronous queries under way, which the destructor waits for.
	std::mutex m_asyncMutex;
	std::condition_variable m_asyncCond;
	int m_nAsync = 0;

	bool IsActive() override { return m_pConn != nullptr; }
	void Close() override
	{
		if (m_pConn)
			mysql_close(m_pConn);
		m_pConn = nullptr;
	}
	// Runs a statement on the connection, its rows becoming the result (Begin has dropped the last).
	int Exec(const std::string& strSql, const ValueVec* pParams = nullptr)
	{
		int nOk = Run(*this, m_pConn, strSql, pParams, m_pResult);
		m_bReturned = m_pConn != nullptr;	// the server has answered, be it with an error
		return nOk;
	}
};

// The client of handle h for a call now starting: no error, no result and no answer yet.
static CDatabase* Begin(jlong h)
{
	CDatabase* p = (CDatabase*)h;
	if (p)
	{
		p->m_bReturned = false;
		p->SetError(0, "");
		delete p->m_pResult;
		p->m_pResult = nullptr;
	}
	return p;
}

// A name quoted with backticks; "db.table" gives `db`.`table`.
static std::string Quote(const std::string& strName)
{
	std::string str = "`";
	for (char c : strName)
		str += c == '`' ? "``" : c == '.' ? "`.`" : std::string(1, c);
	return str + "`";
}

static std::string TableName(const std::string& strDb, const std::string& strTable)
{
	return Quote(strDb.empty() ? strTable : strDb + "." + strTable);
}

// The names of a comma separated list, trimmed.
static std::vector<std::string> Split(const std::string& strList)
{
	std::vector<std::string> vNames;
	for (size_t nPos = 0; nPos <= strList.size();)
	{
		size_t nEnd = std::min(strList.find(',', nPos), strList.size());
		std::string str = strList.substr(nPos, nEnd - nPos);
		str.erase(0, str.find_first_not_of(' '));
		str.erase(str.find_last_not_of(' ') + 1);
		vNames.push_back(str);
		nPos = nEnd + 1;
	}
	return vNames;
}

// The quoted fields of a list, or "*".
static std::string FieldList(const std::string& strFields)
{
	if (strFields.empty() || strFields == "*")
		return "*";
	std::string str;
	for (const std::string& strName : Split(strFields))
		str += (str.empty() ? "" : ",") + Quote(strName);
	return str;
}

static CFieldValue TextValue(const std::string& str)
{
	CFieldValue val;
	val.m_nKind = CFieldValue::fvText;
	val.m_strValue = str;
	return val;
}

// What a row key call needs: the quoted table, the key column, and " WHERE key flag ?" with the key as its parameter.
struct CKeyCall
{
	std::string m_strTable, m_strKeyCol, m_strWhere;
	ValueVec m_vParams;
};

// Checks the flag and finds the table's key column; false with the error set.
static bool KeyCall(CDatabase* p, const std::string& strTable, const std::string& strKey, std::string strFlag, CKeyCall& kc)
{
	static const char* pszFlags[] = { "=", "<>", "<", "<=", ">", ">=", "LIKE" };
	std::transform(strFlag.begin(), strFlag.end(), strFlag.begin(), ::toupper);
	if (strFlag.empty())
		strFlag = "=";
	if (std::find(std::begin(pszFlags), std::end(pszFlags), strFlag) == std::end(pszFlags))
		return Fail(p, "bad flag: " + strFlag);
	kc.m_strTable = Quote(strTable);
	CENORecordset* pRs = nullptr;
	if (!Run(*p, p->m_pConn, "SELECT * FROM " + kc.m_strTable + " LIMIT 0", nullptr, pRs))
		return false;
	kc.m_strKeyCol = pRs->Field(0)->m_strName;
	delete pRs;
	if (!strKey.empty())
	{
		kc.m_strWhere = " WHERE " + Quote(kc.m_strKeyCol) + " " + strFlag + " ?";
		kc.m_vParams.push_back(TextValue(strKey));
	}
	return true;
}

// The named values of data: a JSON object, or the current record of a packed recordset; false with the error set.
static bool ReadValues(CClient* p, bool bJson, const std::string& strData, NamedValues& vVals)
{
	if (!bJson)
	{
		CENORecordset rs;
		if (rs.Import((const uint8_t*)strData.data(), strData.size(), false) != ENOREC_DONE || rs.IsBOF())
			return Fail(p, "data is no recordset with a record");
		for (int i = 0; i < rs.FieldCount(); i++)
			vVals.push_back({ rs.Field(i)->m_strName, *rs.Value(i) });
		return true;
	}
	CJsonValue js;
	if (!ParseJson(strData, js) || js.m_nKind != CJsonValue::jsObject)
		return Fail(p, "data is no JSON object");
	for (auto& item : js.m_vItems)
	{
		const CJsonValue& jv = item.second;
		CFieldValue val;
		if (jv.m_nKind == CJsonValue::jsString)
			val = TextValue(jv.m_strValue);
		else if (jv.m_nKind == CJsonValue::jsBool || (jv.m_nKind == CJsonValue::jsNumber && jv.m_strValue.find_first_of(".eE") == std::string::npos))
		{
			val.m_nKind = CFieldValue::fvInt;
			val.m_nValue = jv.m_nKind == CJsonValue::jsBool ? jv.m_bValue : strtoll(jv.m_strValue.c_str(), nullptr, 10);
		}
		else if (jv.m_nKind == CJsonValue::jsNumber)
		{
			val.m_nKind = CFieldValue::fvReal;
			val.m_dValue = jv.m_dValue;
		}
		vVals.push_back({ item.first, val });
	}
	return true;
}

// appendRecord (pUpdCols null) and updateRecord, the values read from strData.
static int Write(CDatabase* p, const std::string& strTable, const std::string& strKey, const std::string& strFlag,
	const std::string* pUpdCols, bool bJson, const std::string& strData)
{
	CKeyCall kc;
	NamedValues vVals;
	if (!KeyCall(p, strTable, strKey, strFlag, kc) || !ReadValues(p, bJson, strData, vVals))
		return 0;
	ValueVec vParams;
	std::string strCols, strMarks;
	if (!pUpdCols)
	{
		if (!strKey.empty())
			vVals.insert(vVals.begin(), { kc.m_strKeyCol, kc.m_vParams[0] });
		for (size_t i = 0; i < vVals.size(); i++)
			if (i == 0 || strKey.empty() || vVals[i].first != kc.m_strKeyCol)	// the key comes from sRowKey
			{
				strCols += (i ? "," : "") + Quote(vVals[i].first);
				strMarks += i ? ",?" : "?";
				vParams.push_back(vVals[i].second);
			}
		return p->Exec("INSERT INTO " + kc.m_strTable + " (" + strCols + ") VALUES (" + strMarks + ")", &vParams);
	}
	for (const std::string& strCol : Split(*pUpdCols))
	{
		auto it = std::find_if(vVals.begin(), vVals.end(), [&](const NamedValues::value_type& v) { return v.first == strCol; });
		if (it == vVals.end())
			return Fail(p, "no value for " + strCol);
		strCols += (vParams.empty() ? "" : ",") + Quote(strCol) + "=?";
		vParams.push_back(it->second);
	}
	vParams.insert(vParams.end(), kc.m_vParams.begin(), kc.m_vParams.end());
	return p->Exec("UPDATE " + kc.m_strTable + " SET " + strCols + kc.m_strWhere, &vParams);
}

static std::string Bytes(JNIEnv* env, jbyteArray jData)
{
	ByteVec v = JBytes(env, jData);
	return std::string(v.begin(), v.end());
}

static void AddBatch(jlong h, bool bJson, const std::string& strData)
{
	if (CDatabase* p = Begin(h))
		p->m_vBatch.push_back({ bJson, strData });
}

// Runs strSql (prepared with vParams when bPrepare) on a connection of its own on a native thread,
// then finishes the params with the rows or the error.
static jint StartAsync(JNIEnv* env, jlong h, jlong hParams, const std::string& strSql, bool bPrepare, const ValueVec& vParams)
{
	CDatabase* p = Begin(h);
	CAsyncParams* pParams = (CAsyncParams*)hParams;
	if (!p || !pParams)
		return 0;
	if (!p->m_pConn)
		return Fail(p, "not connected");
	CDbAddr addr = p->m_addr;
	if (p->m_pConn->db)	// the database the client is in now
		addr.m_strDb = p->m_pConn->db;
	jobject jKeep = env->NewGlobalRef(pParams->m_jThis);	// the Java params stay until Finish
	{
		std::lock_guard<std::mutex> lock(p->m_asyncMutex);
		p->m_nAsync++;
	}
	std::thread([=]()
	{
		JNIEnv* env = AttachEnv();
		CClient cln;
		CENORecordset* pRs = nullptr;
		MYSQL* pConn = Open(cln, addr);
		int nOk = pConn && Run(cln, pConn, strSql, bPrepare ? &vParams : nullptr, pRs);
		if (pConn)
			mysql_close(pConn);
		std::string strData = nOk ? CENORecordset::ExportMR({ pRs }) : "";
		delete pRs;
		{
			// the client is left alone once the callback may release it
			std::lock_guard<std::mutex> lock(p->m_asyncMutex);
			p->m_bReturned = true;
			p->m_nAsync--;
			p->m_asyncCond.notify_all();
		}
		pParams->Finish(env, ByteVec(strData.begin(), strData.end()), false, !nOk, cln.m_strErrMsg, nullptr);
		env->DeleteGlobalRef(jKeep);
		mysql_thread_end();
		g_pJavaVM->DetachCurrentThread();
	}).detach();
	return 1;
}

extern "C" {

#define DB(ret, name) JNIEXPORT ret JNICALL Java_com_talvirex_tcclient_TC_1Database_##name
#define GET_DB CDatabase* p = Begin(h); if (!p) return

// A new client that replaces (and frees) the handle a superclass constructor stored, as NewNetClient does.
static jlong NewDatabase(JNIEnv* env, jobject thiz)
{
	delete StoredClient(env, thiz);
	return (jlong)new CDatabase;
}

DB(jlong, init)(JNIEnv* env, jobject thiz)
{
	return NewDatabase(env, thiz);
}

DB(jlong, getResult)(JNIEnv*, jobject, jlong h)
{
	return h ? (jlong)((CDatabase*)h)->m_pResult : 0;
}

DB(jint, connect)(JNIEnv* env, jobject, jlong h, jstring jAddr, jstring jUser, jstring jPassword)
{
	GET_DB 0;
	p->Close();
	std::string strAddr = JStr(env, jAddr);
	CDbAddr& addr = p->m_addr;
	size_t nSlash = std::min(strAddr.find('/'), strAddr.size());
	addr.m_strDb = strAddr.substr(std::min(nSlash + 1, strAddr.size()));
	addr.m_strHost = strAddr.substr(0, nSlash);
	size_t nColon = addr.m_strHost.find(':');
	addr.m_nPort = nColon == std::string::npos ? 0 : atoi(addr.m_strHost.c_str() + nColon + 1);
	addr.m_strHost = addr.m_strHost.substr(0, nColon);
	addr.m_strUser = JStr(env, jUser);
	addr.m_strPassword = JStr(env, jPassword);
	p->m_pConn = Open(*p, addr);
	p->m_bAutoCommit = true;
	return p->m_pConn != nullptr;
}

DB(jint, execute)(JNIEnv* env, jobject, jlong h, jstring jSql)
{
	GET_DB 0;
	return p->Exec(JStr(env, jSql));
}

DB(jint, queryRecord)(JNIEnv* env, jobject, jlong h, jstring jTable, jstring jKey, jstring jFlag, jstring jFields, jint nRanges, jint nRowCount)
{
	GET_DB 0;
	CKeyCall kc;
	if (!KeyCall(p, JStr(env, jTable), JStr(env, jKey), JStr(env, jFlag), kc))
		return 0;
	CFieldValue val;
	val.m_nKind = CFieldValue::fvInt;
	val.m_nValue = std::max(nRanges, 0);
	kc.m_vParams.push_back(val);
	val.m_nValue = nRowCount > 0 ? nRowCount : LLONG_MAX;
	kc.m_vParams.push_back(val);
	return p->Exec("SELECT " + FieldList(JStr(env, jFields)) + " FROM " + kc.m_strTable + kc.m_strWhere
		+ " ORDER BY " + Quote(kc.m_strKeyCol) + " LIMIT ?, ?", &kc.m_vParams);
}

DB(jint, deleteRecord)(JNIEnv* env, jobject, jlong h, jstring jTable, jstring jKey, jstring jFlag)
{
	GET_DB 0;
	CKeyCall kc;
	if (!KeyCall(p, JStr(env, jTable), JStr(env, jKey), JStr(env, jFlag), kc))
		return 0;
	return p->Exec("DELETE FROM " + kc.m_strTable + kc.m_strWhere, &kc.m_vParams);
}

DB(jint, appendRecord__JLjava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2I_3B)(JNIEnv* env, jobject, jlong h,
	jstring jTable, jstring jKey, jstring jFlag, jint, jbyteArray jData)
{
	GET_DB 0;
	return Write(p, JStr(env, jTable), JStr(env, jKey), JStr(env, jFlag), nullptr, false, Bytes(env, jData));
}

DB(jint, appendRecord__JLjava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2ILjava_lang_String_2)(JNIEnv* env, jobject, jlong h,
	jstring jTable, jstring jKey, jstring jFlag, jint, jstring jData)
{
	GET_DB 0;
	return Write(p, JStr(env, jTable), JStr(env, jKey), JStr(env, jFlag), nullptr, true, JStr(env, jData));
}

DB(jint, updateRecord__JLjava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2_3B)(JNIEnv* env, jobject, jlong h,
	jstring jTable, jstring jKey, jstring jFlag, jstring jCols, jbyteArray jData)
{
	GET_DB 0;
	std::string strCols = JStr(env, jCols);
	return Write(p, JStr(env, jTable), JStr(env, jKey), JStr(env, jFlag), &strCols, false, Bytes(env, jData));
}

DB(jint, updateRecord__JLjava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv* env, jobject, jlong h,
	jstring jTable, jstring jKey, jstring jFlag, jstring jCols, jstring jData)
{
	GET_DB 0;
	std::string strCols = JStr(env, jCols);
	return Write(p, JStr(env, jTable), JStr(env, jKey), JStr(env, jFlag), &strCols, true, JStr(env, jData));
}

DB(jint, startUpdBatch)(JNIEnv* env, jobject, jlong h, jstring jTable, jstring jKey, jstring jFlag, jstring jCols)
{
	GET_DB 0;
	p->m_strBatchTable = JStr(env, jTable);
	p->m_strBatchKey = JStr(env, jKey);
	p->m_strBatchFlag = JStr(env, jFlag);
	p->m_strBatchCols = JStr(env, jCols);
	p->m_vBatch.clear();
	return 1;
}

DB(void, addUpdBatch__J_3B)(JNIEnv* env, jobject, jlong h, jbyteArray jData)
{
	AddBatch(h, false, Bytes(env, jData));
}

DB(void, addUpdBatch__JLjava_lang_String_2)(JNIEnv* env, jobject, jlong h, jstring jData)
{
	AddBatch(h, true, JStr(env, jData));
}

DB(jint, flushUpdBatch)(JNIEnv*, jobject, jlong h)
{
	GET_DB 0;
	// With auto-commit off the batch joins the open transaction, else it is a transaction of its own.
	bool bOwn = p->m_bAutoCommit;
	int nOk = !bOwn || p->Exec("START TRANSACTION");
	for (size_t i = 0; nOk && i < p->m_vBatch.size(); i++)
		nOk = Write(p, p->m_strBatchTable, p->m_strBatchKey, p->m_strBatchFlag, &p->m_strBatchCols, p->m_vBatch[i].first, p->m_vBatch[i].second);
	if (bOwn && nOk)
		nOk = p->Exec("COMMIT");
	else if (bOwn && p->m_pConn)
		mysql_rollback(p->m_pConn);
	p->m_vBatch.clear();
	return nOk;
}

DB(jint, showDatabases)(JNIEnv*, jobject, jlong h)
{
	GET_DB 0;
	return p->Exec("SHOW DATABASES");
}

DB(jint, showTables)(JNIEnv* env, jobject, jlong h, jstring jDb)
{
	GET_DB 0;
	std::string strDb = JStr(env, jDb);
	return p->Exec(strDb.empty() ? "SHOW TABLES" : "SHOW TABLES FROM " + Quote(strDb));
}

DB(jint, createTable)(JNIEnv* env, jobject, jlong h, jstring jDb, jstring jTable, jlongArray jDescs)
{
	GET_DB 0;
	std::string strSql, strKey;
	for (jlong hFd : JLongs(env, jDescs))
	{
		CFieldDesc* pFd = (CFieldDesc*)hFd;
		if (!pFd)
			continue;
		// The comment is no value a statement can take as a parameter, so it is escaped.
		std::string strDesc(pFd->m_strDesc.size() * 2 + 1, '\0');
		strDesc.resize(p->m_pConn ? mysql_real_escape_string(p->m_pConn, &strDesc[0], pFd->m_strDesc.data(), pFd->m_strDesc.size()) : 0);
		bool bKey = strKey.empty();
		const char* pszType;
		switch (pFd->m_nType)
		{
		case fdtype_bool: pszType = "BOOLEAN"; break;
		case fdtype_int1: pszType = "TINYINT UNSIGNED"; break;
		case fdtype_int2: pszType = "SMALLINT"; break;
		case fdtype_int4: pszType = "INT"; break;
		case fdtype_int8: pszType = "BIGINT"; break;
		case fdtype_real4: pszType = "FLOAT"; break;
		case fdtype_real8: case fdtype_enofloat: case fdtype_enomoney: pszType = "DOUBLE"; break;
		case fdtype_array: pszType = bKey ? "VARBINARY(255)" : "LONGBLOB"; break;
		default: pszType = "VARCHAR(255)";	// indexable
		}
		strSql += (bKey ? "" : ", ") + Quote(pFd->m_strName) + " " + pszType + " COMMENT '" + strDesc + "'";
		if (bKey)
			strKey = pFd->m_strName;
	}
	return p->Exec("CREATE TABLE " + TableName(JStr(env, jDb), JStr(env, jTable)) + " (" + strSql + ", PRIMARY KEY (" + Quote(strKey) + "))");
}

DB(jint, dropTable)(JNIEnv* env, jobject, jlong h, jstring jDb, jstring jTable)
{
	GET_DB 0;
	return p->Exec("DROP TABLE " + TableName(JStr(env, jDb), JStr(env, jTable)));
}

DB(jint, alterIndex)(JNIEnv* env, jobject, jlong h, jstring jDb, jstring jTable, jstring jField, jint nType)
{
	GET_DB 0;
	if (nType < 0 || nType > 2)
		return Fail(p, "bad index type");
	std::string strField = Quote(JStr(env, jField));	// the index is named after its field
	return p->Exec("ALTER TABLE " + TableName(JStr(env, jDb), JStr(env, jTable))
		+ (nType ? (nType == 2 ? " ADD UNIQUE INDEX " : " ADD INDEX ") + strField + " (" + strField + ")" : " DROP INDEX " + strField));
}

DB(jint, setAutoCommit)(JNIEnv*, jobject, jlong h, jboolean bAutoCommit)
{
	GET_DB 0;
	if (!p->Exec(bAutoCommit ? "SET autocommit=1" : "SET autocommit=0"))
		return 0;
	p->m_bAutoCommit = bAutoCommit;
	return 1;
}

DB(jint, endTransaction)(JNIEnv*, jobject, jlong h, jstring, jint)
{
	GET_DB 0;
	return p->Exec("COMMIT");
}

#define AQ(ret, name) JNIEXPORT ret JNICALL Java_com_talvirex_tcclient_TC_1AsyncQuery_##name

AQ(jlong, init)(JNIEnv* env, jobject thiz)
{
	return NewDatabase(env, thiz);
}

AQ(jint, asyncExecute)(JNIEnv* env, jobject, jlong h, jlong hParams, jstring jSql)
{
	return StartAsync(env, h, hParams, JStr(env, jSql), false, ValueVec());
}

AQ(jint, asyncQueryRecord)(JNIEnv* env, jobject, jlong h, jlong hParams, jstring jTable, jstring jFields, jstring jFilter, jstring jSort, jint nPage, jint nPerPage)
{
	std::string strFilter = JStr(env, jFilter), strSort = JStr(env, jSort);
	std::string strSql = "SELECT " + FieldList(JStr(env, jFields)) + " FROM " + Quote(JStr(env, jTable))
		+ (strFilter.empty() ? "" : " WHERE " + strFilter) + (strSort.empty() ? "" : " ORDER BY " + strSort);
	ValueVec vParams;
	if (nPage > 0)
	{
		CFieldValue val;
		val.m_nKind = CFieldValue::fvInt;
		val.m_nValue = (int64_t)(nPage - 1) * nPerPage;
		vParams.push_back(val);
		val.m_nValue = nPerPage;
		vParams.push_back(val);
		strSql += " LIMIT ?, ?";
	}
	return StartAsync(env, h, hParams, strSql, nPage > 0, vParams);
}

}
