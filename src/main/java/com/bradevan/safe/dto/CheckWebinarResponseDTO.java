/*
 * Carries a reply with a success flag, a target time and a webinar link. The time and link are
 * plain Strings, so no format is parsed or checked here.
 */
package com.bradevan.safe.dto;

public class CheckWebinarResponseDTO extends BaseDTO {

    private boolean success;
    private String targetTime;
    private String webinarLink;


    // Getters and setters
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getTargetTime() {
        return targetTime;
    }

    public void setTargetTime(String targetTime) {
        this.targetTime = targetTime;
    }

    public String getWebinarLink() {
        return webinarLink;
    }

    public void setWebinarLink(String webinarLink) {
        this.webinarLink = webinarLink;
    }

	/**
	 * The only constructor takes all three values and there is no no-argument form, although the
	 * setters allow later changes.
	 */
	public CheckWebinarResponseDTO(boolean success, String targetTime, String webinarLink) {
		this.success = success;
		this.targetTime = targetTime;
		this.webinarLink = webinarLink;
	}
    
}
