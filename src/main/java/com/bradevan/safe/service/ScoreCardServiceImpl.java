/*
 * Moves WSJF scores between an item and the external fields its score card maps them to, using a
 * fixed table that turns each mapping id into a score-parameter key. Outbound,
 * saveMappedFieldsToCustomFieldsLocally formats the item's parameters and score into its Jira or
 * Tfs field maps and saves the item. The two getScoreCardOnly methods then cut those maps down to
 * mapped fields. Inbound, updateScorecardFieldsAccordingToMappedFields parses external values
 * back, clamping each parameter to its score-card range.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.FieldMapping;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ScoreCard;
import com.bradevan.safe.persistence.entity.ScoreParam;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ScoreCardRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScoreCardServiceImpl implements ScoreCardService {

	@Autowired
	private ScoreCardRepository scoreCardRepository;
	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	@Autowired
	private ItemRepository itemRepository;
	@Autowired
	private PlanService planService;

	/**
	 * Maps each mapping id to its key in the item's score params; SCORE keeps its own id, and when
	 * params hold nothing under it the code falls back to the item's score field.
	 */
	private HashMap<String, String> wsjfIdToParam = new HashMap<>();

	public enum WSJFField {
		UBV("WSJF_UBV"), TC("WSJF_TC"), RROE("WSJF_RROE"), CC("WSJF_CC"), SCORE("WSJF_SCORE");

		private final String value;

		WSJFField(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Fills the lookup table once per instance; the methods below only read it.
	 */
	public ScoreCardServiceImpl() {
		wsjfIdToParam.put(WSJFField.UBV.getValue(), "param1");
		wsjfIdToParam.put(WSJFField.TC.getValue(), "param2");
		wsjfIdToParam.put(WSJFField.RROE.getValue(), "param3");
		wsjfIdToParam.put(WSJFField.CC.getValue(), "param4");
		wsjfIdToParam.put(WSJFField.SCORE.getValue(), WSJFField.SCORE.getValue());
	}

	public ScoreCard findById(String id) throws Exception {

		return scoreCardRepository.findById(id);

	}

	@Override
	public void saveMappedFieldsToCustomFieldsLocally(Item item, ScoreCard scoreCard, boolean saveIntoJira)
			throws Exception {

		// A null params map becomes an empty one, so every mapping falls through to the score
		// fallback below.
		Map<String, Object> params = item.getScoreParams() != null ? item.getScoreParams()
				: new HashMap<String, Object>();
		for (FieldMapping fieldMapping : scoreCard.getMappings()) {

			String fieldId = fieldMapping.getMappedToFieldId();
			String type = fieldMapping.getType();
			// Mappings not linked to an external field produce nothing.
			if (fieldId == null || fieldId.isEmpty())
				continue;

			String key = wsjfIdToParam.get(fieldMapping.getId());
			String value = null;
			if (params.get(key) != null) {
				if (!((String) params.get(key)).isEmpty()) {
					// For an "integer" field the stored text is parsed and rounded, e.g. "3.6"
					// becomes "4" and "2.5" becomes "3"; other types copy the text unchanged, and
					// blank entries are skipped.
					if (type != null && type.equals("integer")) {
						double valueAsDouble = Double.parseDouble((String) params.get(key));
						int valueAsInt = (int) Math.round(valueAsDouble);
						value = String.valueOf(valueAsInt);
					} else {
						value = (String) params.get(key);
					}

				}
			} else if (key.equals(WSJFField.SCORE.getValue()) && item.getScore() != null
					&& item.getScore() != 0) {

				if (type != null && type.equals("integer")) {
					int intValue = (int) Math.round(item.getScore());
					value = Integer.toString(intValue);
				} else {
					value = Double.toString(item.getScore());
				}

			}
			if (value != null && !value.isEmpty()) {
				if (saveIntoJira) {
					// Save mapped custom fields into the item's Jira fields
					boolean found = false;
					// Every existing entry with this key is updated, and a new one tagged "Double"
					// is appended only if none matched; the keyed map is written too so both Jira
					// views agree.
					for (ItemJiraFieldMap itemJiraFieldMap : item.getJiraFieldMap()) {
						if(itemJiraFieldMap.getKey().equals(fieldId)) {
							itemJiraFieldMap.setValue(value);
							found = true;
						}
					}
					if(!found)
						item.getJiraFieldMap().add(new ItemJiraFieldMap(fieldId, value,"Double"));
					item.getJiraFieldByKey().put(fieldId, value);
				} else {
					// Save mapped custom fields into the item's Tfs fields
					if (item.getTfsFieldByKey() == null)
						item.setTfsFieldByKey(new HashMap<String, Object>());
					item.getTfsFieldByKey().put(fieldId, value);
				}
			}

		}

		// The item is saved even when no mapping produced a value.
		itemRepository.save(item);

	}

	public void updateScorecardFieldsAccordingToMappedFields(Session session, Item item,
			Map<String, Object> itemMap) throws Exception {

		// Only for sessions with a score card whose field mappings are enabled
		if (session == null || session.getScoreCard() == null || session.getScoreCard().getMappings() == null
				|| !session.getWsjfWithMappingEnabled() || itemMap == null)
			return;

		// Score-card params supply the min and max used to clamp incoming parameter values.
		Map<String, ScoreParam> params = session.getScoreCard().getParams();

		session.getScoreCard().getMappings().forEach(fieldMapping -> {
			String key = fieldMapping.getMappedToFieldId();

			if (key == null || !itemMap.containsKey(key) || itemMap.get(key) == null)
				return;

				String value = itemMap.get(key).toString();
				if(value.isEmpty())
					return;
				// Incoming text must be numeric; a value like "abc" makes parseDouble throw
				// NumberFormatException, which escapes the forEach and skips the remaining
				// mappings.
				String mappingIdToParamKey = wsjfIdToParam.get(fieldMapping.getId());
				double doubleValue = Double.parseDouble(value);
				// The score is set directly on the item with no clamping; only the four parameters
				// are bounded.
				if (mappingIdToParamKey.equals(WSJFField.SCORE.getValue())) {
					item.setScore(doubleValue);
				} else {
					int max = (Integer) params.get(mappingIdToParamKey).getMax();
					int min = (Integer) params.get(mappingIdToParamKey).getMin();
					// An item with no params gets all four parameter keys seeded blank first, so
					// the map holds every key even when only one is mapped.
					if (item.getScoreParams() == null) {
						HashMap<String, Object> defaultParams = new HashMap<String, Object>();
						defaultParams.put(wsjfIdToParam.get(WSJFField.UBV.value), "");
						defaultParams.put(wsjfIdToParam.get(WSJFField.TC.value), "");
						defaultParams.put(wsjfIdToParam.get(WSJFField.CC.value), "");
						defaultParams.put(wsjfIdToParam.get(WSJFField.RROE.value), "");
						item.setScoreParams( defaultParams);
					}
					// Out-of-range values are clamped, e.g. with min 1 and max 20, 25.4 stores
					// "20" and 0.3 stores "1"; in range, CC keeps its decimal ("5.5") while the
					// others are rounded ("5.5" becomes "6").
					if (doubleValue > max)
						item.getScoreParams().put(mappingIdToParamKey, String.valueOf(max));
					else if (doubleValue < min)
						item.getScoreParams().put(mappingIdToParamKey, String.valueOf(min));
					else if(fieldMapping.getId().equals(WSJFField.CC.getValue()))
						item.getScoreParams().put(mappingIdToParamKey, String.valueOf(doubleValue));
					else {
						item.getScoreParams().put(mappingIdToParamKey, String.valueOf((int) Math.round(doubleValue)));

					}

				}

		});

	}

	@Override
	public List<ItemJiraFieldMap> getScoreCardOnlyItemJiraFieldMap(List<FieldMapping> fieldMappings, Item item)
			throws Exception {
		// Only non-null Jira fields whose key some mapping targets are kept, each tagged "Double".
		List<ItemJiraFieldMap> lsPairs = new ArrayList<ItemJiraFieldMap>();
		item.getJiraFieldByKey().forEach((k, v) -> {
			if (v != null) {
				Optional<FieldMapping> m1 = fieldMappings.stream()
						.filter(fm1 -> fm1.getMappedToFieldId() != null && fm1.getMappedToFieldId().equals(k)).findAny();
				if (m1.isPresent()) {
					lsPairs.add(new ItemJiraFieldMap(k, v.toString(),"Double"));
				}
			}
		});
		// The score is then appended under the field mapped from SCORE, provided it is non-zero,
		// formatted by Double.toString.
		if (item.getScore() != null) {
			Optional<FieldMapping> m = fieldMappings.stream()
					.filter(fm1 -> fm1.getMappedToFieldId() != null && fm1.getId().equals(WSJFField.SCORE.getValue()))
					.findAny();

			if (m.isPresent()) {
				FieldMapping fm = m.get();
				if (fm.getMappedToFieldId() != null && item.getScore() != 0) {
					lsPairs.add(new ItemJiraFieldMap(fm.getMappedToFieldId(), item.getScore().toString(),"Double"));
				}
			}
		}
		return lsPairs;
	}

	public void putScoreCardFieldsInItemFromJson(List<FieldMapping> fieldMappings, Item item,
			JSONObject itemMap) throws Exception {

		// Copies each mapped field that the JSON holds with a non-null value into the item's Tfs
		// map, which must already exist.
		fieldMappings.forEach(fm -> {
			if(itemMap.keySet().contains(fm.getMappedToFieldId()) && itemMap.get(fm.getMappedToFieldId()) != null) {
				item.getTfsFieldByKey().put(fm.getMappedToFieldId(),itemMap.get(fm.getMappedToFieldId()));
			}
		});


	}

	@Override
	public Map<String, Object> getScoreCardOnlyItemTfsFieldMap(List<FieldMapping> fieldMappings,
			Item item) throws Exception {
		// Keeps only non-null Tfs fields that some mapping targets, with their stored values.
		final Map<String, Object> scoreCardOnlyTfsFields = new HashMap<String, Object>();
		item.getTfsFieldByKey().forEach((k, v) -> {
			if (v != null) {
				Optional<FieldMapping> m = fieldMappings.stream()
						.filter(fm1 -> fm1.getMappedToFieldId() != null && fm1.getMappedToFieldId().equals(k)).findAny();
				if (m.isPresent()) {
					scoreCardOnlyTfsFields.put(k, v);
				}
				// If the field is the one mapped from SCORE, its value is overwritten with the
				// item's current non-zero score, rounded for an "integer" type (12.7 becomes
				// "13"); otherwise the stored value stays.
				m = fieldMappings.stream()
						.filter(fm1 -> fm1.getMappedToFieldId() != null && fm1.getId().equals(WSJFField.SCORE.getValue())
								&& fm1.getMappedToFieldId().equals(k))
						.findAny();
				if (m.isPresent()) {
					FieldMapping fm = m.get();
					if (fm.getMappedToFieldId() != null && item.getScore() != null && item.getScore() != 0) {
						String value = "";

						// check for integer field type
						if (fm.getType() != null && fm.getType().equals("integer")) {
							double valueAsDouble = item.getScore();
							int valueAsInt = (int) Math.round(valueAsDouble);
							value = String.valueOf(valueAsInt);
						} else {
							value = Double.toString(item.getScore());
						}
						scoreCardOnlyTfsFields.put(fm.getMappedToFieldId(), value);

					}
				}
			}
		});
		return scoreCardOnlyTfsFields;
	}

}
