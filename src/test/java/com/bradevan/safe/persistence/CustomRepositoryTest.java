/*
 * Runs custom repository methods and derived queries against the test app's Mongo, with the
 * thread's user context set to the API-key tenant repo-test for the whole class and cleared at the
 * end. Each test saves its own documents through repositories or MongoTemplate and calls one
 * query, update or delete. It then checks that only the intended documents were matched or
 * changed. Several tests save decoys that differ in a single field, such as board, workspace,
 * question or user type, so a wrong filter shows up as an extra or missing result.
 */
package com.bradevan.safe.persistence;

import static org.junit.Assert.assertEquals;

import com.bradevan.safe.TestApp;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraSprint;
import com.bradevan.safe.persistence.entity.Answer;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Question;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.AnswerRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.JiraIssueRepository;
import com.bradevan.safe.persistence.repository.JiraRepository;
import com.bradevan.safe.persistence.repository.QuestionRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.mongodb.BasicDBObject;

import com.bradevan.safe.persistence.entity.dto.UserContextDTO;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/** The custom queries, one of each kind, run against mongo-java-server. */
public class CustomRepositoryTest {

	/**
	 * Both are looked up once in start and used by the helper and several tests.
	 */
	private static ItemRepository items;
	private static CustomRepositoryImpl custom;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		items = TestApp.bean(ItemRepository.class);
		custom = TestApp.bean(CustomRepositoryImpl.class);
		// Queries run for a tenant, as under an API key.
		UserContextDTO.setInLocalThread(Collections.singletonMap("apiKeyTenant", "repo-test"));
	}

	/** The test classes share one thread: leave no tenant behind for the next class. */
	@AfterClass
	public static void leaveTenant() {
		UserContextDTO.setInLocalThread(null);
	}

	/**
	 * Saves a bare Item in tenant repo-test and returns the saved instance, whose id is then set.
	 */
	private static Item item() {
		Item item = new Item();
		item.setTenant("repo-test");
		return items.save(item);
	}

	@Test
	public void criteriaUpdateChangesOnlyTheMatchedItem() {
		// Two items; only the first is updated, so the second's revision must stay null.
		Item one = item(), two = item();
		custom.updateItemAlmRevision(one.getId(), "7");
		assertEquals("7", items.findOne(one.getId()).getAlmRevision());
		assertEquals(null, items.findOne(two.getId()).getAlmRevision());
	}

	@Test
	public void bulkUpdateKeepsBusinessValuesOfAnItemWithoutAlmKey() {
		BacklogItemRepository backlog = TestApp.bean(BacklogItemRepository.class);
		// The item has business values but no ALM key; the bulk update must leave bvPlan at 5.
		BacklogItem item = new BacklogItem();
		item.setTenant("repo-test");
		item.setBvPlan(5d);
		item.setBvActual(3d);
		backlog.save(item);
		custom.bulkUpdateBacklogItems(Arrays.asList(item));
		assertEquals(Double.valueOf(5), backlog.findOne(item.getId()).getBvPlan());
	}

	@Test
	public void childWithoutStoryPointsIsMappedUnderItsParent() {
		// The child points to the parent and has no story points; with one parent id passed, the
		// map's only entry must list that child.
		Item parent = item(), child = item();
		child.setParent(parent);
		child.setStoryPoints(null);
		items.save(child);
		Map<String, List<Item>> byParent = custom.findAndMapItemsByParent(Arrays.asList(parent.getId()), "repo-test");
		assertEquals(1, byParent.values().iterator().next().size());
	}

	@Test
	public void aggregationListsActiveUsersOfOtherTypes() {
		UserRepository users = TestApp.bean(UserRepository.class);
		// Three users: member is KENDIS and active, system is NON_FUNCTIONAL, archived is KENDIS
		// but archived; excluding NON_FUNCTIONAL and archived users leaves only member.
		for (String name : new String[] { "member", "system", "archived" }) {
			User user = new User();
			user.setTenant("repo-test");
			user.setUserName(name + "@repo.test");
			user.setUserType("system".equals(name) ? User.UserType.NON_FUNCTIONAL : User.UserType.KENDIS);
			user.setArchive("archived".equals(name));
			users.save(user);
		}
		List<BasicDBObject> found = custom.findByTenantAndUserTypeNotAndArchiveFalseAndRowStatus("repo-test", "NON_FUNCTIONAL");
		assertEquals(Arrays.asList("member@repo.test"), found.stream().map(u -> u.getString("userName")).collect(Collectors.toList()));
	}

	@Test
	public void typedAggregationOnANamedCollectionMapsPropertyNames() {
		Item one = item();
		item();
		// Typed on Item but run on the named collection item; of the two saved items exactly one
		// matches, so the id property is mapped to the stored id field.
		List<BasicDBObject> found = TestApp.bean(MongoTemplate.class).aggregate(
				Aggregation.newAggregation(Item.class, Aggregation.match(Criteria.where("id").is(one.getId()))), "item", BasicDBObject.class)
				.getMappedResults();
		assertEquals(1, found.size());
	}

	@Test
	public void rawFindOneOnASharedCollectionFindsTheDocument() {
		MongoTemplate template = TestApp.bean(MongoTemplate.class);
		// The raw insert skips entity mapping and carries no tenant field; findOne must still find
		// it by name.
		template.getCollection("canvasTemplate").insert(new BasicDBObject("name", "repo-shared"));
		BasicDBObject found = template.findOne(new Query(Criteria.where("name").is("repo-shared")), BasicDBObject.class, "canvasTemplate");
		assertEquals("repo-shared", found.getString("name"));
	}

	@Test
	public void bulkUpdateNumbersDependenciesInOrder() {
		ItemLinkRepository links = TestApp.bean(ItemLinkRepository.class);
		// Both links are saved in one call, then numbered in list order: first gets 1 and second
		// gets 2.
		ItemLink first = new ItemLink(), second = new ItemLink();
		first.setTenant("repo-test");
		second.setTenant("repo-test");
		links.save(Arrays.asList(first, second));
		custom.addCustomIdInDependency(Arrays.asList(first.getId(), second.getId()));
		assertEquals(1, links.findOne(first.getId()).getCustomId());
		assertEquals(2, links.findOne(second.getId()).getCustomId());
	}

	@Test
	public void companyFlagsAreReadFromThatCompanysEntry() {
		CompanyRepository companies = TestApp.bean(CompanyRepository.class);
		// The user, in another tenant, holds two company entries: left is archived and kept is
		// not. The unarchived-users query for left must return none.
		Company left = companies.save(new Company("repo-test", "left")), kept = companies.save(new Company("repo-test", "kept"));
		UserCompany archived = new UserCompany(left), active = new UserCompany(kept);
		archived.setIsArchive(true);
		User user = new User();
		user.setTenant("repo-companies");
		user.setUserName("two-companies@repo.test");
		user.setUserCompanies(Arrays.asList(archived, active));
		TestApp.bean(UserRepository.class).save(user);
		assertEquals(0, custom.findUnarchviedUsersByCompany(left.getId()).size());
		// Deactivating the user for left must not touch the entry at index 1, so kept stays
		// active.
		custom.setActive(user.getId(), left.getId(), false, User.class);
		assertEquals(true, TestApp.bean(UserRepository.class).findOne(user.getId()).getUserCompanies().get(1).getIsActive());
	}

	@Test
	public void solutionBoardDeleteLeavesOtherBoardsItems() {
		SolutionBoardRepository boards = TestApp.bean(SolutionBoardRepository.class);
		// Both items share Jira key SOL-1 but sit on different solution boards; deleting for the
		// first board must report and remove one item and leave the other with its key.
		SolutionBoard here = new SolutionBoard(), there = new SolutionBoard();
		here.setTenant("repo-test");
		there.setTenant("repo-test");
		boards.save(Arrays.asList(here, there));
		Item removed = item(), kept = item();
		removed.setJiraKey("SOL-1");
		removed.setSolutionBoard(here);
		kept.setJiraKey("SOL-1");
		kept.setSolutionBoard(there);
		items.save(Arrays.asList(removed, kept));
		List<String> keys = Arrays.asList("SOL-1");
		assertEquals(1, items.deleteByJiraKeyInOrTfsIdInAndSolutionBoardIdAndSessionBoardsIsNull(keys, keys, here.getId()).size());
		assertEquals(null, items.findOne(removed.getId()));
		assertEquals("SOL-1", items.findOne(kept.getId()).getJiraKey());
	}

	@Test
	public void boardIssueDeleteLeavesOtherBoardsChildren() {
		JiraIssueRepository issues = TestApp.bean(JiraIssueRepository.class);
		// Both issues have parent 10 but belong to different boards; the delete scoped to
		// board-here must leave board-there's issue.
		JiraIssue here = new JiraIssue(), there = new JiraIssue();
		here.setTenant("repo-test");
		there.setTenant("repo-test");
		here.setSessionBoardId("board-here");
		there.setSessionBoardId("board-there");
		here.setJiraParentId("10");
		there.setJiraParentId("10");
		issues.save(Arrays.asList(here, there));
		issues.deleteBySessionBoardIdAndJiraIdInOrJiraParentIdIn("board-here", new HashSet<>(Arrays.asList("10")), new HashSet<>(Arrays.asList("10")));
		assertEquals(0, issues.findBySessionBoardId("board-here").size());
		assertEquals(1, issues.findBySessionBoardId("board-there").size());
	}

	@Test
	public void teamLinksOfABoardAreTheLinksWithATeam() {
		BaseItemLinkRepository links = TestApp.bean(BaseItemLinkRepository.class);
		// Both links share session and board, and only one has a team; the query must return just
		// that link.
		BaseItemLink team = new BaseItemLink(), none = new BaseItemLink();
		for (BaseItemLink link : Arrays.asList(team, none)) {
			link.setTenant("repo-test");
			link.setSessionId("repo-session");
			link.setSessionBoardId("repo-board");
		}
		team.setTeamId("repo-team");
		links.save(Arrays.asList(team, none));
		List<BaseItemLink> found = links.findBySessionIdAndSessionBoardIdAndTeamIdExists("repo-session", "repo-board");
		assertEquals(Arrays.asList(team.getId()), found.stream().map(BaseItemLink::getId).collect(Collectors.toList()));
	}

	@Test
	public void sessionsWithoutStatusComeOnlyFromTheGivenWorkspaces() {
		// kept is in the given workspace, while unrelated is in another workspace with a null row
		// status; querying mine with status 0 must return only kept, so the null-status branch is
		// still limited to the given workspaces.
		WorkSpace mine = new WorkSpace(), other = new WorkSpace();
		mine.setTenant("repo-test");
		other.setTenant("repo-test");
		TestApp.bean(WorkSpaceRepository.class).save(Arrays.asList(mine, other));
		SessionRepository sessions = TestApp.bean(SessionRepository.class);
		Session kept = new Session(), unrelated = new Session();
		kept.setTenant("repo-test");
		kept.setWorkSpace(mine);
		unrelated.setTenant("repo-test");
		unrelated.setWorkSpace(other);
		unrelated.setRowStatus(null);
		sessions.save(Arrays.asList(kept, unrelated));
		List<Session> found = sessions.findByWorkSpaceInAndRowStatusOrRowStatusIsNull(Arrays.asList(mine), 0);
		assertEquals(Arrays.asList(kept.getId()), found.stream().map(Session::getId).collect(Collectors.toList()));
	}

	@Test
	public void answersOfAUserOrPublicParticipantToTheListedQuestions() {
		// Three answers: mine by the user to the listed question, elsewhere by the user to another
		// question, guest by a public email to the listed question. Each lookup must return one
		// answer, so the question filter covers both the user and the public-user branch.
		User user = new User();
		user.setTenant("repo-answers");
		TestApp.bean(UserRepository.class).save(user);
		Question asked = new Question(), other = new Question();
		asked.setTenant("repo-test");
		other.setTenant("repo-test");
		TestApp.bean(QuestionRepository.class).save(Arrays.asList(asked, other));
		Answer mine = new Answer(), elsewhere = new Answer(), guest = new Answer();
		for (Answer answer : Arrays.asList(mine, elsewhere, guest)) {
			answer.setTenant("repo-test");
			answer.setQuestion(asked);
		}
		mine.setUser(user);
		elsewhere.setUser(user);
		elsewhere.setQuestion(other);
		guest.setPublicUser(Collections.singletonMap("email", "guest@repo.test"));
		AnswerRepository answers = TestApp.bean(AnswerRepository.class);
		answers.save(Arrays.asList(mine, elsewhere, guest));
		List<String> ids = Arrays.asList(asked.getId());
		assertEquals(Arrays.asList(mine.getId()), answers.findByUserIdOrPublicUserAndQuestionIdIn(user.getId(), ids).stream().map(Answer::getId).collect(Collectors.toList()));
		assertEquals(Arrays.asList(guest.getId()), answers.findByUserIdOrPublicUserAndQuestionIdIn("guest@repo.test", ids).stream().map(Answer::getId).collect(Collectors.toList()));
	}

	@Test(expected = DuplicateKeyException.class)
	public void sprintBatchWithAnExistingIdFailsForTheCaller() {
		// existing is saved first with a fixed id; saving a batch that repeats it must raise
		// DuplicateKeyException to the caller.
		JiraSprint fresh = new JiraSprint(), existing = new JiraSprint();
		existing.setMongoId("repo-sprint");
		JiraRepository<?> jira = TestApp.bean(JiraRepository.class);
		jira.saveAllItems(Arrays.asList(existing));
		jira.saveAllItems(Arrays.asList(fresh, existing));
	}
}
