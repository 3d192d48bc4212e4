package com.sun.addressbook.ldap;

import com.sun.addressbook.ABDebug;
import com.sun.addressbook.ABFilter;
import com.sun.addressbook.ABSearchTerm;
import com.sun.addressbook.ABStore;
import com.sun.addressbook.ABStoreException;
import com.sun.addressbook.AddressBook;
import com.sun.addressbook.Element;
import com.sun.addressbook.Entry;
import com.sun.addressbook.Group;
import com.sun.addressbook.OperationNotSupportedException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPCompareAttrNames;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;
import netscape.ldap.LDAPSearchResults;

/**
 * This is LDAP implementation of AddressBook interface.
 * Entries and groups are stored under the personal address book
 * search base of the owning LdapABStore; connections are taken from
 * and returned to that store for each operation.
 *
 * @see com.sun.addressbook.AddressBook
 *
 */
public class LdapAddressBook extends AddressBook {

    private static long lastPabTimeStamp = 0;
    private LdapABStore ldapStore = null;
    private String fullPabSearchBase = null;
    private String pabLang = null;
    
    /** Creates a new instance of LdapAddressBook
     * @param store the ldap address book store for this address book
     * @param abID address book id
     */
    public LdapAddressBook(ABStore store, String abID) {
	super(store, abID);

	// The store must be an LdapABStore; any other ABStore fails here with ClassCastException. Base
	// and language are read once and not refreshed.
	this.ldapStore = (LdapABStore) store;
	this.fullPabSearchBase = ldapStore.getFullPabSearchBase();
	this.pabLang = ldapStore.getPabLang();
    }

    
    
    
    /**
     * Fetch elements (entries and groups) from this address book based on the
     * criteria set in the passed in ABFilter.
     * @param abFilter address book filter description contains search terms, 
     * sort fields, element types
     * @return an array of elements (entry and group)
     * @throws ABStoreException address book store specific exception
     * @throws OperationNotSupportedException method not supported on this 
     * address book
     */

    public Element[] fetch(ABFilter abFilter) throws ABStoreException, OperationNotSupportedException {
	// Any type other than ENTRY, GROUP and ADDRESSBOOK, such as ALL, fetches both persons and
	// groups.
	if (abFilter.getElementType() == Element.ENTRY) {
	    ABDebug.logMessage("LdapAddressBook.fetch():  fetchEntries called");
	    return fetchEntries(abFilter);
	} else if (abFilter.getElementType() == Element.GROUP) {
	    ABDebug.logMessage("LdapAddressBook.fetch():  fetchGroups called");
	    return fetchGroups(abFilter);
	} else if (abFilter.getElementType() == Element.ADDRESSBOOK) {
	    String msg = "LdapAddressBook.fetch: Multiple/Sub address books not supported in SunONE Messaging Server";
	    ABDebug.logError(msg);
	    throw new OperationNotSupportedException(msg);
	}
	ABDebug.logMessage("LdapAddressBook.fetch():  fetchAll called");
	return fetchAll(abFilter);
    }

    
    
    /** Fetches the AB entries of this LdapAddressBook. Gets a connection from
     * the store's pool, searches the pab branch, and
     * puts the resulting elements into a list
     * @param abFilter address book filter description contains search terms, 
     * sort fields, element types
     * @throws ABStoreException address book store specific exception
     * @throws OperationNotSupportedException method not supported on this 
     * address book
     * @return array of Entry
     */
    protected Entry[] fetchEntries(ABFilter abFilter) throws ABStoreException, OperationNotSupportedException {

	// Every path that gets past the null check must return the connection through LDAPClose,
	// including each failure branch.
	LDAPConnection ld = ldapStore.LDAPConnect();

	ArrayList listEntries = null;
	
	if (ld == null) {
	    String msg = "LdapAddressBook.fetch:failed to get ldap conn from pool";
	    ABDebug.logError(msg);
	    throw new ABStoreException(msg);
	}
	
	String searchBase = fullPabSearchBase;
	
	// abID is inserted without filter escaping, unlike the group uid below.
	String searchFilterHeader =
	    "(&(" + "memberofpab" + "=" + abID + ")("
	    + "objectclass" + "=" + "pabperson" + ")";
	
	// Restricting to one group's members adds a third AND clause. The group uid is escaped because
	// it comes from element data.
	if (abFilter.getGroup() != null) {
	    searchFilterHeader += "(" + "memberofpabgroup" + "=" + escapeFilterValue(abFilter.getGroup().getUn()) + ")";
	}
	
	
	
	
	String searchFilter = (String) abFilter.getSearchFilter();
	
	// The caller's search filter is concatenated raw inside the AND. It must be a well-formed
	// filter component or empty; otherwise the whole filter is rejected by the server.
	searchFilter = searchFilterHeader + searchFilter + ")";
	
	ABDebug.logMessage("LdapAddressBook.fetch(): search Filter = " + searchFilter);

	LDAPSearchResults ldapsearchresults = null;
	
	String[] searchAttr = { 
	    "un",
	    "givenname",
	    "sn", 
	    "cn",
	    "mail", 
	    "description",
	    "telephonenumber",
	    "homephone", 
	    "mobile", 
	    "street",
	    "l", 
	    "st", 
	    "postalcode", 
	    "co",
	    "facsimiletelephonenumber", 
	    "pager",
	    "dateofbirth", 
	    "labeleduri",
	    "memberofpab", 
	    "memberofpabgroup" 
	};
	
	
	try {
	    ldapsearchresults = ld.search(searchBase,
					  LDAPConnection.SCOPE_SUB, searchFilter, searchAttr, false);
	    if (ldapsearchresults == null) {
		ABDebug.logError("LdapAddressBook.fetch: ldapsearchresults " +
				 "should never be null!" + "Problem in ldap search");
		ldapStore.LDAPClose(ld);
		throw new ABStoreException("LdapAddressBook.fetch: ldapsearchresults " +
					   "should never null");
	    }
	} catch (LDAPException ldapE) {
	    ABDebug.logError("LdapAddressBook.fetch: search for pab entries failed: " + ldapE);
	    ldapStore.LDAPClose(ld);
	    throw new ABStoreException("LdapAddressBook.fetch: search for pab entries failed: " + ldapE);
	}
	
	if (ldapsearchresults != null) {
	    ABDebug.logMessage("LdapAddressBook.fetch(): searchresults count = " + ldapsearchresults.getCount());

	    String sortBy = abFilter.getSortBy();
	    if ((sortBy != null) && (!sortBy.trim().equals(""))) {
		boolean ascend = true;
		// DESCENDING sorts descending; ASCENDING and any other value sort ascending.
		if (abFilter.getSortOrder() == ABFilter.ASCENDING) {
		    ascend = true;
		} else if (abFilter.getSortOrder() == ABFilter.DESCENDING) {
		    ascend = false;
		} else {
		    ascend = true;
		}

		String sortAttr = null;
		
		// the sort key names a constant ATTR_<sortBy> in LdapABConstants
		try {
		    Field attr = LdapABConstants.class.getField("ATTR_" + sortBy);
		    String attrName = (String) attr.get(null);
		    ABDebug.logMessage("LdapAddressBook.fetch: Sort By = " + attrName);
		    sortAttr = attrName;
		} catch (IllegalAccessException iae) {
		    ABDebug.logError("Cannot access ATTR_" + sortBy);
		    ldapStore.LDAPClose(ld);
		    throw new ABStoreException("Cannot access " +
					       "ATTR_" + sortBy + " from LdapABConstants");
		} catch (NoSuchFieldException nfe) {
		    ABDebug.logError("Field ATTR_" + sortBy + " not found");
		    ldapStore.LDAPClose(ld);
		    throw new ABStoreException("Field ATTR_" + sortBy + " not found");
		}
		
		if (sortAttr != null) {
		    // Sorting happens client-side over results already held by LDAPSearchResults, not in
		    // the server search.
		    LDAPCompareAttrNames compareAttrNames = new LDAPCompareAttrNames(sortAttr, ascend);
		    ldapsearchresults.sort(compareAttrNames);
		}
		
	    }
	    listEntries = new ArrayList(ldapsearchresults.getCount());
	    int index = 0;
	    try {
		while (ldapsearchresults.hasMoreElements()) {
		    LDAPEntry ldapentry = ldapsearchresults.next();
		    listEntries.add(toEntry(ldapentry, searchAttr, index));
		    index++;
		}
	    } catch (LDAPException ldapE) {
		String msg = "LdapAddressBook.fetch: " +
		    " problem processing pab search results:  " + ldapE;
		ABDebug.logError(msg);
		ldapStore.LDAPClose(ld);
		throw new ABStoreException(msg);
	    }
	}
	// listEntries is assigned only inside the non-null branch. The earlier null check throws, so
	// it is always set by this point.
	ldapsearchresults = null;
	ldapStore.LDAPClose(ld);
	ABDebug.logMessage("Final listEntries.size = "
			   + listEntries.size());
	return (Entry[]) listEntries.toArray(new Entry[listEntries.size()]);
    }
    

    
    
