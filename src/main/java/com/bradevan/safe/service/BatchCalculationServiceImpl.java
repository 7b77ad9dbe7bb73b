/*
 * Computes completion results for batch items, one result for each release train the batch reaches
 * through backlog-item links. Both public methods read ids from the request map and load the
 * batches. For each batch they collect the distinct train ids from its links and call
 * calculateCompletionByArt once per train, which hands that train's item ids to the milestone
 * service. Results are keyed by batch id in a map that also holds status keys such as "success" or
 * "error".
 */
package com.bradevan.safe.service;

import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.dto.MilestoneCalculationResultDTO;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("BatchCalculationService")
public class BatchCalculationServiceImpl implements BatchesCalculationService{

    @Autowired
    private BaseItemRepository baseItemRepository;

    /**
     * Produces each per-train MilestoneCalculationResultDTO; this class only chooses which item
     * ids and train id to pass it.
     */
    @Autowired
    private MilestoneCalculationServiceImpl milestoneCalculationService;

    /**
     * Returns an empty map when "batchId" is absent or fails PropertyValidator.isValid, and an
     * "error" entry when no batch is found. Otherwise it returns the batch's results plus
     * "batchId" and "success" set to true.
     */
    @Override
    public Map<String, Object> calculateBatchCompletion(Map<String, Object> requestBody) throws Exception {

        HashMap<String,Object> result = new HashMap<>();

        String batchId = null;

        if (requestBody.containsKey("batchId")){
            batchId = (String) requestBody.get("batchId");
        }

        if (PropertyValidator.isValid(batchId)){
            BaseItem batch = baseItemRepository.findById(batchId);
            if (PropertyValidator.isValid(batch)){
                // Collecting into a Set calculates each train only once: links to T1, T1 and T2
                // give two calls, not three. Links of other types are ignored even when they name
                // a train.
                Set<String> collectionIds = batch.getBaseItemLinks()
                        .stream().filter(baseItemLink -> PropertyValidator.isValid(baseItemLink.getReleaseTrainId())
                                && PropertyValidator.isValid(baseItemLink.getLinkType()) && baseItemLink.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode()))
                        .map(BaseItemLink::getReleaseTrainId).collect(Collectors.toSet());

                ArrayList<MilestoneCalculationResultDTO> milestoneCalculationResultDTOList = new ArrayList<>();

                for (String collectionId : collectionIds) {
                    MilestoneCalculationResultDTO milestoneCalculationResultDTO = calculateCompletionByArt(batch,collectionId);
                    milestoneCalculationResultDTOList.add(milestoneCalculationResultDTO);
                }

                if (!milestoneCalculationResultDTOList.isEmpty()){
                    result.put(batch.getId(),milestoneCalculationResultDTOList);
                }
                else {
                    // A batch with no qualifying links still gets an entry, but as a one-element
                    // Set holding an empty DTO instead of a list, so callers must accept either
                    // collection type.
                    MilestoneCalculationResultDTO milestoneCalculationResultDTO = new MilestoneCalculationResultDTO();
                    result.put(batch.getId(),Collections.singleton(milestoneCalculationResultDTO));
                }
                result.put("batchId",batch.getId());
                result.put("success",true);
            }
            else{
                result.put("error","Invalid Batch Id");
            }
        }


        return result;
    }

    /**
     * Does the same per-batch work as calculateBatchCompletion over "batchIds", which is cast
     * without checking element types. Ids the repository does not return get no entry, no
     * "batchId" key is added, and "success" is set once after the loop.
     */
    @Override
    public Map<String, Object> calculateBatchCompletionInBulk(Map<String, Object> requestBody) throws Exception {
        HashMap<String,Object> result = new HashMap<>();

        List<String> batchIds = new ArrayList<>();

        if (requestBody.containsKey("batchIds")){
            batchIds = (List<String>) requestBody.get("batchIds");
        }

        if (PropertyValidator.isValid(batchIds)){
            List<BaseItem> batches = baseItemRepository.findByIdIn(batchIds);
            if (PropertyValidator.isValid(batches)){
                for (BaseItem batch : batches){
                    Set<String> collectionIds = batch.getBaseItemLinks()
                            .stream().filter(baseItemLink -> PropertyValidator.isValid(baseItemLink.getReleaseTrainId())
                                    && PropertyValidator.isValid(baseItemLink.getLinkType()) && baseItemLink.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode()))
                            .map(BaseItemLink::getReleaseTrainId).collect(Collectors.toSet());

                    ArrayList<MilestoneCalculationResultDTO> milestoneCalculationResultDTOList = new ArrayList<>();

                    for (String collectionId : collectionIds) {
                        MilestoneCalculationResultDTO milestoneCalculationResultDTO = calculateCompletionByArt(batch,collectionId);
                        milestoneCalculationResultDTOList.add(milestoneCalculationResultDTO);
                    }

                    if (!milestoneCalculationResultDTOList.isEmpty()){
                        result.put(batch.getId(),milestoneCalculationResultDTOList);
                    }
                    else {
                        MilestoneCalculationResultDTO milestoneCalculationResultDTO = new MilestoneCalculationResultDTO();
                        result.put(batch.getId(),Collections.singleton(milestoneCalculationResultDTO));
                    }

                }
                result.put("success",true);
            }
            else{
                result.put("error","Invalid Batch Id");
            }
        }

        return result;
    }

    /**
     * This collects linked item ids on the given train from BACKLOG_ITEM links only. For example, with
     * links A (train T, BACKLOG_ITEM) and B (train T, other type), T is chosen because of A, and
     * only A's item id is passed on.
     */
    private MilestoneCalculationResultDTO calculateCompletionByArt(BaseItem batch,String releaseTrainId) throws Exception {

        // Unlike the caller's train collection, this filter also requires a valid item id, so a
        // train reached only through links without item ids gets an empty list.
        ArrayList<String> linkedItemIds = batch.getBaseItemLinks()
                .stream().filter(baseItemLink -> PropertyValidator.isValid(baseItemLink.getReleaseTrainId())
                        && PropertyValidator.isValid(baseItemLink.getBaseItemId())
                        && PropertyValidator.isValid(baseItemLink.getLinkType()) && baseItemLink.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode())
                        && baseItemLink.getReleaseTrainId().equals(releaseTrainId))
                .map(BaseItemLink::getBaseItemId)
                .collect(Collectors.toCollection(ArrayList::new));

        // The milestone service's result is returned unchanged and becomes one element of the
        // batch's list.
        return milestoneCalculationService.calculateCompletion(linkedItemIds,releaseTrainId);
    }
}
