/*
 * Keeps a caller-supplied Properties object and creates ABStore implementations by class name.
 * Each new store receives this session through its init method.
 */
package com.sun.addressbook;

import java.util.Properties;

public final class ABSession {
    private Properties props = null;
    private ABStore store = null;

    private ABSession(Properties props) {
        this.props = props;
    }

    /**
     * Checks only ab.host. Properties.get reads only the table's own entries and ignores defaults,
     * so a host supplied only as a default still fails here.
     */
    public static ABSession getInstance(Properties props)
        throws MissingPropertiesException {
        String host = (String) props.get("ab.host");
        if (host == null) {
            throw new MissingPropertiesException("Missing ab.host Property");
        } else {
            return new ABSession(props);
        }
    }

    public ABStore getABStore(String service)
        throws MissingPropertiesException, ABStoreException {
        ABStore store = null;
        try {
            // The named class needs a public no-argument constructor and must extend ABStore. A
            // MissingPropertiesException from init is rethrown with the same message. Any other
            // failure is printed and rethrown as an ABStoreException carrying only the message.
            store = (ABStore) Class.forName(service).newInstance();
            store.init(this);
            return store;
        } catch (MissingPropertiesException e) {
            throw new MissingPropertiesException(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            throw new ABStoreException(e.getMessage());
        }
    }

    /**
     * Writes into the same Properties object the caller passed to getInstance, since only the
     * reference was stored.
     */
    public void setProperty(String id, String value) {
        this.props.put(id, value);
    }

    public String getProperty(String id) {
        return (String) this.props.get(id);
    }

    public void removeProperty(String id) {
        this.props.remove(id);
    }

    public Properties getProperties() {
        return this.props;
    }
}
