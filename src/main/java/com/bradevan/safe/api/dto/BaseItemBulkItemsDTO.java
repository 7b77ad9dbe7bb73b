/*
 * Request body pairing a map from string keys to lists of BaseItemLinkDTO with a list of
 * destination batch ids. Both are marked @NotNull for bean validation, though empty collections
 * still pass that check.
 */
package com.bradevan.safe.api.dto;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

public class BaseItemBulkItemsDTO {
    
    @NotNull
    private Map<String, List<BaseItemLinkDTO>> baseItemLinksMap;

    @NotNull
    private List<String> destinationBatchIds;
    
	public Map<String, List<BaseItemLinkDTO>> getBaseItemLinksMap() {
		return baseItemLinksMap;
	}

	public void setBaseItemLinksMap(Map<String, List<BaseItemLinkDTO>> baseItemLinksMap) {
		this.baseItemLinksMap = baseItemLinksMap;
	}

	public List<String> getDestinationBatchIds() {
		return destinationBatchIds;
	}

	public void setDestinationBatchIds(List<String> destinationBatchIds) {
		this.destinationBatchIds = destinationBatchIds;
	}
	
}
