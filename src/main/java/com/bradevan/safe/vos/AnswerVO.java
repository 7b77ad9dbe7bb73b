/*
 * Converts a persisted Answer into a view object: plain values are copied, and the user and
 * question entities are wrapped in their own view objects only when PropertyValidator.isValid
 * accepts them, otherwise left null.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.persistence.entity.Answer;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.Map;

public class AnswerVO {
	
	private String id;
	private UserVO user;
	private Map<String, Object> publicUser;
	private String selectedAnswer;
	private QuestionVO question;
	
	/**
	 * The parameter is an Answer entity despite its name; fields are filled in
	 * declaration-independent order, but the question must be converted before the template is
	 * cleared below.
	 */
	public AnswerVO(Answer answerVO) {
		this.id = answerVO.getId();
		this.user = PropertyValidator.isValid(answerVO.getUser()) ? new UserVO(answerVO.getUser()) : null;
		this.selectedAnswer = answerVO.getSelectedAnswer();
		this.publicUser = answerVO.getPublicUser();
		this.question = PropertyValidator.isValid(answerVO.getQuestion()) ? new QuestionVO(answerVO.getQuestion()) : null;
		// Checks the converted field, so when the entity's question was rejected and this.question
		// is null, the clearing step is skipped instead of failing.
		if (PropertyValidator.isValid(this.question)) {
			// null out the answer template
			this.question.setAnswerTemplate(null);
		}
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public UserVO getUser() {
		return user;
	}
	
	public void setUser(UserVO user) {
		this.user = user;
	}
	
	public String getSelectedAnswer() {
		return selectedAnswer;
	}
	
	public void setSelectedAnswer(String selectedAnswer) {
		this.selectedAnswer = selectedAnswer;
	}
	
	public Map<String, Object> getPublicUser() {
		return publicUser;
	}
	
	public void setPublicUser(Map<String, Object> publicUser) {
		this.publicUser = publicUser;
	}
	
	public QuestionVO getQuestion() {
		return question;
	}
	
	public void setQuestion(QuestionVO question) {
		this.question = question;
	}
}
