/*
 * Tests the LDAP address book against the in-memory directory that Directory starts. Every test
 * shares one book, opened once for the class, and no test removes what it adds. So each test marks
 * its data with its own description or names, and searches by that mark to see only its own
 * elements. The loops that make a search answer busy check that a failed call gives its pooled
 * connection back.
 */
package com.sun.addressbook.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.sun.addressbook.ABFilter;
import com.sun.addressbook.ABSearchTerm;
import com.sun.addressbook.ABSession;
import com.sun.addressbook.ABStore;
import com.sun.addressbook.ABStoreException;
import com.sun.addressbook.AddressBook;
import com.sun.addressbook.Element;
import com.sun.addressbook.Entry;
import com.sun.addressbook.Group;
import com.sun.addressbook.OperationNotSupportedException;

public class AddressBookTest {
    // a call that keeps a connection leaves the next ones waiting for the pool
    @Rule
    public Timeout timeout = Timeout.seconds(20);

    private static AddressBook ab;

    /**
     * Runs once before any test. connect must come before openAddressBook, which otherwise fails
     * with "Not Connected", as StoreSetupTest shows.
     */
    @BeforeClass
    public static void open() throws Exception {
        ABStore store = ABSession.getInstance(Directory.properties("jdoe"))
            .getABStore("com.sun.addressbook.ldap.LdapABStore");
        store.connect();
        ab = store.openAddressBook();
    }

    /**
     * Returns the stored copy, not the local one, so the caller gets the un the store assigned and
     * fields it derives, such as cn. The mail fn.ln@tag is unique, so the exact search finds this
     * entry; taking [0] assumes at least one match.
     */
    private static Entry addEntry(String fn, String ln, String tag) throws Exception {
        Entry entry = new Entry();
        entry.setFn(fn);
        entry.setLn(ln);
        entry.setEm(fn + "." + ln + "@" + tag);
        entry.setDescription(tag);
        ab.add(entry);
        return (Entry) fetch(Element.ENTRY, ab.newABSearchTerm("em", entry.getEm(), true))[0];
    }

    /**
     * Returns the stored copy found by exact cn, so it has a un for membership calls.
     */
    private static Group addGroup(String cn) throws Exception {
        ab.add(new Group(cn, "group " + cn));
        return (Group) fetch(Element.GROUP, ab.newABSearchTerm("cn", cn, true))[0];
    }

    private static Element[] fetch(int type, ABSearchTerm term) throws Exception {
        ABFilter filter = new ABFilter();
        filter.setElementType(type);
        filter.setSearchTerm(term);
        return ab.fetch(filter);
    }

