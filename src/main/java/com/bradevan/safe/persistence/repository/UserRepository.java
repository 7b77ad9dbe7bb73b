/*
 * Declares the Spring Data MongoDB lookups for User documents by username, email, id, tenant and
 * company membership. It includes case-insensitive and substring variants, counts, and trimmed
 * projections for display lists. Filters come from method names except where @Query supplies one.
 * A @Query that sets only fields keeps the derived filter and limits the loaded fields.
 * Single-user finders return null on no match and throw when several users match.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface UserRepository extends MongoRepository<User, String> {

	User findByUserName(String userName);
	/**
	 * Either field may match, so two different users matching the name and the email make this
	 * throw.
	 */
	User findByUserNameOrEmail(String userName,String email);
	/**
	 * The underscores walk userCompanies, then company, then its id, so a user matches when any of
	 * its memberships names this company.
	 */
	User findByUserCompanies_Company_IdAndUserName(String companyId, String userName);

	User findByUserCompanies_Company_IdAndUserNameIgnoreCase(String companyId, String userName);

	User findById(String id);

	List<User> findByIdIn(List<String> id);

	User findByEmail(String email);

	User findByEmailIgnoreCase(String email);
	
	Long countByIsActiveTrue();

	User findByUserNameIgnoreCase(String userName);

	/**
	 * Pages over every user, since {} matches all, but fills in only id, names, email and
	 * userName.
	 */
	@Query(value = "{}", fields = "{ 'id' : 1, 'firstName' : 1, 'lastName' : 1, 'fullName' : 1, 'email' : 1, 'userName' : 1  }")
	Page<User> findAll(Pageable pageable);

	List<User> findByIdIn(Set<String> ids);

	@Query(fields = "{ 'id' : 1, 'firstName' : 1, 'lastName' : 1, 'fullName' : 1, 'userName' : 1  }")
	List<User> findBasicUserInforByIdIn(Set<String> ids);

	User findByIdAndAlmCredentialsIn(String meUserId,String almAccountId);

	List<User> findByEmailInOrUserNameIn(List<String> emailList, List<String> userNameList);

	List<User> findByEmailIn(List<String> emailList);

	/**
	 * The query is written out because a derived name would split at Or into (email and userType)
	 * or userType null. Here the email list binds to both branches, and null also matches users
	 * that have no userType.
	 */
	@Query("{ 'email' : { '$in' : ?0 }, '$or' : [ { 'userType' : ?1 }, { 'userType' : null } ] }")
	List<User> findByEmailInAndUserTypeOrUserTypeIsNull(List<String> emailList, String userType);

	List<User> findByUserNameIn(List<String> userNames);
	List<User> findByUserNameInAllIgnoreCase(List<String> userNames);

	List<User> findByUserNameIgnoreCaseIn(List<String> userNames);
	/**
	 * Drops users whose _id is in the first list, then keeps those whose email is in the second
	 * list or whose userName is in the third.
	 */
	@Query("{ '_id' : { '$nin' : ?0 }, '$or' : [ { 'email' : { '$in' : ?1 } }, { 'userName' : { '$in' : ?2 } } ] }")
	List<User> findByIdNotInAndEmailInOrUserNameIn(List<String> usersIdDoesNotNeed,List<String> emailList, List<String> userNameList);

	/**
	 * Each userCompanies condition is checked on its own dotted path, not with $elemMatch. Company
	 * id and isArchive may therefore be met by different memberships of the same user.
	 */
	List<User> findByUserCompanies_Company_IdAndUserCompanies_isArchive(String companyId, Boolean isArchive);
	List<User> findByUserCompanies_Company_IdAndUserCompanies_isArchiveAndUserCompanies_isGuest(String companyId, Boolean isArchive, Boolean isGuest);

	List<User> findByUserCompanies_Company_IdAndUserCompanies_isArchiveAndUserCompanies_isGuestAndUserCompanies_isActive(String companyId, Boolean isArchive, Boolean isGuest, Boolean isActive);

	List<User> findByUserCompanies_Company_IdAndUserCompanies_isAdmin(String companyId, Boolean isAdmin);

	List<User> findByUserCompanies_Company_IdAndUserCompanies_IsArchiveFalseAndUserCompanies_isAdmin(String companyId, Boolean isAdmin);

	List<User> findByUserCompanies_Company_IdAndUserCompanies_IsArchiveFalseAndUserCompanies_isAdminAndUserCompanies_isGuest(String companyId, Boolean isAdmin, Boolean isGuest);

	List<User> findByUserCompanies_Company_Id(String companyId);

	@Query(fields = "{ 'userName' : 1, 'fullName' : 1, 'firstName' : 1, 'lastName' : 1, 'email' : 1, 'picturePath' : 1}")
	List<User> findUsersByUserCompanies_Company_IdAndUserCompanies_isArchive(String companyId, Boolean isArchive);

	Long countByTenantAndArchiveFalse(String tenant);

	@Query(fields = "{ 'userName' : 1, 'fullName' : 1, 'firstName' : 1, 'lastName' : 1, 'email' : 1, 'picturePath' : 1}")
	List<User> findByTenantAndArchiveFalse(String tenant);

	/**
	 * userType Not becomes $ne, which also matches users that have no userType.
	 */
	@Query(fields = "{ 'userName' : 1, 'fullName' : 1, 'firstName' : 1, 'lastName' : 1, 'email' : 1, 'picturePath' : 1}")
	List<User> findByTenantAndUserTypeNotAndArchiveFalseAndRowStatus(String tenant, String userType, Number rowStatus);

	/**
	 * The Pageable is skipped when parameters are bound, so rowStatus and id fill the two criteria
	 * in order, and the page bounds the list.
	 */
	List<User> findByRowStatusAndArchiveFalseAndUserCompanies_Company_Id(Integer rowStatus, Pageable pageable, String id);

	User findByEmailAndTenant(String email, String tenant);

	User findByUserNameAndTenant(String userName, String tenant);

	User findByFirstNameAndLastNameAndUserTypeAndTenant(String firstName, String lastName, String userType,
			String tenant);

	List<User> findByIsAdminTrue();
	List<User> findByIsAdminFalse();
	Long countByUserCompanies_Company_IdAndUserCompanies_isArchive(String id, Boolean isArchive);

	Long countByUserCompanies_Company_Id(String companyId);

	/**
	 * Matches any user whose fullName contains the text, regardless of case.
	 */
	List<User> findByFullNameContainingIgnoreCase(String fullName);

	List<User> findByUserCompanies_Company_IdAndFullNameContainingIgnoreCase(String companyId, String fullName);

	List<User> findByUserCompaniesAndArchiveAndTenantAndRowStatusIn(List<UserCompany> userCompanies, Boolean archive, String tenant, List<Integer> rowStatuses);
	
	@Query(fields = "{ 'userName' : 1, 'fullName' : 1, 'firstName' : 1, 'lastName' : 1, 'email' : 1, 'picturePath' : 1, 'backgroundColor': 1}")
	List<User> findUsersByUserNameIgnoreCaseIn(List<String> collaborators);

	@Query(fields = "{ 'userName' : 1, 'fullName' : 1, 'firstName' : 1, 'lastName' : 1, 'email' : 1, 'picturePath' : 1, 'backgroundColor': 1}")
	User findBasicUserInfoByUserName(String userId);

	@Query(fields = "{ 'userName' : 1, 'fullName' : 1, 'firstName' : 1, 'lastName' : 1, 'email' : 1, 'picturePath' : 1, 'backgroundColor': 1}")
	User findBasicUserInfoById(String meUserId);
	/**
	 * Unlike the other display projections, this one also loads groups, almCredentials and
	 * userPreferences.
	 */
	@Query(fields = "{ '_id' : 1, 'userName' : 1, 'fullName' : 1, 'firstName' : 1, 'lastName' : 1, 'email' : 1, 'picturePath' : 1, 'backgroundColor': 1, 'groups': 1, 'almCredentials': 1, 'userPreferences': 1 }")
	List<User> findBasicInfoByEmailIn(List<String> emails);
}
