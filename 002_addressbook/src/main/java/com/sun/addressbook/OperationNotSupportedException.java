/*
 * Checked exception a store or address book throws for operations it does not support.
 */
package com.sun.addressbook;

public class OperationNotSupportedException extends Exception {
    public OperationNotSupportedException(String msg) {
        super(msg);
    }
}
