/*
 * Looks up one Windows account in an LDAP directory and keeps selected attributes as strings.
 * getInstance strips the domain from DOMAIN\name and searches the subtree under the base DN of the
 * LDAP URL for a matching sAMAccountName. It then copies the first value of each requested
 * attribute from the first match. Without a URL, with no match, or on any directory error, the
 * result holds an empty map, so callers never get null.
 */
package ch.tormelia.appserver.http.auth;

import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.StringUtil;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * the directory entry of a Windows account
 */
public class ActiveDirectoryUserInfo {

    /**
     * Holds only those attributes that are present on the entry with a non-null first value.
     */
    private final Map<String, String> infoMap = new Hashtable<String, String>();

    /**
     * searches ldapUrl (its base DN from the URL) for the account of fqn
     *
     * @param fqn     the account, DOMAIN\name
     * @param fields  the comma separated attributes to return
     * @param ldapUrl the directory, e.g. ldap://host:389/dc=example,dc=com
     */
    public static ActiveDirectoryUserInfo getInstance(String fqn, String fields, String ldapUrl) {
        ActiveDirectoryUserInfo info = new ActiveDirectoryUserInfo();
        if (ldapUrl == null || ldapUrl.isEmpty()) {
            return info;
        }
        // Takes everything after the last backslash; a name without a backslash is used whole,
        // since lastIndexOf gives -1 and substring then starts at 0, so "CORP\jdoe" and "jdoe"
        // both give "jdoe".
        String account = fqn.substring(fqn.lastIndexOf('\\') + 1);
        Vector fieldv = StringUtil.toVector(fields);
        // These names both limit what the directory returns and set the order of the copy loop
        // below.
        String[] attributes = (String[]) fieldv.toArray(new String[fieldv.size()]);
        Hashtable env = new Hashtable();
        // Uses the JDK's LDAP provider; no principal or credentials are put into env.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapUrl);
        try {
            DirContext ctx = new InitialDirContext(env);
            try {
                SearchControls controls = new SearchControls();
                controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                controls.setReturningAttributes(attributes);
                NamingEnumeration<SearchResult> results =
                    ctx.search("", "(sAMAccountName={0})", new Object[] {account}, controls);
                // Only the first hit is used; any further hits are ignored.
                if (results.hasMore()) {
                    Attributes attrs = results.next().getAttributes();
                    for (int i = 0; i < attributes.length; i++) {
                        Attribute attr = attrs.get(attributes[i]);
                        // attr.get() returns the first value only, so a multi-valued attribute
                        // keeps just one entry.
                        if (attr != null && attr.get() != null) {
                            info.infoMap.put(attributes[i], attr.get().toString());
                        }
                    }
                }
            } finally {
                // Closed in finally so the connection is released even when the search throws.
                ctx.close();
            }
        } catch (Exception e) {
            Log.error("LDAP search for " + account + " at " + ldapUrl + " failed: " + e.toString());
        }
        return info;
    }

    /**
     * @return attribute to first value
     */
    public Map<String, String> getInfoMap() {
        return infoMap;
    }
}