    /**
     * This method fetches the AB groups of this LdapAddressBook. Gets a connection
     * from the store's pool, searches the pab branch,
     * and puts the resulting elements into a list
     * @param abFilter address book filter description contains search terms, 
     * sort fields, element types
     * @throws ABStoreException address book store specific exception
     * @throws OperationNotSupportedException method not supported on this 
     * address book
     * @return array of Group
     */
    protected Group[] fetchGroups(ABFilter abFilter) throws ABStoreException, OperationNotSupportedException {

	LDAPConnection ld = ldapStore.LDAPConnect();

	ArrayList listGroups = null;
	
	if (ld == null) {
	    String msg = "LdapAddressBook.connect:failed to get ldap connection from pool";
	    ABDebug.logError(msg);
	    throw new ABStoreException(msg);
	}
	
	String searchBase = fullPabSearchBase;
	
	String searchFilterHeader  =
	    "(&(" + "memberofpab" + "=" + abID + ")("
	    + "objectclass" + "=" + "pabgroup" + ")";

	if (abFilter.getGroup() != null) {
	    searchFilterHeader += "(" + "memberofpabgroup" + "=" + escapeFilterValue(abFilter.getGroup().getUn()) + ")";
	}
	
	
	String searchFilter =  (String) abFilter.getSearchFilter();
	
	searchFilter = searchFilterHeader + searchFilter + ")";
	
	ABDebug.logMessage("LdapAddressBook.fetchGroups(): search Filter = " + searchFilter);

	LDAPSearchResults ldapsearchresults = null;
	
	String[] searchAttr = { 
	    "un",
	    "cn",
	    "description"
	};
	
	
	try {
	    ldapsearchresults = ld.search(searchBase,
					  LDAPConnection.SCOPE_SUB, searchFilter, searchAttr, false);
	    if (ldapsearchresults == null) {
		ABDebug.logError("LdapAddressBook.fetchGroups: ldapsearchresults " +
				 "should never be null!" + "Problem in ldap search");
		ldapStore.LDAPClose(ld);
		throw new ABStoreException("LdapAddressBook.fetchGroups: ldapsearchresults " +
					   "should never null");
	    }
	} catch (LDAPException ldapE) {
	    ABDebug.logError("LdapAddressBook.fetchGroups: search for pab entries failed: " + ldapE);
	    ldapStore.LDAPClose(ld);
	    throw new ABStoreException("LdapAddressBook.fetchGroups: search for pab entries failed: " + ldapE);
	}
	
	if (ldapsearchresults != null) {
	    ABDebug.logMessage("LdapAddressBook.fetchGroups(): searchresults count = " + ldapsearchresults.getCount());

	    String sortBy = abFilter.getSortBy();
	    // Groups are only sorted when the key is exactly "cn" after trimming; the untrimmed sortBy
	    // is then used as the attribute name.
	    if ((sortBy != null) && (sortBy.trim().equals("cn"))) {
		boolean ascend = true;
		if (abFilter.getSortOrder() == ABFilter.ASCENDING) {
		    ascend = true;
		} else if (abFilter.getSortOrder() == ABFilter.DESCENDING) {
		    ascend = false;
		} else {
		    ascend = true;
		}

		LDAPCompareAttrNames compareAttrNames = new LDAPCompareAttrNames(sortBy, ascend);
		
		ldapsearchresults.sort(compareAttrNames);
		
	    }
	    listGroups = new ArrayList(ldapsearchresults.getCount());
	    int index = 0;
	    try {
		while (ldapsearchresults.hasMoreElements()) {
		    LDAPEntry ldapentry = ldapsearchresults.next();
		    listGroups.add(toGroup(ldapentry, searchAttr, index));
		    index++;
		}
	    } catch (LDAPException ldapE) {
		ldapStore.LDAPClose(ld);
		throw new ABStoreException("LdapAddressBook.fetchGroups: " +
					   " problem processing groups fetch results:  " + ldapE);
	    }
	}
	ldapsearchresults = null;
	ldapStore.LDAPClose(ld);
	ABDebug.logMessage("Final listGroups.size = "
			   + listGroups.size());
	return (Group[]) listGroups.toArray(new Group[listGroups.size()]);
    }

    
    
