/*
 * Checked exception carrying a message and, optionally, an underlying cause.
 */
package com.ixlatec.util.drupal;

public class DrupalException extends Exception{

	public DrupalException(String msg){
		super(msg);
	}
	
	public DrupalException(String msg, Throwable e){
		super(msg, e);
	}
}
