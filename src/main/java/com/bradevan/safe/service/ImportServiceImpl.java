/*
 * Imports CSV files into a board or into the current company. mapCsvHeadersToFields pairs header
 * names with target fields. executeImport opens the file, resolves each mapped field to a column
 * index and dispatches on whether a board is given and on importType: items, objectives or users.
 * Item import builds parent and child items per row, merges them with stored items by key,
 * reconciles team containers and saves in batches. Objective import groups rows into objectives
 * stored on the board, and user import filters, deduplicates and checks the company's user limit.
 * Progress goes out as PushResponse records, the last one flagged true, and each import method
 * closes the shared CsvListReader.
 */
package com.bradevan.safe.service;

import com.google.gson.Gson;
import com.bradevan.safe.persistence.entity.BlackListUserDomain;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Item.Type;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Objective;
import com.bradevan.safe.persistence.entity.ObjectiveValue;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.repository.BlackListUserDomainRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.InvitationRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.Constants;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.MappedFieldVO;

import static com.bradevan.safe.utils.PropertyValidator.isValid;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.cellprocessor.ift.DoubleCellProcessor;
import org.supercsv.cellprocessor.ift.LongCellProcessor;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.CsvMapReader;
import org.supercsv.prefs.CsvPreference;
import org.supercsv.util.CsvContext;

/**
 * Spring component registered under the name ImportService; the class-level transaction covers
 * each public call, so the private import steps run inside the transaction of the executeImport
 * call that reaches them.
 */
@Component("ImportService")
@Transactional
public class ImportServiceImpl implements ImportService {

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private TeamContainerRepository teamContainerRepository;

    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private BlackListUserDomainRepository blackListUserDomainRepository;

    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    private InvitationRepository invitationRepository;

    @Autowired
    private CompanyRepository companyRepository;

    @Autowired
    private PushResponseRepository pushResponseRepository;

    @Autowired
    private ItemLinkRepository itemLinkRepository;

    @Autowired
    private LocalMailSender mailSender;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    /**
     * Holds the users saved by the latest user import so the mail thread started in
     * sendEmailAfterImprtUsers can read them; that thread sets it back to null when it finishes,
     * and as a field of a singleton bean it is shared by all calls.
     */
    private List<User> importedUsers = null;

    /**
     * Canonical target names used by mapCsvHeadersToFields; a header equal to one of them ignoring
     * case is mapped to the spelling stored here, for example header "due date" maps to "Due
     * Date".
     */
    public static final String[] allFields = new String[]{"Summary", "Status", "Due Date", "Key"};

    /**
     * Pattern read by ParseDueDate at parse time; a matching cell looks like "05/Mar/21 02:30 PM".
     */
    protected String dateFormat = "dd/MMM/yy hh:mm aa";

    private static final Logger LOGGER = LoggerFactory.getLogger(ImportServiceImpl.class);

    /**
     * Reads only the header row and returns one MappedFieldVO per header, in file order: mapped to
     * the matching allFields entry, or with an empty mapped field and false flag. For headers
     * ["Summary", "Owner"] the result is Summary→Summary and Owner unmapped. On any exception,
     * such as a missing file, the trace is logged and the entries collected so far are returned,
     * possibly none.
     */
    @Override
    public ArrayList<MappedFieldVO> mapCsvHeadersToFields(String filePath) {

        ArrayList<MappedFieldVO> inputFields = new ArrayList<MappedFieldVO>();

        try {

            FileInputStream fis = new FileInputStream(new File(filePath));

            CsvMapReader inFile = new CsvMapReader(new InputStreamReader(fis, "UTF-8"), CsvPreference.EXCEL_PREFERENCE);
            // Consumes the first line as the header; rows are not read here, so this method never
            // touches the data.
            String[] header = inFile.getHeader(true);

            for (String field : header) {
                Boolean mapped = false;
                for (String mf : allFields) {
                    // The match ignores case, so "KEY" and "key" both map to "Key"; the break
                    // keeps only the first match per header.
                    if (field.toLowerCase().equalsIgnoreCase(mf.toLowerCase())) {
                        inputFields.add(new MappedFieldVO(field, mf));
                        mapped = true;
                        break;
                    }
                }
                if (!mapped) {
                    inputFields.add(new MappedFieldVO(field, "", false));
                }
            }
            inFile.close();
            return inputFields;
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }

        return inputFields;
    }

    /**
     * Runs one import for the file named in param and returns the response map. That map also
     * drives progress reporting: it is serialized into PushResponse records at each stage, and the
     * final record is saved in the finally block whether the import succeeds or fails. inputFields
     * is the caller's column mapping and is extended in place with headers it did not cover.
     */
    @Override
    public Object executeImport(Map<String, Object> param, SessionBoard board, ArrayList<MappedFieldVO> inputFields, CsvPreference csvPrefrences) {

        Gson gson = new Gson();

        List<String> allFields_local = new ArrayList<>();

        HashMap<String, Object> response = new HashMap<String, Object>();
        Map<String, Integer> fieldLocation = new HashMap<String, Integer>();

        // Push responses saved directly by this method are keyed by syncId, while those saved by
        // importItems and savePaginatedList use the requestId copied into the response below.
        String requestId = (String) param.get("syncId");
        String filePath = (String) param.get("filePath");
        // Callers may name the file under either "filePath" or "path"; "path" is only consulted
        // when "filePath" fails isValid.
        if (!isValid(filePath)) {
            filePath = (String) param.get("path");
        }

        // Every pushed snapshot is a serialization of this same map, so these echoed request
        // values travel with each progress and final record.
        response.put("requestURL", "/import");
        response.put("importType", param.get("importType"));
        response.put("metaMap", param.get("metaMap"));
        response.put("requestId", param.get("requestId"));
        response.put("isReadOnly", param.get("isReadOnly"));
        if (isValid(param.get("syncId"))) {
            response.put("syncId", param.get("syncId"));
        } else if (isValid(param.get("metaMap"))) {
            HashMap<String, Object> metaMap = (HashMap<String, Object>) param.get("metaMap");
            String syncId = (String) metaMap.get("syncId");
            response.put("syncId", syncId);
        }
        // Only consulted when a board is given, and then it must be non-null because equals is
        // called on it.
        String importType = (String) param.get("importType");

        // Each mapped target field gets SuperCSV's Optional processor, which turns an empty cell
        // into null and passes other values through unchanged; two input columns mapped to the
        // same target share one entry, keyed by the target name.
        Map<String, CellProcessor> internalCellProcessors = new HashMap<String, CellProcessor>();

        for (MappedFieldVO mappedFieldVO : inputFields) {
            internalCellProcessors.put(mappedFieldVO.getMappedField(), new Optional());
            // allFields_local is the vocabulary for matching headers by name below; it holds the
            // caller's mapped names, including the empty name of unmapped entries.
            allFields_local.add(mappedFieldVO.getMappedField());
        }

        CsvListReader inFileList = null;
        try {

            FileInputStream fis = new FileInputStream(new File(filePath));

            inFileList = new CsvListReader(new InputStreamReader(fis, "UTF-8"), csvPrefrences);
            String[] header = inFileList.getHeader(true);

            // Blank header cells arrive as null and are dropped so the name comparisons below only
            // see strings.
            String[] cleanedHeader = Arrays.stream(header).filter(Objects::nonNull).toArray(String[]::new);
            header = cleanedHeader;

            // Branch taken when isValid rejects the mapping: every header is appended to
            // inputFields, mapped when it equals an entry of allFields_local ignoring case, and
            // fieldLocation records its column position i.
            if (!isValid(inputFields)) {
                int i = 0;
                for (String field : header) {
                    Boolean mapped = false;
                    for (String mf : allFields_local) {
                        if (field.toLowerCase().equalsIgnoreCase(mf.toLowerCase())) {
                            inputFields.add(new MappedFieldVO(field, mf));
                            mapped = true;
                            fieldLocation.put(mf, i);
                            break;
                        }
                    }
                    if (!mapped) {
                        inputFields.add(new MappedFieldVO(field, "", false));
                    }
                    i++;
                }
            } else {

                // Explicit mapping first: for each entry with a non-empty target, the position of
                // the header equal to its input field (case-sensitive) is stored. For mapping
                // ("Ticket"→"Key") and header ["Summary", "Ticket"], fieldLocation becomes {Key:
                // 1}. When several headers match, the last position wins.
                for (MappedFieldVO mapVo : inputFields) {
                    int j = 0;
                    for (String field : header) {
                        if (isValid(field) && field.equals(mapVo.getInputField()) && !"".equals(mapVo.getMappedField())) {
                            fieldLocation.put(mapVo.getMappedField(), j);
                        }
                        j++;
                    }
                }

                // Second pass: a header whose name equals a target field ignoring case is also
                // tied to that target. Its position is stored only when the explicit pass left the
                // target unset, so an explicit choice always wins. With "State"→"Status" at column
                // 3 and a header "Status" at column 0, Status stays at 3. Whether contains finds
                // an existing entry depends on MappedFieldVO.equals.
                int i = 0;
                for (String field : header) {
                    Boolean mapped = false;
                    for (String mf : allFields_local) {
                        if (isValid(field) && field.toLowerCase().equalsIgnoreCase(mf.toLowerCase())) {
                            MappedFieldVO mfVo = new MappedFieldVO(field, mf, true);
                            if (!inputFields.contains(mfVo)) {
                                inputFields.add(mfVo);
                                mapped = true;
                                if (fieldLocation.get(mf) == null) {
                                    fieldLocation.put(mf, i);
                                }
                            } else {
                                if (fieldLocation.get(mf) == null) {
                                    fieldLocation.put(mf, i);
                                }
                                mapped = true;
                            }
                            break;
                        }
                    }
                    // Headers matching no target are appended as unmapped entries unless an equal
                    // entry is already present, so the returned mapping lists every column.
                    if (!mapped) {
                        MappedFieldVO mfVo = new MappedFieldVO(field, "", false);
                        if (!inputFields.contains(mfVo)) {
                            inputFields.add(mfVo);
                        }
                    }
                    i++;
                }
            }

            CellProcessor[] csvCellProcessors = new CellProcessor[header.length];
            for (int i = 0; i < header.length; i++) {
                for (MappedFieldVO field : inputFields) {
                    if (header[i].equals(field.getInputField())) {
                        csvCellProcessors[i] = internalCellProcessors.get(field.getMappedField());
                    }
                }
            }

            // With a board, importType "objectives" selects objective import and anything else
            // item import; without a board users are imported into the current company and
            // returned under "data". Each branch reads the remaining rows from inFileList and
            // closes it.
            if (isValid(board)) {
                if (importType.equals("objectives")) {
                    importObjectives(board, inFileList, inputFields, internalCellProcessors, fieldLocation, response); // import objectives
                } else {
                    importItems(board, inFileList, inputFields, internalCellProcessors, fieldLocation, response); // import items
                }
            } else {
                response.put("data", importUsers(inFileList, inputFields, internalCellProcessors, fieldLocation)); // import users
            }

        } catch (Exception e) {
            // On failure the trace goes out once as a not-done PushResponse with error keys, and
            // those keys are then removed. Because finally still runs after this return, the
            // returned map also receives done=true, and a second, final PushResponse is saved
            // without the error keys.
            String err = StringUtils.getTraceString(e);
            LOGGER.error(err);
            response.remove("data");
            response.put("kendisError", err);
            response.put("error", true);
            pushResponseRepository.save(new PushResponse(requestId, gson.toJson(response), false));
            response.remove("error");
            response.remove("kendisError");
            return response;
        } finally {
            // Runs on success and failure alike. In read-only mode the full request parameters are
            // echoed under the key "requesParam", spelled as in the code. The final record is the
            // only one saved with the flag set to true.
            response.put("done", true);
            if (Boolean.TRUE.equals(param.get("isReadOnly"))) {
                response.put("requesParam", param);
            }
            pushResponseRepository.save(new PushResponse(requestId, gson.toJson(response), true));
        }

        return response;
    }

