/*
 * Spring Data MongoDB repository for Permission documents keyed by String, using only inherited
 * CRUD methods.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Permission;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface PermissionRepository extends MongoRepository<Permission, String> {

}
