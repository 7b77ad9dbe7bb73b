package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.ModuleConfiguration;
import com.bradevan.safe.persistence.entity.StatsExclusion;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.repository.ModuleConfigurationRepository;
import com.bradevan.safe.persistence.repository.StatsExclusionRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

	@Autowired
	private TeamRepository teamRepository;

	@Autowired
	private ModuleConfigurationRepository objectiveMenuPermissionsRepository;

	@Autowired
	private ExportService exportService;

	@Autowired
	private StatsExclusionRepository statsExclusionRepository;

	/**
	 * Fills reportData with one row per objective (JSON) or per key result (CSV/XLS), appends
	 * every group id to groupIds, and stores group completions and BV totals in groupCompletions.
	 */
	@Override
	public void processOKRs(int exportType, List<HashMap<String, Object>> reportData, String sessionId,
			String completionCriteria, Map<String, Team> teams, Map<String, Container> sprints,
			HashMap<String, Double> groupCompletions, List<Object> groupIds,
			ModuleConfiguration objectiveMenuPermission) {

		// gather ids linked from okrs and prepare weight lists

		List<String> okrLinkedObjectivesIdsMap = new ArrayList<>();
		List<HashMap<String, String>> okrWeightsList = new ArrayList<>();
		List<HashMap<String, String>> groupWeightsList = new ArrayList<>();
		List<BaseItem> objectiveGroups = getObjectivesList(sessionId);

		boolean isTeamParam = true;
		// export type 2 is JSON
		boolean isJSON = exportType == 2;

		// Both column arrays are read by index, so positions 0 to 9 must keep the same meaning in
		// each. Only the JSON array has index 10 (group_status).
		String[] krCols = null;
		String[] oCols = null;
		if (isJSON) {
			krCols = new String[] { "id", "title", "status", "description", "bvPlan", "bvActual" };
			oCols = new String[] { "id", "title", "type", "status", "description", "bvPlan", "bvActual", "groupId",
					"groupName", "groupType", "group_status" };
		} else {
			krCols = new String[] { "keyResultId", "keyResult", "okrStatus", "okrDescription", "okrBvPlanned",
					"okrBvActual" };
			oCols = new String[] { "objectiveId", "objectiveName", "objectiveType", "objectiveStatus",
					"objectiveDescription", "bvPlan", "bvActual", "groupId", "groupName", "groupType" };
		}

		// Compare group & objective Ids to find out their linked objectives & okrs
		for (BaseItem group : objectiveGroups) {
			// Every group id is recorded in order, including groups without objectives.
			groupIds.add(group.getId());
			if (PropertyValidator.isValid(group.getBaseItemList())) {
				for (BaseItem obj : group.getBaseItemList()) {
					// Iterate over objectives' okrs
					if (PropertyValidator.isValid(obj.getBaseItemList())) {
						for (BaseItem okr : obj.getBaseItemList()) {
							// Collect the ids of items linked to okrs
							if (PropertyValidator.isValid(okr.getBaseItemLinks())) {
								for (BaseItemLink link : okr.getBaseItemLinks()) {
									if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId())) {
										okrLinkedObjectivesIdsMap.add(link.getBaseItemId());
									}
								}
							}
						}
					}

				}
			}
		}

		// fetch fields of okr progress criteria group
		List<Fields> okrProgressCriteriaGroupFields = getOkrProgressCriteriaGroupFields();

		List<String> teamIds = new ArrayList<String>();

		// Without a supplied map, an empty one is created and filled with the fetched teams, which
		// is what exportReport relies on when it passes null.
		if (teams == null) {
			isTeamParam = false;
			teams = new HashMap<String, Team>();
		}
		// objectives team id
		if ((PropertyValidator.isValid(completionCriteria) && (completionCriteria.equals(EnumKendis.TEAM_STORY_STATUS.name())
				|| completionCriteria.equals(EnumKendis.TEAM_STORY_ESTIMATE.name())))
				|| !PropertyValidator.isValid(completionCriteria)) {

			// Reached only when the criteria is absent or one of the two team-story criteria.
			// Teams already in the map are not fetched again.
			for (BaseItem group : objectiveGroups) {
				List<BaseItemLink> grpBaseItemLinks = group.getBaseItemLinks();
				if (grpBaseItemLinks.size() > 0 && PropertyValidator.isValid(grpBaseItemLinks.get(0).getTeamId())) {
					// if team is not "" and also not exist in objectiveTeams then add it teamIds
					if (teams.get(grpBaseItemLinks.get(0).getTeamId()) == null) {
						teamIds.add(grpBaseItemLinks.get(0).getTeamId());
					}
				}
			}

		}

		if (PropertyValidator.isValid(teamIds)) {
			List<Team> objectiveTeams = new java.util.ArrayList<Team>();
			objectiveTeams = teamRepository.findByIdIn(teamIds);
			for (Team team : objectiveTeams) {
				teams.put(team.getId(), team);
			}
		}
		// excludedItems stays null when the session has no exclusion for the Objectives view.
		StatsExclusion statsExclusion = statsExclusionRepository.findBySessionIdAndViewType(sessionId, "Objectives");
		Map<String, Object> excludedItems = null;

		if (PropertyValidator.isValid(statsExclusion)) {
			excludedItems = statsExclusion.getExcludedItems();
		}

		// Iterate groups & calculate objectives completion
		for (BaseItem group : objectiveGroups) {
			if (PropertyValidator.isValid(group.getBaseItemList())) {

				// If unCommittedEnabled is disabled then remove un committed type objective
				// from arrays
				if (!objectiveMenuPermission.getUnCommittedEnabled()) {
					List<BaseItem> objList = group.getBaseItemList();
					Map<String, Boolean> uncommittedObjById = new HashMap<String, Boolean>();

					// Walks backwards so that removing by index does not skip the element that
					// shifts into place.
					for (int i = objList.size() - 1; i >= 0; i--) {
						if (objList.get(i).getType().equals("Objective-Uncommitted")) {
							uncommittedObjById.put(objList.get(i).getId(), true);
							objList.remove(i);
						}
					}

					// Links that point at removed uncommitted objectives are dropped too, and only
					// when something was removed.
					if (!uncommittedObjById.isEmpty()) {
						group.setBaseItemList(objList);

						List<BaseItemLink> links = group.getBaseItemLinks();

						for (int i = links.size() - 1; i >= 0; i--) {
							if (uncommittedObjById.containsKey(links.get(i).getBaseItemId())) {
								links.remove(i);
							}
						}

						group.setBaseItemLinks(links);
					}
				}

				groupWeightsList.clear();
				groupWeightsList = getWeightsListOfObjectiveOrGroup(group, false);
				Double valueOfXForGroup = calculateValueOfSingleX(groupWeightsList);
				HashMap<String, Object> calculationCounts = new HashMap<String, Object>();
				Double groupCompletion = 0.0;
				Team objTeam = null;
				// Assumes the group has at least one link; the first link's team id is taken as
				// the group's team.
				if (PropertyValidator.isValid(group.getBaseItemLinks().get(0).getTeamId())) {
					objTeam = teams.get(group.getBaseItemLinks().get(0).getTeamId());
				}

				// For each objective, prepare BVs, weightage
				for (BaseItem _obj : group.getBaseItemList()) {

					HashMap<String, String> groupTempMap = new HashMap<String, String>();
					for (HashMap<String, String> groupWeightMap : groupWeightsList) {
						// The last matching weight entry wins. With no match, the map stays empty.
						if (groupWeightMap.get("baseItemId").equals(_obj.getId())) {
							groupTempMap = groupWeightMap;
						}
					}
					okrWeightsList.clear();
					Boolean isItemLinked = PropertyValidator.isValid(_obj.getLinkedItems()) == true ? true : false;
					okrWeightsList = getWeightsListOfObjectiveOrGroup(_obj, isItemLinked);

					HashMap<String, Object> info = new HashMap<String, Object>();
					info.put(oCols[7], group.getId());
					info.put(oCols[8], group.getTitle());
					info.put("sequence", group.getSequence());
					Double completion = 0.0;
					info.put(oCols[0], _obj.getKey());
					info.put(oCols[1], _obj.getTitle());
					info.put(oCols[2], _obj.getType());

					if (PropertyValidator.isValid(_obj.getStatus())) {
						if (isJSON) {
							info.put(oCols[3], _obj.getStatus().toSimpleObject());
						} else {
							info.put(oCols[3], _obj.getStatus().getTitle());
						}
					}

					if (PropertyValidator.isValid(_obj.getDescription())) {
						info.put(oCols[4], KendisUtils.parseRichText((_obj.getDescription())));
					}

					info.put(oCols[5], _obj.getBvPlan());
					info.put(oCols[6], _obj.getBvActual());
					// Only the JSON column array has more than 10 entries, so this block runs only
					// for JSON exports.
					if (isJSON && (oCols.length > 10)) {
						if (PropertyValidator.isValid(group.getStatus())) {
							info.put(oCols[10], group.getStatus().toSimpleObject());
						}

						if (groupCompletions.get(group.getId() + "_" + oCols[5]) == null) {
							groupCompletions.put(group.getId() + "_" + oCols[5], 0.00D);
						}

						if (groupCompletions.get(group.getId() + "_" + oCols[6]) == null) {
							groupCompletions.put(group.getId() + "_" + oCols[6], 0.00D);
						}

						// The planned BV total counts committed objectives only, while the actual
						// BV total counts every objective. Keys are the group id plus "_bvPlan" or
						// "_bvActual".
						if ("Objective-Committed".equals(_obj.getType())) {
							groupCompletions.put(group.getId() + "_" + oCols[5],
									groupCompletions.get(group.getId() + "_" + oCols[5]) + (_obj.getBvPlan()));
						}
						groupCompletions.put(group.getId() + "_" + oCols[6],
								groupCompletions.get(group.getId() + "_" + oCols[6]) + (_obj.getBvActual()));

					}

					if (PropertyValidator.isValid(group.getBaseItemLinks())) {
						if (group.getBaseItemLinks().size() > 0) {
							// A first-link team id of "0" marks a custom group; any other value
							// marks a team group.
							if (group.getBaseItemLinks().get(0).getTeamId().equals("0")) {
								info.put(oCols[9], "CustomGroup");
							} else {
								info.put(oCols[9], "TeamGroup");
							}
						}
					}

					Double objCompletion = 0.0;
					Double objLinkedOkrCompletion = 0.0;
					Double valueOfX = 1.0;

					HashMap<String, Object> calculationData = calculateCompletion(_obj, isJSON, completionCriteria,
							objTeam, teams, sprints, excludedItems);

					// linkedItems is removed before the entries are summed below, because every
					// remaining value is cast to Double.
					List<Map<String, Object>> linkedItems = (List<Map<String, Object>>) calculationData
							.remove("linkedItems");

					// With a criteria, the completion comes straight from calculateCompletion.
					// Without one, it is scaled by the linked-card weight: completion 80, weight
					// 50 and x 1.0 give 80 * 50 / 100 = 40.
					if (PropertyValidator.isValid(completionCriteria)) {
						objCompletion = (Double) calculationData.get("completion");

						// Prepare properties for completion on old property
						for (Map.Entry<String, Object> set : calculationData.entrySet()) {
							if (!set.getKey().equals("completion")) {
								Double sum = ((Double) calculationCounts.getOrDefault(set.getKey(), 0.0))
										+ ((Double) set.getValue());
								calculationCounts.put(set.getKey(), sum);
							}
						}
					} else {
						// calculate objective completion
						valueOfX = calculateValueOfSingleX(okrWeightsList);
						// Now complete completion
						objCompletion = ((Double) calculationData.get("completion"))
								* ((_obj.getLinkedCardWeights() * valueOfX) / 100.0);
					}

					if (isJSON) {
						info.put("linkedItems", linkedItems);
					} else {
						info.put("linkedItems", getObjectiveLinkedItemIds(_obj, excludedItems));
					}

					// Iterate through okr's of the objective
					if (PropertyValidator.isValid(_obj.getBaseItemList())) {

						Map<String, Object> okrInfo = null;
						List<Map<String, Object>> okrs = null;
						if (isJSON) {
							okrs = new ArrayList<Map<String, Object>>();
							info.put("linkedOkrs", okrs);
						} else {
							// In CSV/XLS mode the key result columns go into the objective's own
							// row, giving one flat row per key result.
							okrInfo = info;
						}

						for (BaseItem okr : _obj.getBaseItemList()) {
							HashMap<String, Object> okcCals = calculateCompletion(okr, isJSON, null, null, teams,
									sprints, excludedItems);
							Double okrCompletion = calculateOkrCompletion(okr, isJSON, (Double) okcCals.get("completion"),
									okrWeightsList, excludedItems);
							HashMap<String, String> tempMap = new HashMap<String, String>();
							for (HashMap<String, String> okrWeightMap : okrWeightsList) {
								if (okrWeightMap.get("baseItemId").equals(okr.getId())) {
									tempMap = okrWeightMap;
								}
							}
							if (PropertyValidator.isValid(tempMap)) {
								// Each OKR adds its completion times its weightage share. Two OKRs
								// at 100 and 50, each with weightage 50 and x 1.0, add 50 + 25 =
								// 75.
								objLinkedOkrCompletion += (okrCompletion
										* ((Double.parseDouble(tempMap.get("weightage")) * valueOfX) / 100.0));
							}
							if (isJSON) {
								okrInfo = new HashMap<String, Object>();
								okrs.add(okrInfo);
								// lastUpdate is copied in first, so the key result fields written
								// in the second pass override any keys it shares with them.
								if (okr.getLastUpdate() != null) {
									okrInfo.putAll(okr.getLastUpdate());
								}
								okrInfo.put("linkedItems", okcCals.get("linkedItems"));
							}
						}

						// A second pass is needed because the first pass must finish summing
						// objLinkedOkrCompletion before any row takes its completion. In JSON
						// mode, okrs.get(i) lines up with the OKRs added in the same order by the
						// first pass.
						for (int i = 0; i < _obj.getBaseItemList().size(); i++) {
							BaseItem okr = _obj.getBaseItemList().get(i);
							if (isJSON) {
								okrInfo = okrs.get(i);
							}

							okrInfo.put(krCols[0], okr.getKey());
							okrInfo.put(krCols[1], okr.getTitle());

							if (PropertyValidator.isValid(okr.getStatus())) {
								if (isJSON) {
									okrInfo.put(krCols[2], okr.getStatus().toSimpleObject());
								} else {
									okrInfo.put(krCols[2], okr.getStatus().getTitle());
								}
							}

							if (PropertyValidator.isValid(okr.getDescription())) {
								okrInfo.put(krCols[3], KendisUtils.parseRichText(okr.getDescription()));
							} else {
								okrInfo.put(krCols[3], "");
							}

							if (PropertyValidator.isValid(okr.getBvPlan())) {
								okrInfo.put(krCols[4], okr.getBvPlan());
							} else {
								okrInfo.put(krCols[4], 0.0);
							}
							if (PropertyValidator.isValid(okr.getBvActual())) {
								okrInfo.put(krCols[5], okr.getBvActual());
							} else {
								okrInfo.put(krCols[5], 0.0);
							}

							boolean use_completion = false;
							if (isJSON) {
								// JSON emits a single row per objective, on its last OKR, after
								// every entry in linkedOkrs has been filled.
								use_completion = i == (_obj.getBaseItemList().size() - 1);
							} else {
								info.put("keyResultLinkCardsId", getObjectiveLinkedItemIds(okr, excludedItems));

								// Prepare progress and Target value of objective completion
								use_completion = true;
								if (PropertyValidator.isValid(okr.getFields())) {
									for (Fields groupField : okrProgressCriteriaGroupFields) {
										if (groupField.getTitle().equals("Target Value")) {
											if (PropertyValidator.isValid(okr.getFields().get(groupField.getId())) && PropertyValidator.isValid(okr.getFields().get(groupField.getId()))) {
												okrInfo.put("targetValue", okr.getFields().get(groupField.getId()));
											} else {
												okrInfo.put("targetValue", "");
											}
										} else if (groupField.getTitle().equals("Progress")) {
											if (PropertyValidator.isValid(okr.getFields().get(groupField.getId())) && PropertyValidator.isValid(okr.getFields().get(groupField.getId()))) {
												okrInfo.put("progress", okr.getFields().get(groupField.getId()));
											} else {
												okrInfo.put("progress", "");
											}
										}
									}
								} else {

									okrInfo.put("targetValue", "");
									okrInfo.put("progress", "");

								}

							}
							if (use_completion) {
								if (!PropertyValidator.isValid(completionCriteria)) {
									// Without a criteria, the objective's completion is the card
									// part plus the OKR part. With a criteria, it is the card part
									// alone.
									completion = objCompletion + objLinkedOkrCompletion;
								} else {
									completion = objCompletion;
								}

								// Rounds to two decimals, so 66.6666 becomes 66.67.
								completion = Math.round(completion * 100.0) / 100.0;
								info.put("completion", completion);
								// Each row is a copy because in CSV/XLS mode okrInfo is the same
								// map as info and is overwritten for the next key result. Adding
								// info itself would leave every row showing the last key result.
								reportData.add(new HashMap<String, Object>(info));
							}

						}

					} else {
						// An objective without OKRs still yields one row. It is added without a
						// copy because info is not reused afterwards.
						completion = objCompletion;
						completion = Math.round(completion * 100.0) / 100.0;
						info.put("completion", completion);
						reportData.add(info);

					}
					if (!PropertyValidator.isValid(completionCriteria)) {
						// Relies on every objective having an entry in the group's weights list.
						// The lookup above leaves an empty map when none matches, and the
						// weightage is then parsed from it.
						groupCompletion += (completion
								* ((Double.parseDouble(groupTempMap.get("weightage")) * valueOfXForGroup) / 100.0));
					}
				}

				if (PropertyValidator.isValid(completionCriteria)) {
					// With a criteria, the group figure comes from counts summed across all of its
					// objectives, not from weights.
					groupCompletion = calculateCompletionOnOldFormulas(calculationCounts, completionCriteria);
				}
				groupCompletions.put(group.getId(), Math.round(groupCompletion * 100.0) / 100.0);
			}
		}
	}

	@Override
	public HashMap<String, Object> exportReport(HashMap<String, Object> requestBody) throws Exception {
		List<HashMap<String, Object>> reportData = new ArrayList<>();
		String sessionId = (String) requestBody.get("sessionId");
		String completionCriteria = (String) requestBody.get("completionCriteria");
		HashMap<String, Double> groupCompletions = new HashMap<>();
		List<Object> groupIds = new ArrayList<>();

		ModuleConfiguration objectiveMenuPermission = objectiveMenuPermissionsRepository
				.findOneBySessionId(sessionId);

		// OKR columns stay off when the session has no module configuration.
		Boolean isOkrEnabled = false;
		if (PropertyValidator.isValid(objectiveMenuPermission)) {
			isOkrEnabled = objectiveMenuPermission.getOkrEnabled();
		}

		String type = (String) requestBody.get("type");

		// Any type other than "json" or "xls", including null, becomes a CSV export.
		int exportType = -1;

		// 2 = JSON, 1 = XLS, 0 = CSV
		if ("json".equals(type)) {
			exportType = 2;
		} else if ("xls".equals(type)) {
			exportType = 1;
		} else {
			exportType = 0;
		}

		processOKRs(exportType, reportData, sessionId, completionCriteria, null, null, groupCompletions, groupIds,
				objectiveMenuPermission);

		// create columns list
		List<HashMap<String, String>> columnsList = new ArrayList<HashMap<String, String>>() {
			{
				// List order sets the export column order. groupId and groupType are carried but
				// hidden.
				add(new HashMap<String, String>() {
					{
						put("key", "objectiveId");
						put("value", "Objective Id");
						put("isShow", String.valueOf(true));
					}
				});
				add(new HashMap<String, String>() {
					{
						put("key", "objectiveName");
						put("value", "Objective Title");
						put("isShow", String.valueOf(true));
					}
				});
				add(new HashMap<String, String>() {
					{
						put("key", "objectiveStatus");
						put("value", "Objective Status");
						put("isShow", String.valueOf(true));
					}
				});
				add(new HashMap<String, String>() {
					{
						put("key", "objectiveDescription");
						put("value", "Objective Description");
						put("isShow", String.valueOf(true));
					}
				});
				add(new HashMap<String, String>() {
					{
						put("key", "completion");
						put("value", "Completion %");
						put("isShow", String.valueOf(true));
					}
				});
				add(new HashMap<String, String>() {
					{
						put("key", "bvPlan");
						put("value", "BV Plan");
						put("isShow", String.valueOf(true));
					}
				});
				add(new HashMap<String, String>() {
					{
						put("key", "bvActual");
						put("value", "BV Actual");
						put("isShow", String.valueOf(true));
					}
				});
				add(new HashMap<String, String>() {
					{
						put("key", "objectiveType");
						put("value", "Objective Type");
						put("isShow", String.valueOf(true));
					}
				});
				add(new HashMap<String, String>() {
					{
						put("key", "groupId");
						put("value", "Group ID");
						put("isShow", String.valueOf(false));
					}
				});
				add(new HashMap<String, String>() {
					{
						put("key", "linkedItems");
						put("value", "Linked Items");
						put("isShow", String.valueOf(true));
					}
				});
				add(new HashMap<String, String>() {
					{
						put("key", "groupType");
						put("value", "Group Type");
						put("isShow", String.valueOf(false));
					}
				});

			}
		};

		// Add okr columns to columnList if okr enabled is true
		if (isOkrEnabled) {
			List<HashMap<String, String>> okrColumnsList = new ArrayList<HashMap<String, String>>() {
				{
					add(new HashMap<String, String>() {
						{
							put("key", "keyResultId");
							put("value", "Key Result Id");
							put("isShow", String.valueOf(true));
						}
					});
					add(new HashMap<String, String>() {
						{
							put("key", "keyResult");
							put("value", "Key Result");
							put("isShow", String.valueOf(true));
						}
					});
					add(new HashMap<String, String>() {
						{
							put("key", "okrStatus");
							put("value", "KR Status");
							put("isShow", String.valueOf(true));
						}
					});
					add(new HashMap<String, String>() {
						{
							put("key", "okrDescription");
							put("value", "KR Description");
							put("isShow", String.valueOf(true));
						}
					});
					add(new HashMap<String, String>() {
						{
							put("key", "okrBvPlanned");
							put("value", "KR BV Planned");
							put("isShow", String.valueOf(true));
						}
					});
					add(new HashMap<String, String>() {
						{
							put("key", "okrBvActual");
							put("value", "KR BV Actual");
							put("isShow", String.valueOf(true));
						}
					});

					add(new HashMap<String, String>() {
						{
							put("key", "keyResultLinkCardsId");
							put("value", "Key Result Link Cards Id");
							put("isShow", String.valueOf(true));
						}
					});

					add(new HashMap<String, String>() {
						{
							put("key", "progress");
							put("value", "Progress %");
							put("isShow", String.valueOf(true));
						}
					});
					add(new HashMap<String, String>() {
						{
							put("key", "targetValue");
							put("value", "Target Value");
							put("isShow", String.valueOf(true));
						}
					});
					add(new HashMap<String, String>() {
						{
							put("key", "sequence");
							put("value", "Sequence");
							put("isShow", String.valueOf(false));
						}
					});
				}
			};
			columnsList.addAll(okrColumnsList);
		}

		// CSV, xls or json file creation
		String filePath = exportService.exportNewObjectiveData(exportType, reportData, columnsList, sessionId, groupIds,
				groupCompletions);
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
		String format = ".csv";
		if (exportType == 1) {
			format = ".xls";
		}

		String downloadName = AlmUtils.cleanText("Obj_" + formatter.format(new Date())) + format;

		HashMap<String, Object> data = new HashMap<>();
		// Both values are URL-encoded as UTF-8 so they can be passed in a URL.
		data.put("srcPath", URLEncoder.encode(filePath, "UTF-8"));
		data.put("name", URLEncoder.encode(downloadName, "UTF-8"));
		return data;
	}

}
