/*
 * Builds a view object from a Question entity, copying its id, text, answer template id, URL token
 * and answer template directly. The team is wrapped in a TeamVO only when
 * PropertyValidator.isValid accepts it. The only constructor takes a Question, so instances cannot
 * be made empty.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.persistence.entity.AnswerTemplate;
import com.bradevan.safe.persistence.entity.Question;
import com.bradevan.safe.utils.PropertyValidator;

public class QuestionVO {
	private String id;
	private String questionText;
	private String answerTemplateId;
	private String urlToken;
	/**
	 * Holds the entity's AnswerTemplate object itself, not a VO copy, so it is shared with the
	 * source Question.
	 */
	private AnswerTemplate answerTemplate;
	private TeamVO team;

	public QuestionVO(Question question) {
		this.id = question.getId();
		this.questionText = question.getQuestionText();
		this.answerTemplateId = question.getAnswerTemplateId();
		this.urlToken= question.getUrlToken();
		this.answerTemplate = question.getAnswerTemplate();
		// When the check fails, team stays null, so callers of getTeam must allow for that.
		if (PropertyValidator.isValid(question.getTeam())) {
			this.team = new TeamVO(question.getTeam());
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getQuestionText() {
		return questionText;
	}

	public void setQuestionText(String questionText) {
		this.questionText = questionText;
	}

	public String getAnswerTemplateId() {
		return answerTemplateId;
	}

	public void setAnswerTemplateId(String answerTemplateId) {
		this.answerTemplateId = answerTemplateId;
	}

	public String getUrlToken() {
		return urlToken;
	}

	public void setUrlToken(String urlToken) {
		this.urlToken = urlToken;
	}

	public AnswerTemplate getAnswerTemplate() {
		return answerTemplate;
	}

	public void setAnswerTemplate(AnswerTemplate answerTemplate) {
		this.answerTemplate = answerTemplate;
	}

	public TeamVO getTeam() {
		return team;
	}

	public void setTeam(TeamVO team) {
		this.team = team;
	}

}
