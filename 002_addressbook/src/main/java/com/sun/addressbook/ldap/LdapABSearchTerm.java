package com.sun.addressbook.ldap;

import com.sun.addressbook.ABDebug;
import com.sun.addressbook.ABSearchTerm;
import com.sun.addressbook.ABStoreException;

import java.lang.reflect.Field;

/**
 * This class is the LDAP specific equivalent of ABSearchTerm for searching in a
 * LDAP based address book. For detailed description see javadoc of ABSearchTerm
 */
public class LdapABSearchTerm extends ABSearchTerm {
    /**
     * Constructor.  See ABSearchTerm.
     */
    public LdapABSearchTerm(String attr, String value, boolean exact) {
        super(attr, value, exact);
    }

    /**
     * Constructor.  See ABSearchTerm.
     */
    public LdapABSearchTerm(ABSearchTerm term, int operator)
            throws ABStoreException {
        super(term, operator);
    }

    /**
     * Constructor.  See ABSearchTerm.
     */
    public LdapABSearchTerm(ABSearchTerm[] terms, int operator)
            throws ABStoreException {
        super(terms, operator);
    }

    /**
     * Converts the ABSearchTerm into a LDAP search query.
     * @return java.lang.Object
     * @throws com.sun.addressbook.ABStoreException
     */
    public Object compute() throws ABStoreException {
        String searchFilter = null;
        if (terms != null) /* we have multiple search terms */ {
            if (op == NOT) {
                searchFilter = "(!" + terms[0].compute() + ")";
                return searchFilter;
            } else {
                String operator;
                if (op == AND) operator = "&";
                else if (op == OR) operator = "|";
                else {
                    String msg = "LdapABSearchTerm: Invalid operator - " + op +
                                 ". Operator can only be one of AND/OR/NOT";
                    throw new ABStoreException(msg);
                }
                searchFilter = "(" + operator;
                for (int i= 0; i< terms.length; i++) {
                    searchFilter += terms[i].compute();
                }
                searchFilter += ")";
            }
        } else {
            searchFilter = computeTerm(this);
        }
        ABDebug.logMessage("LdapABSearchTerm.compute: searchFilter = " +
            searchFilter);
        return searchFilter;
    }

    private String computeTerm(ABSearchTerm searchTerm) {
        String term = null;
        String newValue = null;
        String searchVal = escapeFilterValue(searchTerm.getValue());
        if (!searchTerm.isExact() &&
            searchVal != null && searchVal.indexOf('*') < 0) {
            newValue = "*" + searchVal + "*";
        } else {
            newValue = searchVal;
        }
        if (searchTerm.getName().equals("any")) {
            term = "(|(" + LdapABConstants.ATTR_fn + "=" + newValue + ")" +
                   "(" + LdapABConstants.ATTR_ln + "=" + newValue +  ")" +
                   "(" + LdapABConstants.ATTR_cn + "=" + newValue +  ")" +
                   "(" + LdapABConstants.ATTR_em + "=" + newValue + ")" +
                   "(" + LdapABConstants.ATTR_bp + "=" + newValue + ")" +
                   "(" + LdapABConstants.ATTR_hp + "=" + newValue + ")" +
                   "(" + LdapABConstants.ATTR_fp + "=" + newValue + ")" +
                   "(" + LdapABConstants.ATTR_mp + "=" + newValue + ")" +
                   "(" + LdapABConstants.ATTR_pp + "=" + newValue + "))";
        } else {
            try {
                Field attr = LdapABConstants.class.getField("ATTR_"+
                                                           searchTerm.getName());
                String attrName = (String)attr.get(null);
                ABDebug.logMessage("LdapABSearchTerm.computeTerm: attrName = " +
                                   attrName);
                term = "(" + attrName + "=" + newValue + ")";
            } catch (IllegalAccessException iae) {
                ABDebug.logError("LdapABSearchTerm.computeTerm: Cannot " +
                                 "access ATTR_" + searchTerm.getName());
            }
            catch (NoSuchFieldException nfe) {
                ABDebug.logError("LdapABSearchTerm.computeTerm: Field " +
                                 "ATTR_" + searchTerm.getName() + " not found");
            }
        }
        ABDebug.logMessage("LdapABSearchTerm.computeTerm: term = " +term);
        return term;
    }

    /*
     * Escapes the filter special characters of a value, leaving the '*'
     * wildcard in place so that substring searches keep working.
     */
    private static String escapeFilterValue(String value) {
        if (value == null) return null;
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\u0000': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
