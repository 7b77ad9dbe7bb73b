/*
 * Looks up directory users and groups on an LDAP server whose connection settings come from the
 * first stored Config row. There are two paths. Group and member listings go through Spring LDAP
 * templates built by contextSource(). User lookups and credential checks open raw JNDI DirContext
 * connections through getLdapContext and close them before returning. Every public method re-reads
 * the configuration, so a change applies on the next call, and an empty config table makes get(0)
 * throw. For servers other than Active Directory, the configured bind name is expanded to
 * uid=<userDn>,<addUserDn>,<baseDn> before binding.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Config;
import com.bradevan.safe.persistence.entity.dto.LdapUser;
import com.bradevan.safe.persistence.repository.ConfigRepository;
import com.bradevan.safe.utils.BlindSSLSocketFactory;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.query.LdapQuery;
import org.springframework.ldap.query.LdapQueryBuilder;
import org.springframework.ldap.support.LdapEncoder;
import org.springframework.stereotype.Component;

@Component
public class LDAPServiceImpl implements LDAPService {

    /** The JDK's LDAP context factory, named since its class is not exported. */
    private static final String LDAP_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

    private static final Logger LOGGER = LoggerFactory.getLogger(LDAPServiceImpl.class);

    @Autowired
    private ConfigRepository configRepository;

    /**
     * Builds a Spring context source from the stored configuration. With SSL on, JNDI is told to
     * create sockets with the JDK default SSLSocketFactory and to use a 4000 ms connect timeout;
     * the plain path sets no timeout. A password decryption failure is only logged and leaves the
     * password unset. afterPropertiesSet() must run last because it turns the URL, base and
     * credentials set above into the environment used for connections.
     */
    public LdapContextSource contextSource() {
        LdapContextSource contextSource = new LdapContextSource();
        Config appConfigSetting = configRepository.findAll().get(0);
        if (appConfigSetting.getLdapConfig().isSsl()) {
            Hashtable<String, Object> env = new Hashtable<String, Object>();
            env.put("java.naming.ldap.factory.socket", SSLSocketFactory.class.getName());
            env.put("com.sun.jndi.ldap.connect.timeout", 4000);
            contextSource.setBaseEnvironmentProperties(env);
        }
        contextSource.setUrl(appConfigSetting.getLdapConfig().getBaseUrl());
        contextSource.setBase(appConfigSetting.getLdapConfig().getBaseDn());
        // Active Directory takes the configured name as the bind DN as it is. Other types need a
        // full DN: for example, userDn admin, addUserDn ou=people and baseDn dc=ex,dc=org give
        // uid=admin,ou=people,dc=ex,dc=org.
        if (appConfigSetting.getLdapConfig().getLdapType().equals(Config.ACTIVE_DIR)) {
            contextSource.setUserDn(appConfigSetting.getLdapConfig().getUserDn());
        } else {
            contextSource.setUserDn("uid=" + appConfigSetting.getLdapConfig().getUserDn() + ","
                    + appConfigSetting.getLdapConfig().getAddUserDn() + "," + appConfigSetting.getLdapConfig().getBaseDn());
        }
        try {
            contextSource.setPassword(appConfigSetting.getLdapConfig().getDecryptedPasswordIfEncrypt());
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        contextSource.afterPropertiesSet();
        return contextSource;
    }

    /**
     * Same construction as the no-argument overload, but from a caller-supplied LDAPConfig with no
     * repository read and no connect timeout.
     */
    public LdapContextSource contextSource(Config.LDAPConfig ldapConfig) {
        LdapContextSource contextSource = new LdapContextSource();
        if (ldapConfig.isSsl()) {
            Hashtable<String, Object> env = new Hashtable<String, Object>();
            env.put("java.naming.ldap.factory.socket", SSLSocketFactory.class.getName());
            contextSource.setBaseEnvironmentProperties(env);
        }
        contextSource.setUrl(ldapConfig.getBaseUrl());
        contextSource.setBase(ldapConfig.getBaseDn());
        if (ldapConfig.getLdapType().equals(Config.ACTIVE_DIR)) {
            contextSource.setUserDn(ldapConfig.getUserDn());
        } else {
            contextSource.setUserDn(
                    "uid=" + ldapConfig.getUserDn() + "," + ldapConfig.getAddUserDn() + "," + ldapConfig.getBaseDn());
        }
        try {
            contextSource.setPassword(ldapConfig.getDecryptedPasswordIfEncrypt());
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        contextSource.afterPropertiesSet();
        return contextSource;
    }

    /**
     * Registered as a bean and also called directly; each direct call here wraps the given source
     * in a new template, so nothing is kept between calls.
     */
    @Bean
    public LdapTemplate ldapTemplate(ContextSource contextSource) {
        return new LdapTemplate(contextSource);
    }

    /**
     * Maps each entry under CN=Users, relative to the configured base DN, to its CN value through
     * a fresh template and context source.
     */
    @Override
    public List<String> serach() {
        List<String> names = ldapTemplate(contextSource()).search("CN=Users", "",
                (AttributesMapper<String>) attrs -> (String) attrs.get("CN").get());
        return names;
    }

    /**
     * Finds one user by exact account name, returning the first match or null. The filter
     * attribute is uid only for OPEN_LDAP, while the bind DN is expanded for every type but
     * ACTIVE_DIR, so the two choices follow different tests.
     */
    @Override
    public LdapUser findUser(String uid) throws Exception {
        String searchStr = null;
        Config appConfigSetting = configRepository.findAll().get(0);
        // escape filter metacharacters in the user-supplied id
        String encodedUid = LdapEncoder.filterEncode(uid);
        // Because the id is encoded first, a wildcard in it stays literal: for example, a*b
        // becomes (sAMAccountName=a\2ab).
        searchStr = "(sAMAccountName=" + encodedUid + ")";
        if (appConfigSetting.getLdapConfig().getLdapType().equals(Config.OPEN_LDAP)) {
            searchStr = "(uid=" + encodedUid + ")";
        }
        String userDn = appConfigSetting.getLdapConfig().getUserDn();
        String password = appConfigSetting.getLdapConfig().getDecryptedPasswordIfEncrypt();
        String baseDN = appConfigSetting.getLdapConfig().getBaseDn();
        String baseUrl = appConfigSetting.getLdapConfig().getBaseUrl();
        String additionalUserDN = appConfigSetting.getLdapConfig().getAddUserDn();
        boolean isSSL = appConfigSetting.getLdapConfig().isSsl();
        if (!appConfigSetting.getLdapConfig().getLdapType().equals(Config.ACTIVE_DIR))
            userDn = "uid=" + userDn + "," + additionalUserDN + "," + baseDN;
        List<LdapUser> users = searchLdap(userDn, password, baseUrl, baseDN, additionalUserDN, searchStr, isSSL);
        // When several entries share the id, only the first one the server returns is used.
        if (PropertyValidator.isValid(users))
            return users.get(0);
        return null;
    }

    /**
     * Substring search: wildcards are added after encoding, so only these outer ones act as
     * wildcards. For example, jo becomes (uid=*jo*) on OPEN_LDAP and (sAMAccountName=*jo*)
     * otherwise. Binding and base follow the same rules as findUser.
     */
    @Override
    public List<LdapUser> search(String searchStr) throws Exception {
        Config appConfigSetting = configRepository.findAll().get(0);
        // escape filter metacharacters in the user-supplied term
        String searchTerm = LdapEncoder.filterEncode(searchStr);
        searchStr = "(sAMAccountName=*" + searchTerm + "*)";
        if (appConfigSetting.getLdapConfig().getLdapType().equals(Config.OPEN_LDAP)) {
            searchStr = "(uid=*" + searchTerm + "*)";
        }
        String userDn = appConfigSetting.getLdapConfig().getUserDn();
        String password = appConfigSetting.getLdapConfig().getDecryptedPasswordIfEncrypt();
        String baseDN = appConfigSetting.getLdapConfig().getBaseDn();
        String baseUrl = appConfigSetting.getLdapConfig().getBaseUrl();
        String additionalUserDN = appConfigSetting.getLdapConfig().getAddUserDn();
        boolean isSSL = appConfigSetting.getLdapConfig().isSsl();
        if (!appConfigSetting.getLdapConfig().getLdapType().equals(Config.ACTIVE_DIR))
            userDn = "uid=" + userDn + "," + additionalUserDN + "," + baseDN;
        return searchLdap(userDn, password, baseUrl, baseDN, additionalUserDN, searchStr, isSSL);
    }

    /**
     * Returns every objectClass=group entry under CN=Users, each mapped by
     * MultipleAttributesMapper in its group mode.
     */
    @Override
    public List<LdapUser> listGroups() {
        LdapQuery groupQuery = LdapQueryBuilder.query().base("CN=Users").where("objectClass").is("group");
        return ldapTemplate(contextSource()).search(groupQuery, new MultipleAttributesMapper("group"));
    }

    /**
     * Returns user entries under CN=Users whose memberof value equals groupDn exactly, so the
     * caller must pass the DN in the form the server stores.
     */
    @Override
    public List<LdapUser> listUsers(String groupDn) {
        LdapQuery userQuery = LdapQueryBuilder.query().base("CN=Users").where("objectClass").is("user").and("memberof")
                .is(groupDn);
        return ldapTemplate(contextSource()).search(userQuery, new MultipleAttributesMapper("user"));
    }

    /**
     * Succeeds only when the user can bind with the given password and is then found by findUser
     * under the service account. Any exception counts as a denial.
     */
    @Override
    public boolean authenticateAndAuthorize(String userName, String pass) {
        // An empty password is refused before any network call, since LDAP simple bind treats a
        // name with no password as an unauthenticated bind that can succeed.
        if (!PropertyValidator.isValid(pass))
            return false;
        Config appConfigSetting = configRepository.findAll().get(0);
        try {
            String userDn = userName;
            String configUserDn = appConfigSetting.getLdapConfig().getUserDn();
            if ((configUserDn.split("@")).length > 1) {
                userDn = configUserDn.split("@")[1];
                userDn = userName + "@" + userDn;
            }
            List<String> baseDNList = authenticate(userDn, pass, appConfigSetting.getLdapConfig());
            if (!PropertyValidator.isValid(baseDNList))
                return false;
            // The lookup uses the bare userName, not the suffixed bind name.
            LdapUser user = findUser(userName);
            if (user == null)
                return false;
            return true;
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
            return false;
        }
    }

    /**
     * Checks credentials by binding and reading the root DSE naming contexts. When both name and
     * password are null, the configured service account is tested instead. It returns the naming
     * contexts, or null when none are listed; a rejected bind throws.
     */
    @Override
    public List<String> authenticate(String userName, String pass, Config.LDAPConfig ldapConfig) throws Exception {
        List<String> baseDnList = null;
        // fall back to the configured bind credentials when none are given
        if (userName == null && pass == null) {
            userName = ldapConfig.getUserDn();
            pass = ldapConfig.getDecryptedPasswordIfEncrypt();
        }
        AndFilter filter = new AndFilter();
        if (ldapConfig.getLdapType().equals(Config.ACTIVE_DIR))
            filter.and(new EqualsFilter("sAMAccountName", userName.split("@")[0]));
        else
            filter.and(new EqualsFilter("uid", userName));
        String baseUrl = ldapConfig.getBaseUrl();
        baseDnList = verifyLdapAuthentication(userName, pass, baseUrl, ldapConfig.isSsl());
        return baseDnList;
    }

    /**
     * Creates a JNDI connection that binds as userDn with pass when the context is constructed;
     * the caller owns the returned context and must close it.
     */
    private DirContext getLdapContext(String userDn, String pass, String baseUrl, boolean isSSL) throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.SECURITY_PRINCIPAL, userDn);
        env.put(Context.SECURITY_CREDENTIALS, pass);
        // Using the JDK default socket factory means the server certificate must chain to a
        // certificate in the JVM trust store.
        if (isSSL) {
            env.put("java.naming.ldap.factory.socket", SSLSocketFactory.class.getName());
            LOGGER.debug("com.sun.jndi.ldap.object.disableEndpointIdentification  :"
                    + System.getProperty("com.sun.jndi.ldap.object.disableEndpointIdentification"));
        }

        env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTORY);
        env.put(Context.PROVIDER_URL, baseUrl + '/');
        return new InitialDirContext(env);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private List<String> verifyLdapAuthentication(String userDn, String pass, String baseUrl, boolean isSSL)
            throws Exception {
        // The bind happens here, so wrong credentials throw before the try block and no context is
        // left open.
        DirContext context = getLdapContext(userDn, pass, baseUrl, isSSL);
        List contextList = new ArrayList();
        try {
            // The empty name addresses the root DSE, whose namingcontexts attribute lists the
            // server's base DNs.
            NamingEnumeration<?> nameEnum = context.getAttributes("").get("namingcontexts").getAll();
            while (nameEnum.hasMoreElements()) {
                contextList.add(nameEnum.next());
            }
        } finally {
            context.close();
        }
        // An empty list is turned into null, which callers treat as failure.
        if (contextList.size() > 0)
            return contextList;
        return null;
    }

    /**
     * Binds, runs a subtree search and maps every result with the user mode of
     * MultipleAttributesMapper. The base is addionalDN,baseDN when an additional DN is set: for
     * example, ou=people and dc=ex,dc=org search ou=people,dc=ex,dc=org. Without it, the search
     * starts at baseDN.
     */
    @Override
    public List<LdapUser> searchLdap(String userDn, String pass, String baseUrl, String baseDN, String addionalDN,
            String searchStr, boolean isSSL) throws Exception {
        DirContext context = getLdapContext(userDn, pass, baseUrl, isSSL);
        SearchControls searchCtrls = new SearchControls();
        searchCtrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        String filter = searchStr;
        if (PropertyValidator.isValid(addionalDN))
            baseDN = addionalDN + "," + baseDN;
        NamingEnumeration<?> values = null;
        List<LdapUser> ldapUsers = new ArrayList<LdapUser>();
        try {
            values = context.search(baseDN, filter, searchCtrls);
            while (values.hasMoreElements()) {
                LdapUser ldapUser = new LdapUser();
                SearchResult result = (SearchResult) values.next();
                Attributes attribs = result.getAttributes();
                MultipleAttributesMapper mapper = new MultipleAttributesMapper("user");
                ldapUser = mapper.mapFromAttributes(attribs);
                ldapUsers.add(ldapUser);
            }
        } finally {
            // The nested finally closes the context even if closing the enumeration throws.
            try {
                if (values != null)
                    values.close();
            } finally {
                context.close();
            }
        }

        return ldapUsers;
    }

    /**
     * Standalone check that binds over LDAPS with fixed values and prints every root DSE naming
     * context. It then prints each attribute value of entries matching the filter one level below
     * cn=Users of the first naming context.
     */
    public static void main(String[] args) throws Exception {
        java.util.Properties props = System.getProperties();
        props.setProperty("com.sun.jndi.ldap.object.disableEndpointIdentification", "true");
        Hashtable<String, Object> props1 = new Hashtable<String, Object>();
        String principalName = "testuser@corp.example";
        props1.put(Context.SECURITY_PRINCIPAL, principalName);
        props1.put(Context.SECURITY_CREDENTIALS, "<password>");
        props1.put("java.naming.ldap.factory.socket", BlindSSLSocketFactory.class.getName());
        try {
            props1.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTORY);
            props1.put(Context.PROVIDER_URL, "LDAPS://203.0.113.10:636/");
            DirContext context = new InitialDirContext(props1);
            // Only the first naming context becomes the search base.
            String baseDN = String.valueOf(context.getAttributes("").get("namingcontexts").get(0));
            NamingEnumeration<?> nameEnum = context.getAttributes("").get("namingcontexts").getAll();
            while (nameEnum.hasMoreElements()) {
                System.out.println(nameEnum.next());
            }
            SearchControls searchCtrls = new SearchControls();
            searchCtrls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            String filter = "(sAMAccountName=*testuser*)";
            // ONELEVEL_SCOPE returns direct children of cn=Users only, not entries in deeper
            // containers.
            NamingEnumeration<?> values = context.search("cn=Users," + baseDN, filter, searchCtrls);
            while (values.hasMoreElements()) {
                SearchResult result = (SearchResult) values.next();
                Attributes attribs = result.getAttributes();
                if (null != attribs) {
                    NamingEnumeration<?> ae = attribs.getAll();
                    while (ae.hasMoreElements()) {
                        Attribute atr = (Attribute) ae.next();
                        String attributeID = atr.getID();
                        Enumeration<?> vals = atr.getAll();
                        while (vals.hasMoreElements()) {
                            System.out.println(attributeID + ": " + vals.nextElement());
                        }
                    }
                }
            }
            context.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The time limit is in milliseconds, so a search may run for up to 30 seconds.
     */
    private static SearchControls getSimpleSearchControls() {
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchControls.setTimeLimit(30000);
        return searchControls;
    }

    /**
     * Second standalone check that builds the context source and template by hand, then calls
     * LdapTemplate.authenticate with an encoded sAMAccountName filter under the DC=COM base.
     */
    public static void main2(String[] args) throws Exception {
        java.util.Properties props = System.getProperties();
        props.setProperty("com.sun.jndi.ldap.object.disableEndpointIdentification", "true");
        LdapContextSource contextSource = new LdapContextSource();
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put("java.naming.ldap.factory.socket", BlindSSLSocketFactory.class.getName());
        contextSource.setBaseEnvironmentProperties(env);
        contextSource.setUrl("ldaps://203.0.113.10:636");
        contextSource.setBase("DC=CORP,DC=EXAMPLE");
        contextSource.setUserDn("Administrator@CORP.EXAMPLE");
        contextSource.setPassword("xxxxxx");
        contextSource.afterPropertiesSet();
        LdapTemplate ldapTemplate = new LdapTemplate(contextSource);
        ldapTemplate.afterPropertiesSet();
        AndFilter filter = new AndFilter();
        filter.and(new EqualsFilter("sAMAccountName", "Administrator"));
        ldapTemplate.authenticate("DC=COM", filter.encode(), "<password>");
    }
}
