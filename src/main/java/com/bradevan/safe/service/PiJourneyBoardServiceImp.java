/*
 * Keeps capacity and velocity data in step with board changes for a session's journey. When a
 * sprint container is added, each user capacity of the journey's teams gets a new entry at the
 * journey's default capacity. Those capacities are saved, and a velocity record per team is then
 * built from the same in-memory objects. When a team is removed, its entry is taken out of the
 * team lists of breakout events in the journey's agenda.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.PiAgendaDay;
import com.bradevan.safe.persistence.entity.PiContainerCapacity;
import com.bradevan.safe.persistence.entity.PiJourney;
import com.bradevan.safe.persistence.entity.PiJourneyEvent;
import com.bradevan.safe.persistence.entity.PiTeamBreakoutTeam;
import com.bradevan.safe.persistence.entity.PiTeamCapacity;
import com.bradevan.safe.persistence.entity.PiUserCapacity;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.repository.PiJourneyEventRepository;
import com.bradevan.safe.persistence.repository.PiJourneyRepository;
import com.bradevan.safe.persistence.repository.PiTeamCapacityRepository;
import com.bradevan.safe.persistence.repository.PiUserCapacityRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(value = "PiJourneyBoardService")
public class PiJourneyBoardServiceImp implements PiJourneyBoardService {

	@Autowired
	private PiJourneyRepository piJourneyRepository;

	@Autowired
	private PiJourneyEventRepository piJourneyEventRepository;

	@Autowired
	private PiTeamCapacityRepository piTeamCapacityRepository;

	@Autowired
	private PiUserCapacityRepository piUserCapacityRepository;

	@Autowired
	private TeamSprintVelocityRepository teamSprintVelocityRepository;

	@Override
	public void updateTeamCapacityOnAddSprint(SessionBoard sessionBoard, Container container) {
		// Nothing is done when the session has no journey or when the journey has no team
		// capacities.
		PiJourney piJourney = this.piJourneyRepository.findBySessionId(sessionBoard.getSession().getId());

		ArrayList<PiUserCapacity> userCapacities = new ArrayList<>();
		if (PropertyValidator.isValid(piJourney)) {
			List<PiTeamCapacity> teamCapacities = this.piTeamCapacityRepository
					.findByPiJourneyIdAndSessionId(piJourney.getId(), sessionBoard.getSession().getId());

			if (PropertyValidator.isValid(teamCapacities)) {
				for (PiTeamCapacity teamCapacity : teamCapacities) {
					if (PropertyValidator.isValid(teamCapacity.getUsersCapacity())) {
						for (PiUserCapacity userCapacity : teamCapacity.getUsersCapacity()) {
							if (userCapacity.getContainersCapacity() == null) {
								userCapacity.setContainersCapacity(new ArrayList<>());
							}
							PiContainerCapacity containerCapacity = new PiContainerCapacity();
							// Entries are keyed by the container's origin item id when it has one,
							// otherwise by its own id; the velocity lookup below resolves the id
							// the same way.
							String containerId = container.getOriginItemId();
							if (containerId == null) {
								containerId = container.getId();
							}
							containerCapacity.setContainerId(containerId);
							containerCapacity.setCapacity(piJourney.getDefaultUserCapacity());

							userCapacity.getContainersCapacity().add(containerCapacity);
							// Each user capacity is changed in place, so the teamCapacities passed
							// on below already hold the new entries.
							userCapacities.add(userCapacity);
						}
					}
				}
				if (PropertyValidator.isValid(userCapacities)) {
					this.piUserCapacityRepository.save(userCapacities);
				}

				this.updateTeamCapacity(teamCapacities, sessionBoard, container);
			}
		}

	}

	/**
	 * Builds one new velocity record per team for the added container and saves them all in one
	 * call. Each team's user entries are grouped by container id, and the group for this container
	 * is summed: three users at default 8 give velocity 24, plus any entries already stored for
	 * that id. The record's sprint id is the container's own id, even when capacities are keyed by
	 * its origin id.
	 */
	private ArrayList<TeamSprintVelocity> updateTeamCapacity(List<PiTeamCapacity> teamCapacities,
			SessionBoard activeSessionBoard, Container container) {
		ArrayList<TeamSprintVelocity> sprintVelocities = new ArrayList<>();
		for (PiTeamCapacity teamCapacity : teamCapacities) {
			HashMap<String, ArrayList<PiContainerCapacity>> piContainersCapacityMap = new HashMap<>();
			if (PropertyValidator.isValid(teamCapacity.getUsersCapacity())) {
				for (PiUserCapacity uc : teamCapacity.getUsersCapacity()) {
					if (PropertyValidator.isValid(uc.getContainersCapacity()))
						for (PiContainerCapacity cc : uc.getContainersCapacity()) {
							ArrayList<PiContainerCapacity> array = piContainersCapacityMap.get(cc.getContainerId());
							if (array == null) {
								array = new ArrayList<>();
								piContainersCapacityMap.put(cc.getContainerId(), array);
							}
							array.add(cc);
						}
				}
			}

			TeamSprintVelocity tsv = new TeamSprintVelocity();
			tsv.setSprintId(container.getId());
			tsv.setTeamId(teamCapacity.getTeam().getId());
			tsv.setSessionBoardId(activeSessionBoard.getId());
			tsv.setAutoUpdate(true);
			tsv.setManualUpdate(false);

			sprintVelocities.add(tsv);

			String containerId = container.getOriginItemId();
			if (containerId == null) {
				containerId = container.getId();
			}
			double valocity = 0D;
			ArrayList<PiContainerCapacity> ccArray = piContainersCapacityMap.get(containerId);
	        if (PropertyValidator.isValid(ccArray)) {
		        for (PiContainerCapacity cc : ccArray) {
					valocity += cc.getCapacity();
		        }
	        }
	        tsv.setVelocity(valocity);
		}

		this.teamSprintVelocityRepository.save(sprintVelocities);

		return sprintVelocities;
	}

	@Override
	public void updateTeamBreakoutOnTeamRemove(String sessionId, String teamId) {
		// Only events of type "breakout" in the agenda days are examined, and only the events that
		// lost a team are collected for saving.
		PiJourney piJourney = this.piJourneyRepository.findBySessionId(sessionId);
		if (PropertyValidator.isValid(piJourney)) {
			ArrayList<PiJourneyEvent> eventsToUpdate = new ArrayList<PiJourneyEvent>();
			if (PropertyValidator.isValid(piJourney.getAgenda().getPiAgendaDays())) {
				for (PiAgendaDay agendaDay : piJourney.getAgenda().getPiAgendaDays()) {
					if (PropertyValidator.isValid(agendaDay.getEvents())) {
						for (PiJourneyEvent event : agendaDay.getEvents()) {
							if (PropertyValidator.isValid(event.getType()) && event.getType().equals("breakout")) {
								if (PropertyValidator.isValid(event.getTeams())) {
									// Only the last matching index is kept, so a team listed twice
									// loses only its last entry, e.g. teams [A, B, A] become [A,
									// B] when A is removed.
									int teamIndex = -1;
									for (int i=0; i<event.getTeams().size(); i++) {
										PiTeamBreakoutTeam team = event.getTeams().get(i);
										if (PropertyValidator.isValid(team) && PropertyValidator.isValid(team.getTeamId())
												&& team.getTeamId().equals(teamId)) {
											teamIndex = i;
										}
									}
									if (teamIndex > -1) {
										// teamIndex is an int, so this removes by position and not
										// by element.
										event.getTeams().remove(teamIndex);
										eventsToUpdate.add(event);
									}
								}
							}
						}
					}
				}
			}

			this.piJourneyEventRepository.save(eventsToUpdate);
		}
	}
}
