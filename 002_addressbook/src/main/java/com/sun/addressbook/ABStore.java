/*
 * Base class for a backing store: a subclass connects and disconnects, lists address books, and
 * opens or closes them by ID.
 */
package com.sun.addressbook;

public abstract class ABStore {
    protected ABSession session;

    /**
     * Returns whatever a subclass stored in session; this class never assigns it.
     */
    public ABSession getSession() {
        return this.session;
    }

    public abstract void init(ABSession session)
        throws ABStoreException, MissingPropertiesException;

    public abstract void connect() throws ABStoreException;

    public abstract void disconnect() throws ABStoreException;

    public abstract boolean isConnected() throws ABStoreException;

    public abstract String[] getAddressBooks()
        throws ABStoreException, OperationNotSupportedException;

    protected abstract String getDefaultAbID()
        throws ABStoreException;

    /**
     * Checks the connection first and throws "Not Connected" before asking for getDefaultAbID. The
     * ID overload below carries no such check in this class.
     */
    public final AddressBook openAddressBook()
        throws ABStoreException {
        if (isConnected() == false) {
            throw new ABStoreException("Not Connected");
        }
        return openAddressBook(getDefaultAbID());
    }

    public abstract AddressBook openAddressBook(String abID)
        throws ABStoreException;

    public abstract void closeAddressBook(AddressBook addressbook)
        throws ABStoreException;
}
