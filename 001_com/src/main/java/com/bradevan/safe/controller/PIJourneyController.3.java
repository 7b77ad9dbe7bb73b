package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.bradevan.safe.persistence.entity.PiAgenda;
import com.bradevan.safe.persistence.entity.PiAgendaDay;
import com.bradevan.safe.persistence.entity.PiDay;
import com.bradevan.safe.persistence.entity.PiJourney;
import com.bradevan.safe.persistence.entity.PiJourneyEvent;
import com.bradevan.safe.persistence.entity.PiSite;
import com.bradevan.safe.persistence.repository.PiAgendaDayRepository;
import com.bradevan.safe.persistence.repository.PiAgendaRepository;
import com.bradevan.safe.persistence.repository.PiDayRepository;
import com.bradevan.safe.persistence.repository.PiJourneyEventRepository;
import com.bradevan.safe.persistence.repository.PiJourneyRepository;
import com.bradevan.safe.persistence.repository.PiSiteRepository;
import com.bradevan.safe.service.PiJourneyService;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

// REST handlers that save and delete journey sites, planning days, and agenda days
// and events, along with the time zone and agenda lookup endpoints.
@RestController
@RequestMapping(value = "/pijourney")
public class PIJourneyController {

	@Autowired
	private PiJourneyRepository piJourneyRepository;
	@Autowired
	private PiDayRepository piDayRepository;
	@Autowired
	private PiSiteRepository piSiteRepository;
	@Autowired
	private PiAgendaRepository piAgendaRepository;
	@Autowired
	private PiAgendaDayRepository piAgendaDayRepository;
	@Autowired
	private PiJourneyEventRepository piJourneyEventRepository;
	@Autowired
	private PiJourneyService piJourneyService;
	@Autowired
	private UserService userService;

    @RequestMapping(value = "/saveSiteInPiJourney/{journeyId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> savePiJourneySite(@RequestBody PiSite piSite,
            @PathVariable("journeyId") String journeyId) {
        HashMap<String, Object> responseJson = new HashMap<>();
        if (PropertyValidator.isValid(piSite) && PropertyValidator.isValid(journeyId)) {
            PiJourney piJourney = piJourneyRepository.findById(journeyId);
            if (PropertyValidator.isValid(piJourney.getSites())) {
                for (PiSite site : piJourney.getSites()) {
                    if (site.getCountryCode().equals(piSite.getCountryCode())
                            && site.getCity().equals(piSite.getCity())) {
                        responseJson.put("success", false);
                        responseJson.put("reason", "AlreadyExist");
                        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
                    }
                }

                if (piJourney.getSites().size() >= 10) {
                    responseJson.put("success", false);
                    responseJson.put("reason", "LimitExceed");
                    return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
                }
            }

            TimeZone timeZone = TimeZone.getTimeZone(piSite.getTimeZone());
            piSite.setDstSavings(timeZone.getDSTSavings());
            piSite.setRawOffset(timeZone.getRawOffset());

            double minSequence = Double.MAX_VALUE;
            double maxSequence = 0.0;
            if (piSite.getIsDefault() != null && piSite.getIsDefault()) {

                if (PropertyValidator.isValid(piJourney.getSites())) {
                    for (PiSite site : piJourney.getSites()) {
                        if (site.getIsDefault()) {
                            minSequence = site.getSequence() - 1000.0;
                            site.setIsDefault(false);
                            piSiteRepository.save(site);
                            break;
                        }
                    }

                } else {
                    minSequence = 0.0;
                    piSite.setIsDefault(true);
                }

                piSite.setSequence(minSequence);

            } else {

                if (PropertyValidator.isValid(piJourney.getSites())) {
                    for (PiSite site : piJourney.getSites()) {
                        if (site.getSequence() > maxSequence) {
                            maxSequence = site.getSequence();
                        }
                    }
                    maxSequence += 1000.0;
                } else {
                    piSite.setIsDefault(true);
                }
                piSite.setSequence(maxSequence);
            }

            piSite = piSiteRepository.save(piSite);

            ArrayList<PiSite> piJourneySites = piJourney.getSites();

            if (!PropertyValidator.isValid(piJourneySites)) {
                piJourneySites = new ArrayList<PiSite>();
            }

            piJourneySites.add(piSite);
            piJourney.setSites(piJourneySites);
            piJourneyRepository.save(piJourney);

            Collections.sort(piJourneySites, new Comparator<PiSite>() {
                @Override
                public int compare(PiSite s1, PiSite s2) {
                    return s1.getSequence().compareTo(s2.getSequence());
                }
            });

            for (PiSite site : piJourneySites) {

                TimeZone _timeZone = TimeZone.getTimeZone(site.getTimeZone());

                if (_timeZone.inDaylightTime(new Date())) {
                    site.setUseDst(true);
                } else {
                    site.setUseDst(false);
                }

            }

            responseJson.put("success", true);
            responseJson.put("savedSites", piJourneySites);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } else {
            responseJson.put("success", false);
            responseJson.put("reason", "Invalid Input");
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        }
    }

