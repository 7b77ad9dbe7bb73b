/*
 * Holds a risk register's id and registerName.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.utils.PropertyValidator;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Reference to a risk register: its id and name. */
@Getter
@Setter
@NoArgsConstructor
public class RiskRegisterVO {
	private String id;
	private String registerName;

	/**
	 * When PropertyValidator rejects the register, both fields stay null.
	 */
	public RiskRegisterVO(RiskRegister riskRegister) {
		if (PropertyValidator.isValid(riskRegister)) {
			this.id = riskRegister.getId();
			this.registerName = riskRegister.getRegisterName();
		}
	}
}
