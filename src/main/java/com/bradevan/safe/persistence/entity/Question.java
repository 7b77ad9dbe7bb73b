/*
 * Represents one question that belongs to a questionnaire and optionally a team, with its answer
 * template. Besides normal mapping, it can be rebuilt by hand from a raw BasicDBObject, which
 * converts each nested document with that type's own constructor.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mongodb.BasicDBObject;
import com.bradevan.safe.utils.DBUtils;

import org.springframework.data.mongodb.core.mapping.DBRef;

/**
 * Jackson skips JSON properties that have no matching field instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Question extends BaseEntity {
	
	private String questionText;
	@DBRef
	private Questionnaire questionnaire;
	/**
	 * Set independently of answerTemplate; nothing here keeps the two in step.
	 */
	private String answerTemplateId;
	private AnswerTemplate answerTemplate;
	@DBRef
	private Team team;
	private String urlToken;
	
	public Question() {
		
	}
	
	/**
	 * The nested questionnaire, answerTemplate and team are built only when DBUtils.isEmptyObject
	 * rejects the stored value, and stay null otherwise. A present value that is not a
	 * BasicDBObject fails the cast with ClassCastException, and string keys absent from the
	 * document come back as null.
	 */
	public  Question(BasicDBObject object ) {
		id = DBUtils.getIdFromDBObject(object);
		questionText = object.getString("questionText");
		answerTemplateId = object.getString("answerTemplateId");
		urlToken = object.getString("urlToken");
		if(!DBUtils.isEmptyObject(object.get("questionnaire")))
			questionnaire = new Questionnaire((BasicDBObject) object.get("questionnaire"));
		if(!DBUtils.isEmptyObject(object.get("answerTemplate")))
			answerTemplate = new AnswerTemplate((BasicDBObject) object.get("answerTemplate"));
		if(!DBUtils.isEmptyObject(object.get("team")))
			team = new Team((BasicDBObject) object.get("team"));
		
		
		
	}
	public String getUrlToken() {
		return urlToken;
	}

	public void setUrlToken(String urlToken) {
		this.urlToken = urlToken;
	}

	public String getAnswerTemplateId() {
		return answerTemplateId;
	}

	public void setAnswerTemplateId(String answerTemplateId) {
		this.answerTemplateId = answerTemplateId;
	}

	public Team getTeam() {
		return team;
	}

	public void setTeam(Team team) {
		this.team = team;
	}

	
	public AnswerTemplate getAnswerTemplate() {
		return answerTemplate;
	}

	public void setAnswerTemplate(AnswerTemplate answerTemplate) {
		this.answerTemplate = answerTemplate;
	}

	public Questionnaire getQuestionnaire() {
		return questionnaire;
	}

	public void setQuestionnaire(Questionnaire questionnaire) {
		this.questionnaire = questionnaire;
	}

	public String getQuestionText() {
		return questionText;
	}
	public void setQuestionText(String questionText) {
		this.questionText = questionText;
	}
	

}