	@RequestMapping(value = "/saveSiteSequence/{journeyId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveSite(@PathVariable("journeyId") String journeyId,
			@RequestBody PiSite piSite) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		if (!PropertyValidator.isValid(piSite)) {
			responseJson.put("success", false);
			responseJson.put("reason", "Invalid Input");
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}

		piSite = piSiteRepository.save(piSite);
		PiJourney piJourney = piJourneyRepository.findById(journeyId);
		ArrayList<PiSite> piJourneySites = piJourney.getSites();

		if (PropertyValidator.isValid(piJourneySites)) {

			Collections.sort(piJourneySites, new Comparator<PiSite>() {
				@Override
				public int compare(PiSite s1, PiSite s2) {
					s1.setIsDefault(false);
					s2.setIsDefault(false);
					return s1.getSequence().compareTo(s2.getSequence());
				}
			});

			piJourneySites.get(0).setIsDefault(true);

		}

		piSiteRepository.save(piJourneySites);
		for (PiSite site : piJourneySites) {

			TimeZone timeZone = TimeZone.getTimeZone(site.getTimeZone());

			if (timeZone.inDaylightTime(new Date())) {
				site.setUseDst(true);
			} else {
				site.setUseDst(false);
			}

		}
		responseJson.put("savedSites", piJourneySites);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/savePiDay/{journeyId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> savePiDay(@PathVariable("journeyId") String journeyId,
			@RequestBody PiDay inputDay) {
		HashMap<String, Object> responseJson = new HashMap<>();
		PiJourney journey = piJourneyRepository.findOne(journeyId);

		if (journey == null) {
			responseJson.put("success", false);
			responseJson.put("reason", "Invalid Input");
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
		if (journey != null && journey.getDays().size() >= 7 && inputDay.getId() == null) {
			responseJson.put("success", false);
			responseJson.put("reason", "You cannot add more than 7 Planning days to your Planning agenda..");
			responseJson.put("days", journey.getDays());
			return new ResponseEntity<Object>(responseJson, HttpStatus.ACCEPTED);
		}

		if (inputDay.getId() == null) {
			inputDay.setPiJourneyId(journeyId);
			PiDay saveDay = piDayRepository.save(inputDay);
			if (journey.getDays() == null)
				journey.setDays(new ArrayList<>());
			journey.getDays().add(saveDay);
			responseJson.put("day", saveDay);
			PiAgenda agenda = journey.getAgenda();
			PiAgendaDay agendaDay = new PiAgendaDay();
			agendaDay.setDay(saveDay);
			agendaDay.setEvents(new ArrayList<PiJourneyEvent>());
			if (agenda.getPiAgendaDays() == null)
				agenda.setPiAgendaDays(new ArrayList<>());
			agendaDay = piAgendaDayRepository.save(agendaDay);
			agenda.getPiAgendaDays().add(agendaDay);
			piAgendaRepository.save(agenda);
			piJourneyRepository.save(journey);
			userService.setOnboardingMeta("Start_Planning_Agenda", true);
			responseJson.put("agendaDay", agendaDay);

		} else {
			PiDay saveDay = piDayRepository.findOne(inputDay.getId());
			saveDay.setTitle(inputDay.getTitle());
			saveDay.setStartDate(inputDay.getStartDate());
			saveDay.setEndDate(inputDay.getEndDate());
			saveDay.setStartTime(inputDay.getStartTime());
			saveDay.setEndTime(inputDay.getEndTime());
			saveDay = piDayRepository.save(saveDay);
			responseJson.put("day", saveDay);
		}
		responseJson.put("success", true);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

	}

	@RequestMapping(value = "/deletePiDay/{journeyId}/{dayId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deletePiDay(@PathVariable("journeyId") String journeyId,
			@PathVariable("dayId") String dayId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		PiJourney journey = piJourneyRepository.findOne(journeyId);

		if (journey == null) {
			responseJson.put("success", false);
			responseJson.put("reason", "Invalid Input");
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}

		try {
			int index = -1;
			for (int i = 0; i < journey.getDays().size(); i++) {
				if (journey.getDays().get(i).getId().equals(dayId)) {
					index = i;
					break;
				}
			}
			if (index > -1) {
				journey.getDays().remove(index);

				piJourneyRepository.save(journey);
				piDayRepository.delete(dayId);
				PiAgenda agenda = journey.getAgenda();
				PiAgendaDay agendaDay = agenda.getPiAgendaDays().get(index);

				if (PropertyValidator.isValid(agendaDay.getEvents())) {
					piJourneyEventRepository.delete(agendaDay.getEvents());
				}
				piAgendaDayRepository.delete(agendaDay.getId());
				agenda.getPiAgendaDays().remove(index);
				piAgendaRepository.save(agenda);
				responseJson.put("dayId", dayId);
				responseJson.put("success", true);
				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			}

		} catch (Exception e) {

		}

		responseJson.put("success", false);
		responseJson.put("reason", "Invalid Input");
		return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);

	}

	@RequestMapping(value = "/savePiSite/{journeyId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> savePiSite(@PathVariable("journeyId") String journeyId,
			@RequestBody PiSite inputSite) {
		HashMap<String, Object> responseJson = new HashMap<>();
		if (inputSite.getCountry() != null && inputSite.getTimeZone() != null) {
			PiJourney journey = piJourneyRepository.findOne(journeyId);
			if (journey == null) {
				responseJson.put("success", false);
				responseJson.put("reason", "Invalid Input");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			} else {
				if (inputSite.getId() == null) {
					inputSite.setPiJourneyId(journeyId);
					PiSite saveSite = piSiteRepository.save(inputSite);
					if (journey.getSites() == null)
						journey.setSites(new ArrayList<>());
					journey.getSites().add(saveSite);
					piJourneyRepository.save(journey);
					responseJson.put("site", saveSite);
				} else {

					PiSite saveSite = piSiteRepository.findOne(inputSite.getId());
					saveSite.setCountry(inputSite.getCountry());
					saveSite.setProvince(inputSite.getProvince());
					saveSite.setCity(inputSite.getCity());
					saveSite.setTimeZone(inputSite.getTimeZone());
					saveSite = piSiteRepository.save(saveSite);
					responseJson.put("site", saveSite);
				}
				responseJson.put("success", true);
				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			}

		} else {
			responseJson.put("success", false);
			responseJson.put("reason", "Invalid Input");
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}

	}

	@RequestMapping(value = "/deletePiSite/{journeyId}/{siteId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deletePiSite(@PathVariable("journeyId") String journeyId,
			@PathVariable("siteId") String siteId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		PiJourney journey = piJourneyRepository.findOne(journeyId);

		if (journey == null) {
			responseJson.put("success", false);
			responseJson.put("reason", "Invalid Input");
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}

		try {
			int index = -1;
			for (int i = 0; i < journey.getSites().size(); i++) {
				if (journey.getSites().get(i).getId().equals(siteId)) {
					index = i;
					break;
				}
			}
			if (index > -1) {
				if (journey.getSites().get(index).getIsDefault()) {
					responseJson.put("success", false);
					responseJson.put("reason", "Default");
					return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
				}
				journey.getSites().remove(index);
				piJourneyRepository.save(journey);
				piSiteRepository.delete(siteId);

				responseJson.put("siteId", siteId);
				responseJson.put("success", true);
				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			}

		} catch (Exception e) {

		}

		responseJson.put("success", false);
		responseJson.put("reason", "Invalid Input");
		return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);

	}

