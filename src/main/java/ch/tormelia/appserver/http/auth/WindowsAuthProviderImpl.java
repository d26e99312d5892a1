/*
 * Wraps a Waffle Windows auth provider and translates between the SSO session ids the caller uses
 * and the connection ids under which the wrapped provider tracks each handshake.
 * acceptSecurityToken reuses the connection id stored for a session, or makes a new "sso-N" id. A
 * context that needs another round trip is parked in pending until addContinueContext moves its id
 * under the session id, so the next token for that session continues the same handshake.
 * resetSecurityToken drops a stored handshake, and the logon and lookup calls pass straight
 * through.
 */
package ch.tormelia.appserver.http.auth;

import java.util.Hashtable;

import waffle.windows.auth.IWindowsAccount;
import waffle.windows.auth.IWindowsAuthProvider;
import waffle.windows.auth.IWindowsComputer;
import waffle.windows.auth.IWindowsDomain;
import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.IWindowsSecurityContext;

/**
 * Windows logon that keeps each Negotiate handshake under the SSO session id
 * that NegotiateProvider hands to addContinueContext.
 */
public class WindowsAuthProviderImpl implements IWindowsAuthProvider {

    /**
     * the provider that does the Windows logon
     */
    private final IWindowsAuthProvider provider;

    /**
     * SSO session id -> connection id of the provider
     */
    private final Hashtable sessions = new Hashtable();

    /**
     * continuing context -> connection id of the provider, until it gets a
     * session id
     */
    private final Hashtable pending = new Hashtable();

    /**
     * Only changed under the object lock, so each new id is unique in the process: "sso-0", then
     * "sso-1", and so on.
     */
    private int connectionCount = 0;

    public WindowsAuthProviderImpl() {
        this(new waffle.windows.auth.impl.WindowsAuthProviderImpl());
    }

    public WindowsAuthProviderImpl(IWindowsAuthProvider provider) {
        this.provider = provider;
    }

    /**
     * keeps the handshake of context under sessionId
     */
    public synchronized void addContinueContext(IWindowsSecurityContext context, String sessionId) {
        // A context that is not pending, such as one already finished, leaves sessions unchanged.
        Object connectionId = pending.remove(context);
        if (connectionId != null) {
            sessions.put(sessionId, connectionId);
        }
    }

    public IWindowsSecurityContext acceptSecurityToken(String sessionId, byte[] token, String securityPackage) {
        String connectionId;
        synchronized (this) {
            // The mapping is removed as it is used, so each stored session id continues one
            // handshake step; the next step is mapped again only through addContinueContext.
            connectionId = sessionId == null ? null : (String) sessions.remove(sessionId);
            if (connectionId == null) {
                connectionId = "sso-" + (connectionCount++);
            }
        }
        // Called outside the lock, so a slow handshake step does not hold up other sessions.
        IWindowsSecurityContext context = provider.acceptSecurityToken(connectionId, token, securityPackage);
        // Only a continuing context is parked; a finished or failed one keeps no entry, and its
        // connection id is not used again.
        if (context.isContinue()) {
            pending.put(context, connectionId);
        }
        return context;
    }

    public void resetSecurityToken(String sessionId) {
        // A null or unknown session id does nothing; otherwise the wrapped provider forgets the
        // handshake under its connection id.
        Object connectionId = sessionId == null ? null : sessions.remove(sessionId);
        if (connectionId != null) {
            provider.resetSecurityToken((String) connectionId);
        }
    }

    public IWindowsIdentity logonUser(String username, String password) {
        return provider.logonUser(username, password);
    }

    public IWindowsIdentity logonDomainUser(String username, String domain, String password) {
        return provider.logonDomainUser(username, domain, password);
    }

    public IWindowsIdentity logonDomainUserEx(String username, String domain, String password, int logonType, int logonProvider) {
        return provider.logonDomainUserEx(username, domain, password, logonType, logonProvider);
    }

    public IWindowsAccount lookupAccount(String username) {
        return provider.lookupAccount(username);
    }

    public IWindowsComputer getCurrentComputer() {
        return provider.getCurrentComputer();
    }

    public IWindowsDomain[] getDomains() {
        return provider.getDomains();
    }
}
