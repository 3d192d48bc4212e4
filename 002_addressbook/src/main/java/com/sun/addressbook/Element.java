/*
 * Base record shared by entries, groups and address books. It holds a few common string fields, a
 * type code, and an optional map of extra named properties. The isEntry, isGroup and isAddressBook
 * tests read only the stored type code. Because of this, setElementType can make any instance
 * report itself as a different kind.
 */
package com.sun.addressbook;

import java.util.HashMap;
import java.util.Map;

public class Element {
    protected String un = null;
    protected String cn = null;
    protected String description = null;
    /**
     * Is UNSPECIFIED for a plain Element; the Entry, Group and AddressBook constructors set ENTRY,
     * GROUP or ADDRESSBOOK.
     */
    protected int elementType = UNSPECIFIED;
    protected String entryid = null;

    /**
     * Created by the first setProperty call, so it stays null for an element that never stores a
     * property.
     */
    protected Map properties = null;
    public static final int ENTRY = 1;
    public static final int GROUP = 2;
    /**
     * No type test matches ALL or UNSPECIFIED; an element with either code returns false from all
     * three.
     */
    public static final int ALL = 3;
    public static final int ADDRESSBOOK = 4;
    public static final int UNSPECIFIED = -1;

    public String getCn() {
        return this.cn;
    }

    public String getDescription() {
        return this.description;
    }

    public String getUn() {
        return this.un;
    }

    public String getEntryid() {
        return this.entryid;
    }

    public void setCn(String value) {
        this.cn = value;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public void setUn(String value) {
        this.un = value;
    }

    public void setEntryid(String value) {
        this.entryid = value;
    }

    /**
     * Returns null both when the key is absent and when it maps to null; hasProperty tells these
     * two cases apart.
     */
    public Object getProperty(String property) {
        if (this.properties != null) {
            return this.properties.get(property);
        }
        return null;
    }

    public boolean hasProperty(String property) {
        if (this.properties != null) {
            return this.properties.containsKey(property);
        }
        return false;
    }

    public void setProperty(String property, Object value) {
        if (this.properties == null) {
            this.properties = new HashMap();
        }
        this.properties.put(property, value);
    }

    public int getElementType() {
        return this.elementType;
    }

    public void setElementType(int elementType) {
        this.elementType = elementType;
    }

    public boolean isEntry() {
        if (this.elementType == ENTRY) {
            return true;
        }
        return false;
    }

    public boolean isGroup() {
        if (this.elementType == GROUP) {
            return true;
        }
        return false;
    }

    public boolean isAddressBook() {
        if (this.elementType == ADDRESSBOOK) {
            return true;
        }
        return false;
    }
}
