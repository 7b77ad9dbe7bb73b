/*
 * Manages links that live inside link groups, where membership is recorded on both sides: each
 * group keeps a list of link ids, and each link keeps a sequence map from group id to a rank
 * string. Create, move, copy and delete must therefore change both the link and the group, and
 * save each through its own repository. New links are ranked after the highest existing rank in
 * the group by generateLexoRankForNewLink. updateSequence and updateGroupSequence instead place
 * one item between neighbours named in a request body. Groups carry their own sequence map, keyed
 * by workspace id, which getGroupSequence reads and setGroupSequence writes.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.dto.WorkSpaceLinkDTO;
import com.bradevan.safe.mapper.WorkSpaceLinkMapper;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceLink;
import com.bradevan.safe.persistence.entity.WorkSpaceLinksGroup;
import com.bradevan.safe.persistence.repository.WorkSpaceLinkRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceLinksGroupRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.LexoRankUtil;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class WorkSpaceLinkServiceImpl implements WorkSpaceLinkService{

    /**
     * Link entities; a link's sequence map holds one rank per group it belongs to, so the same
     * link can sit at different positions in different groups.
     */
    private final WorkSpaceLinkRepository workSpaceLinkRepository;
    /**
     * Group entities; a group's links list is the membership record, and
     * findWorkSpaceLinksGroupByLinks looks it up in reverse from a link id.
     */
    private final WorkSpaceLinksGroupRepository workSpaceLinksGroupRepository;
    /**
     * Used here only to turn a workspace key into the id under which group ranks are stored.
     */
    private final WorkSpaceRepository workSpaceRepository;
    /**
     * Converts between link DTOs and entities in both directions.
     */
    private final WorkSpaceLinkMapper workSpaceLinkMapper;

    /**
     * Spring supplies all four collaborators through this constructor; they are final and never
     * reassigned.
     */
    public WorkSpaceLinkServiceImpl(WorkSpaceLinkRepository workSpaceLinkRepository, WorkSpaceLinksGroupRepository workSpaceLinksGroupRepository, WorkSpaceRepository workSpaceRepository, WorkSpaceLinkMapper workSpaceLinkMapper) {
        this.workSpaceLinkRepository = workSpaceLinkRepository;
        this.workSpaceLinksGroupRepository = workSpaceLinksGroupRepository;
        this.workSpaceRepository = workSpaceRepository;
        this.workSpaceLinkMapper = workSpaceLinkMapper;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkSpaceLinkServiceImpl.class);
    /**
     * Converts the DTO to an entity and ranks it after the group's current last link. It saves the
     * link to obtain an id, then appends that id to the group and saves the group. The group is
     * used without a null check, so an unknown groupId ends in an exception that is logged and
     * rethrown.
     */
    @Override
    public WorkSpaceLinkDTO createLink(String groupId, WorkSpaceLinkDTO linkData) throws Exception{
        WorkSpaceLinkDTO result = new WorkSpaceLinkDTO();
        try{
            WorkSpaceLinksGroup group = workSpaceLinksGroupRepository.findOne(groupId);
            
            // Create new link entity
            WorkSpaceLink workSpaceLink = workSpaceLinkMapper.toEntity(linkData);
            
            // Generate LexoRank for new link
            String newLexoRank = generateLexoRankForNewLink(group, groupId);
            
            // Set sequence for the new link
            java.util.Map<String, String> sequenceMap = new java.util.HashMap<>();
            // The map starts with only this group's key; other groups get their own entries when
            // the link is moved into them.
            sequenceMap.put(groupId, newLexoRank);
            workSpaceLink.setSequence(sequenceMap);
            
            // Save the link
            workSpaceLink = workSpaceLinkRepository.save(workSpaceLink);
            
            // Add link to group's links list
            if (group.getLinks() == null) {
                group.setLinks(new java.util.ArrayList<>());
            }
            // The id exists only after the link save above, which is why the link is saved before
            // the group is changed.
            group.getLinks().add(workSpaceLink.getId());
            
            // Save the updated group
            workSpaceLinksGroupRepository.save(group);
            
            // The saved entity is mapped, so the returned DTO carries the generated id.
            result = workSpaceLinkMapper.toDTO(workSpaceLink);
        }
        catch(Exception e){
            // The full trace is logged here and the same exception is rethrown, so the caller
            // still sees the failure.
            LOGGER.error(StringUtils.getTraceString(e));
            throw e;
        }
        return result;
    }

    /**
     * Partial update: only fields that pass PropertyValidator.isValid overwrite the stored values.
     * A DTO carrying just a new title leaves the description and url as they were. Sequence and
     * group membership are never touched here.
     */
    @Override
    public WorkSpaceLinkDTO updateLink(String linkId, WorkSpaceLinkDTO linkData) throws Exception{
        WorkSpaceLinkDTO result = new WorkSpaceLinkDTO();
        try{
            WorkSpaceLink existingLink = workSpaceLinkRepository.findOne(linkId);
            if (PropertyValidator.isValid(linkData.getTitle())) {
                existingLink.setTitle(linkData.getTitle());
            }
            if (PropertyValidator.isValid(linkData.getDescription())) {
                existingLink.setDescription(linkData.getDescription());
            }
            if (PropertyValidator.isValid(linkData.getUrl())) {
                existingLink.setUrl(linkData.getUrl());
            }
            // The entity returned by save is the one mapped back to the caller.
            existingLink = workSpaceLinkRepository.save(existingLink);
            result = workSpaceLinkMapper.toDTO(existingLink);
        }
        catch(Exception e){
            LOGGER.error(StringUtils.getTraceString(e));
            throw e;
        }
        return result;
    }

    /**
     * Returns false when no link has this id. Otherwise the id is removed from every group found
     * to list it, and the link record is deleted only after those groups are cleaned.
     */
    @Override
    public boolean deleteLink(String linkId) throws Exception{
        try{
            // Get the link to check that it exists
            WorkSpaceLink existingLink = workSpaceLinkRepository.findOne(linkId);
            if (existingLink == null) {
                return false;
            }
            
            // Find all groups that contain this link
            List<WorkSpaceLinksGroup> allGroups = workSpaceLinksGroupRepository.findWorkSpaceLinksGroupByLinks(linkId);
            
            // Remove link from all groups' links list
            for (WorkSpaceLinksGroup group : allGroups) {
                // Groups with a null links list have nothing to remove and are skipped.
                if (group.getLinks() != null) {
                    // removeIf drops every occurrence, duplicates included. The group is saved
                    // only when something was actually removed, which avoids needless writes.
                    boolean removed = group.getLinks().removeIf(linkId::equals);
                    if (removed) {
                        workSpaceLinksGroupRepository.save(group);
                    }
                }
            }
            
            // Delete the link
            workSpaceLinkRepository.delete(linkId);
        }
        catch(Exception e){
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return true;
    }

    /**
     * Drops the link's rank for the source group and gives it a rank after the destination's last
     * link. It then removes the id from the source list and saves the link. Finally it adds the id
     * to the destination list if absent and saves the destination.
     */
    @Override
    public boolean moveLink(String sourceGroupId, String destinationGroupId, String linkId) throws Exception{
        try{
            UserContextUtil.getUserContext().getCurrentCompany().getTenant();
            
            // Add to destination group's links list
            WorkSpaceLinksGroup destGroup = workSpaceLinksGroupRepository.findOne(destinationGroupId);
            // The list must exist before it is ranked against and before the later contains and
            // add calls.
            if (destGroup.getLinks() == null) {
                destGroup.setLinks(new java.util.ArrayList<>());
            }
            
            // Get the link to update its sequence
            com.bradevan.safe.persistence.entity.WorkSpaceLink link = workSpaceLinkRepository.findOne(linkId);
            
            // Remove old sequence from source group if it exists
            if (link.getSequence() != null) {
                // Only the source group's entry is removed; ranks the link holds for other groups
                // stay in the map.
                link.getSequence().remove(sourceGroupId);
            }
            
            // Generate new LexoRank for destination group
            String newLexoRank = generateLexoRankForNewLink(destGroup, destinationGroupId);
            // The map is read back after that removal so the other groups' entries survive. A null
            // map is replaced with a fresh one.
            java.util.Map<String, String> sequenceMap = link.getSequence();
            if (sequenceMap == null) {
                sequenceMap = new java.util.HashMap<>();
            }
            // Example: a link holding {g1: r1, g2: r2} moved from g1 to g3 ends with {g2: r2, g3:
            // the new rank}.
            sequenceMap.put(destinationGroupId, newLexoRank);
            link.setSequence(sequenceMap);
            
            // Remove from source group's links list, once the destination and the link are known
            WorkSpaceLinksGroup sourceGroup = workSpaceLinksGroupRepository.findOne(sourceGroupId);
            // Requires the source group to exist and to have a non-null links list; the group is
            // saved only if the id was found in it.
            boolean removed = sourceGroup.getLinks().removeIf(linkId::equals);
            if (removed) {
                workSpaceLinksGroupRepository.save(sourceGroup);
            }
            
            workSpaceLinkRepository.save(link);
            
            // destGroup was read before the source was saved, so on a move within one group it
            // still holds the link
            if (!destGroup.getLinks().contains(linkId)) {
                // The contains check keeps a duplicate id out of the destination list when the
                // link is already listed there.
                destGroup.getLinks().add(linkId);
            }
            // The destination is saved unconditionally, which also persists a links list created
            // above.
            workSpaceLinksGroupRepository.save(destGroup);
        }
        catch(Exception e){
            LOGGER.error(StringUtils.getTraceString(e));
            throw e;
        }
        return true;
    }

    /**
     * Creates an independent copy for each destination group, with the original's title and url
     * and, when valid, its description. Each copy gets its own id and a single rank for its group.
     * The result maps each group id to its copy's DTO.
     */
    @Override
    public Map<String, WorkSpaceLinkDTO> copyLinkToMultipleGroups(List<String> destinationGroupIds, String linkId) throws Exception{
        Map<String, WorkSpaceLinkDTO> result = new HashMap<>();
        try {
            // Get the original link
            WorkSpaceLink originalLink = workSpaceLinkRepository.findOne(linkId);
            
            // Create copies for each destination group
            List<WorkSpaceLinksGroup> workSpaceLinksGroups = workSpaceLinksGroupRepository.findWorkSpaceLinksGroupByIdIn(destinationGroupIds);
            // Iterates the groups the repository returns for the id list, so the result holds
            // entries only for groups that were returned.
            for (WorkSpaceLinksGroup destGroup : workSpaceLinksGroups) {
                // Skips null entries in the returned list.
                if (destGroup != null) {
                    // Create copy of the link
                    WorkSpaceLink copyLink = new WorkSpaceLink();
                    copyLink.setTitle(originalLink.getTitle());
                    // An invalid description is not copied, so the copy keeps whatever default a
                    // new entity has.
                    if (PropertyValidator.isValid(originalLink.getDescription())) {
                        copyLink.setDescription(originalLink.getDescription());
                    }
                    copyLink.setUrl(originalLink.getUrl());
                    
                    // Add to destination group's links list
                    if (destGroup.getLinks() == null) {
                        destGroup.setLinks(new java.util.ArrayList<>());
                    }
                    
                    // Generate LexoRank for the copy
                    String newLexoRank = generateLexoRankForNewLink(destGroup, destGroup.getId());
                    // A fresh map: the copy is ranked only in its own group, unlike the original,
                    // which may carry ranks for several groups.
                    java.util.Map<String, String> sequenceMap = new java.util.HashMap<>();
                    sequenceMap.put(destGroup.getId(), newLexoRank);
                    copyLink.setSequence(sequenceMap);
                    
                    // Save the copy
                    copyLink = workSpaceLinkRepository.save(copyLink);
                    
                    // Add to group's links list
                    destGroup.getLinks().add(copyLink.getId());
                    // The group is saved once per copy, with the new id appended after the copy
                    // itself was saved.
                    workSpaceLinksGroupRepository.save(destGroup);
                    
                    // Create DTO for result
                    WorkSpaceLinkDTO resultLink = new WorkSpaceLinkDTO();
                    resultLink = workSpaceLinkMapper.toDTO(copyLink);
                    // Keyed by group id, so the caller can match each copy to its destination
                    // group.
                    result.put(destGroup.getId(), resultLink);
                }
            }
        }
        catch(Exception e){
            LOGGER.error(StringUtils.getTraceString(e));
            throw e;
        }
        return result;
    }

    /**
     * Repositions one link inside a group using neighbour ids from the request body. movedLinkId
     * is required, while prevLinkId and nextLinkId are optional. The new rank is computed between
     * the neighbours' ranks for this group, saved on the moved link, and returned as {movedLinkId:
     * rank}.
     */
    @Override
    public Map<String, String> updateSequence(String groupId, Map<String, Object> requestBody) throws Exception{
        Map<String, String> result = new java.util.HashMap<>();
        try {
            // The values are cast directly, so a non-String value in the body fails with
            // ClassCastException.
            String movedLinkId = (String) requestBody.get("movedLinkId");
            String prevLinkId = (String) requestBody.get("prevLinkId");
            String nextLinkId = (String) requestBody.get("nextLinkId");

            // A missing moved id is rejected before any repository read.
            if (!PropertyValidator.isValid(movedLinkId)) {
                throw new IllegalArgumentException("Missing movedLinkId");
            }
            WorkSpaceLinksGroup group = workSpaceLinksGroupRepository.findOne(groupId);
            
            // Find all links in the group
            List<WorkSpaceLink> groupLinks = workSpaceLinkRepository.findAllWorkspaceLinksByIdIn(group.getLinks());
            
            // Collect sequences from existing links
            List<String> existingSequences = groupLinks.stream()
                    .filter(link -> !link.getId().equals(movedLinkId)) // Exclude the moved link
                    .map(link -> link.getSequence() != null ? link.getSequence().get(groupId) : null)
                    .filter(PropertyValidator::isValid)
                    .collect(Collectors.toList());

            // Find the moved link
            WorkSpaceLink movedLink = workSpaceLinkRepository.findOne(movedLinkId);
            // An unknown moved id is reported as IllegalArgumentException rather than failing
            // later on a null.
            if (movedLink == null) {
                throw new IllegalArgumentException("Link not found: " + movedLinkId);
            }
            String oldSequence = movedLink.getSequence() != null ? movedLink.getSequence().get(groupId) : null;
            
            // Calculate new LexoRank based on position
            String newSequence = null;
            // With both neighbours, a neighbour that is missing or has no rank for this group
            // contributes null as its bound.
            if (PropertyValidator.isValid(prevLinkId) && PropertyValidator.isValid(nextLinkId)) {
                // Insert between two items
                WorkSpaceLink prevLink = workSpaceLinkRepository.findOne(prevLinkId);
                WorkSpaceLink nextLink = workSpaceLinkRepository.findOne(nextLinkId);
                
                String prevSequence = prevLink != null && prevLink.getSequence() != null ? prevLink.getSequence().get(groupId) : null;
                String nextSequence = nextLink != null && nextLink.getSequence() != null ? nextLink.getSequence().get(groupId) : null;
                
                newSequence = LexoRankUtil.generateLexoRankBetween(prevSequence, nextSequence);
                
            } else if (PropertyValidator.isValid(prevLinkId)) {
                // Insert after previous item (at the end)
                WorkSpaceLink prevLink = workSpaceLinkRepository.findOne(prevLinkId);
                String prevSequence = prevLink != null && prevLink.getSequence() != null ? prevLink.getSequence().get(groupId) : null;
                // With no next neighbour, "z" serves as the upper bound, so the link goes after
                // the previous one.
                newSequence = LexoRankUtil.generateLexoRankBetween(prevSequence, "z");
                
            } else if (PropertyValidator.isValid(nextLinkId)) {
                // Insert before next item (at the beginning)
                WorkSpaceLink nextLink = workSpaceLinkRepository.findOne(nextLinkId);
                String nextSequence = nextLink != null && nextLink.getSequence() != null ? nextLink.getSequence().get(groupId) : null;
                
                // If next sequence is the minimum, generate new sequence between "a" and next sequence
                if (LexoRankUtil.compareLexoRanks(nextSequence, LexoRankUtil.getMinLexoRank()) == 0) {
                    newSequence = LexoRankUtil.generateLexoRankBetween("a", nextSequence);
                } else {
                    newSequence = LexoRankUtil.generateLexoRankBetween(LexoRankUtil.getMinLexoRank(), nextSequence);
                }
                
            } else {
                // No adjacent items, use first LexoRank
                newSequence = LexoRankUtil.generateFirstLexoRank();
            }

            // Update the sequence in database
            java.util.Map<String, String> seqMap = movedLink.getSequence();
            // The existing map is reused so ranks for other groups survive; only this group's
            // entry is replaced.
            if (seqMap == null) {
                seqMap = new java.util.HashMap<>();
            }
            seqMap.put(groupId, newSequence);
            movedLink.setSequence(seqMap);
            workSpaceLinkRepository.save(movedLink);

            // The returned map holds only the moved link; other links in the group keep their
            // stored ranks.
            result.put(movedLinkId, newSequence);
        }
        catch(Exception e){
            LOGGER.error(StringUtils.getTraceString(e));
            throw e;
        }
        return result;
    }

    /**
     * Applies the same neighbour-based placement as updateSequence, but to groups. The workspace
     * found by collectionKey supplies the id under which group ranks are stored. Neighbour ranks
     * are read with getGroupSequence, and the result is written with setGroupSequence before the
     * moved group is saved.
     */
    @Override
    public Map<String, String> updateGroupSequence(String collectionKey, Map<String, Object> requestBody) throws Exception{
        Map<String, String> result = new java.util.HashMap<>();
        try {
            UserContextUtil.getUserContext().getCurrentCompany().getTenant();
            
            // The workspace must exist for this key; its id, not the key, is what indexes each
            // group's sequence map.
            WorkSpace workSpace = workSpaceRepository.findByKey(collectionKey);
            String collectionId = workSpace.getId();

            String movedGroupId = (String) requestBody.get("movedGroupId");
            String prevGroupId = (String) requestBody.get("prevGroupId");
            String nextGroupId = (String) requestBody.get("nextGroupId");
            // groupType is passed to the helpers alongside the collection id.
            String groupType = (String) requestBody.get("groupType");

            // Find the moved group
            WorkSpaceLinksGroup movedGroup = workSpaceLinksGroupRepository.findOne(movedGroupId);

            // Calculate new LexoRank based on position
            String newSequence;
            // A neighbour id that finds no group reads as a null bound. A found group with no rank
            // reads as "aaa" through getGroupSequence.
            if (PropertyValidator.isValid(prevGroupId) && PropertyValidator.isValid(nextGroupId)) {
                // Insert between two groups
                WorkSpaceLinksGroup prevGroup = workSpaceLinksGroupRepository.findOne(prevGroupId);
                WorkSpaceLinksGroup nextGroup = workSpaceLinksGroupRepository.findOne(nextGroupId);
                
                String prevSequence = getGroupSequence(prevGroup, collectionId, groupType);
                String nextSequence = getGroupSequence(nextGroup, collectionId, groupType);
                
                newSequence = LexoRankUtil.generateLexoRankBetween(prevSequence, nextSequence);
                
            } else if (PropertyValidator.isValid(prevGroupId)) {
                // Insert after previous group (at the end)
                WorkSpaceLinksGroup prevGroup = workSpaceLinksGroupRepository.findOne(prevGroupId);
                String prevSequence = getGroupSequence(prevGroup, collectionId, groupType);
                newSequence = LexoRankUtil.generateLexoRankBetween(prevSequence, "z");
                
            } else if (PropertyValidator.isValid(nextGroupId)) {
                // Insert before next group (at the beginning)
                WorkSpaceLinksGroup nextGroup = workSpaceLinksGroupRepository.findOne(nextGroupId);
                String nextSequence = getGroupSequence(nextGroup, collectionId, groupType);
                
                // If next sequence is the minimum, generate new sequence between "a" and next sequence
                if (LexoRankUtil.compareLexoRanks(nextSequence, LexoRankUtil.getMinLexoRank()) == 0) {
                    newSequence = LexoRankUtil.generateLexoRankBetween("a", nextSequence);
                } else {
                    newSequence = LexoRankUtil.generateLexoRankBetween(LexoRankUtil.getMinLexoRank(), nextSequence);
                }
                
            } else {
                // No adjacent items, use first LexoRank
                newSequence = LexoRankUtil.generateFirstLexoRank();
            }

            // Update the sequence in database
            setGroupSequence(movedGroup, collectionId, groupType, newSequence);
            // The moved group must exist; setGroupSequence only mutates it, so this save is what
            // persists the rank.
            workSpaceLinksGroupRepository.save(movedGroup);

            result.put(movedGroupId, newSequence);
        }
        catch(Exception e){
            LOGGER.error(StringUtils.getTraceString(e));
            throw e;
        }
        return result;
    }
    /**
     * Returns null only when the group is null. A group with no map, or no entry for this
     * collection, reads as "aaa", so an unranked neighbour still yields a concrete bound.
     */
    private String getGroupSequence(WorkSpaceLinksGroup group, String collectionId, String groupType) {
        if (group == null) return null;
        
        String sequence = null;
        
            sequence = group.getSequence() != null ? group.getSequence().get(collectionId) : null;
        
        // If sequence is null, treat as default "aaa"
        if (sequence == null) {
            return "aaa";
        }
        return sequence;
    }

    /**
     * Writes into the group's existing map when there is one, keeping ranks stored for other
     * collections. The caller must save the group afterwards.
     */
    private void setGroupSequence(WorkSpaceLinksGroup group, String collectionId, String groupType, String newSequence) {
        java.util.Map<String, String> seqMap = group.getSequence();
        if (seqMap == null) {
            seqMap = new java.util.HashMap<>();
        }
        seqMap.put(collectionId, newSequence);
        group.setSequence(seqMap);
    }
    
    /**
     * Generate LexoRank for a new link in a group
     */
    private String generateLexoRankForNewLink(WorkSpaceLinksGroup group, String groupId) {
        // Find the last link's LexoRank in the group
        String lastLexoRank = null;
        // Loads the group's links and keeps the greatest rank stored under groupId according to
        // compareLexoRanks. Links without an entry for this group are ignored.
        if (group.getLinks() != null && !group.getLinks().isEmpty()) {
            List<WorkSpaceLink> existingLinks = workSpaceLinkRepository.findAllWorkspaceLinksByIdIn(group.getLinks());
            
            // Collect all sequences for this group and find the highest one
            for (WorkSpaceLink existingLink : existingLinks) {
                if (existingLink.getSequence() != null && existingLink.getSequence().containsKey(groupId)) {
                    String linkSeq = existingLink.getSequence().get(groupId);
                    // Example: if the links hold ranks ordered r1 < r3 < r2, the loop ends holding
                    // r2, whatever order the repository returns them in.
                    if (lastLexoRank == null || LexoRankUtil.compareLexoRanks(linkSeq, lastLexoRank) > 0) {
                        lastLexoRank = linkSeq;
                    }
                }
            }
        }
        
        // Generate new LexoRank
        String newLexoRank;
        // A group with no links, or whose links have no rank for it, gets a rank between "a" and
        // "z". Otherwise each append lands between the current maximum and "z".
        if (lastLexoRank == null) {
            // First link in the group
            newLexoRank = LexoRankUtil.generateLexoRankBetween("a", "z");
        } else {
            // Generate LexoRank after the last link
            newLexoRank = LexoRankUtil.generateLexoRankBetween(lastLexoRank, "z");
        }
        
        return newLexoRank;
    }
}
