/*
 * Models a search condition as a tree. A leaf holds a field name, a value and an exact-match flag.
 * An inner node either negates one term or joins two or more terms with AND or OR. Subclasses
 * supply compute, whose result ABFilter.getSearchFilter returns.
 */
package com.sun.addressbook;

public abstract class ABSearchTerm {
    /**
     * NO_OP marks a leaf; the two composite constructors replace it with NOT, OR or AND.
     */
    public static final int NO_OP = -1;
    public static final int NOT = 0;
    public static final int OR = 1;
    public static final int AND = 2;
    protected String name = null;
    protected String value = null;
    protected boolean exact = true;
    protected boolean not = false;
    protected ABSearchTerm[] terms = null;
    protected int op = NO_OP;

    /**
     * Leaf form: terms stays null and op stays NO_OP.
     */
    public ABSearchTerm(String name, String value, boolean exact) {
        this.name = name;
        this.value = value;
        this.exact = exact;
        this.terms = null;
    }

    /**
     * Rejects every op except NOT. The single term is stored as a one-element array, so getTerms
     * returns an array for NOT nodes as well.
     */
    public ABSearchTerm(ABSearchTerm term, int op)
        throws ABStoreException {
        if (op != NOT) {
            String msg = "ABSearchTerm: Invalid operator - " + op + ". Operator can only be NOT";
            throw new ABStoreException(msg);
        } else {
            ABSearchTerm[] terms = new ABSearchTerm[1];
            terms[0] = term;
            this.terms = terms;
            this.op = op;
        }
    }

    /**
     * Needs AND or OR and at least two terms; for example, a one-element array fails with a
     * message ending in 1. The array reference is stored as given.
     */
    public ABSearchTerm(ABSearchTerm[] terms, int op)
        throws ABStoreException {
        if (op != AND && op != OR) {
            String msg = "ABSearchTerm: Invalid operator - " + op + ". Operator can only be AND/OR";
            throw new ABStoreException(msg);
        } else if (terms.length < 2) {
            String msg = "ABSearchTerm: Number of search Terms in array to be AND/ORed wrong - " + terms.length;
            throw new ABStoreException(msg);
        } else {
            this.terms = terms;
            this.op = op;
        }
    }

    public abstract Object compute()
        throws ABStoreException;

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public ABSearchTerm[] getTerms() {
        return this.terms;
    }

    public int getOp() {
        return this.op;
    }

    public boolean isExact() {
        return this.exact;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setExact(boolean exact) {
        this.exact = exact;
    }

    public void setNot(boolean not) {
        this.not = not;
    }

    /**
     * Accepts any int; the operator checks exist only in the constructors.
     */
    public void setOp(int op) {
        this.op = op;
    }
}
