// Stand-in for Azure DevOps Services / TFS REST (_apis: projects, teams, classification nodes, WIQL, work items, processes, service hooks), its profile/accounts API and OAuth token endpoints, kept in memory.
package stubs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Organisations (the first path segment: the account URL is {@code base + "/" + org}), each with projects, teams, area and
 * iteration nodes, work items and service-hook subscriptions held in memory. Any user name with a non-empty password
 * (a PAT) signs in (HTTP basic); a bearer token must be one issued by the token endpoints ({@code /oauth2/token},
 * {@code /{tenant}/oauth2/v2.0/token}, refresh grant) or {@link #grant}. An unknown organisation answers 404. Creating,
 * changing or deleting a work item posts a workitem.created / updated / deleted event to each subscription of its
 * project, as service hooks do. Profile and accounts ({@code /_apis/profile/profiles/me}, {@code /_apis/accounts}) are
 * served at the root. A project is created by {@code POST {org}/_apis/projects} with {@code {"name": ...}} (its default
 * team, area and iterations made as {@link #project} makes them). Start: {@code java stubs.AzureDevOpsStandIn [port]
 * [organisation...]} (8095 by default), holding the organisations named.
 */
public class AzureDevOpsStandIn {

	public static final String AGILE = "adcc42ab-9882-485e-a3ed-7678f01f66bc";
	private static final String[] TYPES = { "Epic", "Feature", "User Story", "Task", "Bug" };
	private static final String[][] STATES = { { "New", "Proposed" }, { "Active", "InProgress" }, { "Resolved", "Resolved" },
			{ "Closed", "Completed" }, { "Removed", "Removed" } };
	private static final String[][] FIELDS = { { "System.Id", "ID", "integer" }, { "System.Title", "Title", "string" },
			{ "System.State", "State", "string" }, { "System.Reason", "Reason", "string" },
			{ "System.WorkItemType", "Work Item Type", "string" }, { "System.TeamProject", "Team Project", "string" },
			{ "System.AreaPath", "Area Path", "treePath" }, { "System.IterationPath", "Iteration Path", "treePath" },
			{ "System.Description", "Description", "html" }, { "System.AssignedTo", "Assigned To", "identity" },
			{ "System.Tags", "Tags", "plainText" }, { "System.CreatedDate", "Created Date", "dateTime" },
			{ "System.ChangedDate", "Changed Date", "dateTime" }, { "System.CreatedBy", "Created By", "identity" },
			{ "System.ChangedBy", "Changed By", "identity" }, { "System.Parent", "Parent", "integer" },
			{ "Microsoft.VSTS.Common.Priority", "Priority", "integer" },
			{ "Microsoft.VSTS.Scheduling.StoryPoints", "Story Points", "double" },
			{ "Microsoft.VSTS.Scheduling.StartDate", "Start Date", "dateTime" },
			{ "Microsoft.VSTS.Scheduling.TargetDate", "Target Date", "dateTime" } };
	private static final String[][] RELATIONS = { { "System.LinkTypes.Hierarchy-Forward", "Child", "true" },
			{ "System.LinkTypes.Hierarchy-Reverse", "Parent", "true" }, { "System.LinkTypes.Related", "Related", "false" },
			{ "System.LinkTypes.Dependency-Forward", "Successor", "true" },
			{ "System.LinkTypes.Dependency-Reverse", "Predecessor", "true" } };

	private final Gson gson = new Gson();
	private final Map<String, Org> orgs = new LinkedHashMap<>();
	private final Map<String, String> accessTokens = new LinkedHashMap<>();
	private final Map<String, String> refreshTokens = new LinkedHashMap<>();
	private HttpServer server;
	public String base;

	private static class Org {
		String name;
		String id = UUID.randomUUID().toString();
		AtomicInteger ids = new AtomicInteger(0);
		AtomicInteger others = new AtomicInteger(100000);
		Map<String, Map<String, Object>> projects = new LinkedHashMap<>();
		Map<Integer, Map<String, Object>> items = new LinkedHashMap<>();
		Map<String, Map<String, Object>> hooks = new LinkedHashMap<>();
	}

	public static void main(String[] args) throws IOException {
		AzureDevOpsStandIn azure = new AzureDevOpsStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
		for (int i = 1; i < args.length; i++) {
			azure.organization(args[i]);
		}
		System.out.println("Azure DevOps stand-in listening on " + azure.base);
	}

	/** Starts on 127.0.0.1 at the port (0: any free port); base then holds its URL. */
	public AzureDevOpsStandIn start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds an organisation; answers its URL (the account URL the program is given). */
	public synchronized String organization(String name) {
		orgs.computeIfAbsent(name, n -> {
			Org org = new Org();
			org.name = n;
			return org;
		});
		return base + "/" + name;
	}

	/** Adds a project (Agile process) with one team, an area root and iterations Sprint 1 and Sprint 2. */
	public synchronized Map<String, Object> project(String orgName, String name) {
		Org org = orgs.get(orgName);
		String id = UUID.randomUUID().toString();
		String url = base + "/" + orgName + "/_apis/projects/" + id;
		Map<String, Object> project = map("id", id, "name", name, "url", url, "state", "wellFormed", "revision", 1,
				"visibility", "private", "lastUpdateTime", now());
		String teamId = UUID.randomUUID().toString();
		project.put("_teams", new ArrayList<>(List.of(map("id", teamId, "name", name + " Team", "url", url + "/teams/" + teamId,
				"description", "The default project team.", "projectName", name, "projectId", id))));
		Map<String, Object> area = node(orgName, name, "area", name, "\\" + name + "\\Area", null);
		List<Object> sprints = new ArrayList<>();
		Instant start = Instant.now().minusSeconds(7 * 86400);
		for (int i = 1; i <= 2; i++) {
			Instant from = start.plusSeconds((i - 1) * 14L * 86400);
			sprints.add(node(orgName, name, "iteration", "Sprint " + i, "\\" + name + "\\Iteration\\Sprint " + i,
					map("startDate", from.toString(), "finishDate", from.plusSeconds(13 * 86400).toString())));
		}
		Map<String, Object> iteration = node(orgName, name, "iteration", name, "\\" + name + "\\Iteration", null);
		iteration.put("hasChildren", true);
		iteration.put("children", sprints);
		project.put("_area", area);
		project.put("_iteration", iteration);
		org.projects.put(id, project);
		return project;
	}

	private Map<String, Object> node(String orgName, String project, String type, String name, String path, Map<String, Object> attributes) {
		int id = orgs.get(orgName).others.incrementAndGet();
		Map<String, Object> node = map("id", id, "identifier", UUID.randomUUID().toString(), "name", name, "structureType", type,
				"hasChildren", false, "path", path, "url", base + "/" + orgName + "/" + project + "/_apis/wit/classificationNodes/"
						+ (type.equals("area") ? "Areas" : "Iterations"));
		if (attributes != null) {
			node.put("attributes", attributes);
		}
		return node;
	}

	/** Creates a work item of the type in the project (name or id), with the given fields, as a user would in Azure DevOps. */
	public synchronized Map<String, Object> createWorkItem(String orgName, String project, String type, Map<String, Object> fields) {
		List<Map<String, Object>> ops = new ArrayList<>();
		fields.forEach((k, v) -> ops.add(map("op", "add", "path", "/fields/" + k, "value", v)));
		return create(orgs.get(orgName), findProject(orgs.get(orgName), project), type, ops, "Ann Admin");
	}

	/** Changes fields of a work item as a user would in Azure DevOps (fires workitem.updated). */
	public synchronized Map<String, Object> updateWorkItem(String orgName, int id, Map<String, Object> fields) {
		List<Map<String, Object>> ops = new ArrayList<>();
		fields.forEach((k, v) -> ops.add(map("op", "replace", "path", "/fields/" + k, "value", v)));
		return update(orgs.get(orgName), id, ops, "Ann Admin");
	}

	public synchronized Map<String, Object> workItem(String orgName, int id) {
		return orgs.get(orgName).items.get(id);
	}

	public synchronized List<Map<String, Object>> subscriptions(String orgName) {
		return new ArrayList<>(orgs.get(orgName).hooks.values());
	}

	/** Issues an access and a refresh token for the user, as the OAuth flow would; answers {access, refresh}. */
	public synchronized String[] grant(String user) {
		String access = "at-" + UUID.randomUUID();
		String refresh = "rt-" + UUID.randomUUID();
		accessTokens.put(access, user);
		refreshTokens.put(refresh, user);
		return new String[] { access, refresh };
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String method = ex.getRequestMethod();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.endsWith("/oauth2/token") || path.endsWith("/oauth2/v2.0/token")) {
				Map<String, String> form = query(body);
				String old = form.containsKey("assertion") ? URLDecoder.decode(form.get("assertion"), StandardCharsets.UTF_8)
						: form.get("refresh_token");
				if (old == null || !refreshTokens.containsKey(old)) {
					send(ex, 400, map("Error", "invalid_grant", "ErrorDescription", "Refresh token is not valid"));
					return;
				}
				// Only the refresh token, or the assertion, is checked here. A client secret or
				// client_assertion in the form is ignored, unlike Azure DevOps, which rejects a
				// request whose app secret is wrong.
				String[] tokens = grant(refreshTokens.remove(old));
				send(ex, 200, map("access_token", tokens[0], "token_type", "jwt-bearer", "expires_in", "3599", "refresh_token",
						tokens[1], "scope", "vso.work_full"));
				return;
			}
			String user = user(ex);
			if (user == null) {
				send(ex, 401, map("message", "TF400813: The user is not authorized to access this resource."));
				return;
			}
			if (path.startsWith("/_apis/profile/profiles/me")) {
				send(ex, 200, map("displayName", user, "publicAlias", user, "emailAddress", user + "@example.com", "id",
						UUID.nameUUIDFromBytes(user.getBytes()).toString()));
				return;
			}
			if (path.startsWith("/_apis/accounts")) {
				List<Object> accounts = new ArrayList<>();
				// Every organisation is listed whoever asks, and any memberId or ownerId in the
				// query is ignored. Azure DevOps lists only the accounts of the member asked for.
				orgs.values().forEach(o -> accounts.add(map("AccountId", o.id, "AccountName", o.name, "AccountUri", base + "/" + o.name)));
				send(ex, 200, accounts);
				return;
			}
			String[] seg = path.substring(1).split("/");
			Org org = orgs.get(seg[0]);
			if (org == null) {
				send(ex, 404, map("message", "TF400898: Organization '" + seg[0] + "' not found.", "typeKey", "AccountNotFoundException"));
				return;
			}
			int api = Arrays.asList(seg).indexOf("_apis");
			if (api < 0) {
				send(ex, 404, map("message", "No route for " + path));
				return;
			}
			Map<String, Object> project = api >= 2 ? findProject(org, decode(seg[1])) : null;
			if (api >= 2 && project == null) {
				send(ex, 404, map("message", "TF200016: The following project does not exist: " + decode(seg[1])));
				return;
			}
			Map<String, Object> team = api >= 3 ? findTeam(project, decode(seg[2])) : project == null ? null : firstTeam(project);
			String rest = String.join("/", Arrays.copyOfRange(seg, api + 1, seg.length));
			Object answer = route(org, project, team, method, decode(rest), q, body, user);
			if (answer instanceof Integer) {
				send(ex, (Integer) answer, map("message", "Not found: " + path));
			} else {
				send(ex, 200, answer);
			}
		} catch (RuntimeException e) {
			send(ex, 400, map("message", String.valueOf(e.getMessage()), "typeKey", e.getClass().getSimpleName()));
		}
	}

	private Object route(Org org, Map<String, Object> project, Map<String, Object> team, String method, String rest,
			Map<String, String> q, String body, String user) {
		String[] r = rest.split("/");
		if (rest.equals("projects") && project == null && method.equals("POST")) {
			return plain(project(org.name, (String) ((Map<String, Object>) gson.fromJson(body, Map.class)).get("name")));
		}
		if (rest.equals("projects") && project == null) {
			List<Object> all = new ArrayList<>();
			org.projects.values().forEach(p -> all.add(plain(p)));
			int skip = q.containsKey("$skip") ? Integer.parseInt(q.get("$skip")) : 0;
			int top = q.containsKey("$top") ? Integer.parseInt(q.get("$top")) : 100;
			return list(all.subList(Math.min(skip, all.size()), Math.min(skip + top, all.size())));
		}
		if (r[0].equals("projects") && r.length >= 2) {
			Map<String, Object> p = findProject(org, r[1]);
			if (p == null) {
				return 404;
			}
			if (r.length == 2) {
				Map<String, Object> out = plain(p);
				out.put("capabilities", map("processTemplate", map("templateName", "Agile", "templateTypeId", AGILE),
						"versioncontrol", map("sourceControlType", "Git")));
				out.put("defaultTeam", plain(firstTeam(p)));
				return out;
			}
			if (r[2].equals("properties")) {
				return list(List.of(map("name", "System.ProcessTemplateType", "value", AGILE),
						map("name", "System.CurrentProcessTemplateId", "value", AGILE)));
			}
			if (r[2].equals("teams")) {
				return list(new ArrayList<>((List<Object>) p.get("_teams")));
			}
		}
		if (rest.startsWith("wit/classificationnodes") || rest.startsWith("wit/classificationNodes")) {
			if (r.length > 2) {
				return r[2].toLowerCase().startsWith("iteration") ? project.get("_iteration") : project.get("_area");
			}
			return list(List.of(project.get("_area"), project.get("_iteration")));
		}
		// Team settings, team field values and sprints here are the same for every team of a
		// project and ignore the team found above, whereas Azure DevOps keeps them per team.
		if (rest.startsWith("work/teamsettings")) {
			String projectName = (String) project.get("name");
			Map<String, Object> iterationRoot = (Map<String, Object>) project.get("_iteration");
			List<Map<String, Object>> sprints = (List<Map<String, Object>>) iterationRoot.get("children");
			if (rest.equals("work/teamsettings")) {
				Map<String, Object> backlog = map("id", iterationRoot.get("identifier"), "name", projectName, "path", projectName);
				return map("backlogIteration", backlog, "defaultIteration", backlog, "bugsBehavior", "asRequirements",
						"workingDays", List.of("monday", "tuesday", "wednesday", "thursday", "friday"),
						"backlogVisibilities", map("Microsoft.EpicCategory", true, "Microsoft.FeatureCategory", true,
								"Microsoft.RequirementCategory", true));
			}
			if (rest.equals("work/teamsettings/teamfieldvalues")) {
				return map("field", map("referenceName", "System.AreaPath", "url", ""), "defaultValue", projectName, "values",
						List.of(map("value", projectName, "includeChildren", true)));
			}
			if (rest.equals("work/teamsettings/iterations")) {
				List<Object> out = new ArrayList<>();
				for (Map<String, Object> s : sprints) {
					Map<String, Object> attributes = new LinkedHashMap<>((Map<String, Object>) s.get("attributes"));
					attributes.put("timeFrame", Instant.parse((String) attributes.get("finishDate")).isBefore(Instant.now()) ? "past"
							: Instant.parse((String) attributes.get("startDate")).isAfter(Instant.now()) ? "future" : "current");
					out.add(map("id", s.get("identifier"), "name", s.get("name"), "path", projectName + "\\" + s.get("name"),
							"attributes", attributes, "url", s.get("url")));
				}
				return list(out);
			}
			if (r.length == 5 && r[4].equals("workitems")) {
				String path = null;
				for (Map<String, Object> s : sprints) {
					if (r[3].equals(s.get("identifier"))) {
						path = projectName + "\\" + s.get("name");
					}
				}
				List<Object> relations = new ArrayList<>();
				for (Map<String, Object> item : org.items.values()) {
					if (path != null && path.equals(fields(item).get("System.IterationPath"))) {
						relations.add(map("rel", null, "source", null, "target", map("id", item.get("id"), "url", item.get("url"))));
					}
				}
				return map("workItemRelations", relations);
			}
		}
		if (rest.startsWith("wit/workitemtypecategories")) {
			return list(List.of(map("name", "Requirement Category", "referenceName", "Microsoft.RequirementCategory",
					"defaultWorkItemType", map("name", "User Story"), "workItemTypes", List.of(map("name", "User Story"))),
					map("name", "Feature Category", "referenceName", "Microsoft.FeatureCategory", "defaultWorkItemType",
							map("name", "Feature"), "workItemTypes", List.of(map("name", "Feature"))),
					map("name", "Epic Category", "referenceName", "Microsoft.EpicCategory", "defaultWorkItemType", map("name", "Epic"),
							"workItemTypes", List.of(map("name", "Epic")))));
		}
		if (r[0].equals("wit") && r.length >= 2 && r[1].equalsIgnoreCase("workitemtypes")) {
			if (r.length == 2) {
				List<Object> out = new ArrayList<>();
				// Every work item type gets the same five states and the same field list, whereas
				// Azure DevOps lists states and fields per type.
				for (String t : TYPES) {
					out.add(map("name", t, "referenceName", "Microsoft.VSTS.WorkItemTypes." + t.replace(" ", ""), "description", t,
							"color", "009CCC", "isDisabled", false, "icon", map("id", "icon_" + t.toLowerCase().replace(" ", "_"),
									"url", base + "/_apis/wit/workItemIcons/icon_" + t.toLowerCase().replace(" ", "_")),
							"states", states(), "fields", typeFields(), "transitions", transitions()));
				}
				return list(out);
			}
			if (r.length == 4 && r[3].equals("fields")) {
				return list(typeFields());
			}
			if (r.length == 4 && r[3].equals("states")) {
				return list(states());
			}
		}
		if (rest.equals("wit/fields")) {
			List<Object> out = new ArrayList<>();
			for (String[] f : FIELDS) {
				out.add(map("name", f[1], "referenceName", f[0], "type", f[2], "readOnly", f[0].endsWith("Date") && f[0].startsWith("System")
						|| f[0].equals("System.Id"), "usage", "workItem", "isIdentity", f[2].equals("identity"), "isPicklist", false,
						"url", base + "/" + org.name + "/_apis/wit/fields/" + f[0]));
			}
			return list(out);
		}
		if (rest.equals("wit/workitemrelationtypes")) {
			List<Object> out = new ArrayList<>();
			for (String[] rel : RELATIONS) {
				out.add(map("name", rel[1], "referenceName", rel[0], "attributes", map("usage", "workItemLink", "editable", false,
						"enabled", true, "acyclic", rel[2].equals("true"), "directional", true, "singleTarget", rel[0].contains("Reverse"),
						"topology", rel[0].contains("Hierarchy") ? "tree" : "network"), "url",
						base + "/" + org.name + "/_apis/wit/workItemRelationTypes/" + rel[0]));
			}
			return list(out);
		}
		if (r[0].equals("work") && r.length >= 2 && r[1].equals("processes")) {
			if (r.length == 2) {
				return list(List.of(map("typeId", AGILE, "name", "Agile", "referenceName", null, "description", "Agile process",
						"parentProcessTypeId", "00000000-0000-0000-0000-000000000000", "isEnabled", true, "isDefault", true,
						"customizationType", "system")));
			}
			if (r.length == 4 && r[3].equalsIgnoreCase("workitemtypes")) {
				List<Object> out = new ArrayList<>();
				for (String t : TYPES) {
					out.add(map("referenceName", "Microsoft.VSTS.WorkItemTypes." + t.replace(" ", ""), "name", t, "description", t,
							"color", "009CCC", "icon", "icon_" + t.toLowerCase().replace(" ", "_"), "isDisabled", false,
							"customization", "system"));
				}
				return list(out);
			}
			if (r.length == 6 && r[5].equals("states")) {
				List<Object> out = new ArrayList<>();
				int order = 1;
				for (String[] s : STATES) {
					out.add(map("id", UUID.nameUUIDFromBytes(s[0].getBytes()).toString(), "name", s[0], "color", "b2b2b2",
							"stateCategory", s[1], "order", order++, "customizationType", "system"));
				}
				return list(out);
			}
		}
		if (rest.startsWith("wit/queries")) {
			// Always one fixed Shared Queries folder holding "All items", since no queries are
			// stored. Azure DevOps returns the project's saved query tree.
			Map<String, Object> all = map("id", "all-items", "name", "All items", "path", "Shared Queries/All items", "isFolder",
					false, "wiql", "SELECT [System.Id] FROM WorkItems WHERE [System.TeamProject] = @project", "url",
					base + "/" + org.name + "/" + project.get("id") + "/_apis/wit/queries/all-items");
			return list(List.of(map("id", "shared", "name", "Shared Queries", "path", "Shared Queries", "isFolder", true,
					"hasChildren", true, "children", List.of(all))));
		}
		if (rest.startsWith("wit/wiql")) {
			String wiql;
			if (r.length == 3) {
				if (!r[2].equals("all-items")) {
					return 404;
				}
				wiql = "SELECT [System.Id] FROM WorkItems WHERE [System.TeamProject] = @project";
			} else {
				wiql = (String) ((Map<String, Object>) gson.fromJson(body, Map.class)).get("query");
			}
			List<Object> found = new ArrayList<>();
			for (Map<String, Object> item : wiql(org, project, wiql)) {
				found.add(map("id", item.get("id"), "url", item.get("url")));
			}
			return map("queryType", "flat", "queryResultType", "workItem", "asOf", now(), "columns",
					List.of(map("referenceName", "System.Id", "name", "ID")), "workItems", found);
		}
		if (rest.equals("wit/workitemsbatch")) {
			Map<String, Object> in = gson.fromJson(body, Map.class);
			List<Object> out = new ArrayList<>();
			for (Object id : (List<Object>) in.get("ids")) {
				// errorPolicy, fields and $expand are ignored here, and unknown ids are silently
				// left out. Azure DevOps fails the batch for a missing id unless errorPolicy is
				// omit.
				Map<String, Object> item = org.items.get((int) Double.parseDouble(String.valueOf(id)));
				if (item != null) {
					out.add(item);
				}
			}
			return list(out);
		}
		if (r[0].equals("wit") && r.length >= 2 && r[1].equalsIgnoreCase("workitems")) {
			// $expand and fields are ignored, so every item comes back whole, relations included.
			// Azure DevOps returns relations only when $expand asks for them.
			if (r.length == 2 && method.equals("GET")) {
				List<Object> out = new ArrayList<>();
				for (String id : q.getOrDefault("ids", "").split(",")) {
					Map<String, Object> item = id.isBlank() ? null : org.items.get(Integer.parseInt(id.trim()));
					if (item == null && !"omit".equalsIgnoreCase(q.get("errorPolicy"))) {
						throw new IllegalArgumentException("TF401232: Work item " + id + " does not exist, or you do not have permissions to read it.");
					}
					out.add(item);
				}
				return list(out);
			}
			if (r.length == 3 && r[2].startsWith("$") && method.equals("PATCH")) {
				return create(org, project, r[2].substring(1), gson.fromJson(body, new TypeToken<List<Map<String, Object>>>() {
				}.getType()), user);
			}
			if (r.length == 3) {
				int id = Integer.parseInt(r[2]);
				if (!org.items.containsKey(id)) {
					return 404;
				}
				if (method.equals("PATCH")) {
					return update(org, id, gson.fromJson(body, new TypeToken<List<Map<String, Object>>>() {
					}.getType()), user);
				}
				if (method.equals("DELETE")) {
					Map<String, Object> item = org.items.remove(id);
					fire(org, "workitem.deleted", item, item);
					return map("id", id, "code", 200);
				}
				return org.items.get(id);
			}
		}
		if (r[0].equals("hooks")) {
			if (rest.equals("hooks/subscriptions") && method.equals("GET")) {
				return list(new ArrayList<>(org.hooks.values()));
			}
			if (rest.equals("hooks/subscriptions") && method.equals("POST")) {
				Map<String, Object> sub = gson.fromJson(body, Map.class);
				String id = UUID.randomUUID().toString();
				sub.put("id", id);
				sub.put("status", "enabled");
				sub.put("url", base + "/" + org.name + "/_apis/hooks/subscriptions/" + id);
				sub.put("createdDate", now());
				org.hooks.put(id, sub);
				return sub;
			}
			if (rest.equals("hooks/subscriptionsquery")) {
				Map<String, Object> in = gson.fromJson(body, Map.class);
				List<Object> out = new ArrayList<>();
				for (Map<String, Object> sub : org.hooks.values()) {
					if ((in.get("eventType") == null || in.get("eventType").equals(sub.get("eventType")))
							&& (in.get("consumerId") == null || in.get("consumerId").equals(sub.get("consumerId")))) {
						out.add(sub);
					}
				}
				in.put("results", out);
				return in;
			}
			if (r.length == 3 && method.equals("DELETE")) {
				return org.hooks.remove(r[2]) == null ? 404 : map();
			}
		}
		if (rest.startsWith("userentitlements")) {
			// Always answers with one member, the calling user, unlike Azure DevOps, which lists
			// every user entitled in the organisation.
			return map("members", List.of(map("id", UUID.nameUUIDFromBytes(user.getBytes()).toString(), "user",
					map("displayName", user, "principalName", user + "@example.com", "mailAddress", user + "@example.com"))),
					"totalCount", 1);
		}
		return 404;
	}

	private Map<String, Object> create(Org org, Map<String, Object> project, String type, List<Map<String, Object>> ops, String user) {
		int id = org.ids.incrementAndGet();
		String name = (String) project.get("name");
		Map<String, Object> fields = map("System.AreaPath", name, "System.TeamProject", name, "System.IterationPath", name,
				"System.WorkItemType", type, "System.State", "New", "System.Reason", "New", "System.CreatedDate", now(),
				"System.CreatedBy", identity(user), "System.ChangedDate", now(), "System.ChangedBy", identity(user),
				"Microsoft.VSTS.Common.Priority", 2);
		String url = base + "/" + org.name + "/" + project.get("id") + "/_apis/wit/workItems/" + id;
		Map<String, Object> item = map("id", id, "rev", 1, "fields", fields, "relations", new ArrayList<>(), "url", url, "_links",
				map("self", map("href", url), "html", map("href", base + "/" + org.name + "/" + name + "/_workitems/edit/" + id)));
		org.items.put(id, item);
		apply(org, item, ops);
		if (fields.get("System.Title") == null) {
			org.items.remove(id);
			throw new IllegalArgumentException("TF401320: Rule Error for field Title. Error code: Required, HasValues, LimitedToValues.");
		}
		fire(org, "workitem.created", item, item);
		return item;
	}

	private Map<String, Object> update(Org org, int id, List<Map<String, Object>> ops, String user) {
		Map<String, Object> item = org.items.get(id);
		Map<String, Object> before = gson.fromJson(gson.toJson(fields(item)), Map.class);
		apply(org, item, ops);
		fields(item).put("System.ChangedDate", now());
		fields(item).put("System.ChangedBy", identity(user));
		item.put("rev", ((Number) item.get("rev")).intValue() + 1);
		Map<String, Object> changes = new LinkedHashMap<>();
		fields(item).forEach((k, v) -> {
			if (!gson.toJson(v).equals(gson.toJson(before.get(k)))) {
				changes.put(k, map("oldValue", before.get(k), "newValue", v));
			}
		});
		Map<String, Object> resource = map("id", item.get("rev"), "workItemId", id, "rev", item.get("rev"), "revisedBy",
				identity(user), "revisedDate", now(), "fields", changes, "revision", item, "url", item.get("url") + "/updates/" + item.get("rev"));
		fire(org, "workitem.updated", item, resource);
		return item;
	}

	private void apply(Org org, Map<String, Object> item, List<Map<String, Object>> ops) {
		List<Object> relations = (List<Object>) item.get("relations");
		for (Map<String, Object> op : ops) {
			String path = (String) op.get("path");
			String kind = (String) op.get("op");
			if (path.startsWith("/fields/")) {
				String field = path.substring(8);
				if (kind.equals("remove")) {
					fields(item).remove(field);
				} else if (kind.equals("test")) {
					if (!String.valueOf(op.get("value")).equals(String.valueOf(fields(item).get(field)))) {
						throw new IllegalArgumentException("TF401289: The test operation on " + field + " failed.");
					}
				} else {
					// Any field name and value is stored as given, including states outside the
					// list. Azure DevOps rejects an unknown field or a state the type does not
					// allow.
					Object value = op.get("value");
					fields(item).put(field, value instanceof Double && ((Double) value) == Math.rint((Double) value) && !field.contains("Points")
							? ((Double) value).intValue() : value);
				}
			} else if (path.startsWith("/relations/")) {
				String at = path.substring(11);
				if (kind.equals("remove")) {
					relations.remove(Integer.parseInt(at));
				} else {
					Map<String, Object> rel = (Map<String, Object>) op.get("value");
					relations.add(rel);
					String target = String.valueOf(rel.get("url"));
					Map<String, Object> other = org.items.get(Integer.parseInt(target.substring(target.lastIndexOf('/') + 1)));
					if (other == null) {
						throw new IllegalArgumentException("TF201036: You cannot add a link to work item " + target + ".");
					}
					String reverse = reverse((String) rel.get("rel"));
					((List<Object>) other.get("relations")).add(map("rel", reverse, "url", item.get("url"), "attributes", map("isLocked", false)));
					if (rel.get("rel").equals("System.LinkTypes.Hierarchy-Reverse")) {
						fields(item).put("System.Parent", other.get("id"));
					} else if (rel.get("rel").equals("System.LinkTypes.Hierarchy-Forward")) {
						fields(other).put("System.Parent", item.get("id"));
					}
				}
			}
		}
	}

	private static String reverse(String rel) {
		return rel.endsWith("-Forward") ? rel.replace("-Forward", "-Reverse") : rel.endsWith("-Reverse") ? rel.replace("-Reverse", "-Forward") : rel;
	}

	/** Posts the event to each subscription of the item's project and event type, as Azure DevOps service hooks do. */
	private void fire(Org org, String eventType, Map<String, Object> item, Map<String, Object> resource) {
		String projectName = (String) fields(item).get("System.TeamProject");
		Map<String, Object> project = findProject(org, projectName);
		for (Map<String, Object> sub : org.hooks.values()) {
			Map<String, Object> publisher = (Map<String, Object>) sub.get("publisherInputs");
			Map<String, Object> consumer = (Map<String, Object>) sub.get("consumerInputs");
			if (!eventType.equals(sub.get("eventType")) || consumer == null || publisher == null
					|| !String.valueOf(project.get("id")).equals(publisher.get("projectId"))) {
				continue;
			}
			Map<String, Object> event = map("subscriptionId", sub.get("id"), "notificationId", org.others.incrementAndGet(), "id",
					UUID.randomUUID().toString(), "eventType", eventType, "publisherId", "tfs", "message",
					map("text", eventType + " " + item.get("id")), "resource", resource, "resourceVersion", "1.0",
					"resourceContainers", map("collection", map("id", org.id, "baseUrl", base + "/" + org.name + "/"), "account",
							map("id", org.id, "baseUrl", base + "/" + org.name + "/"), "project", map("id", project.get("id"),
									"baseUrl", base + "/" + org.name + "/")), "createdDate", now());
			String target = (String) consumer.get("url");
			String json = gson.toJson(event);
			new Thread(() -> post(target, json)).start();
		}
	}

	private static void post(String target, String json) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
			c.getResponseCode();
			c.disconnect();
		} catch (IOException e) {
			System.err.println("Azure DevOps stand-in: service hook to " + target + " failed: " + e);
		}
	}

	/** Runs a flat WIQL query: conditions joined by AND (each may start with NOT), with =, <>, IN, UNDER, <, <=, >, >=. */
	private List<Map<String, Object>> wiql(Org org, Map<String, Object> project, String wiql) {
		Matcher where = Pattern.compile("(?is)\\bWHERE\\b(.*?)(\\bORDER\\s+BY\\b.*|\\bASOF\\b.*)?$").matcher(wiql);
		List<String> terms = new ArrayList<>();
		if (where.find()) {
			for (String term : where.group(1).split("(?i)\\s+AND\\s+")) {
				terms.add(term.trim());
			}
		}
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> item : org.items.values()) {
			boolean all = project == null || project.get("name").equals(fields(item).get("System.TeamProject"));
			for (String term : terms) {
				all = all && matches(item, term, project);
			}
			if (all) {
				out.add(item);
			}
		}
		return out;
	}

	private boolean matches(Map<String, Object> item, String term, Map<String, Object> project) {
		String t = term.replaceAll("^\\(+|\\)+$", "").trim();
		for (String alternative : t.split("(?i)\\s+OR\\s+")) {
			if (matchOne(item, alternative.replaceAll("^\\(+|\\)+$", "").trim(), project)) {
				return true;
			}
		}
		return false;
	}

	private boolean matchOne(Map<String, Object> item, String term, Map<String, Object> project) {
		boolean not = term.toUpperCase().startsWith("NOT ");
		Matcher m = Pattern.compile("(?is)(?:NOT\\s+)?\\[([^\\]]+)\\]\\s*(<>|<=|>=|=|<|>|NOT\\s+IN|IN|NOT\\s+UNDER|UNDER|CONTAINS)\\s*(.*)").matcher(term);
		if (!m.matches()) {
			// A condition this pattern cannot read matches every item, and ORDER BY is never
			// applied, so results come in creation order. Azure DevOps rejects WIQL it cannot
			// parse and sorts by ORDER BY.
			return true;
		}
		String field = m.group(1);
		String op = m.group(2).toUpperCase().replaceAll("\\s+", " ");
		String raw = m.group(3).trim();
		if (op.startsWith("NOT ")) {
			not = !not;
			op = op.substring(4);
		}
		List<String> values = new ArrayList<>();
		Matcher v = Pattern.compile("'((?:[^']|'')*)'|(-?[\\w.@]+)").matcher(raw);
		while (v.find()) {
			String value = v.group(1) != null ? v.group(1).replace("''", "'") : v.group(2);
			values.add("@project".equalsIgnoreCase(value) && project != null ? (String) project.get("name") : value);
		}
		Object actual = field.equals("System.Id") ? item.get("id") : fields(item).get(field);
		String a = actual == null ? "" : actual instanceof Map ? String.valueOf(((Map<?, ?>) actual).get("displayName"))
				: actual instanceof Number && ((Number) actual).doubleValue() == Math.rint(((Number) actual).doubleValue())
						? String.valueOf(((Number) actual).longValue()) : String.valueOf(actual);
		boolean ok;
		switch (op) {
		case "=":
			ok = !values.isEmpty() && a.equalsIgnoreCase(values.get(0));
			break;
		case "<>":
			ok = values.isEmpty() || !a.equalsIgnoreCase(values.get(0));
			break;
		case "IN":
			ok = values.stream().anyMatch(a::equalsIgnoreCase);
			break;
		case "UNDER":
			ok = !values.isEmpty() && (a.equalsIgnoreCase(values.get(0)) || a.toLowerCase().startsWith(values.get(0).toLowerCase() + "\\"));
			break;
		case "CONTAINS":
			ok = !values.isEmpty() && a.toLowerCase().contains(values.get(0).toLowerCase());
			break;
		default:
			int c = compare(a, values.isEmpty() ? "" : values.get(0));
			ok = op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
		}
		return not != ok;
	}

	private static int compare(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			String x = a.length() >= 19 ? a.substring(0, 19) : a;
			String y = b.length() >= 19 ? b.substring(0, 19) : b;
			return x.compareTo(y);
		}
	}

	private String user(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null) {
			return null;
		}
		if (auth.startsWith("Bearer ")) {
			return accessTokens.get(auth.substring(7).trim());
		}
		if (auth.startsWith("Basic ")) {
			String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			// Any non-empty password passes as a PAT, and an empty user name becomes "pat-user".
			// Azure DevOps checks that the PAT is real.
			return pair.length == 2 && !pair[1].isEmpty() ? (pair[0].isEmpty() ? "pat-user" : pair[0]) : null;
		}
		return null;
	}

	private static Map<String, Object> findProject(Org org, String idOrName) {
		for (Map<String, Object> p : org.projects.values()) {
			if (p.get("id").equals(idOrName) || String.valueOf(p.get("name")).equalsIgnoreCase(idOrName)) {
				return p;
			}
		}
		return null;
	}

	private static Map<String, Object> findTeam(Map<String, Object> project, String idOrName) {
		for (Map<String, Object> team : (List<Map<String, Object>>) project.get("_teams")) {
			if (team.get("id").equals(idOrName) || String.valueOf(team.get("name")).equalsIgnoreCase(idOrName)) {
				return team;
			}
		}
		// An unknown team id or name falls back to the project's first team here, where Azure
		// DevOps answers 404.
		return firstTeam(project);
	}

	private static Map<String, Object> firstTeam(Map<String, Object> project) {
		return ((List<Map<String, Object>>) project.get("_teams")).get(0);
	}

	private static Map<String, Object> plain(Map<String, Object> in) {
		Map<String, Object> out = new LinkedHashMap<>();
		in.forEach((k, v) -> {
			if (!k.startsWith("_")) {
				out.put(k, v);
			}
		});
		return out;
	}

	private static List<Object> states() {
		List<Object> out = new ArrayList<>();
		for (String[] s : STATES) {
			out.add(map("name", s[0], "color", "b2b2b2", "category", s[1]));
		}
		return out;
	}

	/** Every state may move to every other one; "" (no state yet) moves to New. */
	private static Map<String, Object> transitions() {
		Map<String, Object> out = map("", List.of(map("to", STATES[0][0], "actions", null)));
		for (String[] from : STATES) {
			List<Object> to = new ArrayList<>();
			for (String[] state : STATES) {
				if (state != from) {
					to.add(map("to", state[0], "actions", null));
				}
			}
			out.put(from[0], to);
		}
		return out;
	}

	private static List<Object> typeFields() {
		List<Object> out = new ArrayList<>();
		for (String[] f : FIELDS) {
			Map<String, Object> field = map("referenceName", f[0], "name", f[1], "alwaysRequired", f[0].equals("System.Title"),
					"defaultValue", null, "helpText", f[1], "allowedValues", new ArrayList<>());
			if (f[0].equals("System.State")) {
				List<Object> allowed = new ArrayList<>();
				for (String[] s : STATES) {
					allowed.add(s[0]);
				}
				field.put("allowedValues", allowed);
			}
			out.add(field);
		}
		return out;
	}

	private static Map<String, Object> identity(String user) {
		return map("displayName", user, "uniqueName", user + "@example.com", "id", UUID.nameUUIDFromBytes(user.getBytes()).toString());
	}

	private static Map<String, Object> fields(Map<String, Object> item) {
		return (Map<String, Object>) item.get("fields");
	}

	private static Map<String, Object> list(List<?> values) {
		return map("count", values.size(), "value", values);
	}

	private static String now() {
		return Instant.now().toString();
	}

	private static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> out = new LinkedHashMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return out;
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> out = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			out.put((String) kv[i], kv[i + 1]);
		}
		return out;
	}

	private void send(HttpExchange ex, int status, Object body) throws IOException {
		byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
