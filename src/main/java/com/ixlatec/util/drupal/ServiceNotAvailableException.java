/*
 * Checked exception with a message only, rewrapped by logAppUsage into DrupalException.
 */
package com.ixlatec.util.drupal;

public class ServiceNotAvailableException extends Exception{

	public ServiceNotAvailableException(String msg){
		super(msg);
	}
}
