/*
 * Models a recurring scrum-of-scrums meeting that groups Scrum entries with three workflows,
 * schedule dates, email settings and reminder timing. The full constructor stores the given
 * settings and derives activeRoomLink from the first future date and remainderList from the email
 * configuration. nextSoS builds the following occurrence through that constructor and gives it new
 * ids and rebuilt Scrum entries. It then uses findIndexOfNextStart to take the first non-skipped
 * future date as its start and end. calcEmailTime turns those dates into the millisecond start,
 * end, close and reminder times, so it must run after the dates are set.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.annotations.PushField;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

public class ScrumOfScrums extends BaseEntity{

	private static final Logger LOGGER = LoggerFactory.getLogger(ScrumOfScrums.class);
	private static final long serialVersionUID = 5149770426329400467L;

	/**
	 * nextSoS compares this with 6 to choose steps of 7*frequency days; any other value, including
	 * this default of 2, takes the month branch.
	 */
	@PushField
	private Integer rangeType = 2;
	
	@PushField
	private Integer frequency = 1;
	
	@PushField
	private Date finalDate;
	
	@PushField
	private Date startDate;
	
	@PushField
	private Date endDate;
	
	/**
	 * This field and the three below are filled by calcEmailTime from startDate and endDate. They
	 * are not recomputed when those dates change through a setter.
	 */
	@PushField
	private Long startDateMillis;
	
	@PushField
	private Long endDateMillis;
	
	@PushField
	private Long closeDateMillis;
	
	@PushField
	private Long reminderMillis;
	
	@PushField
	private Date endedOn;
	
	@PushField
	private Date lockedOn;
	
	/**
	 * nextSoS always passes false here, so each new occurrence starts out not updated.
	 */
	@PushField
	private boolean isUpdated=Boolean.FALSE;
	
	/**
	 * Derived from emailConfiguration only in the full constructor; setEmailConfiguration does not
	 * refresh it.
	 */
	@PushField
	private Set<String> remainderList;
	
	@PushField
	private Date selectedDayDate;
	
	@PushField
	private boolean autoCloseSOS;
	
	@PushField
	private Long timeDiff;
	
	@PushField
	private Long timeDiffDayEnd;
	
	@PushField
	private String cid;
	
	@PushField
	private String sessionId;
	
	/**
	 * Stored as references to separate Scrum documents rather than embedded in this document.
	 */
	@DBRef
	@PushField
	private List<Scrum> scrums;
	
	@DBRef
	@PushField
	private WorkFlow impedimentWorkFlow;
	
	@DBRef
	@PushField
	private WorkFlow actionPointWorkFlow;
	
	@DBRef
	@PushField
	private WorkFlow severityWorkFlow;
	
	@PushField
	private String freezedSosStatId;
	
	@PushField
	private Object roomLink;

	@PushField
	private Object activeRoomLink;
	
	@PushField
	private String timeZoneName;
	
	@PushField
	private Object progressType;
	
	/**
	 * Upcoming dates for the series. nextSoS removes the entry it uses, and because the list is
	 * shared, the entry is removed from the source occurrence as well.
	 */
	@PushField
	private List<SOSDateTime> furtureSosList;
	
	@PushField
	private HashMap<String, Object> emailConfiguration;
	
	@PushField
	private HashMap<String, Object> selectedDays;

	/**
	 * Defaults apply only with the no-argument constructor; the full constructor overwrites both.
	 * calcEmailTime places the reminder reminderMinutes before the start, so 30 means 1,800,000 ms
	 * earlier.
	 */
	@PushField
	private int topImpedimentCount=3;

	@PushField
	private int reminderMinutes=30;
	
	@DBRef
	@PushField
	private List<PiSite> sites;
	
	@PushField
	private String allTeamLabel;
	
	@Transient
	private String freezAnalyticsData;
	
	@Transient
	private Date clientStartDate;
	
	@Transient
	private Date clientEndDate;
	
	@Transient
	private Long clientTimeOffset;
	
	@Transient
	private String localZone;
	
	/**
	 * Not passed to the full constructor, so every occurrence built by nextSoS starts with false.
	 */
	private Boolean reminderSent = false;
	
	public ScrumOfScrums() {}

	public ScrumOfScrums(String id) {
		super(id);
	}
	
	/**
	 * Stores each list and map argument by reference, so the new instance shares them with the
	 * caller. The id and the millisecond fields are left unset.
	 */
	public ScrumOfScrums(Integer rangeType, Integer frequency, Date finalDate, Date startDate, Date endDate,
			Date endedOn, Date lockedOn, Long timeDiff, Long timeDiffDayEnd, String cid, String sessionId,
			List<Scrum> scrums, WorkFlow impedimentWorkFlow, WorkFlow actionPointWorkFlow, WorkFlow severityWorkFlow, Object roomLink,
			Object progressType, HashMap<String, Object> selectedDays, List<SOSDateTime> furtureSosList,
			String timeZoneName, boolean isUpdated, HashMap<String, Object> emailConfiguration, boolean autoCloseSOS, int topImpedimentCount, 
			List<PiSite> sites, int reminderMinutes, String allTeamLabel) {
		super();
		this.rangeType = rangeType;
		this.frequency = frequency;
		this.finalDate = finalDate;
		this.startDate = startDate;
		this.endDate = endDate;
		this.endedOn = endedOn;
		this.lockedOn = lockedOn;
		this.timeDiff = timeDiff;
		this.timeDiffDayEnd = timeDiffDayEnd;
		this.cid = cid;
		this.sessionId = sessionId;
		this.scrums = scrums;
		this.impedimentWorkFlow = impedimentWorkFlow;
		this.actionPointWorkFlow = actionPointWorkFlow;
		this.severityWorkFlow = severityWorkFlow;
		this.roomLink = roomLink;
		this.progressType = progressType;
		this.selectedDays = selectedDays;
		this.furtureSosList = furtureSosList;
		this.emailConfiguration = emailConfiguration;
		this.isUpdated = isUpdated;
		this.autoCloseSOS = autoCloseSOS;
		this.timeZoneName = timeZoneName;
		this.topImpedimentCount = topImpedimentCount;
		this.sites = sites;
		this.reminderMinutes = reminderMinutes;
		this.allTeamLabel = allTeamLabel;
		// Takes the room link from the first future entry whether or not it is skipped; otherwise
		// activeRoomLink stays null.
		if (PropertyValidator.isValid(furtureSosList) && furtureSosList.get(0).getRoomLink() != null) activeRoomLink = furtureSosList.get(0).getRoomLink();
		// Same derivation as Scrum.initializeRemainderListFromEmailConfig: only keys whose value
		// equals Boolean.TRUE are added.
		Set<String> remainder=new HashSet<>();
		
		if (PropertyValidator.isValid(emailConfiguration)){
			if (Boolean.TRUE.equals(emailConfiguration.get("Highlights"))) remainder.add("Highlights");
			if (Boolean.TRUE.equals(emailConfiguration.get(WorkFlow.WorkFlowType.Impediment.name()))) remainder.add(WorkFlow.WorkFlowType.Impediment.name());
			if (Boolean.TRUE.equals(emailConfiguration.get(WorkFlow.WorkFlowType.ActionPoint.name()))) remainder.add(WorkFlow.WorkFlowType.ActionPoint.name());
		}
		this.remainderList = remainder;
	}
	/**
	 * Builds the following occurrence with the same settings, isUpdated false, a new id, no
	 * endedOn or reminder, and its own copies of the scrums. user must be non-null, or this throws
	 * and no copy is returned.
	 */
	public ScrumOfScrums nextSoS(Date now, User user){
		ScrumOfScrums sos=new ScrumOfScrums(rangeType,
				frequency,
				finalDate,
				startDate,
				endDate,
				endedOn,
				lockedOn,
				timeDiff,
				timeDiffDayEnd,
				cid,
				sessionId,
				scrums,
				impedimentWorkFlow,
				actionPointWorkFlow,
				severityWorkFlow,
				roomLink,
				progressType,
				selectedDays,
				furtureSosList,
				timeZoneName,
				false,
				emailConfiguration,
				autoCloseSOS,
				topImpedimentCount,
				sites,
				reminderMinutes,
				allTeamLabel);
		// Any failure below is logged at debug level and thrown on to the caller.
		try {
			// A fresh ObjectId makes the copy save as a new document instead of overwriting this
			// one.
			sos.setId(ObjectId.get().toString());
			sos.setCreatedOn(now);
			sos.setCreatedBy(user.getUserName());
			sos.setTenant(getTenant());
			// duplicateOfId links to the direct predecessor, while originItemId below always
			// points to the first item in the chain. For example, A (no origin) gives B origin A,
			// and B then gives C origin A.
			sos.setDuplicateOfId(getId());
			sos.setOriginItemId(getOriginItemId()==null ? getId() : getOriginItemId());
			// The constructor copied endedOn from this occurrence; clearing it keeps the new one
			// open.
			sos.setEndedOn(null);
			sos.setReminderMillis(null);

			// When scrums fails the check, the copy keeps the same list reference passed to the
			// constructor.
			if (PropertyValidator.isValid(scrums)){
				sos.setScrums(new ArrayList<Scrum>());
				for(Scrum scrum: scrums){
					// Notes and the source remainder list are not carried over; team, when it has
					// an id, becomes an id-only Team reference, and participants are shared.
					Scrum ns=new Scrum(ObjectId.get().toString());
					ns.setCreatedOn(now);
					ns.setCreatedBy(user.getUserName());
					ns.setDuplicateOfId(scrum.getId());
					ns.setOriginItemId(scrum.getOriginItemId()==null ? scrum.getId() : scrum.getOriginItemId() );
					if (PropertyValidator.isValid(scrum.getTeam()) && scrum.getTeam().getId()!=null) ns.setTeam(new Team(scrum.getTeam().getId()));
					ns.setScrumMaster(scrum.getScrumMaster());
					ns.setProductOwner(scrum.getProductOwner());
					ns.setOtherParticipants(scrum.getOtherParticipants());
					// The reminder keys come from the series email configuration, not from the
					// source scrum.
					ns.initializeRemainderListFromEmailConfig(emailConfiguration);
					sos.getScrums().add(ns);
				}
			}
			
			Calendar start=Calendar.getInstance();
			Calendar end=Calendar.getInstance();
			// Steps from this occurrence's end date. For example, rangeType 6 with frequency 2
			// gives 14 days; any other rangeType gives frequency months. A null end date throws.
			start.setTimeInMillis(getEndDate().getTime());
			end.setTimeInMillis(start.getTimeInMillis());
			if (rangeType.equals(6)) end.add(Calendar.DAY_OF_MONTH, 7*frequency);
			else end.add(Calendar.MONTH, frequency);
			// furtureSosList is the same list object this instance holds, so removing the entry
			// also removes it here. A null list throws.
			if (sos.getFurtureSosList().size()>0) {
				int i=sos.findIndexOfNextStart();
				if (i>-1){
					// Skipped entries before index i stay in the list for later calls.
					SOSDateTime comingSos = sos.getFurtureSosList().remove(i);
					sos.setStartDate(comingSos.getStartDate());
					sos.setEndDate(comingSos.getEndDate());
					// When no non-skipped entry exists, the dates stay as copied and the
					// millisecond fields are not recomputed.
					sos.calcEmailTime(sos.getTimeDiff());
				}
			}
		} catch (Exception ex){
			LOGGER.debug(StringUtils.getTraceString(ex));
			throw ex;
		}
		return sos;
	}
	
	/**
	 * Returns the index of the first entry that passes PropertyValidator.isValid and is not
	 * skipped, or -1 when the list is null, empty or holds no such entry.
	 */
	public int findIndexOfNextStart(){
		int ret=-1;
		if (this.furtureSosList != null){
			for(int i=0; i<furtureSosList.size(); i++) {
				SOSDateTime sdt=furtureSosList.get(i);
				if (PropertyValidator.isValid(sdt) && sdt.isSkipped()==false){
					ret=i;
					break;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Adds diff to the start and end times. The close time is 23:59:59.000 on the shifted end's
	 * day in the JVM default time zone, plus timeDiffDayEnd. For example, a shifted start of 10:00
	 * with reminderMinutes 30 gives a reminder at 09:30. A null diff or timeDiffDayEnd throws
	 * NullPointerException on unboxing.
	 */
	public void calcEmailTime(Long diff) {
		setStartDateMillis(getStartDate().getTime() + diff);
		setEndDateMillis(getEndDate().getTime() + diff);
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getEndDateMillis());
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
	    cal.set(Calendar.SECOND, 59);
	    cal.set(Calendar.MILLISECOND, 0);
		setCloseDateMillis(cal.getTimeInMillis() + this.getTimeDiffDayEnd());
		if (PropertyValidator.isValid(this.getReminderMinutes())) {
			setReminderMillis(this.getStartDateMillis()-TimeUnit.MINUTES.toMillis(this.getReminderMinutes()));
		}
	}
	
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public List<Scrum> getScrums() {
		return scrums;
	}
	public Object getRoomLink() {
		return roomLink;
	}
	public void setRoomLink(Object roomLink) {
		this.roomLink = roomLink;
	}
	public void setScrums(List<Scrum> scrums) {
		this.scrums = scrums;
	}	
	
	public WorkFlow getImpedimentWorkFlow() {
		return impedimentWorkFlow;
	}
	public void setImpedimentWorkFlow(WorkFlow impedimentWorkFlow) {
		this.impedimentWorkFlow = impedimentWorkFlow;
	}
	public WorkFlow getActionPointWorkFlow() {
		return actionPointWorkFlow;
	}
	public WorkFlow getSeverityWorkFlow() {
		return severityWorkFlow;
	}
	public void setSeverityWorkFlow(WorkFlow severityWorkFlow) {
		this.severityWorkFlow = severityWorkFlow;
	}
	public void setActionPointWorkFlow(WorkFlow actionPointWorkFlow) {
		this.actionPointWorkFlow = actionPointWorkFlow;
	}
	public String getFreezAnalyticsData() {
		return freezAnalyticsData;
	}
	public void setFreezAnalyticsData(String freezAnalyticsData) {
		this.freezAnalyticsData = freezAnalyticsData;
	}
	public List<SOSDateTime> getFurtureSosList() {
		return furtureSosList;
	}
	public void setFurtureSosList(List<SOSDateTime> furtureSosList) {
		this.furtureSosList = furtureSosList;
	}
	/**
	 * Typed as Object although the field and its setter use HashMap.
	 */
	public Object getSelectedDays() {
		return selectedDays;
	}
	public Integer getRangeType() {
		return rangeType;
	}
	public void setRangeType(Integer rangeType) {
		this.rangeType = rangeType;
	}
	public Integer getFrequency() {
		return frequency;
	}
	public void setFrequency(Integer frequency) {
		this.frequency = frequency;
	}
	public Date getFinalDate() {
		return finalDate;
	}
	public void setFinalDate(Date finalDate) {
		this.finalDate = finalDate;
	}
	public Date getStartDate() {
		return startDate;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public Date getSelectedDayDate() {
		return selectedDayDate;
	}
	public void setSelectedDayDate(Date selectedDayDate) {
		this.selectedDayDate = selectedDayDate;
	}
	public Date getEndDate() {
		return endDate;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public Long getTimeDiff() {
		return timeDiff;
	}
	public void setTimeDiff(Long timeDiff) {
		this.timeDiff = timeDiff;
	}	
	public Long getTimeDiffDayEnd() {
		return timeDiffDayEnd;
	}
	public void setTimeDiffDayEnd(Long timeDiffDayEnd) {
		this.timeDiffDayEnd = timeDiffDayEnd;
	}
	public String getCid() {
		return cid;
	}
	public void setCid(String cid) {
		this.cid = cid;
	}
	public Date getEndedOn() {
		return endedOn;
	}
	public void setEndedOn(Date endedOn) {
		this.endedOn = endedOn;
	}
	public Date getLockedOn() {
		return lockedOn;
	}
	public String getTimeZoneName() {
		return timeZoneName;
	}
	public void setTimeZoneName(String timeZoneName) {
		this.timeZoneName = timeZoneName;
	}
	public String getLocalZone() {
		return localZone;
	}
	public void setLocalZone(String localZone) {
		this.localZone = localZone;
	}
	public void setLockedOn(Date lockedOn) {
		this.lockedOn = lockedOn;
	}
	public Object getProgressType() {
		return progressType;
	}
	public void setProgressType(Object progressType) {
		this.progressType = progressType;
	}
	public void setSelectedDays(HashMap<String, Object> selectedDays) {
		this.selectedDays = selectedDays;
	}
	public String getFreezedSosStatId() {
		return freezedSosStatId;
	}
	public void setFreezedSosStatId(String freezedSosStatId) {
		this.freezedSosStatId = freezedSosStatId;
	}
	public boolean isAutoCloseSOS() {
		return autoCloseSOS;
	}
	public void setAutoCloseSOS(boolean autoCloseSOS) {
		this.autoCloseSOS = autoCloseSOS;
	}
	public HashMap<String, Object> getEmailConfiguration() {
		return emailConfiguration;
	}
	public void setEmailConfiguration(HashMap<String, Object> emailConfiguration) {
		this.emailConfiguration = emailConfiguration;
	}
	public boolean isUpdated() {
		return isUpdated;
	}
	public void setUpdated(boolean isUpdated) {
		this.isUpdated = isUpdated;
	}
	public Long getStartDateMillis() {
		return startDateMillis;
	}
	public void setStartDateMillis(Long startDateMillis) {
		this.startDateMillis = startDateMillis;
	}
	public Long getEndDateMillis() {
		return endDateMillis;
	}
	public void setEndDateMillis(Long endDateMillis) {
		this.endDateMillis = endDateMillis;
	}
	public Long getCloseDateMillis() {
		return closeDateMillis;
	}
	public void setCloseDateMillis(Long closeDateMillis) {
		this.closeDateMillis = closeDateMillis;
	}
	public int getTopImpedimentCount() {
		return topImpedimentCount;
	}
	public void setTopImpedimentCount(int topImpedimentCount) {
		this.topImpedimentCount = topImpedimentCount;
	}
	public List<PiSite> getSites() {
		return sites;
	}
	public void setSites(List<PiSite> sites) {
		this.sites = sites;
	}
	
	public int getReminderMinutes() {
		return reminderMinutes;
	}
	
	public void setReminderMinutes(int reminderMinutes) {
		this.reminderMinutes = reminderMinutes;
	}

	public String getAllTeamLabel() {
		return allTeamLabel;
	}

	public void setAllTeamLabel(String allTeamLabel) {
		this.allTeamLabel = allTeamLabel;
	}

	public Date getClientStartDate() {
		return clientStartDate;
	}

	public void setClientStartDate(Date clientStartDate) {
		this.clientStartDate = clientStartDate;
	}

	public Date getClientEndDate() {
		return clientEndDate;
	}

	public void setClientEndDate(Date clientEndDate) {
		this.clientEndDate = clientEndDate;
	}

	public Long getClientTimeOffset() {
		return clientTimeOffset;
	}

	public void setClientTimeOffset(Long clientTimeOffset) {
		this.clientTimeOffset = clientTimeOffset;
	}

	public Long getReminderMillis() {
		return reminderMillis;
	}

	public void setReminderMillis(Long reminderMillis) {
		this.reminderMillis = reminderMillis;
	}

	/**
	 * Unlike Scrum.getRemainderList, this returns null when no set has been stored.
	 */
	public Set<String> getRemainderList() {
		return remainderList;
	}

	public void setRemainderList(Set<String> remainderList) {
		this.remainderList = remainderList;
	}

	public Object getActiveRoomLink() {
		return activeRoomLink;
	}

	public void setActiveRoomLink(Object activeRoomLink) {
		this.activeRoomLink = activeRoomLink;
	}

	public Boolean getReminderSent() {
		return reminderSent;
	}

	public void setReminderSent(Boolean reminderSent) {
		this.reminderSent = reminderSent;
	}
}
