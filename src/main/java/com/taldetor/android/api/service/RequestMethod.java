package com.taldetor.android.api.service;

/**
 * HTTP-style method of a request. Its name is what travels as "method" (Server.addRequest,
 * HttpProcessor).
 */
public enum RequestMethod {
	GET, POST
}