    protected Element[] fetchAll(ABFilter abFilter) throws ABStoreException, OperationNotSupportedException {

	LDAPConnection ld = ldapStore.LDAPConnect();

	ArrayList listElements = null;
	
	if (ld == null) {
	    String msg = "LdapAddressBook.fetch:failed to get ldap conn from pool";
	    ABDebug.logError(msg);
	    throw new ABStoreException(msg);
	}
	
	String searchBase = fullPabSearchBase;
	
	// Persons and groups are both matched here. The results are told apart later by objectclass,
	// which is why searchAttr adds it.
	String searchFilterHeader =
	    "(&(" + "memberofpab" + "=" + abID + ")(| ( " 
	    + "objectclass" + "=" + "pabperson" + " ) ( "
	    + "objectclass" + "=" + "pabgroup" + " ) )";

	
	if (abFilter.getGroup() != null) {
	    searchFilterHeader += "(" + "memberofpabgroup" + "=" + escapeFilterValue(abFilter.getGroup().getUn()) + ")";
	}
	
	
	String searchFilter = (String) abFilter.getSearchFilter();
	
	searchFilter = searchFilterHeader + searchFilter + ")";
	
	ABDebug.logMessage("LdapAddressBook.fetch(): search Filter = " + searchFilter);   
	ABDebug.logMessage("LdapAddressBook.fetch(): searchFilterHeader = " + searchFilterHeader);
	
	LDAPSearchResults ldapsearchresults = null;
	
	String[] searchAttr = { 
	    "un",
	    "givenname",
	    "sn", 
	    "cn",
	    "mail", 
	    "description",
	    "telephonenumber",
	    "homephone", 
	    "mobile", 
	    "street",
	    "l", 
	    "st", 
	    "postalcode", 
	    "co",
	    "facsimiletelephonenumber", 
	    "pager",
	    "dateofbirth", 
	    "labeleduri",
	    "memberofpab",
	    "memberofpabgroup",
	    "objectclass"
	};
	
	
	try {
	    ldapsearchresults = ld.search(searchBase,
					  LDAPConnection.SCOPE_SUB, searchFilter, searchAttr, false);
	    if (ldapsearchresults == null) {
		ABDebug.logError("LdapAddressBook.fetch: ldapsearchresults " +
				 "should never be null!" + "Problem in ldap search");
		ldapStore.LDAPClose(ld);
		throw new ABStoreException("LdapAddressBook.fetch: ldapsearchresults " +
					   "should never null");
	    }
	} catch (LDAPException ldapE) {
	    ABDebug.logError("LdapAddressBook.fetch: search for pab entries failed: " + ldapE);
	    ldapStore.LDAPClose(ld);
	    throw new ABStoreException("LdapAddressBook.fetch: search for pab entries failed: " + ldapE);
	}
	
	if (ldapsearchresults != null) {
	    ABDebug.logMessage("LdapAddressBook.fetch(): searchresults count = " + ldapsearchresults.getCount());

	    String sortBy = abFilter.getSortBy();
	    ABDebug.logMessage("LdapAddressBook.sortBy(): sortBy = " + sortBy);
	    // As with groups, only "cn" triggers a sort here, because it is the one attribute both
	    // persons and groups share.
	    if ((sortBy != null) && (sortBy.trim().equals("cn"))) {
		boolean ascend = true;
		if (abFilter.getSortOrder() == ABFilter.ASCENDING) {
		    ascend = true;
		} else if (abFilter.getSortOrder() == ABFilter.DESCENDING) {
		    ascend = false;
		} else {
		    ascend = true;
		}

		ABDebug.logMessage("LdapAddressBook.fetchAll(): ascend = " + ascend);
		
		LDAPCompareAttrNames compareAttrNames = new LDAPCompareAttrNames(sortBy, ascend);
		ldapsearchresults.sort(compareAttrNames);
		
	    }else {
		ABDebug.logMessage("LdapAddressBook.fetchAll(): results not sorted");
	    }

	    listElements = new ArrayList(ldapsearchresults.getCount());
	    int index = 0;
	    try {
		while (ldapsearchresults.hasMoreElements()) {
		    LDAPEntry ldapentry = ldapsearchresults.next();

		    // Every result is dumped through the error log, not the message log.
		    printResults(ldapentry,searchAttr);

		    // This assumes every matched entry carries objectclass, which is requested in
		    // searchAttr. Without that value objectclassAttr is null and the loop throws a
		    // NullPointerException, not an ABStoreException.
		    LDAPAttribute objectclassAttr = ldapentry.getAttribute("objectclass");
		    

		    // a pabperson or pabgroup objectclass value, in whatever order, tells a person from a group
		    List objectClasses = Arrays.asList(objectclassAttr.getStringValueArray());
		    if ( objectClasses.contains("pabperson")) {
			listElements.add(toEntry(ldapentry, searchAttr, index));
		    } else if (objectClasses.contains("pabgroup")) {
			String[] groupAttr = { 
			    "un",
			    "cn",
			    "description"
			};
			listElements.add(toGroup(ldapentry, groupAttr, index));
		    }


		    index++;
		}
	    } catch (LDAPException ldapE) {
		String msg = "LdapAddressBook.fetch: " +
		    " problem processing pab search results:  " + ldapE;
		ABDebug.logError(msg);
		ldapStore.LDAPClose(ld);
		throw new ABStoreException(msg);
	    }
	}
	ldapsearchresults = null;
	ldapStore.LDAPClose(ld);
	ABDebug.logMessage("Final listElements.size = "
			   + listElements.size());

	return (Element[]) listElements.toArray(new Element[listElements.size()]);
    }   
    
    
    




