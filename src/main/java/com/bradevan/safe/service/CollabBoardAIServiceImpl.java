package com.bradevan.safe.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.persistence.entity.AITokenConsumption;
import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.CanvasNote;
import com.bradevan.safe.persistence.repository.CanvasBoardRepository;
import com.bradevan.safe.persistence.repository.CanvasNoteRepository;
import com.bradevan.safe.persistence.repository.GraphRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation of CollabBoardAIService for generating AI-powered
 * board content
 * 
 * This service handles AI generation for collaboration boards (COLLAB_BOARD
 * module). Collab boards use GoJS node graphs.
 * 
 * - Uses CanvasNote for storing GoJS model JSON
 * - Uses AITokenConsumption.Module.COLLAB_BOARD
 */
@Service
public class CollabBoardAIServiceImpl implements CollabBoardAIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CollabBoardAIServiceImpl.class);

    @Autowired
    private CanvasBoardRepository canvasBoardRepository;

    @Autowired
    private CanvasNoteRepository canvasNoteRepository;

    @Autowired
    private GraphRepository graphRepository;

    @Autowired
    private BedrockLLMService bedrockLLMService;

    @Autowired
    private PromptTemplateService promptTemplateService;

    @Autowired
    private LLMRequestBodyBuilderUtils llmRequestBodyBuilderUtils;

    @Autowired
    private AITokensService aiTokensService;

    @Autowired
    private LangfuseService langfuseService;

    /**
     * Loads the board's GoJS model, from the CanvasNote first and otherwise from the graph, then
     * builds a prompt from its text-bearing nodes. It calls the LLM, consumes the reported tokens
     * and returns the cleaned summary together with the extracted data and the full prompt.
     */
    @Override
    public Map<String, Object> generateCollabBoardSummary(String boardId, String modelId, String promptType,
            String customPrompt, String userPrompt) throws Exception {
        LOGGER.info("[CollabBoardAI] Generating {} for board: {}", promptType, boardId);


        // Set default prompt type if not provided
        if (promptType == null || promptType.trim().isEmpty()) {
            // With no prompt type given, the prompt type "summary" is used.
            promptType = "summary";
        }


        // Get board from CanvasBoard collection (NOT Boards collection)
        CanvasBoard board = canvasBoardRepository.findOne(boardId);
        
        if (board == null) {
            LOGGER.error("[CollabBoardAI] Board not found in CanvasBoard collection: {}", boardId);
            throw new RuntimeException("Canvas board not found: " + boardId);
        }

        LOGGER.debug("[CollabBoardAI] Board found - Title: {}, Type: {}", board.getTitle(), board.getType());

        // The trace is created before the content checks, so a board rejected as empty still
        // leaves a trace with no generation logged under it.
        String traceId = initializeCollabBoardTrace("Collab Board AI Summary", boardId, 
            board.getTitle(), promptType, customPrompt, userPrompt, modelId);
        
        // Get CanvasNote which contains the GoJS model JSON
        CanvasNote note = canvasNoteRepository.findByBoardId(boardId);
        
        String modelJson = null;
        
        // First, try to get GoJS model from CanvasNote (saved model)
        if (note != null && PropertyValidator.isValid(note.getDescription())) {
            modelJson = note.getDescription();
            LOGGER.debug("[CollabBoardAI] Using saved GoJS model from CanvasNote");
        } else {
            // If CanvasNote is empty/null, build model from nodes and links in Graph collection
            LOGGER.info("[CollabBoardAI] CanvasNote empty, attempting to build model from nodes/links");
            // Even when the graph holds no nodes, this returns a non-empty model with empty
            // arrays. Such a board gets past the emptiness check below and is rejected by the
            // totalItems check instead. A null return here only comes from a failure, and that
            // surfaces as the "is empty" error.
            modelJson = buildGoJSModelFromNodesAndLinks(boardId);
        }
        
        // Validate we have a model
        if (!PropertyValidator.isValid(modelJson) || modelJson.trim().isEmpty()) {
            // No model could be loaded or built for the board
            String boardTitle = board.getTitle() != null ? board.getTitle() : "Untitled";
            throw new RuntimeException("Board \"" + boardTitle + "\" is empty. Please add sticky notes, text, or shapes to the board before generating a summary.");
        }

        // Parse GoJS model JSON using Jackson
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> gojsModel;
        
        try {
            // Parse errors are logged with their cause, but the caller gets only a generic
            // message.
            gojsModel = (Map<String, Object>) mapper.readValue(modelJson, Map.class);
        } catch (Exception e) {
            LOGGER.error("[CollabBoardAI] Failed to parse GoJS model for board {}", boardId, e);
            throw new RuntimeException("Board data is corrupted. Please try refreshing the page or contact support.");
        }

        // Extract data from GoJS model
        Map<String, Object> extractedData = extractCollabBoardData(gojsModel, board);

        // Check if there's actual data (totalItems > 0)
        Integer totalItems = (Integer) extractedData.get("totalItems");
        // This separates a board whose model exists but holds no node with text from one where no
        // model could be loaded at all (line 110).
        if (totalItems == null || totalItems == 0) {
            // Board exists but has no content
            String boardTitle = board.getTitle() != null ? board.getTitle() : "Untitled";
            throw new RuntimeException("Board \"" + boardTitle + "\" doesn't have any content yet. Add some sticky notes, text, or shapes with content before generating a summary.");
        }

        // Build appropriate prompt based on promptType using PromptTemplateService
        String prompt = promptTemplateService.getCollabBoardPrompt(
            extractedData, 
            board.getTitle(), 
            board.getType(), 
            board.getDescription(),
            promptType,
            customPrompt,
            userPrompt
        );
        
        LOGGER.info("[CollabBoardAI] Prompt built for type: {}. Total items: {}", promptType, totalItems);

        // Generate summary using LLM
        String requestBody = llmRequestBodyBuilderUtils.buildTextRequestBody(prompt, modelId);
        // The two timestamps bracket only the LLM call. Their difference is reported to Langfuse
        // as latencyMs.
        long llmStartTime = System.currentTimeMillis();
        Map<String, Object> llmResponse = bedrockLLMService.invokeModelWithTokens(modelId, requestBody);
        long llmEndTime = System.currentTimeMillis();

        if (llmResponse == null) {
            throw new RuntimeException("LLM service returned null response");
        }

        String summary = (String) llmResponse.get("response");
        
        // Validate LLM response
        if (summary != null && summary.startsWith("Error: Answer not generated")) {
            throw new RuntimeException("LLM failed to generate collab board summary: " + summary);
        }
        
        // A null response stays null in the result map, because the cleaner is not called for it.
        if (summary != null) {
            summary = cleanCollabBoardLLMResponse(summary);
        }

        // A missing or non-numeric token count is treated as 0, and consumeTokens is still called
        // with that 0.
        int tokensUsed = 0;
        if (llmResponse.containsKey("tokens") && llmResponse.get("tokens") instanceof Number) {
            tokensUsed = ((Number) llmResponse.get("tokens")).intValue();
        }

        int inputTokens = llmResponse.get("inputTokens") instanceof Number 
            ? ((Number) llmResponse.get("inputTokens")).intValue() 
            : 0;
        int outputTokens = llmResponse.get("outputTokens") instanceof Number 
            ? ((Number) llmResponse.get("outputTokens")).intValue() 
            : 0;

        // Consume tokens
        AITokenConsumption.Module module = AITokenConsumption.Module.COLLAB_BOARD;
        // Tokens are consumed before Langfuse logging, so a logging failure never skips
        // consumption.
        aiTokensService.consumeTokens(module, tokensUsed);

        // Log to Langfuse
        logCollabBoardGeneration(traceId, "Collab Board Summary Generation", modelId, prompt, summary,
            inputTokens, outputTokens, llmStartTime, llmEndTime, promptType, totalItems);

        LOGGER.info("[CollabBoardAI] Successfully generated summary ({} tokens) for board: {}", tokensUsed, boardId);

        // Return result map
        Map<String, Object> result = new HashMap<>();
        result.put("summary", summary);
        result.put("boardTitle", board.getTitle());
        result.put("boardType", board.getType());
        result.put("totalItems", totalItems);
        result.put("tokensUsed", tokensUsed);
        result.put("generatedAt", System.currentTimeMillis());
        result.put("promptData", extractedData);
        result.put("fullPrompt", prompt);
        result.put("aiTraceId", traceId);

        return result;
    }

    /**
     * Initialize Langfuse trace for collab board AI generation tracking
     * 
     * @param traceName Name of the trace
     * @param boardId Collab board ID
     * @param boardName Collab board name/title
     * @param promptType Type of prompt
     * @param customPrompt Custom prompt text (if any)
     * @param userPrompt User prompt text (if any)
     * @param modelId Model ID
     * @return Trace ID or null if initialization failed
     */
    private String initializeCollabBoardTrace(String traceName, String boardId, String boardName, 
                                               String promptType, String customPrompt, String userPrompt, String modelId) {
        try {
            String userId;
            // The user lookup has its own try, so a missing user context still yields a trace
            // under "unknown" rather than no trace.
            try {
                userId = UserContextUtil.getUserContext().getLoggedInUser().getUserName();
            } catch (Exception e) {
                userId = "unknown";
            }
            
            Map<String, Object> traceMetadata = new HashMap<>();
            traceMetadata.put("boardId", boardId);
            if (boardName != null) {
                traceMetadata.put("boardName", boardName);
            }
            traceMetadata.put("promptType", promptType);
            traceMetadata.put("modelId", modelId);
            traceMetadata.put("hasCustomPrompt", customPrompt != null && !customPrompt.trim().isEmpty());
            traceMetadata.put("hasUserPrompt", userPrompt != null && !userPrompt.trim().isEmpty());
            
            return langfuseService.createTrace(traceName, userId, traceMetadata);
        } catch (Exception e) {
            LOGGER.warn("[CollabBoardAI] Failed to create Langfuse trace: {}", e.getMessage());
            // A null trace id turns off generation logging for this request (see line 263). The AI
            // call itself still goes ahead.
            return null;
        }
    }

    /**
     * Log collab board generation to Langfuse with token tracking
     * 
     * @param traceId Langfuse trace ID
     * @param generationName Name of the generation operation
     * @param modelId Model ID used
     * @param prompt Input prompt
     * @param response Generated response
     * @param inputTokens Input tokens reported by the LLM service (0 if not available)
     * @param outputTokens Output tokens reported by the LLM service (0 if not available)
     * @param startTime Start timestamp
     * @param endTime End timestamp
     * @param promptType Type of prompt
     * @param totalItems Total number of items processed
     */
    private void logCollabBoardGeneration(String traceId, String generationName, String modelId, String prompt, 
                                           String response, int inputTokens, int outputTokens, long startTime, long endTime,
                                           String promptType, int totalItems) {
        if (traceId == null) {
            return;
        }
        
        try {
            // Use actual token counts from API if available, otherwise estimate
            Integer promptTokens = inputTokens > 0 ? inputTokens : (prompt != null ? prompt.length() / 4 : 0);
            Integer completionTokens = outputTokens > 0 ? outputTokens : (response != null ? response.length() / 4 : 0);
            
            Map<String, Object> generationMetadata = new HashMap<>();
            generationMetadata.put("model", modelId);
            generationMetadata.put("provider", "aws-bedrock");
            generationMetadata.put("latencyMs", endTime - startTime);
            generationMetadata.put("responseLength", response != null ? response.length() : 0);
            generationMetadata.put("promptType", promptType);
            generationMetadata.put("totalItems", totalItems);
            
            langfuseService.logGeneration(traceId, generationName, modelId, prompt, response, 
                promptTokens, completionTokens, startTime, endTime, generationMetadata);
        } catch (Exception e) {
            // Logging failures are swallowed so that tracing can never fail an AI request.
            LOGGER.warn("[CollabBoardAI] Failed to log Langfuse generation: {}", e.getMessage());
        }
    }

    /**
     * Extract collab board data from GoJS model JSON
     * Builds hierarchical structure showing parent-child relationships
     * 
     * @param gojsModel Parsed GoJS model map
     * @param board CanvasBoard object
     * @return Map containing structured collab board metadata
     */
    private Map<String, Object> extractCollabBoardData(Map<String, Object> gojsModel, CanvasBoard board) {
        List<Map<String, Object>> nodeDataArray = (List<Map<String, Object>>) gojsModel.get("nodeDataArray");
        List<Map<String, Object>> linkDataArray = (List<Map<String, Object>>) gojsModel.get("linkDataArray");

        if (nodeDataArray == null) {
            nodeDataArray = new ArrayList<>();
        }

        // Build node lookup map
        Map<Object, Map<String, Object>> nodeMap = new HashMap<>();
        Set<Object> containerKeys = new HashSet<>();
        List<Map<String, Object>> containers = new ArrayList<>();
        Map<Object, List<Map<String, Object>>> childrenByParent = new HashMap<>();

        // First pass: identify containers (GROUP-type frames/shapes) and children
        for (Map<String, Object> node : nodeDataArray) {
            Object key = node.get("key");
            String category = (String) node.get("category");
            String text = (String) node.get("text");
            Object group = node.get("group");

            // Nodes without a key or a category are ignored in this pass.
            if (key == null || category == null) {
                continue;
            }

            nodeMap.put(key, node);

            // Identify containers
            boolean isContainer = false;
            if ("FRAME".equals(category)) {
                // Container frame if it has isGroup=true and has text
                Boolean isGroup = (Boolean) node.get("isGroup");
                // A frame counts as a container only when isGroup is true and it has text. Its
                // children are still picked up as ungrouped items through the third pass.
                isContainer = Boolean.TRUE.equals(isGroup) && PropertyValidator.isValid(text);
            } else if ("SHAPE".equals(category)) {
                // Shapes with text are treated as containers
                isContainer = PropertyValidator.isValid(text);
            }

            if (isContainer) {
                containerKeys.add(key);
                Map<String, Object> container = new HashMap<>();
                container.put("key", key);
                container.put("text", text);
                container.put("type", category);
                if ("SHAPE".equals(category)) {
                    container.put("shape", node.get("figure"));
                }
                containers.add(container);
            } else if (group != null && PropertyValidator.isValid(text)) {
                // This is a child (belongs to a group)
                Map<String, Object> child = new HashMap<>();
                child.put("key", key);
                child.put("text", text);
                child.put("category", category);
                if ("NOTE".equals(category)) {
                    child.put("color", node.get("fill"));
                } else if ("SHAPE".equals(category)) {
                    child.put("shape", node.get("figure"));
                }
                // Children are keyed by their raw group value, whether or not that group turns out
                // to be a container. Entries whose group is not a container are never read back.
                childrenByParent.computeIfAbsent(group, k -> new ArrayList<>()).add(child);
            }
        }

        // Second pass: add children to their containers
        Set<Object> processedKeys = new HashSet<>(containerKeys);
        for (Map<String, Object> container : containers) {
            Object cKey = container.get("key");
            List<Map<String, Object>> children = childrenByParent.getOrDefault(cKey, Collections.emptyList());
            // Containers without children get no "children" or "childCount" entry. The total at
            // line 432 treats a missing childCount as 0.
            if (!children.isEmpty()) {
                container.put("children", children);
                container.put("childCount", children.size());
                for (Map<String, Object> child : children) {
                    processedKeys.add(child.get("key"));
                }
            }
        }

        // Third pass: collect ungrouped items (no parent and not containers)
        List<Map<String, Object>> ungroupedNotes = new ArrayList<>();
        List<Map<String, Object>> ungroupedText = new ArrayList<>();
        List<Map<String, Object>> ungroupedShapes = new ArrayList<>();

        for (Map<String, Object> node : nodeDataArray) {
            Object key = node.get("key");
            String category = (String) node.get("category");
            String text = (String) node.get("text");

            // A node whose group is not a recognised container never reaches processedKeys, so it
            // is collected here as an ungrouped item. A node with no key is also never marked in
            // the first pass, so it lands here too if it has a category and text.
            if (category == null || processedKeys.contains(key) || !PropertyValidator.isValid(text) || "FRAME".equals(category)) {
                continue; // Already processed, without text, or a frame
            }

            Map<String, Object> item = new HashMap<>();
            item.put("key", key);
            item.put("text", text);

            // Categories other than NOTE, TEXT and SHAPE fall through the switch and are left out
            // of the extracted data and the total.
            switch (category) {
                case "NOTE":
                    item.put("color", node.get("fill"));
                    ungroupedNotes.add(item);
                    break;
                case "TEXT":
                    ungroupedText.add(item);
                    break;
                case "SHAPE":
                    item.put("shape", node.get("figure"));
                    ungroupedShapes.add(item);
                    break;
            }
        }

        // Extract relationships
        List<Map<String, Object>> relationships = new ArrayList<>();
        if (linkDataArray != null) {
            for (Map<String, Object> link : linkDataArray) {
                String linkText = (String) link.get("text");
                // Only labelled links are kept, so an unlabelled connection adds nothing to the
                // prompt and nothing to totalItems.
                if (PropertyValidator.isValid(linkText)) {
                    Map<String, Object> rel = new HashMap<>();
                    rel.put("from", link.get("from"));
                    rel.put("to", link.get("to"));
                    rel.put("label", linkText);
                    relationships.add(rel);
                }
            }
        }

        // Build structured data map
        Map<String, Object> extracted = new HashMap<>();
        extracted.put("boardTitle", board.getTitle());
        extracted.put("boardType", board.getType());
        extracted.put("boardDescription", board.getDescription());
        extracted.put("containers", containers);
        extracted.put("ungroupedNotes", ungroupedNotes);
        extracted.put("ungroupedText", ungroupedText);
        extracted.put("ungroupedShapes", ungroupedShapes);
        extracted.put("relationships", relationships);
        
        // Calculate total items
        int containedItems = containers.stream()
            .mapToInt(c -> c.containsKey("childCount") ? (Integer) c.get("childCount") : 0)
            .sum();
        // Containers, their attached children and ungrouped items are each counted once. For
        // example, 2 containers holding 3 and 1 children, plus 4 ungrouped notes and 1 text, gives
        // 2 + 4 + 4 + 1 = 11.
        int totalItems = containers.size() + containedItems + 
                         ungroupedNotes.size() + ungroupedText.size() + ungroupedShapes.size();
        extracted.put("totalItems", totalItems);
        
        LOGGER.info("[CollabBoardAI] Extracted hierarchical data - Containers: {}, Contained items: {}, Ungrouped (Notes: {}, Text: {}, Shapes: {})",
            containers.size(), containedItems, ungroupedNotes.size(), ungroupedText.size(), ungroupedShapes.size());

        return extracted;
    }

    /**
     * Build GoJS model JSON from nodes and links stored in Graph collection
     * This is used when CanvasNote doesn't have the model saved
     * 
     * @param boardId Board ID
     * @return GoJS model JSON string or null if building the model failed
     */
    private String buildGoJSModelFromNodesAndLinks(String boardId) {
        try {
            // Get all nodes and links for this board (no search term)
            List<Map> nodes = graphRepository.findNodesByBoradId(boardId, null);
            List<Map> links = graphRepository.findLinksByBoardId(boardId, null);
            
            LOGGER.debug("[CollabBoardAI] Found {} nodes and {} links for board {}", 
                nodes != null ? nodes.size() : 0, 
                links != null ? links.size() : 0, 
                boardId);
            
            // Build GoJS model structure
            Map<String, Object> gojsModel = new HashMap<>();
            // The map takes the GoJS GraphLinksModel shape. The extraction reads only
            // nodeDataArray and linkDataArray from it.
            gojsModel.put("class", "GraphLinksModel");
            gojsModel.put("nodeDataArray", nodes != null ? nodes : new ArrayList<>());
            gojsModel.put("linkDataArray", links != null ? links : new ArrayList<>());
            
            // Convert to JSON string
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(gojsModel);
            
        } catch (Exception e) {
            LOGGER.error("[CollabBoardAI] Error building GoJS model from nodes/links for board {}", boardId, e);
            return null;
        }
    }

    /**
     * Clean LLM response for collab board generation
     * Removes AI thinking tags, reasoning blocks, and JSON wrapper artifacts
     * 
     * @param text Raw LLM response
     * @return Cleaned response with only the summary content
     */
    private String cleanCollabBoardLLMResponse(String text) {
        if (text == null)
            return "";

        // Remove <thinking> tags and their content
        text = text.replaceAll("(?s)<thinking>.*?</thinking>", "");

        // Remove <reasoning> tags
        text = text.replaceAll("(?s)<reasoning>.*?</reasoning>", "");

        // Remove <analysis> tags
        text = text.replaceAll("(?s)<analysis>.*?</analysis>", "");

        // Remove <internal> tags
        text = text.replaceAll("(?s)<internal>.*?</internal>", "");

        // Remove <output> tags
        text = text.replaceAll("<output>", "");
        text = text.replaceAll("</output>", "");

        // Check if response is wrapped in JSON and extract it
        if (text.trim().startsWith("{") && text.trim().endsWith("}")) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                Map<String, Object> jsonMap = mapper.readValue(text, Map.class);

                // Try to extract summary from common JSON keys
                if (jsonMap.containsKey("summary")) {
                    text = (String) jsonMap.get("summary");
                } else if (jsonMap.containsKey("executive_summary")) {
                    text = (String) jsonMap.get("executive_summary");
                }
            } catch (Exception e) {
                // If JSON parsing fails, just continue with cleaned text
            }
        }

        // Trim whitespace
        text = text.trim();

        return text;
    }

    /**
     * Execute quick inline text edit for collab board nodes using AI
     * 
     * @param boardId Board ID
     * @param nodeId Node ID being edited
     * @param textContent Current text content
     * @param editType Type of edit
     * @param customPrompt Optional custom instruction
     * @param modelId Model ID for LLM service
     * @return Map containing the edited text and AI trace ID
     * @throws Exception if LLM invocation fails
     */
    @Override
    public Map<String, Object> executeQuickNodeEdit(String boardId, String nodeId, String textContent, 
                                                     String editType, String customPrompt, String modelId) throws Exception {
        LOGGER.info("[CharlieAI] Executing {} edit for node: {} in board: {}", editType, nodeId, boardId);
        
        // Get board from CanvasBoard collection
        CanvasBoard board = canvasBoardRepository.findOne(boardId);
        if (board == null) {
            throw new RuntimeException("Board not found: " + boardId);
        }
        
        // Initialize Langfuse trace
        String traceId = initializeCollabBoardTrace("Collab Board AI Quick Edit", boardId, board.getTitle(),
                                                     editType, customPrompt, null, modelId);
        
        // Build prompt using PromptTemplateService
        String prompt = promptTemplateService.getQuickEditPrompt(textContent, editType, customPrompt);
        LOGGER.debug("[CharlieAI] Prompt built for edit type: {}", editType);
        
        // Generate edited text using LLM
        String requestBody = llmRequestBodyBuilderUtils.buildTextRequestBody(prompt, modelId);
        
        long llmStartTime = System.currentTimeMillis();
        Map<String, Object> llmResult = bedrockLLMService.invokeModelWithTokens(modelId, requestBody);
        long llmEndTime = System.currentTimeMillis();
        
        // Check if invocation was successful
        if (Boolean.FALSE.equals(llmResult.get("success"))) {
            throw new RuntimeException(llmResult.get("response") != null ? llmResult.get("response").toString() : "LLM invocation failed");
        }
        
        String llmResponse = (String) llmResult.get("response");
        if (llmResponse == null) {
            llmResponse = "";
        }
        
        // Clean the LLM response - remove any tags or extra formatting
        String editedText = cleanQuickEditResponse(llmResponse);
        
        // Extract token information
        int tokensUsed = llmResult.get("tokens") != null ? ((Number) llmResult.get("tokens")).intValue() : 0;
        int inputTokens = llmResult.get("inputTokens") instanceof Number ? ((Number) llmResult.get("inputTokens")).intValue() : 0;
        int outputTokens = llmResult.get("outputTokens") instanceof Number ? ((Number) llmResult.get("outputTokens")).intValue() : 0;
        
        // Consume tokens
        AITokenConsumption.Module module = AITokenConsumption.Module.COLLAB_BOARD;
        aiTokensService.consumeTokens(module, tokensUsed);
        
        // Log to Langfuse
        logCollabBoardGeneration(traceId, "Collab Board Quick Edit Generation", modelId, prompt, editedText,
                                 inputTokens, outputTokens, llmStartTime, llmEndTime, editType, 0);
        
        LOGGER.info("[CharlieAI] Quick edit completed. Original length: {}, Edited length: {}", 
                   textContent.length(), editedText.length());
        
        // Build result map
        Map<String, Object> result = new HashMap<>();
        result.put("editedText", editedText);
        result.put("aiTraceId", traceId);
        
        return result;
    }
    
    /**
     * Clean quick edit response from LLM
     * Removes common AI artifacts like tags, quotes, and extra formatting
     * 
     * @param text Raw LLM response
     * @return Cleaned response with only the edited text
     */
    private String cleanQuickEditResponse(String text) {
        if (text == null) {
            return "";
        }
        
        // Trim whitespace
        text = text.trim();
        
        // First, try to parse as JSON response (OpenAI format)
        if (text.startsWith("{") && text.contains("\"choices\"")) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                @SuppressWarnings("unchecked")
                Map<String, Object> jsonResponse = mapper.readValue(text, Map.class);
                
                // Extract content from choices[0].message.content
                if (jsonResponse.containsKey("choices")) {
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> choices = (List<Map<String, Object>>) jsonResponse.get("choices");
                    if (choices != null && !choices.isEmpty()) {
                        Map<String, Object> firstChoice = choices.get(0);
                        if (firstChoice.containsKey("message")) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> message = (Map<String, Object>) firstChoice.get("message");
                            if (message.containsKey("content")) {
                                text = (String) message.get("content");
                                LOGGER.debug("[CharlieAI] Extracted content from OpenAI JSON format");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("[CharlieAI] Failed to parse JSON response, using as-is: {}", e.getMessage());
            }
        }
        
        // Remove <thinking> tags and their content
        text = text.replaceAll("(?s)<thinking>.*?</thinking>", "");
        
        // Remove <reasoning> tags
        text = text.replaceAll("(?s)<reasoning>.*?</reasoning>", "");
        
        // Remove <output> tags
        text = text.replaceAll("<output>", "");
        text = text.replaceAll("</output>", "");
        
        // Trim again
        text = text.trim();
        
        // Remove wrapping quotes if present
        if (text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
        }
        
        return text.trim();
    }
    
    /**
     * Generate collaboration board template using AI
     * 
     * Flow:
     * 1. Verify board exists
     * 2. Build template generation prompt with user request and style
     * 3. Invoke LLM to generate template JSON
     * 4. Extract and validate template structure
     * 5. Return template data (structure + explanation)
     * 
     * @param boardId Board ID
     * @param userPrompt User's template description
     * @param stylePreference Style preference
     * @param modelId LLM model ID
     * @return Map containing template (JSON structure) and explanation
     * @throws Exception if generation fails
     */
    @Override
    public Map<String, Object> generateBoardTemplate(String boardId, String userPrompt, 
        String stylePreference, String modelId) throws Exception {
        LOGGER.info("[TemplateBuilder] Generating template for board: {} with prompt: {}", boardId, userPrompt);
        
        // 1. Verify board exists
        CanvasBoard board = canvasBoardRepository.findOne(boardId);
        if (board == null) {
            LOGGER.error("[TemplateBuilder] Board not found: {}", boardId);
            throw new RuntimeException("Canvas board not found: " + boardId);
        }
        
        // 2. Initialize Langfuse trace
        String traceId = initializeCollabBoardTrace("Collab Board AI Template", boardId, 
            board.getTitle(), stylePreference, null, userPrompt, modelId);
        
        // 3. Build prompt using PromptTemplateService
        String prompt = promptTemplateService.getTemplateGenerationPrompt(userPrompt, stylePreference);
        LOGGER.debug("[TemplateBuilder] Generated prompt (length: {})", prompt.length());
        
        // 4. Generate template using LLM
        String requestBody = llmRequestBodyBuilderUtils.buildRequestBody(prompt, modelId);
        
        long llmStartTime = System.currentTimeMillis();
        Map<String, Object> llmResult = bedrockLLMService.invokeModelWithTokens(modelId, requestBody);
        long llmEndTime = System.currentTimeMillis();
        
        // 5. Check if invocation was successful
        if (Boolean.FALSE.equals(llmResult.get("success"))) {
            throw new RuntimeException(llmResult.get("response") != null ? llmResult.get("response").toString() : "LLM invocation failed");
        }
        
        String llmResponse = (String) llmResult.get("response");
        if (!PropertyValidator.isValid(llmResponse)) {
            throw new RuntimeException("LLM returned empty response");
        }
        
        LOGGER.debug("[TemplateBuilder] LLM response length: {}", llmResponse.length());
        
        // 6. Extract token information
        int tokensUsed = llmResult.get("tokens") != null ? ((Number) llmResult.get("tokens")).intValue() : 0;
        int inputTokens = llmResult.get("inputTokens") instanceof Number ? ((Number) llmResult.get("inputTokens")).intValue() : 0;
        int outputTokens = llmResult.get("outputTokens") instanceof Number ? ((Number) llmResult.get("outputTokens")).intValue() : 0;
        
        // 7. Consume tokens
        AITokenConsumption.Module module = AITokenConsumption.Module.COLLAB_BOARD;
        // Tokens are consumed before the template is parsed, so a response that later fails to
        // parse still counts against the token balance.
        aiTokensService.consumeTokens(module, tokensUsed);
        
        // 8. Extract template JSON from LLM response
        Map<String, Object> templateData = extractTemplateFromLLMResponse(llmResponse);
        
        // 9. Log to Langfuse
        int nodeCount = 0;
        Object tpl = templateData.get("template");
        if (tpl instanceof Map) {
            Object nodes = ((Map<?, ?>) tpl).get("nodes");
            if (nodes instanceof List) {
                nodeCount = ((List<?>) nodes).size();
            }
        }
        // The raw LLM response is logged, not the extracted template.
        logCollabBoardGeneration(traceId, "Collab Board Template Generation", modelId, prompt, llmResponse,
            inputTokens, outputTokens, llmStartTime, llmEndTime, stylePreference, nodeCount);
        
        // 10. Build result (template structure + explanation for frontend)
        Map<String, Object> result = new HashMap<>();
        result.put("template", templateData.get("template"));
        result.put("explanation", templateData.get("explanation"));
        result.put("aiTraceId", traceId);
        
        LOGGER.info("[TemplateBuilder] Template generated successfully for board: {}", boardId);
        
        return result;
    }
    
    /**
     * Extract template JSON from LLM response
     * Handles various response formats (OpenAI JSON, plain JSON, markdown code blocks)
     * 
     * @param llmResponse Raw LLM response
     * @return Map containing template JSON and explanation
     */
    private Map<String, Object> extractTemplateFromLLMResponse(String llmResponse) throws Exception {
        // Null or blank input stops here, before any parsing is tried.
        if (llmResponse == null || llmResponse.trim().isEmpty()) {
            LOGGER.error("[TemplateBuilder] LLM response is null or empty");
            throw new RuntimeException("LLM response is empty");
        }
        
        String responseText = llmResponse.trim();
        // Only the first 200 characters are logged, to keep large responses out of the debug log.
        LOGGER.debug("[TemplateBuilder] Raw response (first 200 chars): {}", 
            responseText.length() > 200 ? responseText.substring(0, 200) : responseText);
        
        // Try to parse as OpenAI JSON response
        if (responseText.startsWith("{") && responseText.contains("\"choices\"")) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                @SuppressWarnings("unchecked")
                Map<String, Object> jsonResponse = mapper.readValue(responseText, Map.class);
                
                // Extract content from choices[0].message.content
                if (jsonResponse.containsKey("choices")) {
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> choices = (List<Map<String, Object>>) jsonResponse.get("choices");
                    if (choices != null && !choices.isEmpty()) {
                        Map<String, Object> firstChoice = choices.get(0);
                        if (firstChoice.containsKey("message")) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> message = (Map<String, Object>) firstChoice.get("message");
                            if (message.containsKey("content")) {
                                responseText = (String) message.get("content");
                                LOGGER.info("[TemplateBuilder] Extracted content from OpenAI format");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("[TemplateBuilder] Not OpenAI format, trying direct parsing: {}", e.getMessage());
            }
        }
        
        // Remove AI thinking tags and artifacts
        responseText = responseText.replaceAll("(?s)<thinking>.*?</thinking>", "");
        responseText = responseText.replaceAll("(?s)<reasoning>.*?</reasoning>", "");
        responseText = responseText.replaceAll("<output>", "");
        responseText = responseText.replaceAll("</output>", "");
        responseText = responseText.trim();
        
        // Extract JSON from markdown code blocks if present
        if (responseText.contains("```json")) {
            // The offset of 7 skips the "```json" marker itself. For example, "x```json{...}```"
            // yields "{...}". Without a closing fence the text is left unchanged.
            int startIdx = responseText.indexOf("```json") + 7;
            int endIdx = responseText.indexOf("```", startIdx);
            if (endIdx > startIdx) {
                responseText = responseText.substring(startIdx, endIdx).trim();
            }
        } else if (responseText.contains("```")) {
            // Only the three backticks are skipped, so a language tag other than json stays at the
            // start of the extracted text.
            int startIdx = responseText.indexOf("```") + 3;
            int endIdx = responseText.indexOf("```", startIdx);
            if (endIdx > startIdx) {
                responseText = responseText.substring(startIdx, endIdx).trim();
            }
        }
        
        // Parse the cleaned JSON
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> templateJson;
        
        try {
            templateJson = mapper.readValue(responseText, Map.class);
            LOGGER.info("[TemplateBuilder] Successfully parsed JSON template");
        } catch (Exception e) {
            LOGGER.error("[TemplateBuilder] Failed to parse template JSON: {}", e.getMessage());
            LOGGER.error("[TemplateBuilder] Cleaned response text: {}", responseText);
            throw new RuntimeException("Failed to parse template JSON from LLM. The AI response was not valid JSON. Please try again with a simpler prompt.");
        }
        
        // Validate JSON structure
        if (!templateJson.containsKey("frames") && !templateJson.containsKey("template")) {
            LOGGER.error("[TemplateBuilder] JSON missing 'frames' or 'template' field: {}", templateJson.keySet());
            throw new RuntimeException("Generated template is missing required 'frames' field. Please try again.");
        }
        
        // Build result map
        Map<String, Object> result = new HashMap<>();
        
        // Use the nested template if present
        Object templateObj = templateJson.get("template");
        // A nested "template" object is returned on its own. Otherwise the whole parsed object is
        // the template, including any description or explanation keys.
        if (templateObj == null) {
            // JSON is the template itself
            templateObj = templateJson;
        }
        result.put("template", templateObj);
        
        // Extract or build explanation
        result.put("explanation", templateJson.getOrDefault("description", 
            templateJson.getOrDefault("explanation", "Template generated successfully.")));
        
        LOGGER.info("[TemplateBuilder] Template extraction completed successfully");
        
        return result;
    }
}
