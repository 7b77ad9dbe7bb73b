/*
 * MapStruct contract for converting WorkSpaceLink entities to and from their DTO, generated as a
 * Spring bean.
 */
package com.bradevan.safe.mapper;

import com.bradevan.safe.dto.WorkSpaceLinkDTO;
import com.bradevan.safe.persistence.entity.WorkSpaceLink;

import java.util.List;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface WorkSpaceLinkMapper {

    WorkSpaceLinkDTO toDTO(WorkSpaceLink workSpaceLink);

    WorkSpaceLink toEntity(WorkSpaceLinkDTO workSpaceLinkDTO);

    /**
     * Lists map element by element through the single-object methods.
     */
    List<WorkSpaceLinkDTO> toDTOList(List<WorkSpaceLink> workSpaceLinkList);

    List<WorkSpaceLink> toEntityList(List<WorkSpaceLinkDTO> workSpaceLinkDTOList);

}
