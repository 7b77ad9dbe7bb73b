/*
 * Builds a typed "mirror" object from one changed document. The JSON text is deserialized into the
 * mirror class for the collection. For most collections, DBRefHandler then reads the referenced
 * objects out of the raw BSON Document and merges them into the mirror. Three collections
 * (baseItemLink, itemJiraDependency, solutionBoard) skip the reference step. Any exception,
 * including an unknown collection, is logged and turned into a null result, so callers must check
 * for null rather than rely on the declared throws clause.
 */
package com.bradevan.safe.change.stream.factory;

import com.bradevan.safe.change.stream.model.BacklogItemMirror;
import com.bradevan.safe.change.stream.model.BaseItemLinkMirror;
import com.bradevan.safe.change.stream.model.BaseItemMirror;
import com.bradevan.safe.change.stream.model.ChangeStreamOldState;
import com.bradevan.safe.change.stream.model.ItemJiraDependencyMirror;
import com.bradevan.safe.change.stream.model.ItemLinkMirror;
import com.bradevan.safe.change.stream.model.ItemMirror;
import com.bradevan.safe.change.stream.model.RiskMirror;
import com.bradevan.safe.change.stream.model.RiskRegisterMirror;
import com.bradevan.safe.change.stream.model.SessionMirror;
import com.bradevan.safe.change.stream.model.SolutionBoardMirror;
import com.bradevan.safe.change.stream.service.DBRefHandler;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.utils.GenericDeserializer;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.util.Map;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MirrorEntityFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(MirrorEntityFactory.class);

	/**
	 * Creates a mirror entity instance based on the collection name.
	 * 
	 * @param collectionName The collection name
	 * @param fullDocumentJson The json representation of the full document
	 * @param fullDocument The document containing $id objects of various referenced
	 *                     objects
	 * @return An instance of the appropriate mirror entity class
	 */
	public static Object createMirrorEntity(ChangeStreamOldState.COLLECTION_NAME collectionName, String fullDocumentJson,
			Document fullDocument, DBRefHandler dbRefHandler) throws Exception {
		// Deserializing must come first because each merge call writes the resolved references
		// into the mirror it has just built. The JSON and the Document are expected to describe
		// the same record.
		try {
			//@formatter:off
			switch (collectionName) {
				case item -> {
					// The Item from handleItemRef exists only to carry the resolved references.
					// The mirror, not that Item, is what gets returned.
					ItemMirror itemMirror = GenericDeserializer.deserializeJson(fullDocumentJson, ItemMirror.class);
					Item itemWithDbRef = dbRefHandler.handleItemRef(fullDocument);
					dbRefHandler.mergeItemWithRefs(itemMirror, itemWithDbRef);
					return itemMirror;
				}
				case backlogItem -> {
					BacklogItemMirror backlogItemMirror = GenericDeserializer.deserializeJson(fullDocumentJson, BacklogItemMirror.class);
					BacklogItem backlogItemWithDbRef = dbRefHandler.handleBacklogItemRef(fullDocument);
					dbRefHandler.mergeBacklogItemWithRefs(backlogItemMirror, backlogItemWithDbRef);
					// After the merge, entries whose value is null are dropped from almFields, so
					// the returned mirror never holds a null ALM field value. The map is changed
					// in place, so setAlmFields puts back the same reference.
					Map<String, Object> almFields = backlogItemMirror.getAlmFields();
					removeNullValuesFromMap(almFields);
					backlogItemMirror.setAlmFields(almFields);
					return backlogItemMirror;
				}
				case baseItemLink -> {
					return GenericDeserializer.deserializeJson(fullDocumentJson, BaseItemLinkMirror.class);
				}
				case baseItem -> {
					BaseItemMirror baseItemMirror = GenericDeserializer.deserializeJson(fullDocumentJson, BaseItemMirror.class);
					BaseItem baseItemWithDbRef = dbRefHandler.handleBaseItemRef(fullDocument);
					dbRefHandler.mergeBaseItemWithRefs(baseItemMirror, baseItemWithDbRef);
					return baseItemMirror;
				}
				case risk -> {
					RiskMirror riskMirror = GenericDeserializer.deserializeJson(fullDocumentJson, RiskMirror.class);
					Risk riskWithDbRef = dbRefHandler.handleRiskRef(fullDocument);
					dbRefHandler.mergeRiskWithRefs(riskMirror, riskWithDbRef);
					return riskMirror;
				}
				case riskRegister -> {
					RiskRegisterMirror riskRegisterMirror = GenericDeserializer.deserializeJson(fullDocumentJson, RiskRegisterMirror.class);
					RiskRegister riskRegisterWithDbRef = dbRefHandler.handleRiskRegisterRef(fullDocument);
					dbRefHandler.mergeRiskRegisterWithRefs(riskRegisterMirror, riskRegisterWithDbRef);
					return riskRegisterMirror;
				}
				case session -> {
					SessionMirror sessionMirror = GenericDeserializer.deserializeJson(fullDocumentJson, SessionMirror.class);
					Session sessionWithDbRef = dbRefHandler.handleSessionRef(fullDocument);
					dbRefHandler.mergeSessionWithRefs(sessionMirror, sessionWithDbRef);
					return sessionMirror;
				}
				case itemLink -> {
					ItemLinkMirror itemLinkMirror = GenericDeserializer.deserializeJson(fullDocumentJson, ItemLinkMirror.class);
					ItemLink itemLinkWithDbRef = dbRefHandler.handleItemLinkRef(fullDocument);
					dbRefHandler.mergeItemLinkWithRefs(itemLinkMirror, itemLinkWithDbRef);
					return itemLinkMirror;
				}
				case itemJiraDependency -> {
					return GenericDeserializer.deserializeJson(fullDocumentJson, ItemJiraDependencyMirror.class);
				}
				case solutionBoard -> {
					return GenericDeserializer.deserializeJson(fullDocumentJson, SolutionBoardMirror.class);		
				}
				// This IllegalArgumentException is caught by the catch below like any other
				// failure, so an unknown collection also ends in a null return.
				default -> throw new IllegalArgumentException("Invalid collection name: " + collectionName);
			}
				//@formatter:on
		} catch (Exception ex) {
			// The collection name and the full document JSON go into one log line with the stack
			// trace, so a failed document can be found from the log alone.
			LOGGER.error("CollectionName:: {}{}::  Exception while creating mirror entity: {}",
					collectionName.name(), fullDocumentJson,
					StringUtils.getTraceString(ex));
		}
		// Reached only through the catch block, because every case either returns or throws.
		return null;
	}

	/**
	 * Edits the given map in place and returns nothing. If PropertyValidator.isValid rejects the
	 * map, it is left as it is. Otherwise every entry whose value is null is removed and all other
	 * entries are kept. For example, {a=1, b=null} becomes {a=1}.
	 */
	private static void removeNullValuesFromMap(Map<String, Object> map) {
		if (!PropertyValidator.isValid(map)) {
			return;
		}
		map.entrySet().removeIf(entry -> entry.getValue() == null);
	}
}
