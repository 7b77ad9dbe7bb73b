package com.bradevan.safe.controller;
import com.bradevan.safe.persistence.entity.Notification;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskLevel;
import com.bradevan.safe.persistence.entity.RiskMatrix;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.NotificationRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.RiskColumnVO;
import com.bradevan.safe.vos.RiskLevelVO;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/riskregister")
@Controller
public class RiskRegistersController {

	private static final Logger LOGGER = LoggerFactory.getLogger(RiskRegistersController.class);

	@Autowired
	private RiskRegisterRepository riskRegisterRepository;

	@Autowired
	private RiskRepository riskRepository;

	@Autowired
	private NotificationRepository notificationRepository;

	@Autowired
	private LocalMailSender mailSender;

	// Risk responsible graph data
	@RequestMapping(value = "/risk-responsible-graph-data/{riskRegisterId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> riskResponsibleGraphData(@PathVariable String riskRegisterId,
			@RequestBody HashMap<String, Object> payload) {
		List<List<String>> listOfLists = new ArrayList<>();
		try {
			List<Risk> riskList = new ArrayList<>();
			List<Map> selectedRiskLevels = (List<Map>) payload.get("selectedRiskLevels");
			RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
			List<RiskLevel> riskLevelList = riskRegister.getRiskMatrix().getRiskLevelList();
			List<Risk> riskListAll = new ArrayList<>();
			if (PropertyValidator.isValid(payload.get("ids"))) {
				List<String> ids = (List<String>) payload.get("ids");
				riskListAll = riskRepository.findByIdIn(ids);
			} else {
				riskListAll = riskRepository.findAllByRiskRegisterId(riskRegisterId);
			}
			for (Risk risk : riskListAll) {
				if (risk.getProbability() != null && risk.getImpact() != null) {

					RiskLevel riskLevel = calculateRiskLevel(risk.getProbability().getValue(),
							risk.getImpact().getValue(), riskLevelList);
					for (Map riskLevelVO : selectedRiskLevels) {
						if (riskLevel.getTitle().equals(riskLevelVO.get("name"))) {
							riskList.add(risk);
						}
					}
				}
			}

			List<User> responsibleList = riskList.stream().map(Risk::getResponsible).collect(Collectors.toList());
			Set<User> userSet = new HashSet<>(responsibleList);
			responsibleList.clear();
			responsibleList.addAll(userSet);
			Map<String, Integer> hashMap = new LinkedHashMap<>();
			for (User user : responsibleList) {
				if (user != null) {
					hashMap.put(user.getFullName(), 0);
				}
			}
			if (riskListAll.size() > 0) {
				hashMap.put("Not assigned", 0);
			}

			for (Risk risk : riskList) {
				if (risk.getResponsible() != null) {
					Integer count = hashMap.get(risk.getResponsible().getFullName());
					hashMap.put(risk.getResponsible().getFullName(), count + 1);
				} else {
					Integer count = hashMap.get("Not assigned");
					hashMap.put("Not assigned", count + 1);
				}
			}

			for (Map.Entry<String, Integer> entry : hashMap.entrySet()) {
				List listItem = new ArrayList<>();
				listItem.add(entry.getKey());
				listItem.add(entry.getValue());
				listOfLists.add(listItem);
			}

			return new ResponseEntity<Object>(listOfLists, HttpStatus.OK);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return new ResponseEntity<Object>(listOfLists, HttpStatus.BAD_REQUEST);
		}
	}