    /**
     * Joins the un of each element with a space and marks groups with "(g)". For an entry e1 and a
     * group g1 it gives "e1 g1(g)"; trim drops the trailing space.
     */
    private static String uns(Element[] elements) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < elements.length; i++)
            buf.append(elements[i].getUn()).append(elements[i].isGroup() ? "(g) " : " ");
        return buf.toString().trim();
    }

    @Test
    public void addedEntryAndGroupAreFetched() throws Exception {
        Entry entry = addEntry("Ann", "Lee", "fetch");
        Group group = addGroup("Fetchers");
        // The stored cn is the first and last name joined by a space, though only fn and ln were
        // set.
        assertEquals("Ann Lee", entry.getCn());
        assertEquals("Ann.Lee@fetch", entry.getEm());
        assertEquals("group Fetchers", group.getDescription());
        ABSearchTerm any = ab.newABSearchTerm("any", "*", true);
        String entries = uns(fetch(Element.ENTRY, any));
        String groups = uns(fetch(Element.GROUP, any));
        String both = uns(fetch(Element.ALL, any));
        // An ENTRY fetch holds the new entry and no group marker, a GROUP fetch holds the group
        // but not the entry, and ALL holds both.
        assertEquals(true, entries.indexOf(entry.getUn()) >= 0 && entries.indexOf("(g)") < 0);
        assertEquals(true, groups.indexOf(group.getUn() + "(g)") >= 0 && groups.indexOf(entry.getUn()) < 0);
        assertEquals(true, both.indexOf(entry.getUn() + " ") >= 0 && both.indexOf(group.getUn() + "(g)") >= 0);
    }

    @Test
    public void entriesSortBySurname() throws Exception {
        Entry b = addEntry("Bo", "Berg", "sort");
        Entry c = addEntry("Cy", "Cole", "sort");
        // The entries are added out of surname order, Berg, Cole, Abel, so the sorted fetch must
        // reorder them to Abel, Berg, Cole.
        Entry a = addEntry("Al", "Abel", "sort");
        ABFilter filter = new ABFilter();
        filter.setElementType(Element.ENTRY);
        filter.setSearchTerm(ab.newABSearchTerm("description", "sort", true));
        filter.setSortBy(ABFilter.LN);
        assertEquals(a.getUn() + " " + b.getUn() + " " + c.getUn(), uns(ab.fetch(filter)));
        // Setting DESCENDING on the same filter reverses the order to Cole, Berg, Abel.
        filter.setSortOrder(ABFilter.DESCENDING);
        assertEquals(c.getUn() + " " + b.getUn() + " " + a.getUn(), uns(ab.fetch(filter)));
        // A sort key with no matching constant is refused; the expected message names the field
        // ATTR_nickname.
        filter.setSortBy("nickname");
        // more times than the pool has connections
        for (int i = 0; i < 3; i++) {
            try {
                ab.fetch(filter);
                fail("sorted by a key without a constant");
            } catch (ABStoreException e) {
                // If a failed fetch kept its connection, the third try would wait on the pool of
                // two until the timeout ends the test.
                assertEquals("Field ATTR_nickname not found", e.getMessage());
            }
        }
    }

    @Test
    public void searchTermsMatchExactlyOrBySubstring() throws Exception {
        Entry lee = addEntry("Di", "Lee", "term");
        Entry leeds = addEntry("Ed", "Leeds", "term");
        ABSearchTerm tag = ab.newABSearchTerm("description", "term", true);
        ABSearchTerm exact = ab.newABSearchTerm("ln", "Lee", true);
        // With false the value matches as a substring, so "Lee" also matches "Leeds".
        ABSearchTerm part = ab.newABSearchTerm("ln", "Lee", false);
        assertEquals(lee.getUn(), uns(fetch(Element.ENTRY, ab.newABSearchTerm(new ABSearchTerm[] { tag, exact }, ABSearchTerm.AND))));
        Element[] both = fetch(Element.ENTRY, ab.newABSearchTerm(new ABSearchTerm[] { tag, part }, ABSearchTerm.AND));
        assertEquals(2, both.length);
        // NOT on a single term negates it, which leaves only the "Leeds" entry.
        ABSearchTerm notExact = ab.newABSearchTerm(exact, ABSearchTerm.NOT);
        assertEquals(leeds.getUn(), uns(fetch(Element.ENTRY, ab.newABSearchTerm(new ABSearchTerm[] { tag, notExact }, ABSearchTerm.AND))));
        ABSearchTerm or = ab.newABSearchTerm(new ABSearchTerm[] { exact, ab.newABSearchTerm("fn", "Ed", true) }, ABSearchTerm.OR);
        // compute renders LDAP filter text: ln becomes sn, fn becomes givenname, description keeps
        // its name, and the OR term nests inside the AND.
        assertEquals("(&(description=term)(|(sn=Lee)(givenname=Ed)))",
                     ab.newABSearchTerm(new ABSearchTerm[] { tag, or }, ABSearchTerm.AND).compute());
        // A substring term wraps the value in * and escapes the parentheses and the backslash as
        // \28, \29 and \5c.
        assertEquals("(cn=*a\\28b\\29c\\5c*)", ab.newABSearchTerm("cn", "a(b)c\\", false).compute());
    }

    @Test
    public void compositeTermsRefuseOtherOperators() throws Exception {
        ABSearchTerm term = ab.newABSearchTerm("ln", "Lee", true);
        // Arrays and operators pair by index: NOT on two terms, NO_OP on two terms and AND on one
        // term must each be refused. Any ABStoreException passes.
        ABSearchTerm[][] arrays = { { term, term }, { term, term }, { term } };
        int[] ops = { ABSearchTerm.NOT, ABSearchTerm.NO_OP, ABSearchTerm.AND };
        for (int i = 0; i < ops.length; i++) {
            try {
                ab.newABSearchTerm(arrays[i], ops[i]);
                fail("accepted operator " + ops[i] + " on " + arrays[i].length + " terms");
            } catch (ABStoreException e) {
            }
        }
        try {
            ab.newABSearchTerm(term, ABSearchTerm.OR);
            fail("accepted OR on one term");
        } catch (ABStoreException e) {
        }
    }

    @Test
    public void modifyReplacesGivenFieldsAndDeleteRemoves() throws Exception {
        Entry entry = addEntry("Fay", "Moss", "modify");
        // The change sets only surname and mobile phone; fields left unset keep their stored
        // values, as the checks on fn and description show.
        Entry change = new Entry();
        change.setLn("Stone");
        change.setMp("555-0100");
        ab.modify(entry, change);
        Entry stored = (Entry) fetch(Element.ENTRY, ab.newABSearchTerm("em", "Fay.Moss@modify", true))[0];
        assertEquals("Fay", stored.getFn());
        assertEquals("Stone", stored.getLn());
        assertEquals("555-0100", stored.getMp());
        assertEquals("modify", stored.getDescription());

        Group group = addGroup("Movers");
        // The second constructor argument is what the fetch below searches as cn. The renamed
        // group keeps its un and its description.
        ab.modify(group, new Group(null, "new name", null, null));
        Group renamed = (Group) fetch(Element.GROUP, ab.newABSearchTerm("cn", "new name", true))[0];
        assertEquals(group.getUn(), renamed.getUn());
        assertEquals("group Movers", renamed.getDescription());

        // The stored copies carry a un; after the deletes, fetches return empty arrays.
        ab.delete(stored);
        ab.delete(renamed);
        assertEquals(0, fetch(Element.ENTRY, ab.newABSearchTerm("em", "Fay.Moss@modify", true)).length);
        assertEquals(0, fetch(Element.GROUP, ab.newABSearchTerm("cn", "new name", true)).length);
    }

    @Test
    public void groupMembersComeFromEntriesAndSubgroups() throws Exception {
        Entry gil = addEntry("Gil", "Hart", "member");
        Entry hal = addEntry("Hal", "Ives", "member");
        Group team = addGroup("Team");
        Group sub = addGroup("Subteam");
        ab.addGroupMember(gil, team);
        ab.addGroupMember(hal, sub);
        ab.addGroupMember(sub, team);
        ABFilter filter = new ABFilter();
        filter.setElementType(Element.ENTRY);
        filter.setSearchTerm(ab.newABSearchTerm("any", "*", true));
        filter.setSortBy(ABFilter.LN);
        // Team's members include the entry reached through Subteam, sorted by surname: Hart, then
        // Ives.
        assertEquals(gil.getUn() + " " + hal.getUn(), uns(ab.fetchGroupMembers(filter, team)));
        // fetchGroupMembers leaves the caller's filter without a group, so the filter can be
        // reused.
        assertEquals(null, filter.getGroup());
        ab.deleteGroupMember(gil, team);
        assertEquals(hal.getUn(), uns(ab.fetchGroupMembers(filter, team)));
        assertEquals(hal.getUn(), uns(ab.fetchGroupMembers(filter, sub)));
        for (int i = 0; i < 3; i++) {
            // The count is set on each pass because the interceptor uses it up. addGroupMember
            // must fail when its search answers busy, and must not keep a connection.
            Directory.busySearches = 1;
            try {
                ab.addGroupMember(sub, team);
                fail("added while the members could not be fetched");
            } catch (ABStoreException e) {
            }
        }
        try {
            // A group built locally and never added has no un, so it can't take members.
            ab.addGroupMember(gil, new Group("Unsaved", null));
            fail("added to a group without un");
        } catch (ABStoreException e) {
        }
    }

    @Test
    public void addressBooksAreNotElementsOfABook() throws Exception {
        // An AddressBook is itself passed as an Element below. Fetching the ADDRESSBOOK type, and
        // adding, modifying or deleting a book, must each throw OperationNotSupportedException.
        ABFilter filter = new ABFilter();
        filter.setElementType(Element.ADDRESSBOOK);
        filter.setSearchTerm(ab.newABSearchTerm("any", "*", true));
        try {
            ab.fetch(filter);
            fail("fetched address books");
        } catch (OperationNotSupportedException e) {
        }
        try {
            ab.add(ab);
            fail("added an address book");
        } catch (OperationNotSupportedException e) {
        }
        try {
            ab.modify(ab, ab);
            fail("modified an address book");
        } catch (OperationNotSupportedException e) {
        }
        try {
            ab.delete(ab);
            fail("deleted an address book");
        } catch (OperationNotSupportedException e) {
        }
    }
}
