/*
 * Spring Data MongoDB repository for User documents; each method becomes a query built from its
 * name or from its @Query annotation, and returns a user, a list, a page or a count. Many lookups
 * filter on the userCompanies path, matching a company id together with the archive, guest, admin
 * or active flags there. Methods whose @Query carries a fields projection return User objects that
 * hold only the listed fields, and the other fields stay unset.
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
	
	/**
	 * Single-result lookup: Spring Data returns null when no document matches and throws
	 * IncorrectResultSizeDataAccessException when more than one does.
	 */
	public User findByUserName(String userName);
	
	/**
	 * Matches a user whose userName equals the first argument or whose email equals the second, so
	 * one login string passed as both accepts either form.
	 */
	public User findByUserNameOrEmail(String userName, String email);

	public User findByUserCompanies_Company_IdAndUserName(String companyId, String userName);

	/**
	 * Same filter as the method above, but the userName compare ignores case, so "Alice" and
	 * "alice" match the same user within the company.
	 */
	public User findByUserCompanies_Company_IdAndUserNameIgnoreCase(String companyId, String userName);

	public User findById(String userId);

	public List<User> findByIdIn(List<String> userIds);

	public User findByEmail(String email);

	public User findByEmailIgnoreCase(String email);

	/**
	 * Counts only users whose isActive flag is true.
	 */
	public Long countByIsActiveTrue();

	public User findByUserNameIgnoreCase(String userName);
	
	/**
	 * The empty filter "{}" matches every user, and the projection keeps six identity fields. The
	 * Pageable picks the slice and sort order, so page 0 with size 20 returns the first 20 users.
	 */
	@Query(value="{}", fields = "{ 'id' : 1, 'firstName' : 1, 'lastName' : 1, 'fullName' : 1, 'email' : 1, 'userName' : 1  }")
	public Page<User> findAll(Pageable pageable);
	
	public List<User> findByIdIn(Set<String> performers);

	/**
	 * The annotation has no query string, so the filter still comes from the method name (id in
	 * the given set), and only the listed name fields come back.
	 */
	@Query(fields = "{ 'id' : 1, 'firstName' : 1, 'lastName' : 1, 'fullName' : 1, 'userName' : 1  }")
	public List<User> findBasicUserInforByIdIn(Set<String> performers);

	public User findByIdAndAlmCredentialsIn(String id, String credentials);

	/**
	 * Derived as email in emails OR userName in userNames, so a user matching either list is
	 * returned.
	 */
	public List<User> findByEmailInOrUserNameIn(List<String> emails, List<String> userNames);

	public List<User> findByEmailIn(List<String> emails);

	/**
	 * ?0 is the email list and ?1 the userType. The $or sits beside the email $in, so a user needs
	 * a listed email and either the given type or no type; MongoDB's null also matches a missing
	 * field. Example: emails ["a@x"] with type "T" returns a@x when its type is "T" or absent, but
	 * not when it is "U".
	 */
	@Query("{ 'email' : { '$in' : ?0 }, '$or' : [ { 'userType' : ?1 }, { 'userType' : null } ] }")
	public List<User> findByEmailInAndUserTypeOrUserTypeIsNull(
			List<String> emails, String userType);
	
	public List<User> findByUserNameIn(List<String> userNames);

	public List<User> findByUserNameInAllIgnoreCase(List<String> userNames);

	public List<User> findByUserNameIgnoreCaseIn(List<String> userNames);
	
	/**
	 * ?0 lists ids to exclude, ?1 emails and ?2 userNames. A user is returned when its _id is not
	 * in ?0 and its email or userName is listed, so user u1 with a listed email is still dropped
	 * if u1 appears in ?0.
	 */
	@Query("{ '_id' : { '$nin' : ?0 }, '$or' : [ { 'email' : { '$in' : ?1 } }, { 'userName' : { '$in' : ?2 } } ] }")
	public List<User> findByIdNotInAndEmailInOrUserNameIn(
			List<String> systemUsersId, List<String> usersEmails,
			List<String> userNames);
	
	public List<User> findByUserCompanies_Company_IdAndUserCompanies_isArchive(
			String string, Boolean archive);
	
	public List<User> findByUserCompanies_Company_IdAndUserCompanies_isArchiveAndUserCompanies_isGuest(String companyID, Boolean isArchive, Boolean isGuest);
	
	public List<User> findByUserCompanies_Company_IdAndUserCompanies_isArchiveAndUserCompanies_isGuestAndUserCompanies_isActive(String companyID, Boolean isArchive, Boolean isGuest, Boolean isActive);
	
	public List<User> findByUserCompanies_Company_IdAndUserCompanies_isAdmin(String companyID, Boolean isAdmin);
	
	public List<User> findByUserCompanies_Company_IdAndUserCompanies_IsArchiveFalseAndUserCompanies_isAdmin(String companyID, Boolean isAdmin);
	
	public List<User> findByUserCompanies_Company_IdAndUserCompanies_IsArchiveFalseAndUserCompanies_isAdminAndUserCompanies_isGuest(String companyID, Boolean isAdmin, Boolean userCompanies_isGuest);
	
	public List<User> findByUserCompanies_Company_Id(String companyId);
	
	/**
	 * Uses the same derived company-and-archive filter as the similar method above, but returns
	 * only display fields such as names, email and picturePath.
	 */
	@Query(fields = "{ 'userName' : 1, 'fullName' : 1, 'firstName' : 1, 'lastName' : 1, 'email' : 1, 'picturePath' : 1}")
	public List<User> findUsersByUserCompanies_Company_IdAndUserCompanies_isArchive(
			String companyId, Boolean false1);

	/**
	 * Counts users of the tenant whose archive flag is false.
	 */
	public Long countByTenantAndArchiveFalse(String tenant);
	
	@Query(fields = "{ 'userName' : 1, 'fullName' : 1, 'firstName' : 1, 'lastName' : 1, 'email' : 1, 'picturePath' : 1}")
	public List<User> findByTenantAndArchiveFalse(String tenant);
	
	@Query(fields = "{ 'userName' : 1, 'fullName' : 1, 'firstName' : 1, 'lastName' : 1, 'email' : 1, 'picturePath' : 1}")
	public List<User> findByTenantAndUserTypeNotAndArchiveFalseAndRowStatus(String tenant, String userType, Number rowStatus);
	
	/**
	 * Spring Data finds the Pageable by its type, so its middle position does not shift binding:
	 * userStatus goes to rowStatus and companyId to the company path.
	 */
	public List<User> findByRowStatusAndArchiveFalseAndUserCompanies_Company_Id(Integer userStatus, Pageable page, String companyId);

	public User findByEmailAndTenant(String emailAddress, String tenant);

	public User findByUserNameAndTenant(String userName, String tenantId);

	public User findByFirstNameAndLastNameAndUserTypeAndTenant(String firstName, String lastName, String type, String tenant);

	public List<User> findByIsAdminTrue();
	
	public List<User> findByIsAdminFalse();

	public Long countByUserCompanies_Company_IdAndUserCompanies_isArchive(String companyId, Boolean isArchive);

	public Long countByUserCompanies_Company_Id(String companyId);

	/**
	 * Case-insensitive substring search, so "ann" matches "Joanna Smith".
	 */
	public List<User> findByFullNameContainingIgnoreCase(String fullName);

	public List<User> findByUserCompanies_Company_IdAndFullNameContainingIgnoreCase(String companyId, String fullName);

	/**
	 * Derived as userCompanies in the list, archive equal to the Boolean, tenant equal to the id,
	 * and rowStatus in the integer list.
	 */
	public List<User> findByUserCompaniesAndArchiveAndTenantAndRowStatusIn(List<UserCompany> companyUsers, Boolean false1, String tenantId, List<Integer> asList);

    /**
     * Matches any of the userNames without regard to case and returns display fields plus
     * backgroundColor.
     */
    @Query(fields = "{ 'userName' : 1, 'fullName' : 1, 'firstName' : 1, 'lastName' : 1, 'email' : 1, 'picturePath' : 1, 'backgroundColor': 1}")
	public List<User> findUsersByUserNameIgnoreCaseIn(List<String> userNames);

    @Query(fields = "{ 'userName' : 1, 'fullName' : 1, 'firstName' : 1, 'lastName' : 1, 'email' : 1, 'picturePath' : 1, 'backgroundColor': 1}")
    public User findBasicUserInfoByUserName(String userName);

    @Query(fields = "{ 'userName' : 1, 'fullName' : 1, 'firstName' : 1, 'lastName' : 1, 'email' : 1, 'picturePath' : 1, 'backgroundColor': 1}")
    public User findBasicUserInfoById(String userId);
}
