package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.dto.LdapUser;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.springframework.ldap.core.AttributesMapper;

class MultipleAttributesMapper implements AttributesMapper<LdapUser> {

    private String type;

    public MultipleAttributesMapper(String type) {
        this.type = type;
    }

    @Override
    public LdapUser mapFromAttributes(Attributes attributes) throws NamingException {
        LdapUser ldapUser = new LdapUser();
        ldapUser.setId(attributes.get("sAMAccountName").get().toString());
        ldapUser.setDn(attributes.get("distinguishedname").get().toString());
        if (attributes.get("mail") != null) {
            ldapUser.setEmail(attributes.get("mail").get().toString());
        }
        if (attributes.get("cn") != null) {
            String names = attributes.get("cn").get().toString();
            if (names != null) {
                String[] nameParts = names.split("\\s+");
                ldapUser.setFirstName(nameParts[0]);
                if (nameParts.length > 1) {
                    ldapUser.setLastName(nameParts[1]);
                }
                if (nameParts.length > 2) {
                    ldapUser.setLastName(nameParts[2]);
                }
            }
        }

        if (attributes.get("objectClass").contains("user"))
            ldapUser.setType("user");
        else if (attributes.get("objectClass").contains("group"))
            ldapUser.setType("group");

        NamingEnumeration attribs = attributes.getAll();
        while (attribs.hasMoreElements()){
            Object value = attribs.next();
            String fixed = value.toString().replaceAll("[^\\u0000-\\uFFFF]", "");
            ldapUser.getOtherAttributes().add(fixed);
        }

        if (attributes.get("memberof") != null) {
            NamingEnumeration groups = attributes.get("memberof").getAll();
            while (groups.hasMoreElements()) {
                Object value = groups.next();
                ldapUser.getGroups().add(value.toString());
            }
        }
        return ldapUser;
    }
}