    /**
     * Item import in three phases. First, lookup maps are built from the board: statuses of the
     * parent and child workflows, teams, and sprints. Second, rows are read and turned into parent
     * (Feature) and child (UserStory) items keyed by import key, where the first row for a key
     * wins and later rows only add team containers. Third, the items are merged with stored items
     * and children are linked to parents. In read-only mode only counts and errors are pushed;
     * otherwise team containers and items are saved and a board push is sent.
     */
    private void importItems(SessionBoard board, CsvListReader inFileList, ArrayList<MappedFieldVO> inputFields, Map<String, CellProcessor> internalCellProcessors, Map<String, Integer> fieldLocation, Map<String, Object> response) throws Exception {
        List<String> childrenKeys = new ArrayList<String>(); // Keys of all child items
        List<SessionBoard> boards = new ArrayList<SessionBoard>(); //sessionboards from import
        Map<String, Team> teamMap = new HashMap<String, Team>();
        Map<String, Item> itemsMap = new HashMap<String, Item>();
        Map<String, Boolean> tcUsed = new HashMap<String, Boolean>();
        Map<String, Status> parentStatuses = new HashMap<String, Status>();
        Map<String, Status> childStatuses = new HashMap<String, Status>();
        Map<String, TeamContainer> tcs = new HashMap<String, TeamContainer>();
        Map<String, Container> sprintMap = new HashMap<String, Container>();
        Status defaultParentStatus = null;
        Status defaultChildStatus = null;

        List csvRow = null;
        List<Team> teams = board.getTeams();
        List<Container> sprints = board.getContainers();

        // An empty status list on the workflow falls back to a repository lookup by workflow.
        List<Status> boardStatuses = board.getSession().getItemWorkFlow().getStatuses(); // Default/Parent workflow statuses
        if (!isValid(boardStatuses)) {
            boardStatuses = statusRepository.findByWorkFlow(board.getSession().getItemWorkFlow());
        }
        boardStatuses = KendisUtils.sortStatuses(boardStatuses, board.getSession().getItemWorkFlow().getStatusSequence());
        for (Status status : boardStatuses) {
            parentStatuses.put(status.getTitle().toLowerCase(), status);
            if (defaultParentStatus == null && "ToDo".equals(status.getCategory())) {
                defaultParentStatus = status;
            }
        }

        boardStatuses = board.getSession().getSubItemWorkFlow().getStatuses(); // Default/Sub workflow statuses
        if (!isValid(boardStatuses)) {
            boardStatuses = statusRepository.findByWorkFlow(board.getSession().getSubItemWorkFlow());
        }
        boardStatuses = KendisUtils.sortStatuses(boardStatuses, board.getSession().getSubItemWorkFlow().getStatusSequence());
        for (Status status : boardStatuses) {
            childStatuses.put(status.getTitle().toLowerCase(), status);
            if (defaultChildStatus == null && "ToDo".equals(status.getCategory())) {
                defaultChildStatus = status;
            }
        }

        // A team is reachable by lowercase title and by lowercase label; when a label equals
        // another team's title, whichever is put later wins. Sprints are indexed the same way
        // below.
        for (Team team : teams) {
            teamMap.put(team.getTitle().toLowerCase(), team);
            if (team.getLabel() != null) {
                teamMap.put(team.getLabel().toLowerCase(), team);
            }
        }

        for (Container sprint : sprints) {
            sprintMap.put(sprint.getTitle().toLowerCase(), sprint);
            if (sprint.getLabel() != null) {
                sprintMap.put(sprint.getLabel().toLowerCase(), sprint);
            }
        }
        boardStatuses.clear();
        // One list instance holding this board is shared by every imported item as its session
        // boards.
        boards.add(board);

        // Read-only mode is a dry run: rows are parsed and validated and errors collected, but no
        // team container or item is saved.
        boolean readOnly = Boolean.TRUE.equals(response.get("isReadOnly"));
        HashMap<String, String> counts = new HashMap<String, String>();
        List<Map<String, Object>> errors = new ArrayList<Map<String, Object>>();

        int i = 0;
        boolean heavy = false;
        while ((csvRow = inFileList.read()) != null) { // Each row can hold both parent and child item data
            HashMap<String, Item> itemByType = new HashMap<String, Item>();
            // Returns the row's errors keyed by input column name; itemByType receives at most one
            // item per type.
            Map<String, Object> rowErrors = (Map) setItemProperties(itemByType, teamMap, sprintMap, tcs, csvRow, inputFields, internalCellProcessors, fieldLocation);

            // Rows whose columns carry no type prefix place their item under Feature. If a parent
            // key turned that item into a UserStory, it is moved to the UserStory slot. For
            // example, a row with Key "A-2" and Parent Key "A-1" yields {UserStory: A-2} and is
            // handled as a child below.
            Item item = itemByType.get(Type.Feature.name());
            if (item != null && Type.UserStory.name().equals(item.getType())) { // item with a parent key is a child item
                itemByType.put(item.getType(), item);
                itemByType.remove(Type.Feature.name());
            }

            if (itemByType.containsKey(Type.Feature.name())) {
                item = itemByType.get(Type.Feature.name());
                String key = item.importKey(); // Returns Kendis Key - Jira Key
                if (isValid(key)) {
                    TeamContainer tc = null;
                    String tid_sid = null;
                    // Only the row's first team container is used; tid_sid joins team id and
                    // container id, e.g. "t1_s1".
                    if (isValid(item.getTeamContainers())) {
                        tc = item.getTeamContainers().get(0);
                        tid_sid = tc.getTeam().getId() + "_" + tc.getContainer().getId();
                    }
                    // The first row seen for a key creates the entry. The raw status text is
                    // resolved against the parent workflow ignoring case; an unknown status adds
                    // an error ["status text", "not matched"] under the status column and falls
                    // back to defaultParentStatus. The 1-based row number is kept for error
                    // reporting in updateExistingItems.
                    if (!itemsMap.containsKey(key)) {
                        item.setType(Type.Feature.name());
                        if (item.getTitle() == null) {
                            item.setTitle("No Title Provided");
                        }
                        String status = (String) item.getLastUpdatedValue("status");
                        if (status != null) {
                            item.setStatus(parentStatuses.get(String.valueOf(status).toLowerCase()));
                            if (item.getStatus() == null) {
                                String col = (String) item.getLastUpdatedValue("status_column");
                                List<String> error = new ArrayList<String>();
                                error.add(status);
                                error.add("not matched");
                                rowErrors.put(col, error);
                            }
                        }
                        if (item.getStatus() == null || item.getStatus().getTitle() == null) {
                            item.setStatus(defaultParentStatus);
                        }
                        if (isValid(tc)) {
                            tcUsed.put(key + "_" + tid_sid, true);
                        }
                        item.setSessionBoards(boards);
                        item.putLastUpdatedValue("row", (i + 1));
                        itemsMap.put(key, item);
                        KendisUtils.addChanges(readOnly, true, item, null);
                    }

                    // Every row for a parent key, the first included, contributes its
                    // team/container pair once, tracked in tcUsed as key_team_container. Rows
                    // "A-1, Team X, Sprint 1" and "A-1, Team X, Sprint 2" therefore leave A-1 with
                    // two team containers.
                    if (isValid(tc)) {
                        if (itemsMap.get(key).getTeamContainers() == null) {
                            itemsMap.get(key).setTeamContainers(new ArrayList<TeamContainer>());
                        }
                        if (!tcUsed.containsKey(key + "_" + tid_sid)) {
                            itemsMap.get(key).getTeamContainers().add(tc);
                            tcUsed.put(key + "_" + tid_sid, true);
                        }
                    }
                }
            }

            if (itemByType.containsKey(Type.UserStory.name())) {
                item = itemByType.get(Type.UserStory.name());
                String key = item.importKey();
                if (isValid(key)) {
                    // A child without its own parent key is tied to the parent item from the same
                    // row, provided that parent has an import key.
                    if (!isValid(item.getParentKey())) {
                        Item parent = itemByType.get(Type.Feature.name());
                        if (parent != null && parent.importKey() != null) {
                            item.setParentKey(parent.importKey());
                            item.setParent(parent);
                        }
                    }
                    // Children are created only on first occurrence; unlike parents, later rows
                    // with the same child key add nothing. The key goes into childrenKeys for
                    // updateParentItemTCs.
                    if (!itemsMap.containsKey(key)) {
                        item.setType(Type.UserStory.name());
                        if (item.getTitle() == null) {
                            item.setTitle("No Title Provided");
                        }
                        String status = (String) item.getLastUpdatedValue("status");
                        if (status != null) {
                            item.setStatus(childStatuses.get(String.valueOf(status).toLowerCase()));
                            if (item.getStatus() == null) {
                                String col = (String) item.getLastUpdatedValue("status_column");
                                List<String> error = new ArrayList<String>();
                                error.add(status);
                                error.add("not matched");
                                rowErrors.put(col, error);
                            }
                        }
                        if (item.getStatus() == null || item.getStatus().getTitle() == null) {
                            item.setStatus(defaultChildStatus);
                        }
                        item.setSessionBoards(boards);
                        item.putLastUpdatedValue("row", (i + 1));
                        itemsMap.put(key, item);
                        childrenKeys.add(key);
                        KendisUtils.addChanges(readOnly, true, item, null);
                    }
                }
            }

            // Errors are reported only in read-only mode, each row's map tagged with its 1-based
            // row number.
            if (readOnly && !rowErrors.isEmpty()) {
                rowErrors.put("row", String.valueOf(i + 1));
                if (!rowErrors.isEmpty()) {
                    errors.add(rowErrors);
                }
            }

            // The check uses i before incrementing, so the loop breaks after the row where i was
            // 2001. At most 2002 rows are processed, the rest are never read, and the response is
            // marked heavy.
            if (i++ > 2000) {
                heavy = true;
                break;
            }
        }
        Gson gson = new Gson();
        // Until updateParentItemTCs runs, itemsMap holds parents and children together under their
        // import keys.
        if (!itemsMap.isEmpty()) {
            Map<String, Boolean> tcLinked = new HashMap<String, Boolean>();
            // Runs first so itemsMap holds the stored instances when children are linked. Keys
            // clashing with a stored item of the other type are removed from itemsMap and reported
            // in errors.
            Map<String, List<TeamContainer>> oldTCs = updateExistingItems(board, itemsMap, tcLinked, errors); // merges imported data into existing items, returns their previous team containers by key
            List<Item> children = updateParentItemTCs(itemsMap, childrenKeys, tcs, tcUsed); // links children to their parents and returns the child items

            if (readOnly) {
                // updateParentItemTCs has removed the children from itemsMap by now, so the
                // Feature count covers parents only.
                counts.put(Type.Feature.name(), String.valueOf(itemsMap.values().size()));
                counts.put(Type.UserStory.name(), String.valueOf(children.size()));
            } else {
                List<TeamContainer> boardTeamContainers = null;

                // Team containers of the board's sprints that appear in any item link, as source
                // or target, are marked in tcLinked so savePaginatedList preserves their ids.
                if (isValid(sprints)) {
                    boardTeamContainers = teamContainerRepository.findByContainerIn(sprints);
                    List<String> tcids = new ArrayList<String>();
                    for (TeamContainer teamContainer : boardTeamContainers) {
                        tcids.add(teamContainer.getId());
                    }

                    List<ItemLink> itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(tcids, tcids);
                    if (isValid(itemLinks)) {
                        for (ItemLink itemLink : itemLinks) {
                            tcLinked.put(itemLink.getSourceTeamContainerId(), true);
                            tcLinked.put(itemLink.getTargetTeamContainerId(), true);
                        }
                    }
                }

                // New team containers collected from the rows are saved before the items that
                // reference them.
                if (!tcs.isEmpty()) {
                    teamContainerRepository.save(tcs.values());
                }

                // Parents are saved with tcUsed and children with null. The null switches
                // savePaginatedList to child handling, which reuses parent container ids the
                // parent pass placed in tcs, so the order matters. listType tells each progress
                // push which list is being saved.
                List<Item> parents = new LinkedList<Item>(itemsMap.values());
                response.put("listType", Type.Feature.name());
                savePaginatedList(parents, tcLinked, tcs, oldTCs, tcUsed, response, gson);

                response.put("listType", Type.UserStory.name());
                savePaginatedList(children, tcLinked, tcs, oldTCs, null, response, gson);

                // Sends one board-level push carrying the request's metaMap; a JSON failure is
                // only logged and does not fail the import.
                JSONObject pushJson = new JSONObject();
                try {
                    pushJson.put("type", "Board");
                    pushJson.put("metaMap", response.get("metaMap"));
                    PushSender.sendMsg(pushJson.toString());
                } catch (JSONException e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                }

                customRepositoryImpl.bulkLogs(board.getId(), parents, children, null, board.getTenant());
            }
        }

        // The dry-run results go out as an intermediate push and are removed again, so the final
        // record saved by executeImport carries neither counts nor errors.
        if (readOnly) {
            response.put("counts", counts);
            response.put("errors", errors);
            if (heavy) {
                response.put("heavy", 2000);
            }
            pushResponseRepository.save(new PushResponse((String) response.get("requestId"), gson.toJson(response), false));
            response.remove("errors");
            response.remove("counts");
            response.remove("heavy");
        }

        // Closed here because executeImport does not close the reader on success.
        inFileList.close();
    }

