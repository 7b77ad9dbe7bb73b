/*
 * Wraps one text message; the all-arguments constructor builds it in one call.
 */
package com.bradevan.safe.vos;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Message pushed to the socket topics. */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PushMessage {
	private String message;
}
