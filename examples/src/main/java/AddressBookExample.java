/*
 * Reads store properties from the file named by the first argument, connects to the LDAP store,
 * prints the user's address book ids, then opens the default book. It adds a group, then adds each
 * First:Last:mail argument as an entry. Each new element is fetched back to get the un that
 * membership calls need, and each entry is then made a member of the group. At the end it prints
 * all entries by surname and the group's members, then closes the book.
 */
import java.io.FileInputStream;
import java.util.Properties;

import com.sun.addressbook.ABFilter;
import com.sun.addressbook.ABSession;
import com.sun.addressbook.ABStore;
import com.sun.addressbook.AddressBook;
import com.sun.addressbook.Element;
import com.sun.addressbook.Entry;
import com.sun.addressbook.Group;

/**
 * Adds one entry for each First:Last:mail argument to the user's default address book, puts
 * them into a new group, then prints the book's entries by surname and the group's members.
 * Usage: AddressBookExample ab.properties First:Last:mail ...
 */
public class AddressBookExample {
    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        FileInputStream in = new FileInputStream(args[0]);
        props.load(in);
        in.close();

        ABSession session = ABSession.getInstance(props);
        ABStore store = session.getABStore("com.sun.addressbook.ldap.LdapABStore");
        store.connect();
        String[] ids = store.getAddressBooks();
        for (int i = 0; i < ids.length; i++)
            System.out.println("Address book: " + ids[i]);
        AddressBook ab = store.openAddressBook();

        // The time suffix gives each run a new group name, so the exact cn search below finds only
        // this group.
        Group group = new Group("Friends" + System.currentTimeMillis(), "Added by the example");
        ab.add(group);
        ABFilter filter = new ABFilter();
        filter.setElementType(Element.GROUP);
        filter.setSearchTerm(ab.newABSearchTerm("cn", group.getCn(), true));
        // The fetched copy carries the un that addGroupMember needs; the local object has none.
        group = (Group) ab.fetch(filter)[0];

        filter.setElementType(Element.ENTRY);
        for (int i = 1; i < args.length; i++) {
            // An argument with fewer than three colon-separated parts fails with an index
            // exception.
            String[] parts = args[i].split(":");
            Entry entry = new Entry();
            entry.setFn(parts[0]);
            entry.setLn(parts[1]);
            entry.setEm(parts[2]);
            ab.add(entry);
            filter.setSearchTerm(ab.newABSearchTerm("em", parts[2], true));
            Element[] found = ab.fetch(filter);
            // The same mail may match entries from earlier runs, so the last match is taken.
            ab.addGroupMember(found[found.length - 1], group);
        }

        // The filter still selects entries only, so print can cast each element to Entry.
        filter.setSearchTerm(ab.newABSearchTerm("any", "*", true));
        filter.setSortBy(ABFilter.LN);
        System.out.println("Entries of " + ab.getAbID() + " by surname:");
        print(ab.fetch(filter));
        System.out.println("Members of group " + group.getCn() + ":");
        // The same filter, with its term and sort, is applied to the group's members.
        print(ab.fetchGroupMembers(filter, group));
        store.closeAddressBook(ab);
    }

    private static void print(Element[] elements) {
        for (int i = 0; i < elements.length; i++) {
            Entry e = (Entry) elements[i];
            System.out.println("  " + e.getUn() + ": " + e.getFn() + " " + e.getLn()
                               + " <" + e.getEm() + "> cn=" + e.getCn()
                               + " groups=" + e.getMemberofpabgroup());
        }
    }
}