    /**
     * Objective import. Every row becomes one Objective with one ObjectiveValue, and rows are
     * grouped by objective title, or by team id when no title exists. Each group becomes a new
     * objective, unless the board already holds a saved objective for that team id, in which case
     * the group's values are appended to it. The board is then saved and only the touched
     * objectives are pushed.
     */
    private void importObjectives(SessionBoard board, CsvListReader inFileList, ArrayList<MappedFieldVO> inputFields, Map<String, CellProcessor> internalCellProcessors, Map<String, Integer> fieldLocation, Map<String, Object> response) throws Exception {
        List<SessionBoard> boards = new ArrayList<SessionBoard>();

        List csvRow = null;
        boards.add(board);

        List<Objective> objectivesList = new ArrayList<Objective>();
        HashMap<String, Object> objectiveMapForPush = new HashMap<String, Object>();

        boolean heavy = false;
        int totalObjectives = 0;

        // Read Imported file
        while ((csvRow = inFileList.read()) != null) {

            // Pre-increment means the 1000th row is read but dropped before processing, so at most
            // 999 rows are imported and "heavy" reports 999.
            if (++totalObjectives > 999) {
                heavy = true;
                break;
            }

            Objective objective = new Objective();
            objective = setObjectivesProperties(objective, csvRow, inputFields, internalCellProcessors, fieldLocation, board);
            objectivesList.add(objective);
        }

        if (heavy) {
            response.put("heavy", 999);
        }

        // Group objectives with the same title or team Id
        Map<String, List<Objective>> objectivesMap = new HashMap<String, List<Objective>>();

        // Existing ids are kept and the new ids appended later; a list failing isValid starts
        // empty.
        List<String> savedObjectiveIds = board.getObjectiveIds();
        if (!isValid(savedObjectiveIds)) {
            savedObjectiveIds = new ArrayList<String>();
        }

        //start pre-import objectives saved logic
        HashMap<String, Objective> savedObjectivesMap = board.getObjectivesMap();
        HashMap<String, Objective> savedObjectiveTeamMap = new HashMap<String, Objective>(); // keeps already saved objectives with team

        // Saved objectives are indexed by team id so imported groups for the same team merge into
        // them; team id "0" is excluded and so never merges. When two saved objectives share a
        // team, the later one in map order wins.
        if (!isValid(savedObjectivesMap)) {
            savedObjectivesMap = new HashMap<String, Objective>();
        } else {
            for (Map.Entry<String, Objective> objectiveEntry : savedObjectivesMap.entrySet()) { // separate objectives with team
                String objectiveTeamId = objectiveEntry.getValue().getTeamId();
                if (isValid(objectiveTeamId) && !objectiveTeamId.equals("0")) {
                    savedObjectiveTeamMap.put(objectiveTeamId, objectiveEntry.getValue());
                }
            }
        }

        // Title takes priority over team id. A row whose group name matched a team has an empty
        // title and groups under the team id; an unmatched name groups under that text, so two
        // rows titled "Quality" share one objective.
        for (Objective objective : objectivesList) {

            List<Objective> objectiveMapList = new ArrayList<Objective>();

            if (isValid(objective.getTitle())) {
                objectiveMapList = objectivesMap.get(objective.getTitle());
            } else if (isValid(objective.getTeamId())) {
                objectiveMapList = objectivesMap.get(objective.getTeamId());
            }

            if (!isValid(objectiveMapList)) {
                objectiveMapList = new ArrayList<Objective>();
            }
            objectiveMapList.add(objective);

            // A row with neither title nor team id gets a list that is never stored, so its value
            // is dropped from the import.
            if (isValid(objective.getTitle())) {
                objectivesMap.put(objective.getTitle(), objectiveMapList);
            } else if (isValid(objective.getTeamId())) {
                objectivesMap.put(objective.getTeamId(), objectiveMapList);
            }
        }

        // create the final objectives, or append values to an already saved objective of the same team
        List<String> objectiveIds = new ArrayList<String>();
        HashMap<String, Objective> finalObjectiveMap = new HashMap<String, Objective>(); // newly created objectives

        for (Map.Entry<String, List<Objective>> objectiveEntry : objectivesMap.entrySet()) {

            // The group's title and team id come from the first row that has a valid one; all
            // rows' values are pooled into one list.
            List<Objective> groupObjectives = objectiveEntry.getValue();
            String title = "";
            String teamId = "";
            List<ObjectiveValue> objectiveValues = new ArrayList<ObjectiveValue>();

            for (Objective objective : groupObjectives) {

                objectiveValues.addAll(objective.getValues());
                if (!isValid(title)) {
                    title = objective.getTitle();
                }
                if (!isValid(teamId)) {
                    teamId = objective.getTeamId();
                }
            }

            // Every imported value gets a fresh UUID, so repeated imports of the same file add new
            // values rather than matching earlier ones.
            for (ObjectiveValue objVal : objectiveValues) {
                objVal.setId(UUID.randomUUID().toString());
            }

            if (!isValid(savedObjectiveTeamMap.get(teamId))) {
                Objective finalObjective = new Objective();

                finalObjective.setId(UUID.randomUUID().toString());
                finalObjective.setTeamId(teamId);
                finalObjective.setTitle(title);
                finalObjective.setValues(objectiveValues);

                objectiveIds.add(finalObjective.getId());

                finalObjectiveMap.put(finalObjective.getId(), finalObjective);
                objectiveMapForPush.put(finalObjective.getId(), finalObjective);
            } else {
                // Values are appended to the saved objective's own list, and the objective is
                // re-put under its id so the board map and the push both carry the merged version.
                Objective savedObjectiveOfTeam = savedObjectiveTeamMap.get(teamId);
                List<ObjectiveValue> savedObjectiveOfTeamValues = savedObjectiveOfTeam.getValues();
                savedObjectiveOfTeamValues.addAll(objectiveValues);
                savedObjectiveOfTeam.setValues(savedObjectiveOfTeamValues);

                objectiveMapForPush.put(savedObjectiveOfTeam.getId(), savedObjectiveOfTeam);
                savedObjectivesMap.put(savedObjectiveOfTeam.getId(), savedObjectiveOfTeam);
            }
        }

        // New objectives are merged into the board's existing map and id list, so earlier
        // objectives are kept, before the board is persisted.
        savedObjectiveIds.addAll(objectiveIds);
        board.setObjectiveIds(savedObjectiveIds);
        savedObjectivesMap.putAll(finalObjectiveMap);
        board.setObjectivesMap(savedObjectivesMap);
        ////end pre-import objectives saved logic

        //update sessionBoard with objectives
        SessionBoard updatedBoard = sessionBoardRepository.save(board);

        // isImport is set before pushObjectives so it is copied into the push metadata.
        response.put("sessionBoard", updatedBoard);
        response.put("isImport", true);
        Map<String, Object> objectivePushData = new HashMap<String, Object>();
        objectivePushData.put("objectiveIds", savedObjectiveIds);
        objectivePushData.put("objectivesMap", objectiveMapForPush);

        pushObjectives(objectivePushData, updatedBoard.getId(), "import", response);

        inFileList.close();
    }

