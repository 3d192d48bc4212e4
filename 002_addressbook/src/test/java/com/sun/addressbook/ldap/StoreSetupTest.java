/*
 * Checks how the LDAP store is set up and how it finds a user's address book. The first listing
 * for a user writes a paburi attribute on the person entry, and later listings return the same
 * book. Failed lookups leave that attribute and the pooled connections as they were. Missing
 * properties, a port that is not a number, an unknown store class and an unconnected store are
 * each refused.
 */
package com.sun.addressbook.ldap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.sun.addressbook.ABSession;
import com.sun.addressbook.ABStore;
import com.sun.addressbook.ABStoreException;
import com.sun.addressbook.MissingPropertiesException;

public class StoreSetupTest {
    // a call that keeps a connection leaves the next ones waiting for the pool
    @Rule
    public Timeout timeout = Timeout.seconds(20);

    private static final String STORE = "com.sun.addressbook.ldap.LdapABStore";

    @Test
    public void firstListCreatesTheAddressBookOnce() throws Exception {
        Properties props = Directory.properties("asmith");
        // The new person has no paburi, so the first listing has to create the book.
        Directory.server.add("dn: uid=asmith,ou=People,o=example.com", "objectclass: person",
                             "uid: asmith", "cn: Ann Smith", "sn: Smith");
        ABStore store = ABSession.getInstance(props).getABStore(STORE);
        store.connect();
        String[] ids = store.getAddressBooks();
        assertEquals(1, ids.length);
        // The paburi is an ldap URL made of host and port, then an ou named for the user under
        // ou=People and dirSearchBase, then pabSearchBase after a comma and a space.
        assertEquals("ldap://localhost:" + props.get("ab.port") + "/ou=asmith,ou=People,o=example.com, o=pab",
                     Directory.server.getEntry("uid=asmith,ou=People,o=example.com").getAttributeValue("paburi"));
        // A second listing returns the same ids, so the book is created only once.
        assertArrayEquals(ids, store.getAddressBooks());
        assertEquals(ids[0], store.openAddressBook().getAbID());
    }

    @Test
    public void failedLookupsKeepTheBookAndTheConnections() throws Exception {
        ABStore store = ABSession.getInstance(Directory.properties("jdoe")).getABStore(STORE);
        store.connect();
        String[] ids = store.getAddressBooks();
        String paburi = Directory.server.getEntry("uid=jdoe,ou=People,o=example.com").getAttributeValue("paburi");
        ABStore nobody = ABSession.getInstance(Directory.properties("nobody")).getABStore(STORE);
        // more times than the pool has connections
        for (int i = 0; i < 3; i++) {
            // Reset on each pass because the interceptor uses it up; only the next search answers
            // busy.
            Directory.busySearches = 1;
            try {
                store.getAddressBooks();
                fail("listed while the directory was busy");
            } catch (ABStoreException e) {
            }
            try {
                // This user is not in the directory, so the listing must fail rather than create a
                // book.
                nobody.getAddressBooks();
                fail("created a book for a user who is not in the directory");
            } catch (ABStoreException e) {
            }
        }
        // After the failures the paburi is unchanged and listing works again. It would stall if
        // the failed calls had kept the two pooled connections.
        assertEquals(paburi, Directory.server.getEntry("uid=jdoe,ou=People,o=example.com").getAttributeValue("paburi"));
        assertArrayEquals(ids, store.getAddressBooks());
    }

    @Test(expected = MissingPropertiesException.class)
    public void sessionNeedsHost() throws Exception {
        ABSession.getInstance(new Properties());
    }

    @Test(expected = ABStoreException.class)
    public void unknownStoreClassIsRefused() throws Exception {
        ABSession.getInstance(Directory.properties("jdoe")).getABStore("com.sun.addressbook.NoSuchStore");
    }

    @Test
    public void missingOrBadPropertiesAreRefused() throws Exception {
        // ab.host is not in the list because getInstance already needs it, as sessionNeedsHost
        // shows. These properties are checked when the store is made.
        String[] required = { "ab.port", "ab.ldap.authId", "ab.ldap.authPw",
                              "ab.ldap.dirSearchBase", "ab.ldap.pabSearchBase", "ab.userName" };
        for (int i = 0; i < required.length; i++) {
            Properties props = Directory.properties("jdoe");
            props.remove(required[i]);
            try {
                ABSession.getInstance(props).getABStore(STORE);
                fail("accepted without " + required[i]);
            } catch (MissingPropertiesException e) {
                // The message must name the missing property somewhere after its first character.
                assertEquals(true, e.getMessage().indexOf(required[i]) > 0);
            }
        }
        Properties props = Directory.properties("jdoe");
        props.put("ab.port", "ldap");
        try {
            ABSession.getInstance(props).getABStore(STORE);
            fail("accepted a port that is not a number");
        } catch (MissingPropertiesException e) {
            assertEquals(true, e.getMessage().indexOf("integer") > 0);
        }
    }

    @Test
    public void unconnectedStoreCannotOpen() throws Exception {
        Properties props = Directory.properties("jdoe");
        // connect is never called on this store, so openAddressBook must refuse with "Not
        // Connected".
        props.put("ab.host", "unconnected.invalid");
        try {
            ABSession.getInstance(props).getABStore(STORE).openAddressBook();
            fail("opened without a connection");
        } catch (ABStoreException e) {
            assertEquals("Not Connected", e.getMessage());
        }
    }
}
