/*
 * Lists five authentication options: NONE, BASIC, BRIDGEGATE, KERBEROS and WS_SECURITY.
 */
package com.norsalor.bridgegate.auth;

public enum AuthenticationServices{
	  NONE,
	  BASIC,
	  BRIDGEGATE,
	  KERBEROS,
	  WS_SECURITY;
}
