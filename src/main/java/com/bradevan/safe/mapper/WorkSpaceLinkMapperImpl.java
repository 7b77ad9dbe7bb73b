/*
 * Implements the link mapper by copying each field between WorkSpaceLink and WorkSpaceLinkDTO in
 * both directions, with the list methods looping over the single-object methods. The audit fields,
 * title, url and description are copied as references. The sequence map is copied into a new map,
 * so the two objects never share it.
 */
package com.bradevan.safe.mapper;

import com.bradevan.safe.dto.WorkSpaceLinkDTO;
import com.bradevan.safe.persistence.entity.WorkSpaceLink;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class WorkSpaceLinkMapperImpl implements WorkSpaceLinkMapper {

    @Override
    public WorkSpaceLinkDTO toDTO(WorkSpaceLink workSpaceLink) {
        // Null in gives null out; callers must handle a null result.
        if (workSpaceLink == null) {
            return null;
        }

        WorkSpaceLinkDTO workSpaceLinkDTO = new WorkSpaceLinkDTO();

        workSpaceLinkDTO.setId(workSpaceLink.getId());
        workSpaceLinkDTO.setCreatedBy(workSpaceLink.getCreatedBy());
        workSpaceLinkDTO.setCreatedOn(workSpaceLink.getCreatedOn());
        workSpaceLinkDTO.setUpdatedBy(workSpaceLink.getUpdatedBy());
        workSpaceLinkDTO.setUpdatedOn(workSpaceLink.getUpdatedOn());
        workSpaceLinkDTO.setDescription(workSpaceLink.getDescription());
        workSpaceLinkDTO.setTitle(workSpaceLink.getTitle());
        workSpaceLinkDTO.setUrl(workSpaceLink.getUrl());
        // A new LinkedHashMap keeps the source's entry order, and a later change to one object's
        // map does not affect the other's. When the source map is null, setSequence is not called
        // and the DTO keeps its default.
        Map<String, String> map = workSpaceLink.getSequence();
        if ( map != null ) {
            workSpaceLinkDTO.setSequence( new LinkedHashMap<String, String>( map ) );
        }

        return workSpaceLinkDTO;
    }

    @Override
    public WorkSpaceLink toEntity(WorkSpaceLinkDTO workSpaceLinkDTO) {
        if (workSpaceLinkDTO == null) {
            return null;
        }

        WorkSpaceLink workSpaceLink = new WorkSpaceLink();

        workSpaceLink.setId(workSpaceLinkDTO.getId());
        workSpaceLink.setCreatedBy(workSpaceLinkDTO.getCreatedBy());
        workSpaceLink.setCreatedOn(workSpaceLinkDTO.getCreatedOn());
        workSpaceLink.setUpdatedBy(workSpaceLinkDTO.getUpdatedBy());
        workSpaceLink.setUpdatedOn(workSpaceLinkDTO.getUpdatedOn());
        workSpaceLink.setTitle(workSpaceLinkDTO.getTitle());
        workSpaceLink.setUrl(workSpaceLinkDTO.getUrl());
        workSpaceLink.setDescription(workSpaceLinkDTO.getDescription());
        // Same copy rule as toDTO: a null sequence leaves the entity's default untouched.
        Map<String, String> map = workSpaceLinkDTO.getSequence();
        if ( map != null ) {
            workSpaceLink.setSequence( new LinkedHashMap<String, String>( map ) );
        }

        return workSpaceLink;
    }

    @Override
    public List<WorkSpaceLinkDTO> toDTOList(List<WorkSpaceLink> workSpaceLinkList) {
        if ( workSpaceLinkList == null ) {
            return null;
        }

        // Sized to the input; a null element in the input becomes a null element in the output
        // because toDTO returns null for it.
        List<WorkSpaceLinkDTO> list = new ArrayList<WorkSpaceLinkDTO>( workSpaceLinkList.size() );
        for ( WorkSpaceLink workSpaceLink : workSpaceLinkList ) {
            list.add( toDTO( workSpaceLink ) );
        }

        return list;
    }

    @Override
    public List<WorkSpaceLink> toEntityList(List<WorkSpaceLinkDTO> workSpaceLinkDTOList) {
        if ( workSpaceLinkDTOList == null ) {
            return null;
        }

        // Output order matches input order, one entry per input element.
        List<WorkSpaceLink> list = new ArrayList<WorkSpaceLink>( workSpaceLinkDTOList.size() );
        for ( WorkSpaceLinkDTO workSpaceLinkDTO : workSpaceLinkDTOList ) {
            list.add( toEntity( workSpaceLinkDTO ) );
        }

        return list;
    }

}