    /**
     * Adds an element to this address book.
     * @param element specifies member to be added to the address book
     * @throws ABStoreException address book store specific exception
     * @throws OperationNotSupportedException method not supported on this 
     * address book
     */
    public void add(Element element) throws ABStoreException, OperationNotSupportedException {
	// Unlike fetch, an unknown type here is rejected rather than treated as both.
	if (element.getElementType() == Element.ENTRY) {
	    addEntry((Entry) element);
	} else if (element.getElementType() == Element.GROUP) {
	    addGroup((Group) element);
	} else if (element.getElementType() == Element.ADDRESSBOOK) {
	    String msg = "LdapAddressBook.add: Creating address books not supported";
	    throw new OperationNotSupportedException(msg);
	} else {
	    String msg = "LdapAddressBook.add: Invalid elementType";
	    throw new ABStoreException(msg);
	}
    }
    

    
    /**
     * Modifies an existing element in this address book to new
     * element values as defined newElement.
     * @param oldElement specifies element to be modified in the address book
     * @param newElement specifies new values for the modified elements
     * @throws ABStoreException address book store specific exception
     * @throws OperationNotSupportedException method not supported on this 
     * address book
     */
    public void modify(Element oldElement, Element newElement) throws ABStoreException, OperationNotSupportedException {
	if (oldElement.getElementType() == Element.ENTRY) {
	    modifyEntry((Entry) oldElement, (Entry) newElement);
	} else if (oldElement.getElementType() == Element.GROUP) {
	    modifyGroup((Group) oldElement, (Group) newElement);
	} else if (oldElement.getElementType() == Element.ADDRESSBOOK) {
	    String msg = "LdapAddressBook.add: Modifying address books not supported";
	    throw new OperationNotSupportedException(msg);
	} else {
	    String msg = "LdapAddressBook.add: Invalid elementType";
	    throw new ABStoreException(msg);
	}
    }

    
    
    /**
     * Delete an element in this address book.
     * @param element address element to be deleted
     */
    public void delete(Element element)  throws ABStoreException, OperationNotSupportedException {
	if (element.getElementType() == Element.ENTRY) {
	    deleteEntry((Entry) element);
	} else if (element.getElementType() == Element.GROUP) {
	    deleteGroup((Group) element);
	} else if (element.getElementType() == Element.ADDRESSBOOK) {
	    String msg = "LdapAddressBook.add: Deleting address books not supported";
	    throw new OperationNotSupportedException(msg);
	} else {
	    String msg = "LdapAddressBook.add: Invalid elementType";
	    throw new ABStoreException(msg);
	}
    }

    
    /**
     * Creates a new ABSearchTerm, using field attribute name, value to search
     * and boolean exact.
     * @param name attribute name to search
     * @param value value of attribute to search
     * @param exact is exact string match
     * @return search term
     */
    public ABSearchTerm newABSearchTerm(String name, String value, boolean exact) {
	return new LdapABSearchTerm(name, value, exact);
    }

    
    
    /**
     * Creates a new ABSearchTerm (composite) given an array of ABSearchTerms.
     * @param terms an array of ABSearchTerms
     * @param op an operator ABSearchTerm.NOT, ABSearchTerm.AND or ABSearchTerm.OR
     * @return composite of search terms
     * @throws ABStoreException address book store exception
     */
    public ABSearchTerm newABSearchTerm(ABSearchTerm[] terms, int op) throws ABStoreException {
	return new LdapABSearchTerm(terms, op);
    }

    
    
    /**
     * Creates a new ABSearchTerm using one other given ABSearchTerm
     * @param term a search term
     * @param op an operator ABSearchTerm.NOT, ABSearchTerm.AND or ABSearchTerm.OR
     * @return composite of search term
     * @throws ABStoreException address book store specific exception
     */
    public ABSearchTerm newABSearchTerm(ABSearchTerm term, int op) throws ABStoreException {
	return new LdapABSearchTerm(term, op);
    }

    
    /**
     * Fetches the group members of the group element from this address book.
     * @param filter address book filter description contains search terms, sort fields, element types
     * @param group the group whose members are fetched
     * @return an array of elements (entry and group)
     * @throws ABStoreException
     * @throws OperationNotSupportedException
     */
    public Element[] fetchGroupMembers(ABFilter filter, Group group)
	throws ABStoreException, OperationNotSupportedException {
	// The group is set on the shared filter only for this call and cleared afterwards. If fetch
	// throws, the filter keeps the group.
	filter.setGroup(group);
	Element [] elements = fetch(filter);
	filter.setGroup(null);
	return elements;
    }

    

    /**
     * Adds an element or member to this group.
     * @param element an element (entry or group) to be added to the group or address book.
     * @param group the group to which the element is to be added.
     * @throws ABStoreException
     * @throws OperationNotSupportedException
     */


