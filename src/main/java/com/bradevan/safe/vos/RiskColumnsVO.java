/*
 * Wraps a list of RiskColumnVO; the list is null until setColumnList is called.
 */
package com.bradevan.safe.vos;

import java.util.List;

public class RiskColumnsVO {

	private List<RiskColumnVO> columnList;

	public List<RiskColumnVO> getColumnList() {
		return columnList;
	}

	public void setColumnList(List<RiskColumnVO> columnList) {
		this.columnList = columnList;
	}

}
