/*
 * Holds the settings for one SAML single sign-on setup: the identity provider's sign-on and
 * sign-out endpoints, the issuer, a certificate string, a callback, the authentication context
 * class, keystore references, a default group and a set of login flags. The no-argument
 * constructor presets the authentication context class. Every other field is set only through its
 * own setter, and none of the setters checks its value. The group is stored as a DBRef, while the
 * groups list is transient and must be filled on each loaded instance.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

public class SAMLConfig extends BaseEntity {

    private String identityProviderSingleSign;
    private String identityProviderSingleSignOut;
    private String identityProviderIssuer;
    private String xcertificate;
    private String provider;
    private String authnContextClassRef;
    private String callBack;
    @DBRef
    private Group group;
    @Transient
    private List<Group> groups;
    /**
     * Starts as an empty string rather than null, so reading it on a new instance gives "" until a
     * setter changes it.
     */
    private String customMsg = "";

    /**
     * These keystore settings are plain strings holding ids and values, not DBRefs, so nothing in
     * this class loads the referenced data.
     */
    private String signKeyStoreId;
    private String keyStoreFileId;
    private String singKeyPass;
    private String signKeyAlias;
    /**
     * Kept separately from the provider field above; no code here links or checks the two against
     * each other.
     */
    private  String identityProvider;
    /**
     * Primitive flags that default to false; showKeyStore and forceLogin are set to false
     * explicitly, which matches the default the others already get.
     */
    private boolean addAsInActiveUser;
    private boolean addkeystore;
    private boolean showKeyStore = false;

    private boolean forceLogin = false;

    private boolean includeAssertionConsumerServiceURL;

    /**
     * Runs for every instance made through this constructor, including those a mapper creates
     * before it fills in stored values. A stored or later set value then replaces the preset one,
     * and the setter also accepts null.
     */
    public SAMLConfig(){

        // This is the SAML 2.0 "unspecified" authentication context class URN, used when no other
        // value is given.
        this.authnContextClassRef ="urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified";
    }

    public String getAuthnContextClassRef() {
        return authnContextClassRef;
    }

    public void setAuthnContextClassRef(String authnContextClassRef) {
        this.authnContextClassRef = authnContextClassRef;
    }

    public String getIdentityProviderSingleSign() {
        return identityProviderSingleSign;
    }

    public void setIdentityProviderSingleSign(String identityProviderSingleSign) {
        this.identityProviderSingleSign = identityProviderSingleSign;
    }

    public String getIdentityProviderSingleSignOut() {
        return identityProviderSingleSignOut;
    }

    public void setIdentityProviderSingleSignOut(String identityProviderSingleSignOut) {
        this.identityProviderSingleSignOut = identityProviderSingleSignOut;
    }

    public String getIdentityProviderIssuer() {
        return identityProviderIssuer;
    }

    public void setIdentityProviderIssuer(String identityProviderIssuer) {
        this.identityProviderIssuer = identityProviderIssuer;
    }

    public String getXcertificate() {
        return xcertificate;
    }

    public void setXcertificate(String xcertificate) {
        this.xcertificate = xcertificate;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) { this.group = group; }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public String getCallBack() {
        return callBack;
    }

    public void setCallBack(String callBack) { this.callBack = callBack; }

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

    public String getSignKeyStoreId() {
        return signKeyStoreId;
    }

    public void setSignKeyStoreId(String signKeyStoreId) {
        this.signKeyStoreId = signKeyStoreId;
    }

    public String getKeyStoreFileId() {

        return keyStoreFileId;
    }

    public void setKeyStoreFileId(String keyStoreFileId) {

        this.keyStoreFileId = keyStoreFileId;
    }

    public String getSingKeyPass() {

        return singKeyPass;
    }

    public void setSingKeyPass(String singKeyPass) {

        this.singKeyPass = singKeyPass;
    }

    public String getSignKeyAlias() {

        return signKeyAlias;
    }

    public void setSignKeyAlias(String signKeyAlias) {

        this.signKeyAlias = signKeyAlias;
    }

    public boolean isAddkeystore() {
        return addkeystore;
    }

    public void setAddkeystore(boolean addkeystore) {
        this.addkeystore = addkeystore;
    }

    public boolean isShowKeyStore() {
        return showKeyStore;
    }

    public void setShowKeyStore(boolean showKeyStore) {
        this.showKeyStore = showKeyStore;
    }

    public boolean isForceLogin() {
        return forceLogin;
    }

    public void setForceLogin(boolean forceLogin) {
        this.forceLogin = forceLogin;
    }

    public boolean isIncludeAssertionConsumerServiceURL() {
        return includeAssertionConsumerServiceURL;
    }

    public void setIncludeAssertionConsumerServiceURL(boolean includeAssertionConsumerServiceURL) {
        this.includeAssertionConsumerServiceURL = includeAssertionConsumerServiceURL;
    }

    public String getIdentityProvider() {
        return identityProvider;
    }

    public void setIdentityProvider(String identityProvider) {
        this.identityProvider = identityProvider;
    }
}