    public void addGroupMember(Element element, Group group)
	throws ABStoreException, OperationNotSupportedException {

	if (group.getUn() == null) {
	    throw new ABStoreException("LdapAddressBook.addGroupMember: " 
				       + "Address Book Group not defined");
	}
	
	LDAPConnection ld = ldapStore.LDAPConnect();
	if (ld == null) {
	    String msg = "LdapAddressBook.connect:failed to get ldap connection from pool";
	    ABDebug.logError(msg);
	    throw new ABStoreException(msg);
	}
	
	if (element.getElementType() == Element.ENTRY) {
	    LDAPModificationSet mods = new LDAPModificationSet();
	    mods.add(LDAPModification.ADD, new LDAPAttribute("memberofpabgroup", 
							     group.getUn()));
	    // The target DN is rebuilt from the element's uid under the pab base, so the element must
	    // already exist there.
	    String dn = "un=" + escapeDNValue(element.getUn()) + "," + fullPabSearchBase;
	    try {
		ld.modify(dn, mods);
	    } catch (LDAPException ldapE) {
		String msg = "LdapAddressBook.addGroupMember: failed to add address book element to group - "
		    + group.getUn() + " :" + ldapE;
		ABDebug.logError(msg);
		ldapStore.LDAPClose(ld);
		throw new ABStoreException(msg);
	    }
	} else if (element.getElementType() == Element.GROUP) {
	    // A group is not nested into another. Its current members each get the target group's uid
	    // added. Later changes to the subgroup are not reflected.
	    Group subGroup = (Group) element; // sub group whose members are added to group
	    ABFilter filter = new ABFilter();
	    ABSearchTerm term = newABSearchTerm("any", "*", true);
	    filter.setSearchTerm(term);
	    // Element type ALL falls through fetch to fetchAll, so both persons and groups inside the
	    // subgroup are copied.
	    filter.setElementType(Element.ALL);
	    Element [] elms = null;
	    try {
		elms = fetchGroupMembers(filter, subGroup);
	    } catch (ABStoreException e) {
		ldapStore.LDAPClose(ld);
		throw e;
	    }
	    for (int i = 0; i < elms.length; i++) {
		LDAPModificationSet mods = new LDAPModificationSet();
		mods.add(LDAPModification.ADD, new LDAPAttribute("memberofpabgroup", 
								 group.getUn()));
		String dn = "un=" + escapeDNValue(elms[i].getUn()) + "," + fullPabSearchBase;
		// A failure part way leaves the members already modified in the group; earlier changes are
		// not rolled back.
		try {
		    ld.modify(dn, mods);
		} catch (LDAPException ldapE) {
		    String msg = "LdapAddressBook.addGroupMember: failed to add address book element to group - "
			+ group.getUn() + " :" + ldapE;
		    ABDebug.logError(msg);
		    ldapStore.LDAPClose(ld);
		    throw new ABStoreException(msg);
		}
	    }
	}
	ldapStore.LDAPClose(ld);
    }
    

    
    /**
     * deletes an element or member from this group. The actual element is
     * still left in address book
     * @param element an element or member of this group
     * @param group the group from which the element is to be deleted
     * @throws ABStoreException
     * @throws OperationNotSupportedException
     */
    public void deleteGroupMember(Element element, Group group)
    throws ABStoreException, OperationNotSupportedException {

	if (group.getUn() == null) {
	    throw new ABStoreException("LdapAddressBook.deleteGroupMember: " 
				       + "Address Book Group not defined");
	}
	
	LDAPConnection ld = ldapStore.LDAPConnect();
	if (ld == null) {
	    String msg = "LdapAddressBook.connect:failed to get ldap connection from pool";
	    ABDebug.logError(msg);
	    throw new ABStoreException(msg);
	}
	
	LDAPModificationSet mods = new LDAPModificationSet();
	// DELETE with a value removes only this group's uid from memberofpabgroup; the entry itself
	// stays.
	mods.add(LDAPModification.DELETE, new LDAPAttribute("memberofpabgroup", 
							    group.getUn()));
	String dn = "un=" + escapeDNValue(element.getUn()) + "," + fullPabSearchBase;
	try {
	    ld.modify(dn, mods);
	} catch (LDAPException ldapE) {
	    String msg = "LdapAddressBook.deleteGroupMember: failed to delete address book element from group - "
		+ group.getUn() + " :" + ldapE;
	    ABDebug.logError(msg);
	    ldapStore.LDAPClose(ld);
	    throw new ABStoreException(msg);
	}
	ldapStore.LDAPClose(ld);
    }
    


    /**
     * Method to add a new entry to this address book.
     * It composes an LDAPEntry and adds it in address book branch.
     * @param entry an address book entry
     * @throws ABStoreException ldap ab restore exception
     * @throws OperationNotSupportedException if operation not supported
     * or allowed
     */
    protected void addEntry(Entry entry) throws ABStoreException, OperationNotSupportedException {
	String[] objClass = { 
	    "top",
	    "person",
	    "organizationalPerson",
	    "inetOrgPerson",
	    "pabperson"
	    
	};
	
	
	LDAPConnection ld = ldapStore.LDAPConnect();
	if (ld == null) {
	    String msg = "LdapAddressBook.connect:failed to get ldap connection from pool";
	    ABDebug.logError(msg);
	    throw new ABStoreException(msg);
	}
	
	LDAPAttributeSet entryAttr = new LDAPAttributeSet();
	entryAttr.add(new LDAPAttribute("objectclass", objClass));

	entryAttr.add(new LDAPAttribute("memberofpab", abID));
	
	if (entry.getFn() != null) {
	    entryAttr.add(new LDAPAttribute("givenname", entry.getFn()));
	}
	if (entry.getLn() != null) {
	    entryAttr.add(new LDAPAttribute("sn", entry.getLn()));
	}
	
	// A missing common name is filled from given and surname joined by a space. For example fn
	// "Ann" and ln null give "Ann ". This also mutates the caller's Entry.
	if(entry.getCn() == null) {
	    String fn = entry.getFn();
	    String ln = entry.getLn();
	    entry.setCn((fn == null ? "" : fn) + " " + (ln == null ? "" : ln));
	}
	entryAttr.add(new LDAPAttribute("cn", entry.getCn()));
	
	if (entry.getEm() != null) {
	    entryAttr.add(new LDAPAttribute("mail", entry.getEm()));
	}
	
	if (entry.getDescription() != null) {
	    entryAttr.add(new LDAPAttribute("description", entry.getDescription()));
	}
	
	if (entry.getBp() != null) {
	    entryAttr.add(new LDAPAttribute("telephonenumber", entry.getBp()));
	}
	
	if (entry.getHp() != null) {
	    entryAttr.add(new LDAPAttribute("homephone", entry.getHp()));
	}
	
	if (entry.getMp() != null) {
	    entryAttr.add(new LDAPAttribute("mobile", entry.getMp()));
	}

	if (entry.getHomeStreet() != null) {
	    entryAttr.add(new LDAPAttribute("street", entry.getHomeStreet()));
	}
	
	if (entry.getHomeCity() != null) {
	    entryAttr.add(new LDAPAttribute("l", entry.getHomeCity()));
	}

	if (entry.getHomeState() != null) {
	    entryAttr.add(new LDAPAttribute("st", entry.getHomeState()));
	}
	
	if (entry.getHomeZip() != null) {
	    entryAttr.add(new LDAPAttribute("postalcode", entry.getHomeZip()));
	}
	if (entry.getHomeCountry() != null) {
	    entryAttr.add(new LDAPAttribute("co", entry.getHomeCountry()));
	}
	
	if (entry.getFp() != null) {
	    entryAttr.add(new LDAPAttribute("facsimiletelephonenumber", entry.getFp()));
	}

	if (entry.getPp() != null) {
	    entryAttr.add(new LDAPAttribute("pager", entry.getPp()));
	}
	
	if (entry.getDob() != null) {
	    entryAttr.add(new LDAPAttribute("dateofbirth", entry.getDob()));

	}
	
	if (entry.getUri() != null) {
	    entryAttr.add(new LDAPAttribute("labeleduri", entry.getUri()));
	}

	if (entry.getMemberofpabgroup() != null) {
	    entryAttr.add(new LDAPAttribute("memberofpabgroup", entry.getMemberofpabgroup()));
	}
	
	
	// The new uid is letters and digits of given and surname plus a timestamp. For example "Ann",
	// "O'Neil" and stamp 84829600 give un=AnnONeil84829600. Non-ASCII names reduce to the stamp
	// alone. entry.getUn() is not used here and is not updated.
	String dn = "un" + "=" + trimForIMS51(entry.getFn()) + trimForIMS51(entry.getLn())
	    + pabTimeStamp() + "," + fullPabSearchBase;
	
	LDAPEntry ldapentry = new LDAPEntry(dn, entryAttr);
	
	try {
	    ld.add(ldapentry);
	} catch (LDAPException ldapE) {
	    String msg = "LdapAddressBook.add: failed to add pab entry - "
		+ entry.getUn() + " : " + ldapE;
	    ABDebug.logError(msg);
	    ldapStore.LDAPClose(ld);
	    throw new ABStoreException(msg);
	}
	ldapStore.LDAPClose(ld);
    }
    

    
    /**
     * Method to add a new group in this address book.
     * @param group the group to add
     * @throws ABStoreException
     * @throws OperationNotSupportedException if operation not supported or allowed
     */   
    protected void addGroup(Group group) throws ABStoreException, OperationNotSupportedException {
	
	String[] objClass = { 
	    "top", 
	    "pabgroup"
	};
	
	LDAPConnection ld = ldapStore.LDAPConnect();
	
	if (ld == null) {
	    String msg = "LdapAddressBook.connect:failed to get ldap connection from pool";
	    ABDebug.logError(msg);
	    throw new ABStoreException(msg);
	}
	
	LDAPAttributeSet groupAttr = new LDAPAttributeSet();
	groupAttr.add(new LDAPAttribute("objectclass", objClass));
	
	groupAttr.add(new LDAPAttribute("memberofpab", abID));
	
	if (group.getCn() != null) {
	    groupAttr.add(new LDAPAttribute("cn", group.getCn()));
	}
	
	if (group.getDescription() != null) {
	    groupAttr.add(new LDAPAttribute("description", group.getDescription()));
	}
	
	// Group uids follow the same pattern from the cn, for example cn "Team A" and stamp 84829601
	// give un=TeamA84829601.
	String dn = "un" + "=" 
	    + trimForIMS51(group.getCn())
	    + pabTimeStamp()
	    + "," + fullPabSearchBase;
	
	LDAPEntry ldapentry = new LDAPEntry(dn, groupAttr);
	
	try {
	    ld.add(ldapentry);
	} catch (LDAPException ldapE) {
	    String msg = "LdapAddressBook.addGroup: failed to add pab group - "
		+ group.getUn() + " :"  + ldapE;
	    ABDebug.logError(msg);
	    ldapStore.LDAPClose(ld);
	    throw new ABStoreException(msg);
	}
	ldapStore.LDAPClose(ld);
    }
    

    
    
