/*
 * Reports a banner dismissal; the two-argument constructor leaves bannerKey null, and the
 * three-argument one delegates to it and then sets the key.
 */
package com.bradevan.safe.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class DismissBannerResponseDTO {
	private boolean success;
	private String message;
	private String bannerKey;

	public DismissBannerResponseDTO(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public DismissBannerResponseDTO(boolean success, String message, String bannerKey) {
		this(success, message);
		this.bannerKey = bannerKey;
	}
}
