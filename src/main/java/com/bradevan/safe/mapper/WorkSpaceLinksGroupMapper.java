/*
 * Maps a link group entity to its DTO. The entity stores the creator and links as id strings,
 * while the DTO holds User and WorkSpaceLink objects. The mapping first turns ids into stub
 * objects that carry only an id. The @AfterMapping hook then runs after the field copy and
 * replaces them with objects loaded through the two injected repositories.
 * toDTOWithLinksAndCreator skips the stub step and relies only on that hook.
 */
package com.bradevan.safe.mapper;

import com.bradevan.safe.dto.WorkSpaceLinksGroupDTO;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpaceLink;
import com.bradevan.safe.persistence.entity.WorkSpaceLinksGroup;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceLinkRepository;

import java.util.List;
import java.util.stream.Collectors;

import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.Named;
import org.springframework.beans.factory.annotation.Autowired;

@Mapper(componentModel = "spring")
public abstract class WorkSpaceLinksGroupMapper {

    @Autowired
    protected UserRepository userRepository;

    @Autowired
    protected WorkSpaceLinkRepository workSpaceLinkRepository;

    @Named("baseMapping")
    @Mappings({
            // Both fields are routed through the named id-to-stub converters below rather than
            // MapStruct's default conversion.
            @Mapping(source = "creator", target = "creator", qualifiedByName = "mapCreatorIdToUser"),
            @Mapping(source = "links", target = "links", qualifiedByName = "mapStringListToWorkSpaceLinkList")
    })
    public abstract WorkSpaceLinksGroupDTO toDto(WorkSpaceLinksGroup workSpaceLinksGroup);

    public abstract List<WorkSpaceLinksGroupDTO> toDTOList(List<WorkSpaceLinksGroup> workSpaceLinksGroups);

    @Mappings({
            // Copies the matching properties of the group onto the DTO itself; links and creator
            // are left for the after-mapping hook.
            @Mapping(source = "group", target = "."),
            @Mapping(target = "links", ignore = true),
            @Mapping(target = "creator", ignore = true)
    })
    public abstract WorkSpaceLinksGroupDTO toDTOWithLinksAndCreator(WorkSpaceLinksGroup group);

    @Named("mapCreatorIdToUser")
    protected User mapCreatorIdToUser(String creatorId) {
        if (creatorId == null) {
            return null;
        }
        final User user = new User();
        user.setId(creatorId);
        return user;
    }

    @Named("mapStringToWorkSpaceLink")
    protected WorkSpaceLink mapStringToWorkSpaceLink(String linkId) {
        if (linkId == null) {
            return null;
        }
        final WorkSpaceLink workSpaceLink = new WorkSpaceLink();
        workSpaceLink.setId(linkId);
        return workSpaceLink;
    }

    @Named("mapStringListToWorkSpaceLinkList")
    protected List<WorkSpaceLink> mapStringListToWorkSpaceLinkList(List<String> links) {
        if (links == null) {
            return null;
        }
        return links.stream()
                .map(this::mapStringToWorkSpaceLink)
                .collect(Collectors.toList());
    }

    @AfterMapping
    protected void withCreatorAndLinks(WorkSpaceLinksGroup source, @MappingTarget WorkSpaceLinksGroupDTO target) {
        if (source.getCreator() != null) {
            target.setCreator(userRepository.findById(source.getCreator()));
        }
        if (source.getLinks() != null && !source.getLinks().isEmpty()) {
            List<WorkSpaceLink> workSpaceLinks = workSpaceLinkRepository.findAllWorkspaceLinksByIdIn(source.getLinks());
            target.setLinks(workSpaceLinks);
        }
    }

}