    /**
     * Method to modify an existing entry in this address book. 
     * @param oldEntry object holding old entry
     * @param newEntry object holding new entry
     * @throws ABStoreException
     * @throws OperationNotSupportedException if operation not supported or allowed
     */ 
    protected void modifyEntry(Entry oldEntry, Entry newEntry) throws ABStoreException, OperationNotSupportedException {
	
	LDAPConnection ld = ldapStore.LDAPConnect();
	if (ld == null) {
	    String msg = "LdapAddressBook.connect:failed to get ldap connection from pool";
	    ABDebug.logError(msg);
	    throw new ABStoreException(msg);
	}
	
	LDAPModificationSet mods = new LDAPModificationSet();
	
	// Only non-null fields are replaced, so a null in newEntry leaves the stored value unchanged
	// rather than clearing it.
	if (newEntry.getFn() != null) {
	    mods.add(LDAPModification.REPLACE, new LDAPAttribute("givenname", newEntry.getFn()));
	}
	if (newEntry.getLn() != null) {
	    mods.add(LDAPModification.REPLACE, new LDAPAttribute("sn", newEntry.getLn()));
	}
        // Like addEntry, cn is always replaced and derived from names when absent, which mutates
        // newEntry.
        if (newEntry.getCn() == null) {
	    String fn = newEntry.getFn();
	    String ln = newEntry.getLn();
	    if (ln == null)
		ln = "";
	    if (fn == null)
		fn = "";
	    newEntry.setCn(fn + " " + ln);
        }
	mods.add(LDAPModification.REPLACE, new LDAPAttribute("cn", newEntry.getCn()));

	if (newEntry.getEm() != null) {
	    mods.add(LDAPModification.REPLACE, new LDAPAttribute("mail", newEntry.getEm()));
	}
	
	if (newEntry.getDescription() != null) {
	    mods.add(LDAPModification.REPLACE, new LDAPAttribute("description", newEntry.getDescription()));
	}
	

	if (newEntry.getBp() != null) {
	    mods.add(LDAPModification.REPLACE, new LDAPAttribute("telephonenumber", newEntry.getBp()));
	}
	if (newEntry.getHp() != null) {
	    mods.add(LDAPModification.REPLACE, new LDAPAttribute("homephone", newEntry.getHp()));
	}
	if (newEntry.getMp() != null) {
	    mods.add(LDAPModification.REPLACE, new LDAPAttribute("mobile", newEntry.getMp()));
	}
	
	if (newEntry.getHomeStreet() != null) {
	    mods.add(LDAPModification.REPLACE, new LDAPAttribute("street", newEntry.getHomeStreet()));
	}
	if (newEntry.getHomeCity() != null) {
	    mods.add(LDAPModification.REPLACE, new LDAPAttribute("l", newEntry.getHomeCity()));
	}
	if (newEntry.getHomeState() != null) {
	    mods.add(LDAPModification.REPLACE, new LDAPAttribute("st", newEntry.getHomeState()));
	}
	
	if (newEntry.getHomeZip() != null) {
	    mods.add(LDAPModification.REPLACE, new LDAPAttribute("postalcode", newEntry.getHomeZip()));
	}
	if (newEntry.getHomeCountry() != null) {
	    mods.add(LDAPModification.REPLACE, new LDAPAttribute("co", newEntry.getHomeCountry()));
	}
	
	if (newEntry.getFp() != null) {
	    mods.add(LDAPModification.REPLACE, new LDAPAttribute("facsimiletelephonenumber", newEntry.getFp()));
	}
	if (newEntry.getPp() != null) {
	    mods.add(LDAPModification.REPLACE, new LDAPAttribute("pager", newEntry.getPp()));
	}
	if (newEntry.getDob() != null) {
	    mods.add(LDAPModification.REPLACE, new LDAPAttribute("dateofbirth", newEntry.getDob()));
	}
	if (newEntry.getUri() != null) {
	    mods.add(LDAPModification.REPLACE, new LDAPAttribute("labeleduri", newEntry.getUri()));
	}
	

	if (newEntry.getMemberofpabgroup() != null) {
	    mods.add(LDAPModification.REPLACE, new LDAPAttribute("memberofpabgroup", newEntry.getMemberofpabgroup()));
	}

	// The target is located by the old entry's uid. The uid itself is never renamed.
	String dn = "un" + "=" + escapeDNValue(oldEntry.getUn()) + "," + fullPabSearchBase;
	try {
	    ld.modify(dn, mods);
	} catch (LDAPException ldapE) {
	    String msg = "LdapAddressBook.modify:  failed to modify pab entry - "
		+ oldEntry.getUn() + " :" + ldapE;
	    ABDebug.logError(msg);
	    ldapStore.LDAPClose(ld);
	    throw new ABStoreException(msg);
	}
	ldapStore.LDAPClose(ld);
    }


    
    
