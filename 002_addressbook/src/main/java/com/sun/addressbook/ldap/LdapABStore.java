package com.sun.addressbook.ldap;

import com.sun.addressbook.ABDebug;
import com.sun.addressbook.ABSession;
import com.sun.addressbook.ABStore;
import com.sun.addressbook.ABStoreException;
import com.sun.addressbook.AddressBook;
import com.sun.addressbook.MissingPropertiesException;
import com.sun.addressbook.OperationNotSupportedException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;
import netscape.ldap.LDAPRebind;
import netscape.ldap.LDAPRebindAuth;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.util.ConnectionPool;

/**
 * This class is the implementation of the address book store
 * relating to the Ldap Server
 */
public class LdapABStore extends ABStore {

    private static Hashtable connPoolTable = new Hashtable();
    private String ldapServer = null,
                   ldapPortStr = null,
                   authId = null,
                   authPw = null,
                   dirSearchBase = null,
                   fullPabSearchBase = null,
                   pabSearchBase = null,
                   user = null,
                   domain = null;
    private int ldapPort = -1;
    private int min = LdapABConstants.CONNPOOL_MIN;
    private int max = LdapABConstants.CONNPOOL_MAX;
    private int ldapTimeout = LdapABConstants.CONN_TIMEOUT;
    private String pabLang = LdapABConstants.LANG;
    private static long lastPabTimeStamp = 0;

    //Accessor functions
    protected String getFullPabSearchBase() {
	return fullPabSearchBase;
    }
    protected String getPabLang() {
	return pabLang;
    }

    /**
     * Method to initialize the address book store with the current address book
    user session and its properties
     * @param session
     * @throws com.sun.addressbook.MissingPropertiesException
     * @throws com.sun.addressbook.ABStoreException
     */
    public void init(ABSession session) throws MissingPropertiesException,
                                                    ABStoreException {
        this.session = session;

        ldapServer = session.getProperty("ab.host");
        if (ldapServer == null) {
            throw new MissingPropertiesException(
                "Failed to setup the LdapABStore: " +
                    "Property ab.host missing");
        }

        ldapPortStr = session.getProperty("ab.port");
        if (ldapPortStr == null) {
            throw new MissingPropertiesException(
                "Failed to setup the LdapABStore: " +
                    "Property ab.port missing");
        }
        try {
            ldapPort = Integer.parseInt(ldapPortStr);
        } catch (Exception e) {
            throw new MissingPropertiesException(
                "Failed to setup the LdapABStore: " +
                    "Property ab.port should be an integer");
        }
        authId = session.getProperty("ab.ldap.authId");
        if (authId == null) {
            throw new MissingPropertiesException(
                "Failed to setup the LdapABStore: Property ab.ldap.authId " +
                    "missing");
        }

        authPw = session.getProperty("ab.ldap.authPw");
        if (authPw == null) {
            throw new MissingPropertiesException(
                "Failed to setup the LdapABStore: Property ab.ldap.authPw " +
                    "missing");
        }
        dirSearchBase = session.getProperty("ab.ldap.dirSearchBase");
        if (dirSearchBase == null) {
            throw new MissingPropertiesException(
                "Failed to setup the LdapABStore: " +
                    "Property ab.ldap.dirSearchBase missing");
        }
        pabSearchBase = session.getProperty("ab.ldap.pabSearchBase");
        if (pabSearchBase == null) {
            throw new MissingPropertiesException(
                "Failed to setup the LdapABStore: " +
                    "Property ab.ldap.pabSearchBase missing");
        }
        user = session.getProperty("ab.userName");
        if (user == null) {
            throw new MissingPropertiesException(
                "Failed to setup the LdapABStore: Property ab.userName missing");
        }
        //OPTIONAL: Set the Prefer language to be English by default if none 
        //specified
        pabLang = session.getProperty("ab.ldap.lang");
	if(pabLang == null) {
	    ABDebug.logError("Missing/Incorrect property ab.ldap.lang." +
		" Setting default");
	    pabLang=LdapABConstants.LANG;
	}
        //if not specified, set domain to "" to search for user dn in 
        //subtree level, which assumes that there is only one domain being 
        //used.
	domain = session.getProperty("ab.domain");
	if(domain == null) {
	    ABDebug.logWarning("Missing/Incorrect property ab.domain." +
		" Assuming default domain");
            domain = "";               
	}
        //OPTIONAL: Get the min conn requirements of LDAP Conn Pool
        try {
            min = Integer.parseInt(session.getProperty("ab.ldap.connPoolMin"));
	}catch(Exception e) {
            ABDebug.logError("Missing/Incorrect value ab.ldap.connPoolMin." +
                "Setting default");
	    min= LdapABConstants.CONNPOOL_MIN;
	}
        //OPTIONAL: Get the max conn requirements of LDAP Conn Pool
        try {
            max = Integer.parseInt(session.getProperty("ab.ldap.connPoolMax"));
	}catch(Exception e) {
            ABDebug.logError("Missing/Incorrect value ab.ldap.connPoolMax." +
                "Setting default");
	    max= LdapABConstants.CONNPOOL_MAX;
	}
        //OPTIONAL: Get the conn timeout requirements of LDAP Conn
        try {
            ldapTimeout = 
                Integer.parseInt(session.getProperty("ab.ldap.timeout"));
	}catch(Exception e) {
            ABDebug.logError("Missing/Incorrect value ab.ldap.timeout." +
                "Setting default");
	    ldapTimeout = LdapABConstants.CONN_TIMEOUT;
	}
    }

