/*
 * Hand-written implementation of the group mapper with two single-object paths. toDto sets stub
 * creator and link objects first, while toDTOWithLinksAndCreator leaves them unset. Both copy the
 * remaining fields and then finish with withCreatorAndLinks, which loads the real creator and
 * links from the repositories. toDTOList uses the second path, so each group in a list costs up to
 * two repository calls.
 */
package com.bradevan.safe.mapper;

import com.bradevan.safe.dto.WorkSpaceLinksGroupDTO;
import com.bradevan.safe.persistence.entity.WorkSpaceLinksGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class WorkSpaceLinksGroupMapperImpl extends WorkSpaceLinksGroupMapper {

    @Override
    public WorkSpaceLinksGroupDTO toDto(WorkSpaceLinksGroup workSpaceLinksGroup) {
        if (workSpaceLinksGroup == null) {
            return null;
        }

        WorkSpaceLinksGroupDTO workSpaceLinksGroupDTO = new WorkSpaceLinksGroupDTO();

        workSpaceLinksGroupDTO.setCreator(mapCreatorIdToUser(workSpaceLinksGroup.getCreator()));
        workSpaceLinksGroupDTO.setLinks(mapStringListToWorkSpaceLinkList(workSpaceLinksGroup.getLinks()));
        workSpaceLinksGroupDTO.setId(workSpaceLinksGroup.getId());
        workSpaceLinksGroupDTO.setCreatedBy(workSpaceLinksGroup.getCreatedBy());
        workSpaceLinksGroupDTO.setCreatedOn(workSpaceLinksGroup.getCreatedOn());
        workSpaceLinksGroupDTO.setUpdatedBy(workSpaceLinksGroup.getUpdatedBy());
        workSpaceLinksGroupDTO.setUpdatedOn(workSpaceLinksGroup.getUpdatedOn());
        workSpaceLinksGroupDTO.setDescription(workSpaceLinksGroup.getDescription());
        workSpaceLinksGroupDTO.setTitle(workSpaceLinksGroup.getTitle());
        // Copied into a new LinkedHashMap to keep entry order and avoid sharing the map with the
        // entity; a null map is not copied.
        Map<String, String> map = workSpaceLinksGroup.getSequence();
        if ( map != null ) {
            workSpaceLinksGroupDTO.setSequence( new LinkedHashMap<String, String>( map ) );
        }
        workSpaceLinksGroupDTO.setType( workSpaceLinksGroup.getType() );
        // Defensive copy of the shared collection ids; a null list leaves the DTO field unset.
        List<String> list = workSpaceLinksGroup.getSharedCollections();
        if ( list != null ) {
            workSpaceLinksGroupDTO.setSharedCollections( new ArrayList<String>( list ) );
        }
        workSpaceLinksGroupDTO.setOriginWorkSpace( workSpaceLinksGroup.getOriginWorkSpace() );
        workSpaceLinksGroupDTO.setGroupColor( workSpaceLinksGroup.getGroupColor() );

        // Must run after all field copies so the loaded creator and links overwrite the stubs
        // rather than being overwritten by them.
        withCreatorAndLinks(workSpaceLinksGroup, workSpaceLinksGroupDTO);

        return workSpaceLinksGroupDTO;
    }

    @Override
    public List<WorkSpaceLinksGroupDTO> toDTOList(List<WorkSpaceLinksGroup> workSpaceLinksGroups) {
        if (workSpaceLinksGroups == null) {
            return null;
        }

        // Each element goes through toDTOWithLinksAndCreator, not toDto, so no stubs are built; a
        // null element maps to null.
        List<WorkSpaceLinksGroupDTO> list = new ArrayList<>(workSpaceLinksGroups.size());
        for (WorkSpaceLinksGroup workSpaceLinksGroup : workSpaceLinksGroups) {
            list.add(toDTOWithLinksAndCreator(workSpaceLinksGroup));
        }

        return list;
    }

    @Override
    public WorkSpaceLinksGroupDTO toDTOWithLinksAndCreator(WorkSpaceLinksGroup workSpaceLinksGroup) {
        if (workSpaceLinksGroup == null) {
            return null;
        }

        WorkSpaceLinksGroupDTO workSpaceLinksGroupDTO = new WorkSpaceLinksGroupDTO();

        // Unlike toDto, creator and links are not set here. A group with no creator, or with null
        // or empty links, ends with those DTO fields at their defaults.
        workSpaceLinksGroupDTO.setId(workSpaceLinksGroup.getId());
        workSpaceLinksGroupDTO.setCreatedBy(workSpaceLinksGroup.getCreatedBy());
        workSpaceLinksGroupDTO.setCreatedOn(workSpaceLinksGroup.getCreatedOn());
        workSpaceLinksGroupDTO.setUpdatedBy(workSpaceLinksGroup.getUpdatedBy());
        workSpaceLinksGroupDTO.setUpdatedOn(workSpaceLinksGroup.getUpdatedOn());
        workSpaceLinksGroupDTO.setDescription(workSpaceLinksGroup.getDescription());
        workSpaceLinksGroupDTO.setTitle(workSpaceLinksGroup.getTitle());
        Map<String, String> map = workSpaceLinksGroup.getSequence();
        if ( map != null ) {
            workSpaceLinksGroupDTO.setSequence( new LinkedHashMap<String, String>( map ) );
        }
        workSpaceLinksGroupDTO.setType( workSpaceLinksGroup.getType() );
        List<String> list = workSpaceLinksGroup.getSharedCollections();
        if ( list != null ) {
            workSpaceLinksGroupDTO.setSharedCollections( new ArrayList<String>( list ) );
        }
        workSpaceLinksGroupDTO.setOriginWorkSpace( workSpaceLinksGroup.getOriginWorkSpace() );
        workSpaceLinksGroupDTO.setGroupColor( workSpaceLinksGroup.getGroupColor() );

        // This is the only place creator and links get filled on this path.
        withCreatorAndLinks(workSpaceLinksGroup, workSpaceLinksGroupDTO);

        return workSpaceLinksGroupDTO;
    }
}