    /**
     * Method to modify an existing group in this address book. 
     * @param oldGroup Group that is to be changed in address book.
     * @param newGroup Group with new values to replace the oldGroup.   
     * @throws ABStoreException if failed to modify group
     * @throws OperationNotSupportedException if operation not supported or allowed
     */
    public void modifyGroup(Group oldGroup, Group newGroup) throws ABStoreException, OperationNotSupportedException {
	LDAPConnection ld = ldapStore.LDAPConnect();
	
	if (ld == null) {
	    String msg = "LdapAddressBook.connect:failed to get ldap connection from pool";
	    ABDebug.logError(msg);
	    throw new ABStoreException(msg);
	}
	
	LDAPModificationSet mods = new LDAPModificationSet();
	// If both fields are null, an empty modification set is sent to the server.
	if (newGroup.getCn() != null) {
	    mods.add(LDAPModification.REPLACE, new LDAPAttribute("cn", newGroup.getCn()));
	}
	
	if (newGroup.getDescription() != null) {
	    mods.add(LDAPModification.REPLACE, new LDAPAttribute("description", newGroup.getDescription()));
	}
	
	String dn = "un" + "=" 
	    + escapeDNValue(oldGroup.getUn()) + ","
	    + fullPabSearchBase;
	
	try {
	    ld.modify(dn, mods);
	} catch (LDAPException ldapE) {
	    String msg = "LdapAddressBook.renameGroup:  failed to modify pab group - "
		+ oldGroup.getUn() + " :" + ldapE;
	    ABDebug.logError(msg);
	    ldapStore.LDAPClose(ld);
	    throw new ABStoreException(msg);
	}
	ldapStore.LDAPClose(ld);
    }

    

    
    /**
     * Deletes an entry from address book.
     * @param entry the address book entry to delete
     * @throws ABStoreException if failed to delete entry
     * @throws OperationNotSupportedException if operation not supported or allowed
     */
    protected void deleteEntry(Entry entry) throws ABStoreException, OperationNotSupportedException {
	LDAPConnection ld = ldapStore.LDAPConnect();
	if (ld == null) {
	    String msg = "LdapAddressBook.connect:failed to get ldap connection from pool";
	    ABDebug.logError(msg);
	    throw new ABStoreException(msg);
	}
	
	String entryUNtoDel = entry.getUn();
	try {
	    String dn = "un" + "=" + escapeDNValue(entryUNtoDel) + "," + fullPabSearchBase;
	    ld.delete(dn);
	} catch (LDAPException ldapE) {
	    String msg = "LdapAddressBook.delete: failed to delete Entry - "
		+ entry.getUn() + " : " + ldapE;
	    ABDebug.logError(msg);
	    ldapStore.LDAPClose(ld);
	    throw new ABStoreException(msg);
	}
	ldapStore.LDAPClose(ld);
    }
    
    /**
     * Deletes a group from address book. Once a group is deleted whole group
     * content is lost. However address elements still persist for the 
     * individual entries.
     * @param group group to be deleted
     * @throws ABStoreException if failed to delete
     * @throws OperationNotSupportedException if operation not supported or allowed
     */
    protected void deleteGroup(Group group) throws ABStoreException, OperationNotSupportedException {
	LDAPConnection ld = ldapStore.LDAPConnect();
	
	if (ld == null) {
	    String msg = "LdapAddressBook.connect:failed to get ldap connection from pool";
	    ABDebug.logError(msg);
	    throw new ABStoreException(msg);
	}
	
	// Deleting the group entry does not remove its uid from members' memberofpabgroup values.
	String groupUNtoDel = group.getUn();
	try {
	    String dn = "un" + "=" + escapeDNValue(groupUNtoDel) + "," + fullPabSearchBase;
	    ld.delete(dn);
	} catch (LDAPException ldapE) {
	    String msg = "LdapAddressBook.deleteGroup: failed to delete Group - "
		+ group.getUn() + " :" + ldapE;
	    ABDebug.logError(msg);
	    ldapStore.LDAPClose(ld);
	    throw new ABStoreException(msg);
	}
	ldapStore.LDAPClose(ld);
    }

    
    
    
    
    
    /**
     * Create a time stamp to be added to Uid
     * @return PabTimeStamp
     *
     * The stamp is the current time in seconds minus 915170400,
     * increased by one if it is not later than the last stamp issued.
     */
    private static synchronized String pabTimeStamp() {
        // The stamp is seconds since a fixed epoch offset, so it fits in a short decimal string;
        // for example a clock of 1,000,000,000 seconds gives 84,829,600.
        long current = (System.currentTimeMillis() / 1000) - 915170400;

        // If two stamps are asked for within the same second, the second one is bumped past the
        // last, so uids built from it stay distinct within this class loader. The counter and the
        // lock are both the class's, so address book instances share one sequence.
        if (current > lastPabTimeStamp) {
            lastPabTimeStamp = current;
        } else {
            // When the clock stalls or steps backwards, the counter keeps climbing by one per call
            // and never repeats a value it has already issued.
            lastPabTimeStamp = lastPabTimeStamp + 1;
        }

        return Long.toString(lastPabTimeStamp);
    }
    
    
    
