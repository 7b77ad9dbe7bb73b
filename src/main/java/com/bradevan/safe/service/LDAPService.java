/*
 * Contract for LDAP access: listing groups and a group's users, searching for and finding users,
 * and checking credentials. Checks can run against the configured directory, a given LDAPConfig,
 * or a server named by URL, base DN and bind account.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Config;
import com.bradevan.safe.persistence.entity.dto.LdapUser;

import java.util.List;

public interface LDAPService {
    List<String> serach();

    List<LdapUser> listGroups();

    List<LdapUser> listUsers(String group);

    boolean authenticateAndAuthorize(String username, String password);

    List<String> authenticate(String username, String password, Config.LDAPConfig ldapConfig)throws Exception;

    LdapUser findUser(String userName)throws Exception;

    List<LdapUser> search(String searchStr)throws Exception;

    List<LdapUser> searchLdap(String userDn, String pass, String baseUrl, String baseDN, String additionalDN, String searchStr, boolean isSSL)throws Exception;
}
