/*
 * Manages time capsules, which are titled date ranges stored through TimeCapsuleRepository.
 * Default capsules are generated as seven ranges per year (four quarters, two halves and the whole
 * year), with bounds parsed as UTC midnights, and are saved in one batch. Reordering changes a
 * stored sequence number, and deleting a capsule also clears the capsule relation on the backlog
 * items found by its id.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.TimeCapsule;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.TimeCapsuleRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;

import java.text.SimpleDateFormat;
import java.time.Year;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component("timeCapsuleService")
public class TimeCapsuleServiceImpl implements TimeCapsuleService {
    private static final Logger logger = LoggerFactory.getLogger(TimeCapsuleServiceImpl.class);

    @Autowired
    private TimeCapsuleRepository timeCapsulesRepository;

    @Autowired
    private BoardRepository boardRepository;

    /**
     * Used only by deleteTimeCapsule, to clear relations on backlog items.
     */
    @Autowired
    private BacklogItemRepository backlogItemRepository;

    /**
     * Seeds five years of capsules. With current year Y, year Y-1 is added first and the loop then
     * adds Y through Y+3, giving 35 capsules. Capsules already stored are not checked. Any
     * failure, including in the save, is only logged, and nothing is saved when building fails,
     * because the single save comes last.
     */
    @Override
    public void setDefaultTimeCapsules() {
        try {
            int year = Year.now().getValue();
            int noOfYears = 5;
            ArrayList<TimeCapsule> timeCapsules = new ArrayList<>(
                    createTimeCapsulesForYear(year - 1));
            noOfYears--;
            for (int i = 0; i < noOfYears; i++) {
                timeCapsules.addAll(createTimeCapsulesForYear(year));
                year++;
            }
            timeCapsulesRepository.save(timeCapsules);
        } catch (Exception e) {
            logger.error("Error while setting default time capsules", e);
        }
    }

    /**
     * Counts by loading every capsule and taking the size of the list.
     */
    @Override
    public int getCount() {
        return timeCapsulesRepository.findAll().size();
    }

    /**
     * Returns an empty list instead of throwing when the repository call fails; the failure is
     * only logged.
     */
    @Override
    public List<TimeCapsule> getTimeCapsules() {
        ArrayList<TimeCapsule> timeCapsules = new ArrayList<>();
        try {
            timeCapsules = timeCapsulesRepository.findAll();
        } catch (Exception e) {
            logger.error("Error while getting time capsules", e);
        }
        return timeCapsules;
    }

    /**
     * Returns true once the batch save returns; a failing save throws instead of returning false.
     */
    @Override
    public boolean saveEditedTimeCapsules(final List<TimeCapsule> timeCapsules) throws Exception {
        timeCapsulesRepository.save(timeCapsules);
        return true;
    }

    /**
     * Parses the sequence before the lookup, so a missing or non-numeric "sequence" throws even
     * for an unknown id. For an unknown id, the response is still 200 with an empty map, and
     * "success": true is present only after a save. For example, "sequence" "2.5" stores 2.5.
     */
    @Override
    public ResponseEntity<Object> updateSequence(final HashMap<String, Object> params)
            throws Exception {

        Map<String, Object> result = new HashMap<>();
        String timeCapsuleId = (String) params.get("timeCapsuleId");
        Double sequence = Double.parseDouble((String) params.get("sequence"));
        TimeCapsule timeCapsule = timeCapsulesRepository.findOne(timeCapsuleId);
        if (PropertyValidator.isValid(timeCapsule)) {
            timeCapsule.setSequence(sequence);
            timeCapsulesRepository.save(timeCapsule);
            result.put("success", true);
        }
        return new ResponseEntity<>(result, HttpStatus.OK);
    }

    /**
     * Builds seven capsules for one year, each with the fixed color "#000000" and a random light
     * color: Q1 to Q4 on calendar quarters, H1 and H2 on half years, and one titled by the year
     * alone. For year Y, the first is "Q1 Y", spanning Y-01-01 to Y-03-31.
     */
    private List<TimeCapsule> createTimeCapsulesForYear(int year) {
        ArrayList<TimeCapsule> timeCapsules = new ArrayList<>();
        timeCapsules.add(new TimeCapsule("Q1 " + year, "#000000",
                KendisUtils.generateRandomLightColorCode(), formatDateString(year + "-01-01"),
                formatDateString(year + "-03-31")));
        timeCapsules.add(new TimeCapsule("Q2 " + year, "#000000",
                KendisUtils.generateRandomLightColorCode(), formatDateString(year + "-04-01"),
                formatDateString(year + "-06-30")));
        timeCapsules.add(new TimeCapsule("Q3 " + year, "#000000",
                KendisUtils.generateRandomLightColorCode(), formatDateString(year + "-07-01"),
                formatDateString(year + "-09-30")));
        timeCapsules.add(new TimeCapsule("Q4 " + year, "#000000",
                KendisUtils.generateRandomLightColorCode(), formatDateString(year + "-10-01"),
                formatDateString(year + "-12-31")));
        timeCapsules.add(new TimeCapsule("H1 " + year, "#000000",
                KendisUtils.generateRandomLightColorCode(), formatDateString(year + "-01-01"),
                formatDateString(year + "-06-30")));
        timeCapsules.add(new TimeCapsule("H2 " + year, "#000000",
                KendisUtils.generateRandomLightColorCode(), formatDateString(year + "-07-01"),
                formatDateString(year + "-12-31")));
        timeCapsules.add(new TimeCapsule( String.valueOf(year), "#000000",
                KendisUtils.generateRandomLightColorCode(), formatDateString(year + "-01-01"),
                formatDateString(year + "-12-31")));
        return timeCapsules;
    }

    /**
     * Parses a yyyy-MM-dd string to the Date at midnight UTC, creating a formatter per call so
     * that no SimpleDateFormat instance, which is not thread-safe, is shared. On a parse failure
     * it logs the error and returns null, and that null becomes the capsule's date.
     */
    private Date formatDateString(String inputDateString) {
        Date outputDateString = null;
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
            inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            outputDateString = inputFormat.parse(inputDateString);
        } catch (Exception e) {
            logger.error("Error while formatting date string", e);
        }
        return outputDateString;
    }

    @Override
    public TimeCapsule getTimeCapsule(String id) {
        return timeCapsulesRepository.findOne(id);
    }

    /**
     * Deletes the capsule first, then finds backlog items by findByCustomId with the capsule id
     * and saves each one separately with its time-capsule relation cleared.
     */
    @Override
    public void deleteTimeCapsule(String id) {
        timeCapsulesRepository.delete(id);
        List<BacklogItem> items = backlogItemRepository.findByCustomId(id);
        items.forEach(item -> {
            item.setTimeCapsuleRelation(null);
            backlogItemRepository.save(item);
        });
    }

    @Override
    public TimeCapsule addTimeCapsule(TimeCapsule timeCapsule) throws Exception {
        return timeCapsulesRepository.save(timeCapsule);
    }
}