    /**
     * Trims unwanted characters from a uid part, keeping only
     * ASCII letters and digits.
     * @param str a string from which un-wanted characters are trimmed out
     * @return String which is trimmed so that it leaves alpha numeric
     */
    private String trimForIMS51(String str) {
	StringBuffer trimmedStr = new StringBuffer();

	// A null part contributes nothing to the uid.
	if (str == null) {
	    return "";
	}

	// Only ASCII letters and digits survive, which keeps the generated uid free of characters
	// needing DN escaping.
	for (int i=0; i < str.length(); i++) {
	    char c = str.charAt(i);
	    if ((c >= 'a' && c <= 'z')
		|| (c >= 'A' && c <= 'Z')
		|| (c >= '0' && c <= '9')) {
		trimmedStr.append(c);
	    }
	}
	return trimmedStr.toString();
    }
    
    
    /**
     * Escapes a value for use as an attribute value in a DN (RFC 2253).
     */
    private static String escapeDNValue(String value) {
	// A null value gives null, which becomes the literal text "null" in the DN when concatenated.
	if (value == null) {
	    return null;
	}
	StringBuffer sb = new StringBuffer();
	int last = value.length() - 1;
	for (int i = 0; i < value.length(); i++) {
	    char c = value.charAt(i);
	    // Leading space or '#' and a trailing space are escaped as well as the always-special
	    // characters. For example " a,b" becomes "\ a\,b".
	    if (c == ',' || c == '+' || c == '"' || c == '\\' || c == '<'
		|| c == '>' || c == ';' || c == '='
		|| (i == 0 && (c == ' ' || c == '#'))
		|| (i == last && c == ' ')) {
		sb.append('\\');
	    }
	    sb.append(c);
	}
	return sb.toString();
    }

    /**
     * Escapes a value for use as an assertion value in a search filter (RFC 2254).
     */
    private static String escapeFilterValue(String value) {
	if (value == null) {
	    return null;
	}
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < value.length(); i++) {
	    char c = value.charAt(i);
	    // Each filter-special character becomes a backslash and two hex digits, for example "a*b"
	    // becomes "a\2ab", so a group uid cannot widen or break the filter.
	    switch (c) {
	    case '\\':
		sb.append("\\5c");
		break;
	    case '*':
		sb.append("\\2a");
		break;
	    case '(':
		sb.append("\\28");
		break;
	    case ')':
		sb.append("\\29");
		break;
	    case 0:
		sb.append("\\00");
		break;
	    default:
		sb.append(c);
	    }
	}
	return sb.toString();
    }
    
    private Entry toEntry(LDAPEntry ldapentry, String[] attribs, int index) {
	
	String[] strEntry = new String[attribs.length];
	
	for (int j = 0; j < attribs.length; j++) {
	    LDAPAttribute ldapattribute =
		ldapentry.getAttribute(attribs[j],
				       "lang-" + pabLang);
	    if (ldapattribute != null) {
		Enumeration enumeration = ldapattribute.getStringValues();
		boolean hasValue = false;
		// For a multi-valued attribute the loop overwrites the slot, so only the last value
		// returned is kept.
		while (enumeration != null && enumeration.hasMoreElements()) {
		    strEntry[j] = (String) enumeration.nextElement();
		    hasValue = true;
		}
		
		// A present attribute with no values and an absent attribute both become "", never null.
		// Callers therefore see empty strings rather than nulls.
		if (!hasValue) {
		    strEntry[j] = "";
		}
		
	    } else {
		strEntry[j] = "";
	    }
	}
	
	// Positions 0 to 19 must match the order of searchAttr in fetchEntries and fetchAll.
	// Reordering either list silently shifts fields into the wrong constructor argument. Extra
	// trailing attributes, such as objectclass in fetchAll, are read but ignored.
	return new Entry(
			  strEntry[0],     //un
			  strEntry[1],     //fn
			  strEntry[2],     //ln
			  strEntry[3],     //cn
			  strEntry[4],     //em
			  strEntry[5],     //description
			  strEntry[6],     //bp
			  strEntry[7],     //hp
			  strEntry[8],     //mp
			  strEntry[9],     //homeStreet
			  strEntry[10],    //homeCity
			  strEntry[11],    //homeState
			  strEntry[12],    //homeZip
			  strEntry[13],    //homeCountry
			  null,            //bStreet
			  null,            //bCity,
			  null,            //bState
			  null,            //bZip
			  null,            //bCountry
			  strEntry[14],    //fp
			  strEntry[15],    //pp
			  strEntry[16],    //dob
			  strEntry[17],    //uri
			  strEntry[18],    //memberofpab
			  strEntry[19],    //memberofpabgroups
			  "",              //smsId
			  Integer.toString(index)  //entryid
			  );
    }
    


    
    
    private Group toGroup(LDAPEntry ldapentry, String[] attribs, int index) {
	
	String[] strGroup = new String[attribs.length];
	
	for (int j = 0; j < attribs.length; j++) {
	    LDAPAttribute ldapattribute = 
		ldapentry.getAttribute(attribs[j],
				       "lang-" + pabLang);
	    if (ldapattribute != null) {
		Enumeration enumeration = ldapattribute.getStringValues();
		boolean hasValue = false;
		while (enumeration != null && enumeration.hasMoreElements()) {
		    strGroup[j] = (String) enumeration.nextElement();
		    hasValue = true;
		}
		
		if (!hasValue) {
		    strGroup[j] = "";
		}
		
	    } else {
		strGroup[j] = "";
	    }
	}

	
	// Positions 0 to 2 must match the un, cn, description order used for group attribute lists.
	return new Group(
			  strGroup[0],     //un
			  strGroup[1],     //cn
			  strGroup[2],     //description
			  Integer.toString(index)
			  );
    }
    
    
    /**
     * Builds one block per entry listing every requested attribute, noting empty or absent ones,
     * followed by the DN.
     */
    private void printResults(LDAPEntry ldapentry, String[] attribs) {
	StringBuffer content = new StringBuffer();
	content.append("==================================================================\n");
	
	content.append("Length of attributes is " + attribs.length + "\n");
	
	for (int j = 0; j < attribs.length; j++) {
	    LDAPAttribute ldapattribute =
		ldapentry.getAttribute(attribs[j],
				       "lang-" + pabLang);
	    if (ldapattribute != null) {
		Enumeration enumeration = ldapattribute.getStringValues();
		boolean hasValue = false;
		while (enumeration != null && enumeration.hasMoreElements()) {
		    String s = (String) enumeration.nextElement();
		    content.append(attribs[j] + " : " + s + "\n");
		    hasValue = true;
		}
		
		if (!hasValue) {
		    content.append(attribs[j] + " " + "has no value\n");
		}
		content.append("----------------\n");
	    } else {
		content.append(attribs[j] + " " + "not present!!! \n");
	    }
	    
	}

	content.append("DN: " + ldapentry.getDN() + "\n");
	content.append("==================================================================\n");
	ABDebug.logError(content.toString());
    }
}