    /**
     * Method to connect to the store
     * @throws com.sun.addressbook.ABStoreException
     */
    public void connect() throws ABStoreException {
        LDAPConnection ld=null;
        //Create a connection pool  dynamically for the LDAP server
        //specified in the session
        synchronized (connPoolTable) {
            if(connPoolTable.get(ldapServer) ==null) {
                ConnectionPool cp = null;
                try{
                    ld = makeConnection(ldapServer, ldapPort, authId, authPw, 
                        ldapTimeout);
                    cp = new ConnectionPool(min,max,ld);
                    //store it in the connpooltable
                    connPoolTable.put(ldapServer,cp);
                }catch(LDAPException ldapE){
                    ABDebug.logError("Could not create connection pool");
                    throw new ABStoreException(ldapE.getMessage());
                }
            }
        }
    }

    /**
     * Method to close the connection pool
     * @throws com.sun.addressbook.ABStoreException
     */
    public void closePool() throws ABStoreException{
        ConnectionPool cp = (ConnectionPool)connPoolTable.get(ldapServer);
        if(cp == null) return;
        cp.destroy();
        connPoolTable.remove(ldapServer);
    }

    /**
     * Method to disconnect from the store
     * @throws com.sun.addressbook.ABStoreException
     */
    public void disconnect() throws ABStoreException{}

    /**
     * Method to check if the store is connected or not
     * @return boolean
     * @throws com.sun.addressbook.ABStoreException
     */
    public boolean isConnected() throws ABStoreException {
        LDAPConnection ld = LDAPConnect();
        if (ld != null ) {
            LDAPClose(ld);
            return true;
        }
        return false;
    }

