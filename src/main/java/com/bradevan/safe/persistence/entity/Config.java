/*
 * Persisted configuration holding mail and LDAP settings, each created with defaults so that a
 * fresh Config is usable without setup. LDAPConfig derives its connection URL from host, port and
 * ssl, and can return the password decrypted through EncDecUtility. checkDefaultLDAP compares the
 * current LDAP values with the fixed values in the ldapSettings enum to tell whether the settings
 * are still the built-in ones.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.PropertyValidator;

import org.springframework.data.annotation.Transient;

public class Config extends BaseEntity
{
    /**
     * Created eagerly, so getMailConfig is non-null unless a caller or a mapped document sets it
     * to null.
     */
    private MailConfig mailConfig = new MailConfig();

    public MailConfig getMailConfig() {
        return mailConfig;
    }

    public void setMailConfig(MailConfig mailConfig) {
        this.mailConfig = mailConfig;
    }

    /**
     * Created eagerly as well; checkDefaultLDAP dereferences this field without a null check.
     */
    private LDAPConfig ldapConfig = new LDAPConfig();

    public LDAPConfig getLdapConfig() {
        return ldapConfig;
    }

    public void setLdapConfig(LDAPConfig ldapConfig) {
        this.ldapConfig = ldapConfig;
    }

    /**
     * These public static fields are not final, so reassigning ACTIVE_DIR changes the ldapType
     * default only for LDAPConfig objects created afterwards.
     */
    public static String OPEN_LDAP = "OpendLdap" ,ACTIVE_DIR ="ActiveDirectory";

    public static class LDAPConfig
    {
        private String host = "192.168.10.1";
        private String port = "389";
        /**
         * Not persisted, and getBaseUrl ignores it, rebuilding the URL from host, port and ssl on
         * each call.
         */
        @Transient
        private String baseUrl="LDAP://192.168.10.1";
        private String baseDn ="DC=CORP,DC=EXAMPLE";

        private String userDn = "Administrator@CORP.EXAMPLE";
        private String password = "xxxxxxx";
        private boolean ssl = false;
        private String addUserDn = "cn=Users"; // default for Active Directory (change to suit schema otherwise)
        private String ldapType = ACTIVE_DIR;
        private boolean login = false;
        private boolean authorization = false;
        private boolean addAsInActiveUser;
        private String customMsg = "";

        private String authType = "sAMAccountName";

        public String getBaseUrl() {
            if(ssl) return "ldaps://"+host+":"+port;
            return "ldap://"+host+":"+port;
        }

        @Transient
        private String decryptedPassword;



        /**
         * The password in clear text, whether it is stored encrypted or not. The field itself keeps
         * the stored value. Exceptions from EncDecUtility propagate.
         */
        public String getDecryptedPasswordIfEncrypt() throws Exception {
            // A null or invalid password skips the isEncrypted check and is returned as stored.
            if(PropertyValidator.isValid(password) && EncDecUtility.isEncrypted(password)) {
                return EncDecUtility.decrypt(password);
            }
            return password;
        }
        public String getUserDn() {
            return userDn;
        }

        public void setUserDn(String userDn) {
            this.userDn = userDn;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }


        public boolean isLogin() {
            return login;
        }

        public void setLogin(boolean login) {
            this.login = login;
        }



        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public String getPort() {
            return port;
        }

        public void setPort(String port) {
            this.port = port;
        }

        public boolean isSsl() {
            return ssl;
        }

        public void setSsl(boolean ssl) {
            this.ssl = ssl;
        }

        public String getAddUserDn() {
            return addUserDn;
        }

        public void setAddUserDn(String addUserDn) {
            this.addUserDn = addUserDn;
        }

        public String getLdapType() {
            return ldapType;
        }

        public void setLdapType(String ldapType) {
            this.ldapType = ldapType;
        }

        public String getAuthType() {
            return authType;
        }

        public void setAuthType(String authType) {
            this.authType = authType;
        }

        public String getBaseDn() {
            return baseDn;
        }

        public void setBaseDn(String baseDn) {
            this.baseDn = baseDn;
        }

        public boolean isAuthorization() {
            return authorization;
        }

        public void setAuthorization(boolean authorization) {
            this.authorization = authorization;
        }

        public boolean isAddAsInActiveUser() {
            return addAsInActiveUser;
        }

        public void setAddAsInActiveUser(boolean addAsInActiveUser) {
            this.addAsInActiveUser = addAsInActiveUser;
        }

        public String getCustomMsg() {
            return customMsg;
        }

        public void setCustomMsg(String customMsg) {
            this.customMsg = customMsg;
        }
    }

    /**
     * Each constant overrides toString to return a fixed built-in value. checkDefaultLDAP uses
     * four of them; the password constant is not part of that comparison.
     */
    public enum ldapSettings {
        baseUrl {
            @Override
            public String toString() {
                    return "LDAP://192.168.10.1:389";
            }
        },
        baseDn {
            @Override
            public String toString() {
                    return "DC=CORP,DC=EXAMPLE";
            }
        },
        userDn {
            @Override
            public String toString() {

                    return "Administrator@CORP.EXAMPLE";
            }
        },
        password {
            @Override
            public String toString() {

                    return "PLACEHOLDER_PASSWORD";
            }
        },
        addUserDn {
            @Override
            public String toString() {

                    return "cn=Users";
            }
        }
    }

    public boolean checkDefaultLDAP() {
        if(ldapSettings.baseUrl.toString().equalsIgnoreCase(this.ldapConfig.getBaseUrl())
                && ldapSettings.baseDn.toString().equalsIgnoreCase(this.ldapConfig.getBaseDn())
                && ldapSettings.userDn.toString().equalsIgnoreCase(this.ldapConfig.getUserDn())
                && ldapSettings.addUserDn.toString().equalsIgnoreCase(this.ldapConfig.getAddUserDn()))
            return true;
        return false;
    }
}
