/*
 * Stand-in for the Windows logon (the SSPI provider that only runs on
 * Windows). A two-step handshake on its own tokens: the client sends
 * "HELLO DOMAIN\\user[,DOMAIN\\group,...]", gets "CHALLENGE <n>" to continue,
 * and answers "RESPONSE <n>" on the same connection; the identity is the one
 * named in the first token. An account named Guest is a guest.
 */
package ch.tormelia.logon;

import com.sun.jna.platform.win32.Sspi;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Hashtable;

import waffle.windows.auth.IWindowsAccount;
import waffle.windows.auth.IWindowsAuthProvider;
import waffle.windows.auth.IWindowsComputer;
import waffle.windows.auth.IWindowsDomain;
import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.IWindowsImpersonationContext;
import waffle.windows.auth.IWindowsSecurityContext;

public class LogonStandIn implements IWindowsAuthProvider {

    /**
     * connection id -> [names of the first token, challenge]
     */
    private final Hashtable handshakes = new Hashtable();

    /**
     * an account, and the identity of a logged on user with its groups
     */
    static class Account implements IWindowsIdentity, IWindowsAccount {
        private final String[] names;

        Account(String[] names) {
            this.names = names;
        }

        public String getFqn() {
            return names[0];
        }

        public String getName() {
            return names[0].substring(names[0].indexOf('\\') + 1);
        }

        public String getDomain() {
            return names[0].indexOf('\\') < 0 ? "" : names[0].substring(0, names[0].indexOf('\\'));
        }

        public String getSidString() {
            return "S-1-5-21-" + Math.abs(names[0].hashCode());
        }

        /**
         * Gives the UTF-8 bytes of a made-up SID string, unlike Waffle, where the SID is the
         * binary SID that Windows returns.
         */
        public byte[] getSid() {
            return getSidString().getBytes(StandardCharsets.UTF_8);
        }

        public IWindowsAccount[] getGroups() {
            IWindowsAccount[] groups = new IWindowsAccount[names.length - 1];
            for (int i = 1; i < names.length; i++) {
                groups[i - 1] = new Account(new String[] {names[i]});
            }
            return groups;
        }

        public boolean isGuest() {
            return getName().equalsIgnoreCase("Guest");
        }

        /**
         * Returns null in this stub, unlike Waffle's identity, which impersonates the user and
         * returns a context that reverts it.
         */
        public IWindowsImpersonationContext impersonate() {
            return null;
        }

        public void dispose() {
        }
    }

    /**
     * the state of a handshake after one token
     */
    static class Context implements IWindowsSecurityContext {
        private final String securityPackage;
        private final byte[] token;
        private final Account identity;

        Context(String securityPackage, byte[] token, Account identity) {
            this.securityPackage = securityPackage;
            this.token = token;
            this.identity = identity;
        }

        public String getSecurityPackage() {
            return securityPackage;
        }

        public String getPrincipalName() {
            return identity == null ? null : identity.getFqn();
        }

        public byte[] getToken() {
            return token;
        }

        public boolean isContinue() {
            return identity == null;
        }

        public IWindowsIdentity getIdentity() {
            return identity;
        }

        /**
         * Null in this stub, unlike Waffle, whose context returns the SSPI handle of the
         * handshake.
         */
        public Sspi.CtxtHandle getHandle() {
            return null;
        }

        public void initialize(Sspi.CtxtHandle continueCtx, Sspi.SecBufferDesc continueToken, String targetName) {
        }

        public IWindowsImpersonationContext impersonate() {
            return null;
        }

        public void dispose() {
        }
    }

    public IWindowsSecurityContext acceptSecurityToken(String connectionId, byte[] token, String securityPackage) {
        String text = new String(token, StandardCharsets.UTF_8);
        if (text.startsWith("HELLO ")) {
            String challenge = String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE));
            handshakes.put(connectionId, new String[] {text.substring(6), challenge});
            return new Context(securityPackage, ("CHALLENGE " + challenge).getBytes(StandardCharsets.UTF_8), null);
        }
        String[] handshake = (String[]) handshakes.remove(connectionId);
        if (handshake == null || !text.equals("RESPONSE " + handshake[1])) {
            throw new IllegalStateException("logon failure: unknown token");
        }
        return new Context(securityPackage, null, new Account(handshake[0].split(",")));
    }

    public void resetSecurityToken(String connectionId) {
        handshakes.remove(connectionId);
    }

    /**
     * Always throws in this stub, unlike Waffle, which logs the user on with Windows and returns
     * the identity.
     */
    public IWindowsIdentity logonUser(String username, String password) {
        throw new UnsupportedOperationException("logon stand-in: only the Negotiate handshake");
    }

    public IWindowsIdentity logonDomainUser(String username, String domain, String password) {
        return logonUser(username, password);
    }

    public IWindowsIdentity logonDomainUserEx(String username, String domain, String password, int logonType, int logonProvider) {
        return logonUser(username, password);
    }

    public IWindowsAccount lookupAccount(String username) {
        throw new UnsupportedOperationException("logon stand-in: only the Negotiate handshake");
    }

    public IWindowsComputer getCurrentComputer() {
        throw new UnsupportedOperationException("logon stand-in: only the Negotiate handshake");
    }

    public IWindowsDomain[] getDomains() {
        throw new UnsupportedOperationException("logon stand-in: only the Negotiate handshake");
    }
}