	@RequestMapping(value = "/getTimeZones", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> timeZones() {

		List<Object> resultObject = new ArrayList<>();

		for (String i : TimeZone.getAvailableIDs()) {
			resultObject.add(new Gson().toJson(TimeZone.getTimeZone(i)));
		}

		return new ResponseEntity<Object>(resultObject, HttpStatus.OK);

	}

	@RequestMapping(value = "/getPiAgenda/{agendaId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getPiAgenda(@PathVariable("agendaId") String agendaId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		PiAgenda agenda = piJourneyService.getPiAgendaData(agendaId);
		responseJson.put("success", true);
		responseJson.put("agenda", agenda);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/public_share/getPiAgenda/{agendaId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getPiAgendaPublic(@PathVariable("agendaId") String agendaId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		PiAgenda agenda = piJourneyService.getPiAgendaData(agendaId);
		responseJson.put("success", true);
		responseJson.put("agenda", agenda);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/getPiAgendaDay/{agendaDayId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getPiAgendaDay(@PathVariable("agendaDayId") String agendaDayId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		PiAgendaDay agendaDay = piAgendaDayRepository.findOne(agendaDayId);
		agendaDay.getEvents();
		responseJson.put("success", true);
		responseJson.put("agendaDay", agendaDay);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	
	@RequestMapping(value = "/savePiAgendaDay/{journeyId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> savePiEvent(@PathVariable("journeyId") String journeyId,
			@RequestBody PiAgendaDay inputAgendaDay) {
		HashMap<String, Object> responseJson = new HashMap<>();
		PiAgendaDay savedAgendaDay = piAgendaDayRepository.findOne(inputAgendaDay.getId());
		ArrayList<PiJourneyEvent> finalEvents = new ArrayList<PiJourneyEvent>();
		ArrayList<PiJourneyEvent> eventsToAdd = new ArrayList<>();
		ArrayList<PiJourneyEvent> eventsToDelete = new ArrayList<>();
		ArrayList<PiJourneyEvent> eventsToUpdate = new ArrayList<>();
		HashMap<String, PiJourneyEvent> inputEventsMap = new HashMap<String, PiJourneyEvent>();
		for (PiJourneyEvent event : inputAgendaDay.getEvents()) {
			if (event.getId() == null)
				eventsToAdd.add(event);
			else if (event.getRowStatus() == 1)
				eventsToDelete.add(event);
			else
				inputEventsMap.put(event.getId(), event);

		}
		for (PiJourneyEvent event : savedAgendaDay.getEvents()) {
			PiJourneyEvent inpuevent = inputEventsMap.get(event.getId());
			if (PropertyValidator.isValid(inpuevent)) {
				if (inpuevent.getRowStatus() == 0)
					eventsToUpdate.add(inpuevent);
			}
			else
				eventsToUpdate.add(event);
		}
		piJourneyEventRepository.save(eventsToAdd);
		piJourneyEventRepository.save(eventsToUpdate);
		piJourneyEventRepository.delete(eventsToDelete);
		finalEvents.addAll(eventsToUpdate);
		finalEvents.addAll(eventsToAdd);
		savedAgendaDay.setEvents(finalEvents);
		savedAgendaDay = piAgendaDayRepository.save(savedAgendaDay);
		
		responseJson.put("success", true);
		responseJson.put("agendaDay", savedAgendaDay);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/deletePiAgendaEvent/{journeyId}/{agendaDayId}/{eventId}", method = RequestMethod.DELETE)
	@ResponseBody
	public ResponseEntity<Object> deletePiAgendaEvent(@PathVariable("journeyId") String journeyId,
			@PathVariable("agendaDayId") String agendaDayId, @PathVariable("eventId") String eventId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		PiAgendaDay agendaDay = piAgendaDayRepository.findOne(agendaDayId);

		PiJourneyEvent event = piJourneyEventRepository.findOne(eventId);

		if (PropertyValidator.isValid(event)) {
			int index = -1;
			for (int i = 0; i < agendaDay.getEvents().size(); i++) {
				PiJourneyEvent e = agendaDay.getEvents().get(i);
				if (e.getId().equals(event.getId())) {
					index = i;
					break;
				}

			}

			if (index > -1) {
				agendaDay.getEvents().remove(index);

				agendaDay = piAgendaDayRepository.save(agendaDay);
			}

			piJourneyEventRepository.delete(event);
			responseJson.put("success", true);
			responseJson.put("agendaDayId", agendaDayId);
			responseJson.put("eventId", eventId);
		} else {
			responseJson.put("success", false);
			responseJson.put("reason", "NotFound");
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

	}
}