	// Risk Level graph data
	@RequestMapping(value = "/risk-level-graph-data/{riskRegisterId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> riskLevelGraphData(@PathVariable String riskRegisterId,
			@RequestBody HashMap<String, Object> payload) {
		try {
			RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
			Map<String, Integer> hashMap = new LinkedHashMap<>();
			List<Risk> riskList = new ArrayList<>();
			if (PropertyValidator.isValid(payload.get("ids"))) {
				List<String> ids = (List<String>) payload.get("ids");
				riskList = riskRepository.findByIdIn(ids);
			} else {
				riskList = riskRepository.findAllByRiskRegisterId(riskRegisterId);
			}

			List<RiskLevel> riskLevelList = riskRegister.getRiskMatrix().getRiskLevelList();
			List<String> colorList = riskLevelList.stream().map(RiskLevel::getColor).collect(Collectors.toList());
			colorList.add("#7F7D7E");
			for (RiskLevel riskLevel : riskLevelList) {
				hashMap.put(riskLevel.getTitle(), 0);
			}
			hashMap.put("N/A", 0);
			for (Risk risk : riskList) {
				if (risk.getProbability() != null && risk.getImpact() != null) {

					RiskLevel riskLevel = calculateRiskLevel(risk.getProbability().getValue(),
							risk.getImpact().getValue(), riskLevelList);

					Integer mapValue = hashMap.get(riskLevel.getTitle());
					hashMap.put(riskLevel.getTitle(), mapValue + 1);
				} else {
					Integer mapValue = hashMap.get("N/A");
					hashMap.put("N/A", mapValue + 1);
				}
			}

			boolean isData = false;
			List<List<String>> listOfLists = new ArrayList<>();
			for (Map.Entry<String, Integer> entry : hashMap.entrySet()) {
				List listItem = new ArrayList<>();
				listItem.add(entry.getKey());
				listItem.add(entry.getValue());
				listOfLists.add(listItem);
				if (entry.getValue() > 0) {
					isData = true;
				}
			}
			if (!isData) {
				listOfLists = new ArrayList<>();
			}

			Map<String, Object> data = new HashMap<>();
			data.put("data", listOfLists);
			data.put("color", colorList);

			return new ResponseEntity<Object>(data, HttpStatus.OK);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	private RiskLevel calculateRiskLevel(Integer probabilityValue, Integer impactValue,
			List<RiskLevel> riskLevelList) {
		Integer levelValue = (probabilityValue * impactValue);
		Comparator<RiskLevel> compareByLowerLimit = (RiskLevel o1, RiskLevel o2) -> o1.getLowerLimit()
				.compareTo(o2.getLowerLimit());
		Collections.sort(riskLevelList, compareByLowerLimit.reversed());
		for (RiskLevel riskLevel : riskLevelList) {
			if (levelValue >= riskLevel.getLowerLimit()) {
				return riskLevel;
			}
		}
		return null;
	}

	// Responsible stack data
	@RequestMapping(value = "/responsible-stacked-graph-data/{riskRegisterId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> responsibleStackedGraphData(@PathVariable String riskRegisterId,
			@RequestBody HashMap<String, Object> payload) {
		try {
			RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
			List<Risk> riskList = new ArrayList<>();
			if (PropertyValidator.isValid(payload.get("ids"))) {
				List<String> ids = (List<String>) payload.get("ids");
				riskList = riskRepository.findByIdIn(ids);
			} else {
				riskList = riskRepository.findAllByRiskRegisterId(riskRegisterId);
			}
			List<RiskLevel> riskLevelList = riskRegister.getRiskMatrix().getRiskLevelList();
			List<String> titleList = riskLevelList.stream().map(RiskLevel::getTitle).collect(Collectors.toList());
			List<String> colorList = riskLevelList.stream().map(RiskLevel::getColor).collect(Collectors.toList());
			colorList.add("#7F7D7E");

			List<User> responsibleList = riskList.stream().map(Risk::getResponsible).collect(Collectors.toList());
			Map<String, Map<String, Integer>> responsibleHashMap = new LinkedHashMap<>();

			Map<String, Integer> hashMap = null;
			for (User responsible : responsibleList) {
				hashMap = new LinkedHashMap<>();
				for (RiskLevel riskLevel : riskLevelList) {
					hashMap.put(riskLevel.getTitle(), 0);
				}
				hashMap.put("N/A", 0);
				for (Risk risk : riskList) {
					if (risk.getProbability() != null && risk.getImpact() != null) {
						RiskLevel riskLevel = calculateRiskLevel(risk.getProbability().getValue(),
								risk.getImpact().getValue(), riskLevelList);
						Integer mapValue = hashMap.get(riskLevel.getTitle());
						if (risk.getResponsible() != null && responsible != null
								&& responsible.getId().equals(risk.getResponsible().getId())) {
							hashMap.put(riskLevel.getTitle(), mapValue + 1);
						}
					} else {
						Integer mapValue = hashMap.get("N/A");
						if (risk.getResponsible() != null && responsible != null
								&& responsible.getId().equals(risk.getResponsible().getId())) {
							hashMap.put("N/A", mapValue + 1);
						}
					}
				}
				if (responsible != null) {
					responsibleHashMap.put(responsible.getFullName(), hashMap);
				}
			}
			hashMap = new LinkedHashMap<>();
			for (RiskLevel riskLevel : riskLevelList) {
				hashMap.put(riskLevel.getTitle(), 0);
			}
			hashMap.put("N/A", 0);
			for (Risk risk : riskList) {
				if (risk.getResponsible() == null) {
					if (risk.getProbability() != null && risk.getImpact() != null) {

						RiskLevel riskLevel = calculateRiskLevel(risk.getProbability().getValue(),
								risk.getImpact().getValue(), riskLevelList);

						Integer mapValue = hashMap.get(riskLevel.getTitle());
						hashMap.put(riskLevel.getTitle(), mapValue + 1);
					} else {
						Integer mapValue = hashMap.get("N/A");
						hashMap.put("N/A", mapValue + 1);
					}
				}
			}
			responsibleHashMap.put("Not assigned", hashMap);

			List<List<String>> listOfLists = new ArrayList<>();
			List listItem = new ArrayList<>();
			listItem.add("Responsible");
			listItem.addAll(titleList);
			listItem.add("N/A");
			listOfLists.add(listItem);
			for (Map.Entry<String, Map<String, Integer>> mainEntry : responsibleHashMap.entrySet()) {
				listItem = new ArrayList<>();
				listItem.add(mainEntry.getKey());

				for (Map.Entry<String, Integer> entry : mainEntry.getValue().entrySet()) {
					listItem.add(entry.getValue());
				}
				listOfLists.add(listItem);
			}
			if (riskList.size() == 0) {
				listOfLists = new ArrayList<>();
			}

			Map<String, Object> data = new HashMap<>();
			data.put("data", listOfLists);
			data.put("color", colorList);

			return new ResponseEntity<Object>(data, HttpStatus.OK);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	// Risk Matrix data
	@RequestMapping(value = "/risk-matrix/{riskRegisterId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> riskMatrix(@PathVariable String riskRegisterId,
			@RequestBody HashMap<String, Object> payload) {
		Map<String, Object> data = new HashMap<>();
		try {
			RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
			RiskMatrix riskMatrix = riskRegister.getRiskMatrix();
			List<Risk> risks = new ArrayList<>();
			if (PropertyValidator.isValid(payload.get("ids"))) {
				List<String> ids = (List<String>) payload.get("ids");
				risks = riskRepository.findByIdIn(ids);
			} else {
				risks = riskRepository.findAllByRiskRegisterId(riskRegisterId);
			}
			Map<String, Integer> risksMap = new HashMap<>();
			Map<String, List> risksIdsMap = new HashMap<>();
			for (Risk risk : risks) {
				if (risk.getProbability() != null && risk.getImpact() != null) {
					String riskValue = "" + risk.getProbability().getValue() + risk.getImpact().getValue();
					if (risksMap.get(riskValue) == null) {
						risksMap.put(riskValue, 0);
						risksIdsMap.put(riskValue, new ArrayList<String>());
					}
					risksMap.put(riskValue, risksMap.get(riskValue) + 1);
					List riskIds = risksIdsMap.get(riskValue);
					riskIds.add(risk.getId());
					risksIdsMap.put(riskValue, riskIds);
				}
			}
			data.put("riskMatrix", riskMatrix);
			data.put("riskMap", risksMap);
			data.put("risksIdsMap", risksIdsMap);
			return new ResponseEntity<Object>(data, HttpStatus.OK);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return new ResponseEntity<Object>(data, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/risk-levels/{riskRegisterId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> riskLevels(@PathVariable String riskRegisterId) {
		RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
		List<RiskLevelVO> riskLevelDataList = new ArrayList<>();
		List<RiskLevel> riskLevelList = riskRegister.getRiskMatrix().getRiskLevelList();
		for (RiskLevel riskLevel : riskLevelList) {
			RiskLevelVO riskLevelData = new RiskLevelVO();
			riskLevelData.setName(riskLevel.getTitle());
			riskLevelDataList.add(riskLevelData);
		}
		return new ResponseEntity<Object>(riskLevelDataList, HttpStatus.OK);
	}

	@RequestMapping(value = "/mark-favorite/{riskRegisterId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> markFavorite(@PathVariable String riskRegisterId) {
		RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
		if (riskRegister != null) {
			riskRegister.setFavorite(!riskRegister.isFavorite());
		}
		RiskRegister savedRiskRegister = riskRegisterRepository.save(riskRegister);
		return new ResponseEntity<Object>(savedRiskRegister, HttpStatus.OK);
	}

	@RequestMapping(value = "/toggle-favorite/{riskRegisterId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> toggleFavorite(@PathVariable String riskRegisterId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
		if (riskRegister == null) {
			responseJson.put("success", false);
			return new ResponseEntity<Object>(responseJson, HttpStatus.NOT_FOUND);
		}

		User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
		if (riskRegister.getFavoriteOfUsers() == null) {
			riskRegister.setFavoriteOfUsers(new ArrayList<String>());
		}
		int index = riskRegister.getFavoriteOfUsers().indexOf(loggedInUser.getId());
		if (index > -1) {
			riskRegister.getFavoriteOfUsers().remove(index);
		} else {
			riskRegister.getFavoriteOfUsers().add(loggedInUser.getId());
		}
		RiskRegister savedRiskRegister = riskRegisterRepository.save(riskRegister);
		if (index > -1) {
			riskRegister.setFavoriteOfCurrentUser(false);
		} else {
			riskRegister.setFavoriteOfCurrentUser(true);
		}

		responseJson.put("success", true);
		responseJson.put("riskRegister", savedRiskRegister);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	public Boolean processNotifications() {

		List<Notification> notifications = notificationRepository.findAll();
		notificationRepository.deleteAll();
		for (Notification notification : notifications) {
			for (String email : notification.getEmails()) {
				Map<String, Object> mailData = new HashMap<>();
				mailData.put("riskRegisterName", notification.getRegisterKey());
				mailData.put("riskId", notification.getRiskId());
				mailData.put("riskTitle", notification.getTitle());
				mailData.put("details", notification.getDetails());
				mailData.put("detailsHead", notification.getDetailsHead() + " by <label style=\"color:#09C199;\">"
						+ notification.getUserName() + "</label>");
				mailData.put("url", notification.getUrl());
				if (notification.isDeleted()) {
					mailSender.sendMail(email, notification.getEmailSubject(), "risk_notif_del_template", mailData,
							true);
				} else {
					mailSender.sendMail(email, notification.getEmailSubject(), "risk_notif_template", mailData, true);
				}
			}
		}
		return true;
	}

	private boolean checkIfRiskColumnActive(String columnValue, List<RiskColumnVO> riskcolumnsList) {
		for (RiskColumnVO column : riskcolumnsList) {
			if (column.getValue().equals(columnValue)) {
				return true;
			}
		}
		return false;
	}

	private Map<String, String> stringArrayToMap(String[] arr) {
		Map<String, String> hashMap = new HashMap<>();
		if (PropertyValidator.isValid(arr)) {
			for (String val : arr) {
				hashMap.put(val, val);
			}
		}
		return hashMap;
	}

}
