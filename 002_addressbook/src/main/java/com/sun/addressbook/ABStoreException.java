/*
 * Checked exception for store failures; it carries only a message string.
 */
package com.sun.addressbook;

public class ABStoreException extends Exception {
    public ABStoreException(String msg) {
        super(msg);
    }
}
