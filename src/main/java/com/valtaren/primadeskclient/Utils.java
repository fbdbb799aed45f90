/*
 * A null-or-empty test; a string of only spaces, such as " ", counts as not empty.
 */
package com.valtaren.primadeskclient;

class Utils {

	static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
