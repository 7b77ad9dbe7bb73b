/*
 * Declares how company metadata is saved and read, each call returning a key-value result map.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.dto.CompanyMetaDTO;

import java.util.Map;

public interface CompanyMetaService {
    Map<String,Object> saveCompanyMeta(CompanyMetaDTO metaDTO);
    Map<String,Object> getCompanyMeta();
}