    /**
     * Saves the items in batches of 100, keeping the ids of linked team
     * containers, and pushes a progress response after each batch.
     */
    private void savePaginatedList(List<Item> items, Map<String, Boolean> tcLinked, Map<String, TeamContainer> tcs, Map<String, List<TeamContainer>> oldTCs, Map<String, Boolean> tcUsed, Map<String, Object> param, Gson gson) {
        // Items are saved in batches of 100. The check runs before an item is added, so a batch is
        // flushed when the 101st item arrives. For 250 items that gives saves of 100, 100 and 50,
        // each followed by a progress PushResponse with data=true; the saved lists returned by the
        // repository are not used afterwards.
        int length = 100;
        List<Item> subset = new ArrayList<Item>();
        for (Item item : items) {
            // The key is derived the same way as in updateExistingItems, so oldTCs lookups line
            // up: kendisKey first, jiraKey when that is not valid.
            String key = item.getKendisKey();
            if (!isValid(key)) {
                key = item.getJiraKey();
            }
            List<TeamContainer> _old = oldTCs.get(key);
            List<TeamContainer> _new = item.getTeamContainers();
            // Maps each "teamId_containerId" pair to its position in the item's new container list
            // so preserved containers can replace entries in place.
            Map<String, Integer> indexes = new HashMap<String, Integer>();
            if (isValid(_new)) {
                for (int i = 0; i < _new.size(); i++) {
                    String tid_sid = _new.get(i).getTeam().getId() + "_" + _new.get(i).getContainer().getId();
                    indexes.put(tid_sid, i);
                    // Child mode (tcUsed null): when the parent registered a container for the
                    // same pair, the child's container takes its id. For parent "A-1" and pair
                    // "t1_s1", an entry "A-1_t1_s1" with id X gives the child container id X, so
                    // both refer to one record.
                    if (tcUsed == null && item.getParent() != null && tcs.containsKey(item.getParent().importKey() + "_" + tid_sid)) {
                        _new.get(i).setId(tcs.get(item.getParent().importKey() + "_" + tid_sid).getId());
                    }
                }
            }
            // Old containers are only considered when their ids are in tcLinked. In child mode
            // such a container replaces the new one for the same pair. In parent mode it does so
            // only if this import used the pair for the item, and then it is also registered in
            // tcs for the child pass. Otherwise it is appended, so the linked container stays on
            // the item.
            if (isValid(_old)) {
                for (TeamContainer tc : _old) {
                    if (tcLinked != null && tc != null && tcLinked.containsKey(tc.getId())) {
                        String tid_sid = tc.getTeam().getId() + "_" + tc.getContainer().getId();
                        if (tcUsed == null) {
                            if (indexes.containsKey(tid_sid) && indexes.get(tid_sid) > -1) {
                                item.getTeamContainers().set(indexes.get(tid_sid), new TeamContainer(tc.getId()));
                            }
                        } else {
                            if (tcUsed.containsKey(key + "_" + tid_sid)) {
                                if (indexes.containsKey(tid_sid) && indexes.get(tid_sid) > -1) {
                                    item.getTeamContainers().set(indexes.get(tid_sid), new TeamContainer(tc.getId()));
                                    tcs.put(item.importKey() + "_" + tid_sid, tc);
                                }
                            } else {
                                if (item.getTeamContainers() == null) {
                                    item.setTeamContainers(new ArrayList<TeamContainer>());
                                }
                                item.getTeamContainers().add(new TeamContainer(tc.getId()));
                            }
                        }
                    }
                }
            }

            // Both suspend flags and the update stamp are set on every item just before it joins a
            // batch; the updater is the logged-in user of the current context.
            item.setSuspendPush(true);
            item.setSuspendActivity(true);
            item.setUpdatedOn(new Date());
            item.setUpdatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());

            if (subset.size() > 0 && subset.size() % length == 0) {
                subset = itemRepository.save(subset);
                param.put("data", true);
                pushResponseRepository.save(new PushResponse((String) param.get("requestId"), gson.toJson(param), false));
                param.remove("data");
                subset = new ArrayList<Item>();
            }

            subset.add(item);
        }

