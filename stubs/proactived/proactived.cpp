// A stand-in for the daemon: services register with it, and requests, replies and publications pass through it.
// It takes any user and password and starts no programs. Usage: proactived [-port=7100] [-host=127.0.0.1]
#include "ProPackage.h"
#include "Control.h"
#include <arpa/inet.h>
#include <poll.h>
#include <sys/socket.h>
#include <unistd.h>
#include <cstdio>
#include <cstdlib>
#include <cstring>
#include <map>
#include <set>
#include <string>

struct CConn
{
	int m_nSock;
	std::vector<uint8_t> m_vBuf;
	std::set<short> m_sSubjects;
};
static std::map<int, CConn> g_mConns;	// by client id
static std::map<short, int> g_mServices;	// servtag -> client id

static void Send(int nID, const CProPackage& pkg)
{
	auto it = g_mConns.find(nID);
	if (it == g_mConns.end())
		return;
	std::vector<uint8_t> v = EncodePackage(pkg);
	send(it->second.m_nSock, v.data(), v.size(), MSG_NOSIGNAL);
}

// Answers pkg with the same id and kind: flag 0, or nonzero with a text.
static void Answer(int nID, CProPackage pkg, int nFlag, const std::string& strText, short nKind = 0)
{
	if (nKind)
		pkg.m_nTermType = nKind;
	pkg.m_cReturnFlag = (int8_t)nFlag;
	pkg.m_cCompress = pkg.m_cEncrypt = pkg.m_cUnicodeData = 0;
	pkg.m_vData.assign(strText.begin(), strText.end());
	Send(nID, pkg);
}

static void Handle(int nID, CProPackage& pkg)
{
	std::string strData(pkg.m_vData.begin(), pkg.m_vData.end());
	switch (pkg.m_nTermType)
	{
	case PK_LOGIN:
		pkg.m_nClientID = nID;
		Answer(nID, pkg, 0, "");
		break;
	case PK_REGISTER:
	{
		short nTag = (short)atoi(strData.c_str());
		if (nTag == 0)
			Answer(nID, pkg, 1, "bad serv_info: " + strData);
		else if (g_mServices.count(nTag) && g_mServices[nTag] != nID)
			Answer(nID, pkg, 1, "service number " + std::to_string(nTag) + " is taken");
		else
		{
			g_mServices[nTag] = nID;
			Answer(nID, pkg, 0, "");
		}
		break;
	}
	case PK_UNREGISTER:
		for (auto it = g_mServices.begin(); it != g_mServices.end();)
			it = it->second == nID ? g_mServices.erase(it) : ++it;
		Answer(nID, pkg, 0, "");
		break;
	case PK_SUBSCRIBE:
		g_mConns[nID].m_sSubjects.insert(pkg.m_nMFunc);
		Answer(nID, pkg, 0, "");
		break;
	case PK_PUBLISH:
		for (auto& c : g_mConns)
			if (c.second.m_sSubjects.count(pkg.m_nMFunc))
				Send(c.first, pkg);
		break;
	case PK_REQUEST:
		if (g_mServices.count(pkg.m_nMFunc))
		{
			pkg.m_nClientID = nID;
			Send(g_mServices[pkg.m_nMFunc], pkg);
		}
		else
			Answer(nID, pkg, 1, "no service is registered under number " + std::to_string(pkg.m_nMFunc), PK_REPLY);
		break;
	case PK_REPLY:
		Send(pkg.m_nClientID, pkg);
		break;
	}
}

static void Drop(int nID)
{
	close(g_mConns[nID].m_nSock);
	g_mConns.erase(nID);
	for (auto it = g_mServices.begin(); it != g_mServices.end();)
		it = it->second == nID ? g_mServices.erase(it) : ++it;
}

int main(int argc, char* argv[])
{
	std::string strHost = "127.0.0.1";
	int nPort = 7100;
	for (int i = 1; i < argc; i++)
		if (!strncmp(argv[i], "-port=", 6))
			nPort = atoi(argv[i] + 6);
		else if (!strncmp(argv[i], "-host=", 6))
			strHost = argv[i] + 6;
	int nListen = socket(AF_INET, SOCK_STREAM, 0), nOn = 1;
	setsockopt(nListen, SOL_SOCKET, SO_REUSEADDR, &nOn, sizeof(nOn));
	sockaddr_in addr {};
	addr.sin_family = AF_INET;
	addr.sin_port = htons(nPort);
	inet_pton(AF_INET, strHost.c_str(), &addr.sin_addr);
	socklen_t nLen = sizeof(addr);
	if (bind(nListen, (sockaddr*)&addr, nLen) || listen(nListen, 64))
	{
		perror("proactived");
		return 1;
	}
	getsockname(nListen, (sockaddr*)&addr, &nLen);
	printf("proactived (daemon stand-in) listening on %s:%d\n", strHost.c_str(), ntohs(addr.sin_port));
	fflush(stdout);
	int nNextID = 1;
	for (;;)
	{
		std::vector<pollfd> vFds { { nListen, POLLIN, 0 } };
		std::vector<int> vIDs { 0 };
		for (auto& c : g_mConns)
		{
			vFds.push_back({ c.second.m_nSock, POLLIN, 0 });
			vIDs.push_back(c.first);
		}
		poll(vFds.data(), vFds.size(), -1);
		if (vFds[0].revents & POLLIN)
		{
			int nSock = accept(nListen, nullptr, nullptr);
			if (nSock >= 0)
				g_mConns[nNextID++].m_nSock = nSock;
		}
		for (size_t i = 1; i < vFds.size(); i++)
		{
			if (!vFds[i].revents)
				continue;
			CConn& c = g_mConns[vIDs[i]];
			uint8_t buf[65536];
			ssize_t n = recv(c.m_nSock, buf, sizeof(buf), 0);
			if (n <= 0)
			{
				Drop(vIDs[i]);
				continue;
			}
			c.m_vBuf.insert(c.m_vBuf.end(), buf, buf + n);
			while (c.m_vBuf.size() >= 4 && c.m_vBuf.size() >= PackageWireLength(c.m_vBuf.data()))
			{
				size_t nPkg = PackageWireLength(c.m_vBuf.data());
				CProPackage pkg;
				bool bOk = nPkg >= 4 && DecodePackage(c.m_vBuf.data(), nPkg, pkg);
				c.m_vBuf.erase(c.m_vBuf.begin(), c.m_vBuf.begin() + (nPkg < 4 ? c.m_vBuf.size() : nPkg));
				if (bOk)
					Handle(vIDs[i], pkg);
			}
		}
	}
}
