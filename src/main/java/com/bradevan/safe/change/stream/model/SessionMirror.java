/*
 * Holds a copy of a session from the change stream, with its risk register nested as a
 * RiskRegisterMirror.
 */
package com.bradevan.safe.change.stream.model;

import lombok.Getter;
import lombok.Setter;

/** Mirror of a session (PI board): its title, type and risk register. */
@Getter
@Setter
public class SessionMirror extends BaseEntityMirror {

	private String title;

	private String prefix;

	private String sessionType;

	private RiskRegisterMirror riskRegister;
}
