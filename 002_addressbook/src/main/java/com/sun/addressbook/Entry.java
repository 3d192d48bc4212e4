/*
 * An Element of type ENTRY that holds one contact's names, phone fields, email, two alternative
 * sets of home and business address fields, and membership fields. The 10-, 11- and 29-argument
 * constructors all delegate to the 27-argument one. Each constructor has its own parameter order,
 * so a caller must follow the overload it uses rather than the field order. Street, city, state
 * and zip come from the 27-argument constructor. Address lines, region and province come from the
 * 29-argument one, and country comes from both.
 */
package com.sun.addressbook;

public class Entry extends Element {
    protected String ln = null;
    protected String fn = null;
    /**
     * Set only by the 29-argument constructor or their setters; every other constructor leaves
     * honorifics and title null.
     */
    protected String honorifics = null;
    protected String title = null;
    /**
     * Street-style home fields; the 29-argument constructor passes null for street, city, state
     * and zip and keeps only the country.
     */
    protected String homeStreet = null;
    protected String homeCity = null;
    protected String homeState = null;
    protected String homeZip = null;
    /**
     * Line-style home fields, filled only by the 29-argument constructor or their setters.
     */
    protected String homeAddress1 = null;
    protected String homeAddress2 = null;
    protected String homeRegion = null;
    protected String homeProvince = null;
    protected String homeCountry = null;
    /**
     * The business fields split into street-style and line-style exactly as the home fields above
     * do.
     */
    protected String businessStreet = null;
    protected String businessCity = null;
    protected String businessState = null;
    protected String businessZip = null;
    protected String businessAddress1 = null;
    protected String businessAddress2 = null;
    protected String businessRegion = null;
    protected String businessProvince = null;
    protected String businessCountry = null;
    protected String bp = null;
    protected String fp = null;
    protected String hp = null;
    protected String mp = null;
    protected String pp = null;
    /**
     * The 10- and 11-argument constructors leave dob, uri, memberofpab and smsId null; only the
     * two widest constructors or the setters fill them.
     */
    protected String dob = null;
    protected String uri = null;
    protected String memberofpab = null;
    protected String memberofpabgroup = null;
    protected String em = null;
    protected String smsId = null;

    /**
     * Every field starts null; only the type code is set.
     */
    public Entry() {
        this.elementType = ENTRY;
    }

    /**
     * The order here is un, fn, ln, em, bp, fp, hp, mp, pp, entryid. In the 27-argument order, fp
     * and pp come after the address fields instead. The call below maps each value by name. cn,
     * description, every address field, dob, uri, the membership fields and smsId stay null.
     */
    public Entry(String un, String fn, String ln, String em,
                 String bp, String fp, String hp,
                 String mp, String pp,
                 String entryid) {
        this(un, fn, ln, null, em, null, bp, hp, mp, null, null, null, null, null, null, null, null, null, null,
             fp, pp, null, null, null, null, null, entryid);
    }

    /**
     * Matches the ten-argument form, with memberofpabgroup added just before entryid; that is the
     * only extra field it fills.
     */
    public Entry(String un, String fn, String ln, String em,
                 String bp, String fp, String hp, String mp,
                 String pp, String memberofpabgroup, String entryid) {
        this(un, fn, ln, null, em, null, bp, hp, mp, null, null, null, null, null, null, null, null, null, null,
             fp, pp, null, null, null, memberofpabgroup, null, entryid);
    }

    /**
     * The 27-argument form, which every other argument-taking constructor calls. It sets every
     * field except honorifics, title and the line-style home and business fields, which stay null.
     * Its order is un, fn, ln, cn, em, description, bp, hp, mp, then five home and five business
     * street-style fields, then fp, pp, dob, uri, memberofpab, memberofpabgroup, smsId and
     * entryid.
     */
    public Entry(String un, String fn, String ln, String cn, String em, String description,
                 String bp, String hp, String mp, String homeStreet, String homeCity,
                 String homeState, String homeZip, String homeCountry, String businessStreet,
                 String businessCity, String businessState, String businessZip,
                 String businessCountry,
                 String fp, String pp, String dob, String uri,
                 String memberofpab, String memberofpabgroup,
                 String smsId, String entryid) {
        this.un = un;
        this.fn = fn;
        this.ln = ln;
        this.em = em;
        this.bp = bp;
        this.fp = fp;
        this.hp = hp;
        this.mp = mp;
        this.pp = pp;
        this.memberofpabgroup = memberofpabgroup;
        this.entryid = entryid;
        this.cn = cn;
        this.description = description;
        this.homeStreet = homeStreet;
        this.homeCity = homeCity;
        this.homeState = homeState;
        this.homeZip = homeZip;
        this.homeCountry = homeCountry;
        this.businessStreet = businessStreet;
        this.businessCity = businessCity;
        this.businessState = businessState;
        this.businessZip = businessZip;
        this.businessCountry = businessCountry;
        this.dob = dob;
        this.uri = uri;
        this.memberofpab = memberofpab;
        this.smsId = smsId;
        this.elementType = ENTRY;
    }

