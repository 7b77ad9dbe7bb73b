/*
 * Holds a Jira status and turns it into the program's Status entity for a given project and issue
 * type. convertToKendisStatus only builds the entity. parseStatus looks up the stored entity by
 * project key, issue type id, status id and account id. When none is stored, it builds one, gives
 * it a new ObjectId, the account id and the tenant, and saves it, so repeated calls reuse one
 * stored status.
 */
package com.bradevan.safe.alm.jira.bo;

import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.utils.AlmUtils;

import java.io.Serializable;
import java.util.Date;

import org.bson.types.ObjectId;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class JiraStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private String self;
	private String id;
	private String name;
	private String description;
	private String iconUrl;
	private JiraStatusCategory statusCategory;

	/**
	 * A Kendis status for this Jira status of the given project and issue type.
	 */
	public Status convertToKendisStatus(String projectKey, String issueTypeId) {
		Status status = new Status();
		Date now = new Date();
		status.setCreatedOn(now);
		status.setUpdatedOn(now);
		status.setSuspendActivity(true);
		status.setJiraProjKey(projectKey);
		status.setJiraIssueTypeId(issueTypeId);
		status.setJiraStatusId(id);
		status.setTitle(name);
		if (statusCategory != null) {
			if (statusCategory.getId() != null) {
				// Removes every ".0", e.g. a category id read as "2.0" becomes "2".
				status.setJiraStatusCatId(statusCategory.getId().replace(".0", ""));
			}
			// Both category fields start equal. With no statusCategory, both stay unset, and the
			// category id also stays unset when its id is null.
			String category = AlmUtils.getMappedStatusCategory(statusCategory.getKey());
			status.setCategory(category);
			status.setJiraStatusOriginalCategory(category);
		}
		return status;
	}

	/**
	 * The account's stored status for this Jira status, project and issue type; a missing one is
	 * made with convertToKendisStatus and saved.
	 */
	public Status parseStatus(String projectKey, String issueTypeId, AlmAccount almAccount, User user, StatusRepository statusRepository) {
		Status status = statusRepository.findByJiraProjKeyAndJiraIssueTypeIdAndJiraStatusIdAndAlmId(projectKey, issueTypeId, id, almAccount.getId());
		if (status == null) {
			status = convertToKendisStatus(projectKey, issueTypeId);
			status.setId(ObjectId.get().toString());
			status.setAlmId(almAccount.getId());
			status.setTenant(almAccount.getTenant());
			// Without a user, the created-by and updated-by fields stay unset.
			if (user != null) {
				status.setCreatedBy(user.getUserName());
				status.setUpdatedBy(user.getUserName());
			}
			// The instance that save returns is the one handed back, not the object built above.
			status = statusRepository.save(status);
		}
		return status;
	}

}
