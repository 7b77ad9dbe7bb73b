/*
 * Runtime exception carrying a status code, a message and optionally an AlmError, and logging when
 * constructed. For codes 401 and 404, the stored message is passed through Jsoup.clean with the
 * relaxed whitelist, which strips tags not on that list. In the AlmError form, the AlmError's
 * message is cleaned the same way. getMessage returns this class's own field, not the superclass
 * message.
 */
package com.bradevan.exception;

import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.utils.PropertyValidator;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BradevanJiraException extends RuntimeException {

	private static final Logger LOGGER = LoggerFactory.getLogger(BradevanJiraException.class);

	private static final long serialVersionUID = 4944554273626776268L;

	private Integer code;
	
	/**
	 * Shadows Throwable's message; in the cleaning constructors super may hold the raw text while
	 * this field holds the cleaned text.
	 */
	private String message;
	
    private AlmError almError;

	public BradevanJiraException(Integer code) {
		this.code = code;
		LOGGER.error(this.message);
	}

	public BradevanJiraException(Integer code, String message) {
		super(message);
		this.code = code;
		LOGGER.error(message);
		// The raw text is logged before cleaning; only the stored copy is cleaned.
		if(code != null && (code == 401 || code == 404)){
			message = Jsoup.clean(message, Whitelist.relaxed());
		}
		this.message = message;
	}

	/**
	 * Stores code and message exactly as given, with no logging and no cleaning.
	 */
	public BradevanJiraException(boolean skipPrint, Integer code, String message) {
		super(message);
		this.code = code;
		this.message = message;
	}

	public BradevanJiraException(Integer code, String message, AlmError almError) {
		this.code = code;
		String print = "";
		// The log line gets an endpoint prefix when one exists, e.g. endpoint /rest/x with message
		// Not found logs "/rest/x :: Not found".
		if(almError != null && almError.getEndPoint() != null) {
			print = almError.getEndPoint() + " :: " + message;
		}else {
			print = message;
		}
		// For 401/404 the log line becomes the raw AlmError message when there is one, and that
		// message is then cleaned in place on the caller's AlmError object.
		if(code != null && (code == 401 || code == 404)){
			message = Jsoup.clean(message, Whitelist.relaxed());
			if(almError != null){
				if(almError.getAlmErrorMessage() != null){
					String error = almError.getAlmErrorMessage();
					print = error;
					almError.setAlmErrorMessage(Jsoup.clean(almError.getAlmErrorMessage(), Whitelist.relaxed()));
				}
			}
		}
		// Caps only the logged text at 1000 characters; the stored message keeps its full length.
		if(PropertyValidator.isValid(print) && print.length() > 1000){
			print = print.substring(0, 1000);
		}
		LOGGER.error(print);
		this.message = message;
		this.almError = almError;
	}

	public Integer getCode() {
		return code;
	}

	public void setCode(Integer code) {
		this.code = code;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public AlmError getAlmError() {
		return almError;
	}

	public void setAlmError(AlmError almError) {
		this.almError = almError;
	}

}