    private String getPabSearchBase() throws ABStoreException {
        String[] searchAttrPaburi = {"paburi"};
        String searchFilter = "";
        /*
         *Connect with LDAP
         */
        String newSearchBase = null;    // use new search base to locate address book
        LDAPConnection ld = LDAPConnect();
	if (ld == null) {
            String msg = "LdapABStore.getPabSearchBase():" +
                    "failed to get ldapconnection from pool";
	    ABDebug.logError(msg);
	    throw new ABStoreException(msg);
	}
	/*
	 * Get the uid and the pabURI for this user
	 */
        ABDebug.logMessage("LDAPABStore.getPabSearchBase(): " +
                "domain="+domain);
        //if domain = "", do a subtree search from DirSearchBase in order to
        //obtain the user dn (cuz we dont know LEVEL in the DIT).
        //Currently, this logic assumes that there is only one domain being 
        //used, so that we can search the dn entry within the directory.
        if (domain.equals("")) {
            searchFilter = "uid=" + escapeFilterValue(user);
        } else {
            searchFilter = "(&(uid=" + escapeFilterValue(user) + ")(pabURI=*" +
                escapeFilterValue(domain) + "*))" ;
        }
        ABDebug.logMessage("LDAPABStore.getPabSearchBase(): " +
                "searchFilter="+searchFilter);
        LDAPSearchResults paburiSearchResults = null;
        try{        
                paburiSearchResults = ld.search(dirSearchBase, 
                                            LDAPConnection.SCOPE_SUB, 
                                            searchFilter, 
                                            searchAttrPaburi, false);
        } catch (LDAPException ldapE){
            String msg = "LdapABStore.connect():  Cannot locate " + user + "\'s" +
                         " ldap entry:  " + ldapE;
            ABDebug.logWarning(msg);
            LDAPClose(ld);
            throw new ABStoreException(msg);
        }

        //use new search base to locate address book
        if (paburiSearchResults != null) {
            if ((paburiSearchResults.getCount())==1) {
                ABDebug.logMessage("LdapABStore.connect(): searchResult is one");
                try {
                    LDAPEntry tmp=paburiSearchResults.next();
                    LDAPAttribute tmpAttr=tmp.getAttribute("paburi");
                    Enumeration  stringValues = tmpAttr.getStringValues();
                    String pabUri = (String)stringValues.nextElement();
                    int idx = pabUri.indexOf("/ou=");
                    newSearchBase = pabUri.substring(idx+1);
                    ABDebug.logMessage("LdapABStore.connect():Pab search base = "+newSearchBase);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ABDebug.logError("LdapABStore.getUserAddressBook(): Unable to find paburi for user="+user);
                    newSearchBase = null;
                }
            }
            else {
                    ABDebug.logMessage("LdapABStore.connect(): searchResult is more than one");

                    try {
                             while (paburiSearchResults.hasMoreElements() ) {
                                 LDAPEntry tmp = paburiSearchResults.next();
                                 LDAPAttribute tmpAttr = tmp.getAttribute("paburi");
                                 Enumeration  stringValues = tmpAttr.getStringValues();
                                 String pabUri = (String)stringValues.nextElement();
                                 int idx = pabUri.indexOf("/ou=");
                                 String tmpnewSearchBase=pabUri.substring(idx+1);
                                 if(tmpnewSearchBase.indexOf(domain)== -1) {
                                    ABDebug.logMessage("LdapABStore.connect():tmp Pab search base = "+tmpnewSearchBase);
                                 }
                                 else {
                                    newSearchBase=tmpnewSearchBase;
                                    ABDebug.logMessage("LdapABStore.connect(): Pab search base = "+newSearchBase);
                                    break; 
                                 }
                              }
                    }
                    catch (Exception e) {
                    e.printStackTrace();
                    ABDebug.logError("LdapABStore.getUserAddressBook(): Unable to find paburi for user="+user);
                    newSearchBase = null;
                    }
            }
        }
        LDAPClose(ld);
        return newSearchBase;
    }

    /**
     * Method to get the address books IDs of all the user's address books
     * @return java.lang.String[]
     * @throws com.sun.addressbook.OperationNotSupportedException
     * @throws com.sun.addressbook.ABStoreException
     */
    public String[] getAddressBooks() throws ABStoreException,
                                      OperationNotSupportedException{
        LDAPSearchResults abIdSearchResults = null;
        LDAPConnection ld = LDAPConnect();
        String searchFilter = null;
        ArrayList abIDs = new ArrayList();
        String newSearchBase = null;    // use new search base to locate address book
        try {
            newSearchBase = getPabSearchBase();
        } catch (ABStoreException e) {
            LDAPClose(ld);
            throw e;
        }
        if (newSearchBase != null) {
            /* Search filter to get specific AddressBook attributes. */
            fullPabSearchBase = newSearchBase;
            ABDebug.logMessage("LdapABStore.getDefaultAbID(): Setting fullPabSearchBase to "+fullPabSearchBase);

            searchFilter = "objectclass="+LdapABConstants.OBJECTCLASS_AB;
            String[] searchAttr = {"un"};
            /*
             * Do a search and return the result
             */

            // The try/catch is to get rid of the LDAPException thrown if address book is not found
            try{
                abIdSearchResults = ld.search(fullPabSearchBase,
                                                LDAPConnection.SCOPE_SUB,
                                                searchFilter, searchAttr,false);
            }catch (LDAPException ldapE){
                ABDebug.logError("LdapABStore.getDefaultAbID(): Unable to get address book for "+user);
                abIdSearchResults = null;
            }


            /*
             * fetch the abID from the search results
             */
            if (abIdSearchResults != null) {
                try {
                        while ( abIdSearchResults.hasMoreElements() ) {
                            LDAPEntry tmp = abIdSearchResults.next();
                            LDAPAttribute tmpAttr = tmp.getAttribute("un");
                            Enumeration  stringValues = tmpAttr.getStringValues();
                            abIDs.add((String)stringValues.nextElement());
                        }
                }
                catch (Exception e) {
                    String msg = "LdapABStore.getDefaultAbID(): ERROR: Cannot find user address book " +
                    "at the location specified in paburi." + e;
                    ABDebug.logError(msg);
                    LDAPClose(ld);
                    throw new ABStoreException(msg);
                }
            }
        }
        else{
           String newAbID = null;
           try {
               newAbID=createAB();         // create new address book and return its abid
           } catch (ABStoreException e) {
               LDAPClose(ld);
               throw e;
           }
           if (newAbID != null)
               abIDs.add(newAbID);
        }
        LDAPClose(ld);
        return (String [])abIDs.toArray(new String[abIDs.size()]); 
    }

