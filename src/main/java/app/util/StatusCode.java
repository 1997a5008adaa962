/*
 * Immutable wrapper around one int status value, fixed at construction.
 */
package app.util;

public class StatusCode {

	final public int value;

	public StatusCode(int s){
		value = s;
	}

}
