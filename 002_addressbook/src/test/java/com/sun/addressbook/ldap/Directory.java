package com.sun.addressbook.ldap;

import java.util.Properties;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

/**
 * One in-memory directory without a schema, loaded from the shipped LDIF, shared by all tests:
 * the store keeps one connection pool per host for the life of the VM.
 */
class Directory {
    static InMemoryDirectoryServer server;
    /** The server answers this many of the next searches with "busy". */
    static volatile int busySearches;

    static synchronized Properties properties(String user) throws Exception {
        if (server == null) {
            InMemoryDirectoryServerConfig config =
                new InMemoryDirectoryServerConfig("o=example.com", "o=pab");
            config.setSchema(null);
            config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
            config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
                public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
                    if (busySearches > 0) {
                        busySearches--;
                        throw new LDAPException(ResultCode.BUSY);
                    }
                }
            });
            server = new InMemoryDirectoryServer(config);
            server.importFromLDIF(true, Directory.class.getResource("/addressbook.ldif").getPath());
            server.startListening();
        }
        Properties props = new Properties();
        props.put("ab.host", "localhost");
        props.put("ab.port", "" + server.getListenPort());
        props.put("ab.ldap.authId", "cn=Directory Manager");
        props.put("ab.ldap.authPw", "secret");
        props.put("ab.ldap.dirSearchBase", "o=example.com");
        props.put("ab.ldap.pabSearchBase", "o=pab");
        props.put("ab.userName", user);
        // as many connections as one call takes at once, so that a call that keeps one is seen
        props.put("ab.ldap.connPoolMin", "1");
        props.put("ab.ldap.connPoolMax", "2");
        return props;
    }
}