    /**
     * Method to return the address book ID of the user's default address book.
     * @return java.lang.String
     * @throws com.sun.addressbook.ABStoreException
     */
    protected String getDefaultAbID() throws ABStoreException {
        try {
            return getAddressBooks()[0];
        } catch (Exception e) {
            throw new ABStoreException(e.getMessage());
        }
    }

    /**
     * Method to open an address book with the provided address book Id.
     * @param abID java.lang.String
     * @return com.sun.addressbook.AddressBook
     * @throws com.sun.addressbook.ABStoreException
     */
    public AddressBook openAddressBook(String abID)
                                            throws ABStoreException {
        ABDebug.logMessage("LdapABStore.openAddressBook() abID="+abID);
	return new LdapAddressBook(this, abID);
    }

    /**
     * Method to close a provided opened address book object
     * @param ab com.sun.addressbook.AddressBook
     * @throws com.sun.addressbook.ABStoreException
     */
    public void closeAddressBook(AddressBook ab) throws ABStoreException {
        ab = null;
    }

    /**
     * Method to create an address book in the store.
     * @return java.lang.String
     * @throws com.sun.addressbook.ABStoreException
     */
    public String createAB() throws ABStoreException {
        LDAPAttributeSet      attrs;
      LDAPEntry             pabEntry;
        String abID = null;
        String dn = null;
        /*
         *Connect with LDAP
         */
        LDAPConnection ld = LDAPConnect();
        LDAPSearchResults userDNSearchResults=null;
        String userDN = null;
        String searchBaseFromUserDN = null;
        String[] searchAttrDN = {"dn"};
        String searchFilter = "uid=" + escapeFilterValue(user);
        /*
         * Get the dn for the user.
         * The returned DN is a string with some comma values in it. Search base used later to create address book.
         */
        try{        
                userDNSearchResults = ld.search(dirSearchBase, LDAPConnection.SCOPE_SUB, searchFilter, searchAttrDN, false);
        } catch (LDAPException ldapE){
            String msg = "LdapABStore.createAB():  Cannot locate " + user + "\'s" + " ldap entry in searchbase:  "+dirSearchBase ;
            ABDebug.logWarning(msg);
            LDAPClose(ld);
            throw new ABStoreException("LdapABStore.createAB: Creation of address book failed: User doesnt exist in the directory");
        }
        int idx1;

        ABDebug.logMessage("user dn search results size = "+ userDNSearchResults.getCount());

        if (userDNSearchResults != null) {

                try { 
                    LDAPEntry tmp=userDNSearchResults.next();
                    ABDebug.logMessage("ldap entry = "+tmp );
                    userDN = tmp.getDN();
                    idx1=userDN.indexOf("ou=");
                    searchBaseFromUserDN = userDN.substring(idx1);

                }
                catch (Exception e) {
                    e.printStackTrace();
                    String msg = "Cannot locate user = " + user + " in directory";
                    ABDebug.logError(msg);
                    LDAPClose(ld);
                    throw new ABStoreException(msg);
                }
        }
        
        if(searchBaseFromUserDN == null) {
             LDAPClose(ld);
             throw new ABStoreException("Error in user's "+ user + " entry in directory = ");
        }
        String searchBase=searchBaseFromUserDN + ", " + pabSearchBase;
        fullPabSearchBase="ou="+user+","+searchBase;
        ABDebug.logMessage("search base = "+fullPabSearchBase);
        if (ld == null ) {
            String msg = "LdapABStore.connect:failed to get ldap connection from pool";
            ABDebug.logError(msg);
            return null;
        }

        /*
         *Construct a new entry to add
         */
        /* Add the ou level */
    try {
       String[] objClass={"top","organizationalunit"};
            attrs = new LDAPAttributeSet();

      attrs.add(new LDAPAttribute(LdapABConstants.ATTR_objectclass,objClass));
            attrs.add(new LDAPAttribute("ou", user));
            dn=fullPabSearchBase;

            /*
             * Create the entry and add the PAB attributes.
             */
    pabEntry = new LDAPEntry( dn, attrs );

            /*
             * Add the entries to the LDAP server.
             */
            ld.add ( pabEntry );
    }
    catch(Exception e) {
            ABDebug.logWarning("LdapABStore.createAB(): Address book creation failed while creating dn = "+dn+": "+e);
    }

    /* Add the PAB level data */
    try {

            String[] objClass={"top","pab"};
          abID = "AddressBook" + pabTimeStamp();
            attrs = new LDAPAttributeSet();
      attrs.add(new LDAPAttribute(LdapABConstants.ATTR_objectclass,objClass));
      attrs.add(new LDAPAttribute(LdapABConstants.ATTR_cn,"Address Book"));
      attrs.add(new LDAPAttribute("un", abID));

        dn = ("un=" + abID + "," + 
              fullPabSearchBase);

            /*
             * Create the entry and add the PAB attributes.
             */
            pabEntry = new LDAPEntry( dn, attrs );
            /*
             * Add the entries to the LDAP server.
             */
            ld.add ( pabEntry );
    } catch(Exception e) {
            ABDebug.logWarning("LdapABStore.createAB():Address book creation failed while creating entry "+ dn +": "+e);
            abID=null;
    }

    /* Now need to get the current user and update the PabUri field to point to the new pab, if it was added */
    if (abID != null)
    try {

            dn = ("uid=" + user + ", " + searchBaseFromUserDN);
      String newpabUri = "ldap://"+ldapServer+":"+ldapPortStr + "/" + fullPabSearchBase;
      LDAPModificationSet mods = new LDAPModificationSet();
      mods.add( LDAPModification.REPLACE,new LDAPAttribute("paburi",newpabUri));
            ld.modify( dn, mods );
    } catch(Exception e) {
            ABDebug.logWarning("LdapABStore.createAB():Address book creation failed while adding paburi field to user "+user);
      abID=null;
      }

	LDAPClose(ld);
	return abID;
    }

