/*
 * Copies a Conversation's id, text, flags, dates and mentions, and wraps its user in a UserVO.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** One comment of a conversation, with its author as a VO. */
@Getter
@Setter
@NoArgsConstructor
public class ConversationVO {
	private String id;
	private String appUrl;
	private UserVO user;
	private String text;
	private boolean mine;
	private Date createdOn;
	private Date updatedOn;
	private List<String> mentions;
	private boolean edit;
	private boolean first;
	private boolean last;

	/** A rejected conversation leaves every field at its default. */
	public ConversationVO(Conversation conversation) {
		if (PropertyValidator.isValid(conversation)) {
			this.id = conversation.getId();
			this.appUrl = conversation.getAppUrl();
			// A user rejected by PropertyValidator gives null, not an empty UserVO.
			this.user = PropertyValidator.isValid(conversation.getUser()) ? new UserVO(conversation.getUser()) : null;
			this.text = conversation.getText();
			this.mine = conversation.isMine();
			this.createdOn = conversation.getCreatedOn();
			this.updatedOn = conversation.getUpdatedOn();
			// This assigns the entity's own list, so changes made through either object show in
			// both.
			this.mentions = conversation.getMentions();
			this.edit = conversation.isEdit();
			this.first = conversation.isFirst();
			this.last = conversation.isLast();
		}
	}
}