    /**
     * Calls the 27-argument form with null for the street, city, state and zip of both addresses,
     * then sets honorifics, title and the line-style fields itself. For example, a caller who
     * passes homeAddress1 afterwards gets null from getHomeStreet. Country, phones, dob and the
     * other fields pass through unchanged.
     */
    public Entry(String un, String fn, String ln, String cn, String honorifics, String title,
                 String em, String description,
                 String bp, String hp, String mp, String homeAddress1, String homeAddress2,
                 String homeRegion, String homeProvince, String homeCountry,
                 String businessAddress1,
                 String businessAddress2, String businessRegion, String businessProvince,
                 String businessCountry,
                 String fp, String pp, String dob, String uri,
                 String memberofpab, String memberofpabgroup,
                 String smsId, String entryid) {
        // Four nulls precede homeCountry and four precede businessCountry. Moving any one of them
        // would shift a country value into a street-style slot.
        this(un, fn, ln, cn, em, description, bp, hp, mp, null, null, null, null, homeCountry, null, null, null,
             null, businessCountry, fp, pp, dob, uri, memberofpab, memberofpabgroup, smsId, entryid);
        this.honorifics = honorifics;
        this.title = title;
        this.homeAddress1 = homeAddress1;
        this.homeAddress2 = homeAddress2;
        this.homeRegion = homeRegion;
        this.homeProvince = homeProvince;
        this.businessAddress1 = businessAddress1;
        this.businessAddress2 = businessAddress2;
        this.businessRegion = businessRegion;
        this.businessProvince = businessProvince;
        this.elementType = ENTRY;
    }

    public String getDob() {
        return this.dob;
    }

    public String getEm() {
        return this.em;
    }

    public String getFp() {
        return this.fp;
    }

    public String getFn() {
        return this.fn;
    }

    public String getHp() {
        return this.hp;
    }

    public String getLn() {
        return this.ln;
    }

    public String getHonorifics() {
        return this.honorifics;
    }

    public String getTitle() {
        return this.title;
    }

    public String getMemberofpab() {
        return this.memberofpab;
    }

    /**
     * Filled by the 11-, 27- and 29-argument constructors; the 10-argument one leaves it null.
     */
    public String getMemberofpabgroup() {
        return this.memberofpabgroup;
    }

    public String getMp() {
        return this.mp;
    }

    public String getPp() {
        return this.pp;
    }

    public String getBp() {
        return this.bp;
    }

    public String getSmsId() {
        return this.smsId;
    }

    /**
     * Returns null after the 29-argument constructor, which never fills the street-style fields.
     */
    public String getHomeStreet() {
        return this.homeStreet;
    }

    public String getHomeCity() {
        return this.homeCity;
    }

    public String getHomeState() {
        return this.homeState;
    }

    public String getHomeZip() {
        return this.homeZip;
    }

    public String getHomeCountry() {
        return this.homeCountry;
    }

    /**
     * Returns null after the 10-, 11- and 27-argument constructors; only the 29-argument one or
     * setHomeAddress1 fills it.
     */
    public String getHomeAddress1() {
        return this.homeAddress1;
    }

    public String getHomeAddress2() {
        return this.homeAddress2;
    }

    public String getHomeRegion() {
        return this.homeRegion;
    }

    public String getHomeProvince() {
        return this.homeProvince;
    }

    public String getBusinessStreet() {
        return this.businessStreet;
    }

    public String getBusinessCity() {
        return this.businessCity;
    }

    public String getBusinessState() {
        return this.businessState;
    }

    public String getBusinessZip() {
        return this.businessZip;
    }

    public String getBusinessCountry() {
        return this.businessCountry;
    }

    public String getBusinessAddress1() {
        return this.businessAddress1;
    }

    public String getBusinessAddress2() {
        return this.businessAddress2;
    }

    public String getBusinessRegion() {
        return this.businessRegion;
    }

    public String getBusinessProvince() {
        return this.businessProvince;
    }

    public String getUri() {
        return this.uri;
    }

    /**
     * Each setter stores the value as given, including null, with no checks.
     */
    public void setDob(String value) {
        this.dob = value;
    }

    public void setEm(String value) {
        this.em = value;
    }

    public void setFp(String value) {
        this.fp = value;
    }

    public void setFn(String value) {
        this.fn = value;
    }

    public void setHp(String value) {
        this.hp = value;
    }

    public void setLn(String value) {
        this.ln = value;
    }

    public void setHonorifics(String value) {
        this.honorifics = value;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public void setMemberofpab(String value) {
        this.memberofpab = value;
    }

    public void setMemberofpabgroup(String value) {
        this.memberofpabgroup = value;
    }

    public void setMp(String value) {
        this.mp = value;
    }

    public void setPp(String value) {
        this.pp = value;
    }

    public void setBp(String value) {
        this.bp = value;
    }

    public void setSmsId(String value) {
        this.smsId = value;
    }

    /**
     * Setting a street-style field leaves the line-style fields untouched, so both styles can hold
     * values at once.
     */
    public void setHomeStreet(String value) {
        this.homeStreet = value;
    }

    public void setHomeCity(String value) {
        this.homeCity = value;
    }

    public void setHomeState(String value) {
        this.homeState = value;
    }

    public void setHomeZip(String value) {
        this.homeZip = value;
    }

    public void setHomeCountry(String value) {
        this.homeCountry = value;
    }

    public void setHomeAddress1(String value) {
        this.homeAddress1 = value;
    }

    public void setHomeAddress2(String value) {
        this.homeAddress2 = value;
    }

    public void setHomeRegion(String value) {
        this.homeRegion = value;
    }

    public void setHomeProvince(String value) {
        this.homeProvince = value;
    }

    public void setBusinessStreet(String value) {
        this.businessStreet = value;
    }

    public void setBusinessCity(String value) {
        this.businessCity = value;
    }

    public void setBusinessState(String value) {
        this.businessState = value;
    }

    public void setBusinessZip(String value) {
        this.businessZip = value;
    }

    public void setBusinessCountry(String value) {
        this.businessCountry = value;
    }

    public void setBusinessAddress1(String value) {
        this.businessAddress1 = value;
    }

    public void setBusinessAddress2(String value) {
        this.businessAddress2 = value;
    }

    public void setBusinessRegion(String value) {
        this.businessRegion = value;
    }

    public void setBusinessProvince(String value) {
        this.businessProvince = value;
    }

    public void setUri(String value) {
        this.uri = value;
    }
}
