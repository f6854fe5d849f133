// The control protocol between clients and the daemon: a package's term type names its kind.
#pragma once

enum
{
	PK_LOGIN = 0x7F01,	// payload "user\npassword"; the answer carries the client id
	PK_REGISTER,	// payload serv_info "servtag/servname/servcmd/servargs"
	PK_UNREGISTER,
	PK_SUBSCRIBE,	// subject in the main function
	PK_PUBLISH,	// subject in the main function; goes to every subscriber
	PK_REQUEST,	// service number in the main function
	PK_REPLY	// goes back to the client id of its request
};
