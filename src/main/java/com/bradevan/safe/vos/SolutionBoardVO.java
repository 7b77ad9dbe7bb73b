/*
 * Carries only a solution board's id.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.utils.PropertyValidator;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Reference to a solution board. */
@Getter
@Setter
@NoArgsConstructor
public class SolutionBoardVO {
	private String id;

	/**
	 * When PropertyValidator rejects the board, id stays null.
	 */
	public SolutionBoardVO(SolutionBoard solutionBoard) {
		if (PropertyValidator.isValid(solutionBoard)) {
			this.id = solutionBoard.getId();
		}
	}
}
