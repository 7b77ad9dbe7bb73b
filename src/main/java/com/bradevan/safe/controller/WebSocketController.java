/*
 * Relays STOMP messages to topic subscribers and tracks, per check-in id, which users are
 * connected and who holds the edit lock. All state lives in three in-memory maps. The handlers
 * that touch them are synchronized, so connect, edit and leave messages update them one at a time.
 * An EDITING message in editCheckin marks the check-in READONLY and records the editor, and a
 * SAVED or CANCEL message clears both entries.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.vos.CheckInMessageVO;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.messaging.handler.annotation.SendTo;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.stereotype.Controller;

@Controller
public class WebSocketController {
	/**
	 * Users per check-in id, added on connect and removed on leave.
	 */
	private HashMap<String, Set<String>> checkInConnectedUsers = new HashMap<>();
	/**
	 * Holds READONLY while a check-in is locked; a missing entry means the check-in is editable.
	 */
	private HashMap<String, String> checkInCurrentStatusMap = new HashMap<>();
	private HashMap<String, String> checkInEditorMap = new HashMap<>();

	@MessageMapping("/sendmsg")
	@SendTo("/topic/synitem")
	public String greeting(String message) throws Exception {
		return message;
	}


	@MessageMapping("/checkin.connectUser")
	@SendTo("/topic/checkin")
	public synchronized CheckInMessageVO connectUser(@Payload CheckInMessageVO checkInMessageVO, SimpMessageHeaderAccessor simpMessageHeaderAccessor) {
		// Set username in session
		simpMessageHeaderAccessor.getSessionAttributes().put("username", checkInMessageVO.getUserName());

		// Check current state of requested checkin
		if(isEditingSameCheck(checkInMessageVO)){
			// For a locked check-in this returns early with userName replaced by the editor, so
			// the connecting user is never added to the user list.
			return checkInMessageVO;
		}

		// Link current user to checkin
		Set<String> userList = checkInConnectedUsers.getOrDefault(checkInMessageVO.getCheckInId(), new HashSet<>());
		userList.add(checkInMessageVO.getUserName());
		checkInConnectedUsers.put(checkInMessageVO.getCheckInId(), userList);

		// Send the current checkin status
		checkInMessageVO.setStatus(checkInCurrentStatusMap.getOrDefault(checkInMessageVO.getCheckInId(), CheckInMessageVO.CheckInStatusType.EDITABLE.name()));
		// Status defaults to EDITABLE when no lock is recorded. The user set is copied so the
		// broadcast message does not share the live set.
		checkInMessageVO.setUserList(new HashSet<>(userList));
		return checkInMessageVO;
	}

	/**
	 * True only when the check-in is READONLY and an editor is recorded. In that case it rewrites
	 * the message's userName to that editor, which both callers send back as their reply.
	 */
	private boolean isEditingSameCheck(CheckInMessageVO checkInMessageVO){
		String anyLastAction = checkInCurrentStatusMap.get(checkInMessageVO.getCheckInId());
		if(PropertyValidator.isValid(anyLastAction) && CheckInMessageVO.CheckInStatusType.READONLY.name().equals(anyLastAction)){
			// Check current editor
			String editor = checkInEditorMap.get(checkInMessageVO.getCheckInId());
			if(PropertyValidator.isValid(editor)){
				checkInMessageVO.setUserName(editor);
				return true;
			}
		}
		return false;
	}

	@MessageMapping("/checkin.editing")
	@SendTo("/topic/checkin")
	public synchronized CheckInMessageVO editCheckin(@Payload CheckInMessageVO checkInMessageVO) {
		// Check incoming message type
		if(checkInMessageVO.getMessageType().equals(CheckInMessageVO.CheckInMessageType.EDITING)){
			// Check current state of requested checkin
			if(isEditingSameCheck(checkInMessageVO)){
				// A second EDITING request on a locked check-in, even from the current editor,
				// leaves the lock unchanged and answers with the editor's name.
				return checkInMessageVO;
			}
			// Set current user as editor for the checkin
			checkInCurrentStatusMap.put(checkInMessageVO.getCheckInId(), CheckInMessageVO.CheckInStatusType.READONLY.name());
			checkInEditorMap.put(checkInMessageVO.getCheckInId(), checkInMessageVO.getUserName());
		} else if(checkInMessageVO.getMessageType().equals(CheckInMessageVO.CheckInMessageType.SAVED)
				|| checkInMessageVO.getMessageType().equals(CheckInMessageVO.CheckInMessageType.CANCEL)){
			checkInCurrentStatusMap.remove(checkInMessageVO.getCheckInId());
			checkInEditorMap.remove(checkInMessageVO.getCheckInId());
		}
		// Message types other than EDITING, SAVED and CANCEL change no state and are broadcast
		// unchanged.
		return checkInMessageVO;
	}

	@MessageMapping("/checkin.reaction")
	@SendTo("/topic/checkin")
	public CheckInMessageVO reactToCheckIn(@Payload CheckInMessageVO checkInMessageVO) {
		// Not synchronized because it only echoes the message and reads no shared state.
		return checkInMessageVO;
	}

	@MessageMapping("/checkin.userLeft")
	@SendTo("/topic/checkin")
	public synchronized CheckInMessageVO userDisconnected(@Payload CheckInMessageVO checkInMessageVO) {
		Set<String> userList = checkInConnectedUsers.get(checkInMessageVO.getCheckInId());
		// An unknown check-in id leaves userList null, and the broadcast then carries a null user
		// list.
		if(PropertyValidator.isValid(userList)){
			userList.remove(checkInMessageVO.getUserName());
			checkInConnectedUsers.put(checkInMessageVO.getCheckInId(), userList);
		}

		checkInMessageVO.setUserList(userList == null ? null : new HashSet<>(userList));
		return checkInMessageVO;
	}
}
