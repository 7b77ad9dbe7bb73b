/*
 * Maps a WorkSpace to its id and title through fromWorkSpace.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.persistence.entity.WorkSpace;

import lombok.Getter;
import lombok.Setter;

/** A workspace (collection) listed by id and name, like BoardVO. */
@Getter
@Setter
public class WorkSpaceVO {
	private String id;
	private String name;

	/** A null workspace gives null. */
	public static WorkSpaceVO fromWorkSpace(WorkSpace workSpace) {
		if (workSpace == null) {
			return null;
		}
		WorkSpaceVO vo = new WorkSpaceVO();
		vo.id = workSpace.getId();
		// The workspace's title becomes name.
		vo.name = workSpace.getTitle();
		return vo;
	}
}
