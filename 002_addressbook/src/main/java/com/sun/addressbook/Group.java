/*
 * An Element of type GROUP; the two-argument form leaves un and entryid null.
 */
package com.sun.addressbook;

public class Group extends Element {
    /**
     * Leaves un, cn, description and entryid null.
     */
    public Group() {
        this.elementType = GROUP;
    }

    public Group(String cn, String description) {
        this(null, cn, description, null);
    }

    public Group(String un, String cn, String description, String entryid) {
        this.un = un;
        this.cn = cn;
        this.description = description;
        this.entryid = entryid;
        this.elementType = GROUP;
    }
}
