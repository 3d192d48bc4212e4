/*
 * Holds the criteria a caller gives to AddressBook.fetch: an optional group, a sort key and order,
 * a search term, and the element type to return. getSearchFilter delegates to the term's compute
 * method and returns its result unchanged.
 */
package com.sun.addressbook;

public class ABFilter {
    protected Group group = null;
    protected String sortBy = null;
    /**
     * Starts as ASCENDING; setSortOrder stores any int without checking it against ASCENDING,
     * DESCENDING or NO_SORT.
     */
    protected int sortOrder = ABFilter.ASCENDING;
    protected ABSearchTerm term = null;
    /**
     * Element.UNSPECIFIED until setElementType is called.
     */
    protected int elementType = Element.UNSPECIFIED;
    public static final int ASCENDING = 1;
    public static final int DESCENDING = 2;
    public static final int NO_SORT = 0;
    /**
     * Sort-key constants; each string has the same spelling as the Element or Entry field of that
     * name.
     */
    public static final String CN = "cn";
    public static final String LN = "ln";
    public static final String FN = "fn";
    public static final String EM = "em";
    public static final String PP = "pp";
    public static final String FP = "fp";
    public static final String HP = "hp";
    public static final String MP = "mp";
    public static final String BP = "bp";

    public void setSearchTerm(ABSearchTerm term) {
        this.term = term;
    }

    public ABSearchTerm getSearchTerm() {
        return this.term;
    }

    /**
     * setSearchTerm must have been given a non-null term before this call. Any ABStoreException
     * from compute passes straight through.
     */
    public Object getSearchFilter()
        throws ABStoreException {
        return this.term.compute();
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public Group getGroup() {
        return this.group;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public String getSortBy() {
        return this.sortBy;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getSortOrder() {
        return this.sortOrder;
    }

    public int getElementType() {
        return this.elementType;
    }

    public void setElementType(int elementType) {
        this.elementType = elementType;
    }
}
