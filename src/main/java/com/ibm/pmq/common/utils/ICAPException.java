/*
 * Checked exception that carries only a message, with no cause attached.
 */
package com.ibm.pmq.common.utils;

public class ICAPException extends Exception {
	public ICAPException(String message){
        super(message);
    }
}