    /*
     * Rebinding context is registered to provide access control
     */
    private LDAPRebind getRebind( String authId, String authPw ) {
      return new LDAPRebind() {
     private String authDN = "";
     private String authPwd = "";
    
         {
        authDN = authId;
        authPwd = authPw;
     }

         public LDAPRebindAuth getRebindAuthentication( String host, int port ) {
        return new LDAPRebindAuth( authDN, authPwd );
     }
      };
    }

    private LDAPConnection makeConnection(String host, int port,
                                          String authId, String authPw,
                                          int timeout)
                    throws LDAPException {
        LDAPConnection ld = new LDAPConnection();
        try {
            ld.setOption(LDAPConnection.TIMELIMIT, new Integer(timeout));
            ld.connect(host, port, authId, authPw );
            LDAPRebind rebind = getRebind(authId, authPw);
            ld.setOption(LDAPConnection.REFERRALS, new Boolean(true));
            ld.setOption(LDAPConnection.REFERRALS_REBIND_PROC, rebind);
            ABDebug.logMessage("LdapABStore.makeConnection():SET ldap referrals to TRUE ");
        } 
        catch(Exception e) {
            String msg = "LdapABStore.makeConnection(): Error while creating connection: Invalid ldap host/port or admin credentials";
            ABDebug.logError(msg);
            throw new LDAPException(msg);			
        }
        return ld;
    }


    /*-----------------------------------------------------------------------
     * Method to get a connection from the connection pool.
     *----------------------------------------------------------------------*/
    LDAPConnection LDAPConnect() {
        /*
         * Get the ConnectionPool previously dynamically created using the
         * specified LDAP server/port for this session
         */
        ConnectionPool cp = (ConnectionPool)connPoolTable.get(ldapServer);
        if(cp == null) return null;
        /*
         * Get connection
         */
        return cp.getConnection();
    }
    /*-----------------------------------------------------------------------
     * Method to return a connection after an operation is performed.
     *----------------------------------------------------------------------*/
    void  LDAPClose(LDAPConnection ld) {

        /*
         * Get the ConnectionPool previously dynamically created using the 
         * specified LDAP server/port for this session
         */
        ConnectionPool cp = (ConnectionPool)connPoolTable.get(ldapServer);
        if(cp != null) {
            /*
              * Return connection back to the connection pool
              */
             cp.close(ld);
        }
    }

   /*
    * Escapes a value for use as an exact match in an LDAP search filter
    */
    private static String escapeFilterValue(String value) {
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\u0000': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

   /*
    * Create a new timestamp
    */
    private static synchronized String pabTimeStamp(){
        long  current = 
            System.currentTimeMillis()/1000 - 915170400;   
        //seconds since a fixed reference point, kept strictly increasing
        if (current > lastPabTimeStamp) {
            lastPabTimeStamp = current;
        } else {
            lastPabTimeStamp += 1;
        }
        return Long.toString(lastPabTimeStamp);
    }
}
