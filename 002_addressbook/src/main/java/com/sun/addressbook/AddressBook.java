/*
 * Represents one opened address book of a store. It is itself an Element of type ADDRESSBOOK, so
 * isAddressBook returns true. Subclasses implement fetching, adding, modifying and deleting
 * elements and group members, and each of these may throw OperationNotSupportedException. The
 * three newABSearchTerm factories take the same arguments as the three ABSearchTerm constructors,
 * so each book can hand back its own subclass that supplies compute.
 */
package com.sun.addressbook;

public abstract class AddressBook extends Element {
    protected ABStore store;
    protected String abID;
    protected String locale;

    /**
     * Fixes store and abID here, with no setters for either; locale stays null until setLocale is
     * called.
     */
    protected AddressBook(ABStore store, String abID) {
        this.store = store;
        this.abID = abID;
        this.elementType = ADDRESSBOOK;
    }

    public String getAbID() {
        return this.abID;
    }

    public ABStore getStore() {
        return this.store;
    }

    public String getLocale() {
        return this.locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public abstract Element[] fetch(ABFilter filter)
        throws ABStoreException, OperationNotSupportedException;

    public abstract void add(Element element)
        throws ABStoreException, OperationNotSupportedException;

    public abstract void modify(Element oldElement, Element newElement)
        throws ABStoreException, OperationNotSupportedException;

    public abstract void delete(Element element)
        throws ABStoreException, OperationNotSupportedException;

    public abstract Element[] fetchGroupMembers(ABFilter filter, Group group)
        throws ABStoreException, OperationNotSupportedException;

    public abstract void addGroupMember(Element element, Group group)
        throws ABStoreException, OperationNotSupportedException;

    public abstract void deleteGroupMember(Element element, Group group)
        throws ABStoreException, OperationNotSupportedException;

    public abstract ABSearchTerm newABSearchTerm(String name, String value, boolean exact);

    public abstract ABSearchTerm newABSearchTerm(ABSearchTerm term, int op)
        throws ABStoreException;

    public abstract ABSearchTerm newABSearchTerm(ABSearchTerm[] terms, int op)
        throws ABStoreException;
}
