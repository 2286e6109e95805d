/*
 * Integer codes 0 through 7 that tag fragment types; each value is distinct, so callers can
 * compare or switch on them.
 */
package com.evronex.common;

public class FragmentConstants
{
	public static final int FRAGMENT_TYPE_NEW_MESSAGE = 0;
	public static final int FRAGMENT_TYPE_INBOX = 1;
	public static final int FRAGMENT_TYPE_CONTACTS = 2;
	public static final int FRAGMENT_TYPE_GENERAL = 3;
	public static final int FRAGMENT_TYPE_SECURITY = 4;
	public static final int FRAGMENT_TYPE_PRTVACY = 5;
	public static final int FRAGMENT_TYPE_ACCOUNT = 6;
	public static final int FRAGMENT_TYPE_CONTACT_INFOO = 7;
}
