package com.sun.addressbook.ldap;

/**
 * Field names matter: LdapABSearchTerm finds attributes by reflection on "ATTR_" plus the term
 * name, so renaming one changes accepted term names; unknown names give a null term.
 */
public class LdapABConstants {

    // Attribute name constants

    // Personal attribute constants
    public static final String ATTR_ln = "sn";
    public static final String ATTR_cn = "cn";
    public static final String ATTR_fn = "givenname";
    public static final String ATTR_description = "description";
    
    // Home contact attribute constants
    public static final String ATTR_homeStreet = "street";
    public static final String ATTR_homeCity = "l";
    public static final String ATTR_homeState = "st";
    public static final String ATTR_homeZip = "postalcode";
    public static final String ATTR_homeCountry = "co";
    
    // Phone attribute constants
    public static final String ATTR_bp = "telephonenumber";
    public static final String ATTR_fp = "facsimiletelephonenumber";
    public static final String ATTR_hp = "homephone";
    public static final String ATTR_mp = "mobile";
    public static final String ATTR_pp = "pager";
    
    // Misc. personal attribute constant
    public static final String ATTR_dob = "dateofbirth";
    public static final String ATTR_uri = "labeleduri";
    public static final String ATTR_memberofpab = "memberofpab";
    public static final String ATTR_memberofpabgroup = "memberofpabgroup";

    // E-Mail attribute constants
    public static final String ATTR_em = "mail";

    // Objectclass attribute constants
    public static final String ATTR_objectclass = "objectclass";

    // Objectclass value constants
    public static final String OBJECTCLASS_ENTRY = "pabperson";
    public static final String OBJECTCLASS_GROUP = "pabgroup";
    /**
     * Must stay equal to the "pab" object class createAB writes, because address books are found
     * by this value.
     */
    public static final String OBJECTCLASS_AB = "pab";

    //Connection pool constants
    public final static int CONNPOOL_MIN = 5; // min conn of conn poll
    /**
     * Defaults used when the matching ab.ldap property is missing or not an integer.
     */
    public final static int CONNPOOL_MAX = 20; // max conn of conn pool
    public final static int CONN_TIMEOUT = 10000; //Connection timeout

    //Language preference constants
    public final static String LANG = "en";
}