        if (subset.size() > 0) {
            subset = itemRepository.save(subset);
            param.put("data", true);
            pushResponseRepository.save(new PushResponse((String) param.get("requestId"), gson.toJson(param), false));
            param.remove("data");
        }
    }

    /**
     * Loads the board's stored items whose kendisKey or jiraKey is among the imported keys. A
     * stored item of the same type absorbs the imported values and replaces the imported instance
     * in itemsMap, keeping its id. Its previous team containers are returned by key for
     * savePaginatedList. Stored child items of imported parents that are not themselves in the
     * import have their first container marked in tcLinked.
     */
    private Map<String, List<TeamContainer>> updateExistingItems(SessionBoard board, Map<String, Item> itemsMap, Map<String, Boolean> tcLinked, List<Map<String, Object>> errors) {

        Set<String> itemKeys = itemsMap.keySet();
        Map<String, List<TeamContainer>> oldTCs = new HashMap<String, List<TeamContainer>>(); // team containers of existing items before the import

        List<Item> items = itemRepository.findBySessionBoardsIdAndKendisKeyInOrSessionBoardsIdAndJiraKeyIn(board.getId(), itemKeys, board.getId(), itemKeys);
        List<String> ids = new ArrayList<String>();
        List<String> childIds = new ArrayList<String>();

        for (Item item : items) {
            String key = item.getKendisKey();
            if (!isValid(key)) {
                key = item.getJiraKey();
            }
            if (itemsMap.containsKey(key)) {
                if (item.getType().equals(itemsMap.get(key).getType())) {
                    // Called while the stored item still holds its old values, before the imported
                    // fields overwrite them.
                    KendisUtils.addChanges(false, true, item, item);
                    item.setJiraKey(itemsMap.get(key).getJiraKey());
                    item.setKendisKey(itemsMap.get(key).getKendisKey());
                    item.setTitle(itemsMap.get(key).getTitle());
                    item.setStatus(itemsMap.get(key).getStatus());
                    if (isValid(itemsMap.get(key).getParent())) {
                        item.setExternalReferenceURL(itemsMap.get(key).getExternalReferenceURL());
                    }
                    // Due date, story points, parent key and parent are copied only when the
                    // import supplied them, so blank columns keep the stored values. Title, status
                    // and keys are always overwritten.
                    if (isValid(itemsMap.get(key).getDueDate())) {
                        item.setDueDate(itemsMap.get(key).getDueDate());
                    }
                    if (isValid(itemsMap.get(key).getStoryPoints())) {
                        item.setStoryPoints(itemsMap.get(key).getStoryPoints());
                    }
                    if (isValid(itemsMap.get(key).getParentKey())) {
                        item.setParentKey(itemsMap.get(key).getParentKey());
                    }
                    if (isValid(itemsMap.get(key).getParent())) {
                        item.setParent(itemsMap.get(key).getParent());
                    }
                    // The stored containers are remembered before being replaced with the imported
                    // ones, so linked containers can be restored when saving.
                    oldTCs.put(key, item.getTeamContainers());
                    item.setTeamContainers(itemsMap.get(key).getTeamContainers());
                    itemsMap.put(key, item);
                    // Ids are split by type: parent ids drive the child query below, and child ids
                    // exclude children already handled by this import.
                    if (Type.Feature.name().equals(item.getType())) {
                        ids.add(item.getId());
                        if (isValid(itemsMap.get(key).getDueDate())) {
                            item.setDueDate(itemsMap.get(key).getDueDate());
                        }
                    } else {
                        childIds.add(item.getId());
                    }
                } else {
                    // key already used by an item of the other type
                    Map<String, Object> error = new HashMap<String, Object>();
                    // The imported entry is removed and reported with its row number under an
                    // empty column name, e.g. "A-1 already exists as child item" when the stored
                    // A-1 is a UserStory.
                    error.put("row", String.valueOf(itemsMap.remove(key).getLastUpdatedValue("row")));
                    error.put("", key + " already exists as " + (Type.UserStory.name().equals(item.getType()) ? "child item" : "parent item"));
                    errors.add(error);
                }
            }
        }

        if (isValid(ids)) { // search existing child items in DB for list of parent items in import list
            items = itemRepository.findByParentIdInAndIdNotIn(ids, childIds);
            for (Item item : items) {
                if (isValid(item.getTeamContainers()) && item.getTeamContainers().size() > 0 && isValid(item.getTeamContainers().get(0)) && item.getTeamContainers().get(0).getId() != null) {
                    tcLinked.put(item.getTeamContainers().get(0).getId(), true);
                }
            }
        }
        return oldTCs;
    }

    /**
     * Links each imported child to the parent in itemsMap and returns all children, including
     * those whose parent is not in this import. A linked child's parentKey is rewritten to the
     * parent's kendisKey. Its first team container is registered on the parent and in tcs under
     * parentKey_team_container when not already there. When both tcUsed and tcs already held that
     * key, the child's container is swapped for the instance in tcs.
     */
    private List<Item> updateParentItemTCs(Map<String, Item> itemsMap, List<String> childrenKeys, Map<String, TeamContainer> tcs, Map<String, Boolean> tcUsed) {

        List<Item> children = new ArrayList<Item>();
        for (String childKey : childrenKeys) {
            Item item = itemsMap.get(childKey);
            if (item != null) {
                if (itemsMap.containsKey(item.getParentKey())) {
                    Item parent = itemsMap.get(item.getParentKey());
                    if (parent != null && parent.getKendisKey() != null) {
                        item.setParentKey(parent.getKendisKey());
                        item.setParent(parent);
                        if (item.getTeamContainers() != null && item.getTeamContainers().get(0) != null) {
                            TeamContainer tc = item.getTeamContainers().get(0);
                            String tid_sid = parent.importKey() + "_" + tc.getTeam().getId() + "_" + tc.getContainer().getId();
                            int exists = 0;
                            if (tcUsed.containsKey(tid_sid)) {
                                exists++;
                            } else {
                                if (parent.getTeamContainers() == null) {
                                    parent.setTeamContainers(new ArrayList<TeamContainer>());
                                }
                                tcUsed.put(tid_sid, true);
                                parent.getTeamContainers().add(tc);
                            }
                            if (tcs.containsKey(tid_sid)) {
                                exists++;
                            } else {
                                tcs.put(tid_sid, tc);
                            }
                            if (exists == 2) {
                                item.getTeamContainers().set(0, tcs.get(tid_sid));
                            }
                        }
                    }
                }
                children.add(item);
                // Each child is removed from itemsMap after processing, so afterwards itemsMap
                // holds only parents.
                itemsMap.remove(item.importKey());
            }
        }
        return children;
    }

    /**
     * Imports the valid users of the CSV and returns the saved, invalid,
     * already existing and duplicated users.
     *
     */
    private HashMap<String, Object> importUsers(CsvListReader inFileList, ArrayList<MappedFieldVO> inputFields, Map<String, CellProcessor> internalCellProcessors, Map<String, Integer> fieldLocation) throws Exception {
        // Result keys, each present only when non-empty: savedUsers, wrongUsers, existingUsers and
        // duplicateUsers; packageCount is added when the user limit would be exceeded.
        HashMap<String, Object> data = new HashMap<String, Object>();
        List<User> users = new ArrayList<User>();
        List<User> wrongUsers = new ArrayList<User>();
        List<User> existingUsers = new ArrayList<User>();
        List<User> multiCompanyUsers = new ArrayList<User>();
        List<User> fileDupUsers = new ArrayList<User>();
        List csvRow = null;
        int i = 0;
        ArrayList<String> mapEmails = new ArrayList<String>();
        ArrayList<String> mapUsernames = new ArrayList<String>();
        HashMap<String, Integer> emailDuplicateInFiles = new HashMap<String, Integer>();
        HashMap<String, Integer> unameDuplicateInFiles = new HashMap<String, Integer>();
        List<UserCompany> ucompanies = new ArrayList<UserCompany>();
        // Every imported user receives this same list, holding one UserCompany for the current
        // company.
        ucompanies.add(new UserCompany(UserContextUtil.getUserContext().getCurrentCompany()));
        List<BlackListUserDomain> list = blackListUserDomainRepository.findAll();
        Map<String, Boolean> backListMap = new HashMap<String, Boolean>();

        for (BlackListUserDomain blackListUserDomain : list) {
            backListMap.put(blackListUserDomain.getDomain(), true);
        }

        while ((csvRow = inFileList.read()) != null) {

            User user = new User();
            user = setUserProperties(user, csvRow, inputFields, internalCellProcessors, fieldLocation);
            user.setUserCompanies(ucompanies);
            if (!user.hasValidEmail() || !user.hasValidUserName()) {
                wrongUsers.add(user);
            } else if (emailDuplicateInFiles.get(user.getEmail()) == null && unameDuplicateInFiles.get(user.getUserName()) == null) {
                String domain = user.getUserName().substring(user.getUserName().indexOf("@") + 1); // skip users of blacklisted domains
                if (backListMap.get(domain) == null) {
                    users.add(user);
                    mapEmails.add(user.getEmail());
                    mapUsernames.add(user.getUserName());
                    if (emailDuplicateInFiles.get(user.getEmail()) == null) {
                        emailDuplicateInFiles.put(user.getEmail(), i);
                    }
                    if (unameDuplicateInFiles.get(user.getUserName()) == null) {
                        unameDuplicateInFiles.put(user.getUserName(), i);
                    }
                }
            } else {
                if (emailDuplicateInFiles.get(user.getEmail()) != null) {
                    fileDupUsers.add(user);
                } else if (unameDuplicateInFiles.get(user.getUserName()) != null) {
                    fileDupUsers.add(user);
                }
            }

            // Same post-increment limit as item import: at most 2002 rows are processed.
            if (i++ > 2000) {
                break;
            }
        }

        if (isValid(users)) {

            String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
            List<User> duplicates = userRepository.findByEmailInOrUserNameIn(mapEmails, mapUsernames);

            // A candidate for which a stored user's compareTo returns at least 0 is taken out of
            // users. It goes to existingUsers when that stored user already belongs to the current
            // company; otherwise the stored user gains a UserCompany for the company and is queued
            // for re-saving.
            if (isValid(duplicates)) {
                for (int j = 0; j < duplicates.size(); j++) {
                    int index = -1;
                    for (int k = 0; k < users.size(); k++) {
                        if (duplicates.get(j).compareTo(users.get(k)) > -1) {
                            index = k;
                            if (index > -1) {
                                k--;
                                User u = users.remove(index);
                                User dbUser = duplicates.get(j);
                                if (dbUser.isUserInCompany(cid)) {
                                    existingUsers.add(u);
                                } else {
                                    dbUser.getUserCompanies().add(new UserCompany(new Company(cid)));
                                    multiCompanyUsers.add(dbUser);
                                }
                            }
                        }
                    }
                }
            }

            // A positive userCount is a seat limit; zero or less means no limit. Seats are counted
            // from active, non-archived, non-guest members plus invitations plus everyone being
            // added. With limit 50, 40 members, 3 invitations and 8 new users the check gives −1,
            // nothing is saved, and packageCount reports 7 free seats.
            long planUserCount = companyRepository.findById(cid).getUserCount();
            if (planUserCount > 0) {
                List<User> existing = userRepository.findByUserCompanies_Company_IdAndUserCompanies_isArchiveAndUserCompanies_isGuestAndUserCompanies_isActive(cid, false, false, true);
                long existingUserCount = existing.size();
                long invitaionCount = invitationRepository.findAll().size();
                if (planUserCount - (existingUserCount + invitaionCount + (users.size() + multiCompanyUsers.size())) >= 0) {
                    users = userRepository.save(users);
                    if (multiCompanyUsers.size() > 0) {
                        users.addAll(userRepository.save(multiCompanyUsers));
                    }
                } else {
                    users.clear();
                    data.put("packageCount", planUserCount - (existingUserCount + invitaionCount));
                }
            } else {
                users = userRepository.save(users);
                if (multiCompanyUsers.size() > 0) {
                    users.addAll(userRepository.save(multiCompanyUsers));
                }
            }
        }

        // The saved list includes re-saved multi-company users, and all of them are mailed
        // asynchronously.
        if (users.size() > 0) {
            data.put("savedUsers", users);
            importedUsers = users;
            sendEmailAfterImprtUsers();
        }
        if (wrongUsers.size() > 0) {
            data.put("wrongUsers", wrongUsers);
        }
        if (existingUsers.size() > 0) {
            data.put("existingUsers", existingUsers);
        }
        if (fileDupUsers.size() > 0) {
            data.put("duplicateUsers", fileDupUsers);
        }

        inFileList.close();

        return data;
    }

    /**
     * Sends each imported user a mail with their username, a password-reset link built from the
     * company URL and the encrypted username, and the company name. It runs on a new thread, so
     * the import returns without waiting. A failure for one user is logged and the loop continues.
     * importedUsers is read when the thread runs, not when this method is called.
     */
    private void sendEmailAfterImprtUsers() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (importedUsers != null) {
                    for (int i = 0; i < importedUsers.size(); i++) {
                        try {

                            HashMap<String, Object> data = new HashMap<String, Object>();
                            data.put("param1", importedUsers.get(i).getUserName());
                            data.put("param2", UserContextUtil.getUserContext().getCurrentCompany().getUrl() + "/forgotpassword?t=" + EncDecUtility.encryptSimple(importedUsers.get(i).getUserName()));
                            data.put("companyName", UserContextUtil.getUserContext().getCurrentCompany().getName());

                            mailSender.sendMail(importedUsers.get(i).getEmail(), "You have been added to Kendis", "userImportTemplate", data, true);
                        } catch (Exception ex) {
                            LOGGER.error(StringUtils.getTraceString(ex));
                        }
                    }
                    importedUsers = null;
                }
            }
        }).start();
    }

    /**
     * This will pass the data strings from the CSV over to a set containing new
     * item data.
     *
     */
    private Object setItemProperties(HashMap<String, Item> itemByType, Map<String, Team> teamMap, Map<String, Container> sprintMap, Map<String, TeamContainer> tcsMap, List csvRow, ArrayList<MappedFieldVO> inputFields, Map<String, CellProcessor> internalCellProcessors, Map<String, Integer> fieldLocation) {
        // Fills itemByType from one row. Each mapped column's key has the form "Type_property" or
        // "property"; the prefix picks the item slot, Feature by default. A slot's item is created
        // only when a non-empty value arrives for it. Errors are returned per input column as
        // [value, message], and a later error on the same column replaces an earlier one. A row
        // whose mapped columns are all empty yields no items and no errors.
        Map<String, ArrayList<String>> erros = new HashMap<String, ArrayList<String>>(); // errors by input column
        Team team = null;
        Container container = null;
        Item item = null;
        int totalColums = 0;
        int emptyColums = 0;
        for (MappedFieldVO field : inputFields) {
            String key = field.getMappedField();
            Integer index = fieldLocation.get(key);
            if (index != null) {
                if (isValid(field.getKey())) {
                    Object value = null;
                    if (internalCellProcessors.get(key) != null) {
                        value = internalCellProcessors.get(key).execute(csvRow.get(index), null);
                    }
                    String typeKey = Type.Feature.name();
                    // Only the first two parts are used: "UserStory_title" gives slot UserStory
                    // and property title, while "status" gives slot Feature and property status.
                    String[] str = field.getKey().split("_");
                    String property = "";
                    totalColums++;

                    if (str.length > 1) {
                        typeKey = str[0];
                        property = str[1];
                    } else {
                        property = str[0];
                    }

                    // Empty cells count toward the all-empty check; for key, title and status they
                    // also leave an empty error list under the column.
                    if (value == null) {
                        if ("kendisKey".equals(property)) {
                            erros.put(field.getInputField(), new ArrayList<String>());
                        }
                        if ("title".equals(property)) {
                            erros.put(field.getInputField(), new ArrayList<String>());
                        }
                        if ("status".equals(property)) {
                            erros.put(field.getInputField(), new ArrayList<String>());
                        }

                        emptyColums++;
                        continue;
                    }

                    // New items get a fresh ObjectId and creation and update stamps from the
                    // logged-in user, so ids exist before any save.
                    if (itemByType.containsKey(typeKey)) {
                        item = itemByType.get(typeKey);
                    } else {
                        Item newItem = new Item();
                        newItem.setId(ObjectId.get().toString());
                        newItem.setCreatedOn(new Date());
                        newItem.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
                        newItem.setUpdatedOn(newItem.getCreatedOn());
                        newItem.setUpdatedBy(newItem.getCreatedBy());
                        itemByType.put(typeKey, newItem);
                        item = itemByType.get(typeKey);
                    }

                    // The key column sets both jiraKey and kendisKey to the same text. A
                    // 35-character key is cut to its first 30 characters, and an error records the
                    // original value.
                    if ("kendisKey".equals(property)) {
                        item.setJiraKey(value.toString());
                        if (item.getJiraKey().length() > 30) {
                            item.setJiraKey(item.getJiraKey().substring(0, 30));
                            erros.put(field.getInputField(), new ArrayList<String>());
                            erros.get(field.getInputField()).add(String.valueOf(value));
                            erros.get(field.getInputField()).add("length more than 30");
                        }
                        item.setKendisKey(item.getJiraKey());
                    }

                    // A parent key column marks the item as a UserStory, which importItems uses to
                    // move it from the Feature slot.
                    if ("parentKey".equals(property)) {
                        item.setParentKey(value.toString());
                        if (item.getParentKey().length() > 30) {
                            item.setParentKey(item.getParentKey().substring(0, 30));
                            erros.put(field.getInputField(), new ArrayList<String>());
                            erros.get(field.getInputField()).add(String.valueOf(value));
                            erros.get(field.getInputField()).add("length more than 30");
                        }
                        item.setType(Type.UserStory.name());
                    }

                    if ("title".equals(property)) {
                        item.setTitle(value.toString());
                        if (item.getTitle().length() > 255) {
                            item.setTitle(item.getTitle().substring(0, 255));
                            erros.put(field.getInputField(), new ArrayList<String>());
                            erros.get(field.getInputField()).add(String.valueOf(value));
                            erros.get(field.getInputField()).add("length more than 255");
                        }
                    }

                    // Status text and its column name are stored raw; importItems resolves them
                    // against the matching workflow and reports mismatches under that column.
                    if ("status".equals(property)) {
                        item.putLastUpdatedValue("status", String.valueOf(value));
                        item.putLastUpdatedValue("status_column", field.getInputField());
                    }

                    if ("dueDate".equals(property) && isValid(value)) {
                        try {
                            // Each column carries its own pattern in getDateFormate; a value that
                            // fails to parse leaves the due date unset and records "formate not
                            // matched".
                            SimpleDateFormat sdf = new SimpleDateFormat(field.getDateFormate());
                            Date date = sdf.parse(value.toString());
                            item.setDueDate(date);
                        } catch (Exception e) {
                            erros.put(field.getInputField(), new ArrayList<String>());
                            erros.get(field.getInputField()).add(String.valueOf(value));
                            erros.get(field.getInputField()).add("formate not matched");
                        }
                    }

                    if ("externalReferenceURL".equals(property)) {
                        item.setExternalReferenceURL(value.toString());
                        Pattern p = Pattern.compile("\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");
                        Matcher m = p.matcher(item.getExternalReferenceURL());
                        if (!m.matches()) {
                            erros.put(field.getInputField(), new ArrayList<String>());
                            erros.get(field.getInputField()).add(String.valueOf(value));
                            erros.get(field.getInputField()).add("invalid url");
                        }
                    }

                    // estimates are only taken for child items
                    if ((Type.UserStory.name().equals(typeKey) || Type.UserStory.name().equals(item.getType())) && "storyPoints".equals(property)) {
                        try {
                            // Non-numeric text records "invalid estimates"; a parsed value is kept
                            // to two decimals via StringUtils.round.
                            item.setStoryPoints(Double.parseDouble(String.valueOf(value)));
                            item.setStoryPoints(StringUtils.round(item.getStoryPoints(), 2));
                        } catch (Exception e) {
                            erros.put(field.getInputField(), new ArrayList<String>());
                            erros.get(field.getInputField()).add(String.valueOf(value));
                            erros.get(field.getInputField()).add("invalid estimates");
                        }
                    }

                    // Team and sprint text is matched by lowercase title or label. Only the last
                    // team and last container seen in the row are kept, and an unknown name
                    // records "not matched".
                    if ("team".equals(property)) {
                        team = teamMap.get(String.valueOf(value).toLowerCase());
                        if (team == null) {
                            erros.put(field.getInputField(), new ArrayList<String>());
                            erros.get(field.getInputField()).add(String.valueOf(value));
                            erros.get(field.getInputField()).add("not matched");
                        }
                    }
                    if ("continer".equals(property)) {
                        container = sprintMap.get(String.valueOf(value).toLowerCase());
                        if (container == null) {
                            erros.put(field.getInputField(), new ArrayList<String>());
                            erros.get(field.getInputField()).add(String.valueOf(value));
                            erros.get(field.getInputField()).add("not matched");
                        }
                    }
                }
            }
        }

        // A team container is created only when both a team and a container resolved. It is shared
        // through tcsMap under key_team_container, using the parent's import key or else the
        // child's, so rows repeating the same key, team and sprint reuse one instance and id. The
        // parent gets a new one-element list, and the child gets its own list holding the same
        // container.
        if (team != null && container != null) {
            List<TeamContainer> tcs = new ArrayList<TeamContainer>();
            TeamContainer tc = new TeamContainer(team, container);
            tc.setId(ObjectId.get().toString());
            String key = null; // check it id parent is there or not
            if (itemByType.containsKey(Type.Feature.name())) {
                key = itemByType.get(Type.Feature.name()).importKey(); // KendisKey or JiraKey
            }
            if (itemByType.containsKey(Type.UserStory.name()) && key == null) {
                key = itemByType.get(Type.UserStory.name()).importKey();
            }
            String tid_sid = key + "_" + team.getId() + "_" + container.getId();
            if (tcsMap.containsKey(tid_sid)) {
                tc = tcsMap.get(tid_sid);
            } else {
                tcsMap.put(tid_sid, tc);
            }
            tcs.add(tcsMap.get(tid_sid));
            if (itemByType.containsKey(Type.Feature.name())) {
                itemByType.get(Type.Feature.name()).setTeamContainers(tcs);
            }
            if (itemByType.containsKey(Type.UserStory.name())) {
                itemByType.get(Type.UserStory.name()).setTeamContainers(new ArrayList<TeamContainer>());
                itemByType.get(Type.UserStory.name()).getTeamContainers().add(tc);
            }
        }
        // Also true when no mapped column had a key (0 == 0), so such rows produce nothing as
        // well.
        if (emptyColums == totalColums) {
            erros.clear();
            itemByType.clear();
        }
        return erros;
    }

    /**
     * This will pass the data strings from the CSV over to a set containing new
     * user data.
     *
     */
    private User setUserProperties(User user, List csvRow, ArrayList<MappedFieldVO> inputFields, Map<String, CellProcessor> internalCellProcessors, Map<String, Integer> fieldLocation) {

        // Names start empty so the full-name assembly below works on the strings. Which column
        // feeds which property is decided by position in Constants.importUserFields: index 2 sets
        // email and username, 3 the password, 4 the first name and 5 the last name.
        user.setFullName("");
        user.setFirstName("");
        user.setLastName("");

        for (MappedFieldVO field : inputFields) {
            String key = field.getMappedField();
            Integer index = fieldLocation.get(key);
            if (index != null) {
                Object value = null;
                if (internalCellProcessors.get(key) != null) {
                    value = internalCellProcessors.get(key).execute(csvRow.get(index), null);
                }
                if (value != null) {
                    if (field.getMappedField().equalsIgnoreCase(Constants.importUserFields[2])) {
                        user.setEmail(value.toString());
                        user.setUserName(user.getEmail());
                    }
                    // A password value that passes isValid is stored as a bcrypt hash. Otherwise a
                    // random 8-character password is hashed and stored, and its plain text is kept
                    // nowhere. An empty cell arrives as null, so it sets no password at all.
                    if (field.getMappedField().equalsIgnoreCase(Constants.importUserFields[3])) {
                        if (isValid(value.toString())) {
                            user.setPassword(EncDecUtility.bCryptPasswordEncoder(value.toString()));
                        } else {
                            String p = EncDecUtility.getRandomPassword(8);
                            user.setPassword(EncDecUtility.bCryptPasswordEncoder(p));
                        }
                    }
                    if (field.getMappedField().equalsIgnoreCase(Constants.importUserFields[4])) {
                        user.setFirstName(value.toString());
                    }
                    if (field.getMappedField().equalsIgnoreCase(Constants.importUserFields[5])) {
                        user.setLastName(value.toString());
                    }
                }
            }
        }
        // First "Ann" and last "Lee" give "Ann Lee"; only a last name gives "Lee"; with neither,
        // the full name stays empty.
        if (isValid(user.getFirstName())) {
            user.setFullName(user.getFirstName());
        }
        if (isValid(user.getLastName())) {
            user.setFullName((user.getFullName() != null && user.getFullName().length() > 0 ? user.getFullName() + " " : "") + user.getLastName());
        }
        return user;
    }

    /**
     * This will pass the data strings from the CSV over to a set containing new
     * objective data.
     *
     */
    private Objective setObjectivesProperties(Objective objective, List csvRow, ArrayList<MappedFieldVO> inputFields, Map<String, CellProcessor> internalCellProcessors, Map<String, Integer> fieldLocation, SessionBoard board) {

        // Builds one objective holding a single value from one row, with title and team id
        // defaulting to empty so importObjectives can group on them. Column roles come from
        // positions 0 to 5 of Constants.importObjectiveFields.
        objective.setTitle("");
        objective.setTeamId("");

        List<ObjectiveValue> values = new ArrayList<ObjectiveValue>();
        ObjectiveValue objectiveValue = new ObjectiveValue();

        for (MappedFieldVO field : inputFields) {
            String key = field.getMappedField();
            Integer index = fieldLocation.get(key);
            if (index != null) {
                Object value = null;
                if (internalCellProcessors.get(key) != null) {
                    value = internalCellProcessors.get(key).execute(csvRow.get(index), null);
                }
                if (value != null) {
                    String mappedField = field.getMappedField();
                    if (mappedField.equalsIgnoreCase(Constants.importObjectiveFields[0])) {
                        String teamId = "";
                        String groupName = value.toString();
                        // The group name is cut to 255 characters and compared case-sensitively
                        // with the board's team titles. A match sets the team id and clears the
                        // title. Otherwise the name becomes the title, and when the session has
                        // ALM configurations the team id becomes "0", which importObjectives never
                        // merges with saved objectives.
                        if (groupName.length() > 255) {
                            groupName = groupName.substring(0, 255);
                        }
                        List<Team> teams = board.getTeams();
                        for (Team team : teams) {
                            if (team.getTitle().equals(groupName)) {
                                teamId = team.getId();
                                break;
                            }
                        }
                        if (isValid(teamId)) {
                            objective.setTeamId(teamId);
                            objective.setTitle("");
                        } else {
                            if (isValid(board.getSession().getAlmConfigurations())) {
                                objective.setTeamId("0");
                            }
                            objective.setTitle(groupName);
                        }
                    }
                    if (mappedField.equalsIgnoreCase(Constants.importObjectiveFields[1])) {
                        String valueTitle = value.toString();
                        if (valueTitle.length() > 255) {
                            valueTitle = valueTitle.substring(0, 255);
                        }
                        objectiveValue.setTitle(valueTitle);
                    }
                    if (mappedField.equalsIgnoreCase(Constants.importObjectiveFields[2])) {
                        // Plan and actual values must be whole numbers: text such as "3.5" throws
                        // NumberFormatException, which reaches the catch in executeImport and
                        // fails the whole import.
                        Integer planValue = new Integer(value.toString());
                        if (isValid(planValue)) {
                            objectiveValue.setPlanValue(planValue);
                        }
                    }
                    if (mappedField.equalsIgnoreCase(Constants.importObjectiveFields[3])) {
                        Integer actualValue = new Integer(value.toString());
                        if (isValid(actualValue)) {
                            objectiveValue.setActualValue(actualValue);
                        }
                    }
                    // "Normal" becomes type "normal" and "Uncommitted" becomes "stretch", ignoring
                    // case; any other text leaves the type unset.
                    if (mappedField.equalsIgnoreCase(Constants.importObjectiveFields[4])) {
                        String objectiveType = value.toString();
                        if (objectiveType.equalsIgnoreCase("Normal")) {
                            objectiveValue.setType("normal");
                        } else if (objectiveType.equalsIgnoreCase("Uncommitted")) {
                            objectiveValue.setType("stretch");
                        }
                    }
                    if (mappedField.equalsIgnoreCase(Constants.importObjectiveFields[5])) {
                        String linkedItemsString = value.toString();
                        // Splits on commas and on single spaces, so "A-1, A-2" becomes ["A-1", "",
                        // "A-2"]; the empty piece matches no item. One repository query runs per
                        // row, and only the board's items with a listed jiraKey are linked.
                        List<String> linkedItemsList = Arrays.asList(linkedItemsString.split(",|\\ "));

                        List<Item> itemsList = itemRepository.findBySessionBoardsIdAndJiraKeyIn(board.getId(), linkedItemsList);
                        List<String> itemIds = new ArrayList<String>();
                        Map<String, String> externalItemIds = new HashMap<String, String>();
                        for (Item item : itemsList) {
                            itemIds.add(item.getId());
                            externalItemIds.put(item.getId(), item.getJiraKey());
                        }
                        objectiveValue.setItemIds(itemIds);
                        objectiveValue.setExternalItemIds(externalItemIds);
                    }
                }
            }
        }
        values.add(objectiveValue);
        objective.setValues(values);

        return objective;
    }

    /**
     * Sends nothing unless the response carries a syncId. The metadata map is serialized to a JSON
     * string and nested inside the push message next to the objective data. Any failure is only
     * logged, so the import result never depends on the push.
     */
    private void pushObjectives(Object data, String boardId, String action, Map<String, Object> json) {
        try {
            if (isValid(json.get("syncId"))) {
                Gson gson = new Gson();
                String companyId = UserContextUtil.getUserContext().getCurrentCompany().getId();
                HashMap<String, Object> pushJson = new HashMap<>();
                HashMap<String, Object> meta = new HashMap<>();
                meta.put("event", "Objectives");
                meta.put("boardId", boardId);
                meta.put("syncId", json.get("syncId"));
                meta.put("isImport", json.get("isImport"));

                pushJson.put("type", "Objectives");
                pushJson.put("push", "Self");
                pushJson.put("metaMap", gson.toJson(meta));
                pushJson.put("ObjectiveData", data);

                PushSender.sendMsg(gson.toJson(pushJson));
            }
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    /**
     * Cell processor that trims text to maxLength and substitutes defaultText for values shorter
     * than minLength. With the three-argument constructor the next processor is the library's
     * default pass-through.
     */
    public class ParseText extends CellProcessorAdaptor {

        private int minLength;
        private int maxLength;
        private String defaultText;

        public ParseText(int minLength, int maxLength, String defaultText) {
            this.minLength = minLength;
            this.maxLength = maxLength;
            this.defaultText = defaultText;
        }

        public ParseText(DoubleCellProcessor next) {
            super(next);
        }

        /**
         * With min 1, max 5 and default "n/a": "abcdefg" gives "abcde" and "" gives "n/a". Without
         * a default, a short value goes through the catch and becomes "", and a null cell also
         * passes "" on.
         */
        public Object execute(Object value, CsvContext context) throws NumberFormatException {
            if (value != null) {
                String text = "";
                try {
                    String tmp = (String) value;

                    if (tmp.length() < this.minLength) {
                        if (this.defaultText == null) {
                            throw new Exception();
                        }
                        text = this.defaultText;
                    } else {
                        text = tmp.substring(0, Math.min(tmp.length(), this.maxLength));
                    }
                } catch (Exception e) {
                    text = "";
                }
                return this.next.execute(text, context);
            }
            return this.next.execute("", context);
        }
    }

    /**
     * Cell processor that turns due-date text into a Date using the enclosing service's
     * dateFormat, so changing that field changes how it parses.
     */
    public class ParseDueDate extends CellProcessorAdaptor {

        public ParseDueDate() {
        }

        public ParseDueDate(DoubleCellProcessor next) {
            super(next);
        }

        /**
         * A parsed date is passed on. Empty input or an unparsable result passes null, but an
         * exception thrown while parsing passes the current date instead.
         */
        public Object execute(Object value, CsvContext context) {
            try {
                if (isValid(value)) {
                    Date dueDate = PropertyValidator.parseDate(value.toString(), dateFormat);
                    if (isValid(dueDate)) {
                        return next.execute(dueDate, context);
                    }
                }
            } catch (Exception e) {
                return next.execute(new Date(), context);
            }
            return next.execute(null, context);
        }
    }

    /**
     * Cell processor that maps status text to one of the given statuses.
     */
    public class ParseStatus extends CellProcessorAdaptor {

        private List<Status> stlist = new ArrayList<Status>();

        public ParseStatus() {
        }

        public ParseStatus(List<Status> stList) {
            this.stlist = stList;
        }

        public ParseStatus(LongCellProcessor next) {
            super(next);
        }

        public Object execute(Object value, CsvContext context) throws NumberFormatException {

            Status stat = validateStatus((String) value);

            return next.execute(stat, context);
        }

        /**
         * Matches a title ignoring case, and falls back to the first status in the list when
         * nothing matches or the value is not valid.
         */
        public Status validateStatus(String value) {
            Status status = stlist.get(0);

            if (isValid(value) && isValid(stlist)) {
                for (Status st : stlist) {
                    if (st.getTitle().equalsIgnoreCase(value)) {
                        status = st;
                        break;
                    }
                }
            }
            return status;
        }
    }
}
