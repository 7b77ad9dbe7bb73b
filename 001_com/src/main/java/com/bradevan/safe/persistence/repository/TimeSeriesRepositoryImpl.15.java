package com.bradevan.safe.persistence.repository;
import com.mongodb.BasicDBObject;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.TimeSeriesUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class TimeSeriesRepositoryImpl implements TimeSeriesRepository {

	private static final Logger LOGGER = LoggerFactory.getLogger(TimeSeriesRepositoryImpl.class);

	private final MongoTemplate mongoTemplate;

	private final StatusRepository statusRepository;

	private final BaseItemRepository baseItemRepository;

	TimeSeriesUtils timeSeriesUtils;

	@Override
	public Map<String, Object> getItemsForBatchProgress(String interval, Date startDate, Date endDate,
			List<Date> intervalDates, boolean includeSubBatches, String batchId, String progressCriteria,
			String levelSelection, Date syncDate) throws Exception {
		LOGGER.info("Going to build batches n-th level hierarchy with start date :{} and end date :{}", startDate,
				endDate);
		Date start = new Date();
		Map<String, Object> resultMap = new HashMap<>();
		String baseItemCollection = "baseItemTimeSeries";
		String backlogItemCollection = "backlogItemTimeSeries";
		Map<String, String> itemKeys = new HashMap<>();
		Map<String, String> itemTitles = new HashMap<>();
		try {
			// A missing tenant entry becomes the string "null" through String.valueOf.
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
			timeSeriesUtils = new TimeSeriesUtils(mongoTemplate, statusRepository);
			// The incoming startDate and endDate are ignored and replaced by the first and last
			// entries of intervalDates. The list must be non-empty and in ascending order.
			startDate = intervalDates.get(0);
			Calendar cal = Calendar.getInstance();
			endDate = intervalDates.get(intervalDates.size() - 1);
			// The end is pushed to 23:59:59.999 so the inclusive $lte bound covers the whole last
			// interval day.
			cal.setTime(endDate);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);
			endDate = cal.getTime();
			// syncDate and startDate are cut to midnight, so both queries compare whole days.
			cal.setTime(syncDate);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			syncDate = cal.getTime();
			cal.setTime(startDate);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			startDate = cal.getTime();
			BasicDBObject query = new BasicDBObject("$and",
					Arrays.asList(new BasicDBObject("itemId", batchId),
							new BasicDBObject("eventTime", new BasicDBObject("$gte", startDate).append("$lte", endDate)),
							new BasicDBObject("meta.tenant", tenant),
							new BasicDBObject("changes.archive", new BasicDBObject("$ne", true)),
							new BasicDBObject("staticFields", new BasicDBObject("$exists", true))));
			// This selects events after the sync day's midnight but strictly before the window
			// starts. It captures each batch's state going into the window.
			BasicDBObject queryEarliest = new BasicDBObject("$and",
					Arrays.asList(new BasicDBObject("itemId", batchId),
							new BasicDBObject("eventTime", new BasicDBObject("$lt", startDate).append("$gt", syncDate)),
							new BasicDBObject("meta.tenant", tenant),
							new BasicDBObject("changes.archive", new BasicDBObject("$ne", true)),
							new BasicDBObject("staticFields", new BasicDBObject("$exists", true))));
			// The pre-window items come first in the list, followed by the in-window items.
			List<BaseItem> mappedBatch = timeSeriesUtils.fetchBaseItems(queryEarliest, baseItemCollection, false, -1);
			mappedBatch.addAll(timeSeriesUtils.fetchBaseItems(query, baseItemCollection, true, 1));
			// An empty result is reported through the errorCase flag rather than thrown.
			if (mappedBatch.isEmpty()) {
				LOGGER.info("No batch found, returning.");
				resultMap.put("errorCase", true);
				return resultMap;
			}
			LOGGER.info("Batch of size: {} found", mappedBatch.size());
			int level = 1;
			Set<String> traversedIds = new HashSet<>();
			// itemKeys, itemTitles and traversedIds are handed to the callee and returned as they
			// are afterwards. traversedIds is new on every call.
			Map<Date, Map<String, BaseItem>> datedBatchesMap = timeSeriesUtils.fetchBatchesCompleteData(mappedBatch,
					itemKeys, itemTitles, baseItemCollection, backlogItemCollection, intervalDates, interval, tenant,
					startDate, endDate, progressCriteria, includeSubBatches, levelSelection, level, syncDate, batchId,
					traversedIds);
			resultMap.put("datedBatchesMap", datedBatchesMap);
			resultMap.put("itemKeys", itemKeys);
			resultMap.put("itemTitles", itemTitles);
			Date end = new Date();
			LOGGER.info("==================================================");
			LOGGER.info("\t\tProcessing Time : " + (end.getTime() - start.getTime()));
			LOGGER.info("==================================================");
			return resultMap;
		} catch (Exception ex) {
			// The error is logged with its full trace and then rethrown unchanged.
			LOGGER.error(StringUtils.getTraceString(ex));
			throw ex;
		}
	}

	@Override
	public Map<String, Object> calculateProgressForBatches(Map<Date, Map<String, BaseItem>> datedBaseItemMap,
			String progressCriteria, List<Date> intervalDates, boolean includeSubBatches, Set<String> allBatchIds) {
		LOGGER.info("Going to calculate progress for given hierarchy for each interval");
		Map<String, Object> resultMap = new HashMap<>();
		Map<Date, Map<String, Object>> datedProgressMap = new LinkedHashMap<>();
		// All batches are loaded in one lookup and indexed by id, rather than queried once per
		// date.
		List<BaseItem> allBatches = baseItemRepository.findByIdIn(new ArrayList<String>(allBatchIds));
		Map<String, BaseItem> fetchedBatches = new HashMap<>();
		for (BaseItem batch : allBatches) {
			fetchedBatches.put(batch.getId(), batch);
		}
		for (Date date : intervalDates) {
			Map<String, BaseItem> batches = datedBaseItemMap.get(date);
			Map<String, Object> batchProgressMap = new HashMap<>();
			// A date with no batches still gets an empty map, so every interval date appears, in
			// intervalDates order.
			if (null != batches && !batches.isEmpty()) {
				for (Map.Entry<String, BaseItem> batchEntry : batches.entrySet()) {
					batchProgressMap = timeSeriesUtils.calculateBatchProgress(batchEntry.getValue(), progressCriteria,
							includeSubBatches, fetchedBatches);
					datedProgressMap.put(date, batchProgressMap);
				}
			} else {
				datedProgressMap.put(date, batchProgressMap);
			}
		}
		resultMap.put("allBatchIds", allBatchIds);
		resultMap.put("datedProgressMap", datedProgressMap);
		return resultMap;
	}

}
