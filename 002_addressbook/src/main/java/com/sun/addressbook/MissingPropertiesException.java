/*
 * Checked exception thrown when a required session property is absent.
 */
package com.sun.addressbook;

public class MissingPropertiesException extends Exception {
    public MissingPropertiesException(String msg) {
        super(msg);
    }
}
