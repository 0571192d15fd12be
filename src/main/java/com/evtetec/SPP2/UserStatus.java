/*
 * Membership status codes, numbered consecutively from 401 to 404.
 */
package com.evtetec.SPP2;

public class UserStatus {
	public static final int FREEMEMBER = 401;
	public static final int U300YEN = 402;
	public static final int U500YEN = 403; 
	public static final int WITHDRAW = 404;
}
