/*
 * Handles file uploads for the web client: import files, profile pictures, company logos and
 * icons, attachments, keystores and images. Import files follow two requests: an upload endpoint
 * saves the file under the temp location (converting the first sheet of .xls or .xlsx to csv) and
 * returns its headers, detected delimiter type and saved path; then a mapping request turns the
 * client's column choices into MappedFieldVO entries and calls ImportService.executeImport with
 * the matching CsvPreference. Pictures, logos, icons and attachments go to the local attachment
 * folder or to S3, depending on the isLocalDeployment property. Picture, logo and icon changes are
 * also copied onto the user held in the security principal. Keystores and images are stored in
 * Mongo GridFS.
 */
package com.bradevan.safe.controller;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSFile;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Customize;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.service.AttachmentService;
import com.bradevan.safe.service.ImportService;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.S3Utils;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.Attachment;
import com.bradevan.safe.vos.MappedFieldVO;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.gridfs.GridFsResource;
import org.springframework.data.mongodb.gridfs.GridFsTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.supercsv.io.CsvMapReader;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * UploadController.java : Controller for uploaded files: import files, pictures, logos, icons,
 * attachments, keystores and images.
 */

@Controller
public class UploadController {

    private static final Logger LOGGER = LoggerFactory.getLogger(UploadController.class);

    @Autowired
    ImportService importService;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private StateRepository stateRepository;

    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private CompanyRepository companyRepository;

    /**
     * Supplies the GridFS template that retrieveImage uses to find an image record by id, and the
     * Mongo settings passed to MongoSyncUtils when a keystore is stored.
     */
    @Autowired
    private AppConfig.MongoConfig mongoConfig;

    /**
     * Source of the properties this controller reads: temp.file.location (prefix for saved import
     * files), attachment.location (folder for local uploads) and isLocalDeployment (true selects
     * the local folder; anything else, including an absent property, selects S3).
     */
    @Autowired
    private Environment env;

    /**
     * Reads image content by file name once retrieveImage has found the file record by id.
     */
    @Autowired
    private GridFsTemplate gridFsTemplate;

    @Autowired
    private AttachmentService attachmentService;

    /*
     * Receives an items import file, reads its headers and redirects to the import page.
     */
    @PostMapping("/upload/items")
    public String singleFileUpload(@RequestParam("file") MultipartFile file,
                                   RedirectAttributes redirectAttributes, HttpServletRequest request,
                                   HttpServletResponse response, @RequestParam String sessionBoardId,
                                   @RequestParam String csvType) throws Exception {
        // Redirect targets are built from the request's origin header, and flash attributes carry
        // the upload results across the redirect to the import page.
        String origin = request.getHeader("origin");
        // An empty upload stops here with only a message, before anything is written to disk.
        if (file.isEmpty()) {
            redirectAttributes.addFlashAttribute("message", "Please select a file to upload");
            return "redirect:" + origin + "/";
        }
        HashMap<String, Object> data = new HashMap<String, Object>();
        try {
            // Get the file and save it somewhere
            byte[] bytes = file.getBytes();
            String uploadName = baseName(file.getOriginalFilename());
            // The property is joined to the name with no separator added, so it must end with a
            // path separator for the file to land inside that folder.
            Path path = Paths.get(env.getProperty("temp.file.location") + uploadName);
            String fileCompletePath = path.toAbsolutePath().toString();
            // The extension picks the reader. A name ending in none of .csv, .xls or .xlsx writes
            // nothing and leaves data empty, so headers and csvType reach the page as null.
            if (fileCompletePath.endsWith(".csv")) {
                // Csv files are written first because getCsvHeaders reads their first line back
                // from disk.
                Files.write(path, bytes);
                data = getCsvHeaders(fileCompletePath, null);
            } else if (fileCompletePath.endsWith(".xls")) {
                // .xls files are converted to a csv file
                path = Paths
                        .get(env.getProperty("temp.file.location") + uploadName.replaceAll(".xls", ".csv"));
                // The path now names the csv copy, so items.xls becomes items.csv, and that csv
                // path is the one handed on in the flash attributes.
                fileCompletePath = path.toAbsolutePath().toString();
                // The spreadsheet bytes are never saved as such; getHeadersXLS writes their csv
                // conversion to this path.
                data = getHeadersXLS(fileCompletePath, bytes);
            } else if (fileCompletePath.endsWith(".xlsx")) {
                path = Paths.get(
                        env.getProperty("temp.file.location") + uploadName.replaceAll(".xlsx", ".csv"));
                fileCompletePath = path.toAbsolutePath().toString();
                data = getHeadersXLSX(fileCompletePath, bytes);
            }
            // csvType holds the name of the detected CsvPreference constant, which the mapping
            // endpoints turn back into a preference.
            redirectAttributes.addFlashAttribute("csvType", data.get("csvType"));
            redirectAttributes.addFlashAttribute("headers", data.get("headers"));
            redirectAttributes.addFlashAttribute("sessionBoard", sessionBoardId);
            redirectAttributes.addFlashAttribute("path", fileCompletePath);
            redirectAttributes.addFlashAttribute("message",
                    file.getOriginalFilename() + " has been successfully uploaded.");
        } catch (IOException e) {
            // A failure while reading or saving the upload is only logged, and the redirect still
            // happens without the success message.
            LOGGER.error(StringUtils.getTraceString(e));
        }
        String redirectUrl = request.getScheme() + "://" + "localhost" + ":8080/importcsv?id=" + sessionBoardId;
        return "redirect:" + origin + "/importcsv";
    }

    /*
     * Returns the last name element of an uploaded file name, without any directory part.
     */
    private static String baseName(String originalFilename) {
        // A null name is passed through as null.
        if (originalFilename == null) {
            return null;
        }
        // Backslashes are normalised first so Windows-style names split on the same separator.
        // lastIndexOf returns -1 when there is no separator, and the +1 then keeps the whole name.
        String name = originalFilename.replace('\\', '/');
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /**
     * Description: Gets the headers of an uploaded csv file and detects its delimiter type.
     *
     * @param filePath
     * @param preference
     * @return
     */
    private HashMap<String, Object> getCsvHeaders(String filePath, CsvPreference preference) {
        // These are the defaults returned when reading fails, for example for an empty file whose
        // first line is null: an empty header array and an empty csvType.
        HashMap<String, Object> data = new HashMap<String, Object>();
        String csvType = "";
        String header[] = {};
        try {
            CsvMapReader inFile = null;
            File file = new File(filePath);
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader is = new InputStreamReader(fis, StandardCharsets.UTF_8);
            // Every call in this class passes null, so the delimiter detection below is the path
            // in use. A given preference instead reads the header through SuperCSV.
            if (preference == null) {
                boolean notMatched = false;
                BufferedReader br = new BufferedReader(is);
                // Only the first line is examined. It is split with the tab, semicolon and comma
                // delimiters of the three SuperCSV preferences in that order, and the first split
                // that gives two or more fields wins.
                String line = br.readLine();
                // Plain String.split ignores quoting, so a delimiter inside a quoted header name
                // still splits it.
                header = line.split(String.valueOf((char) CsvPreference.TAB_PREFERENCE.getDelimiterChar()));
                if (header.length < 2) {
                    notMatched = true;
                } else {
                    csvType = "TAB_PREFERENCE";
                }
                // Worked case: for the line id;name;status the tab split gives one field, so the
                // semicolon split is tried, gives three fields, and csvType becomes
                // EXCEL_NORTH_EUROPE_PREFERENCE.
                if (notMatched) {
                    notMatched = false;
                    header = line.split(
                            String.valueOf((char) CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE.getDelimiterChar()));
                    if (header.length < 2) {
                        notMatched = true;
                    } else {
                        csvType = "EXCEL_NORTH_EUROPE_PREFERENCE";
                    }
                }
                // If even the comma split gives one field, header keeps that one-element array and
                // csvType stays empty, which saveCSVMapping and importUsers treat as
                // EXCEL_PREFERENCE.
                if (notMatched) {
                    notMatched = false;
                    header = line.split(String.valueOf((char) CsvPreference.STANDARD_PREFERENCE.getDelimiterChar()));
                    if (header.length < 2) {
                        notMatched = true;
                    } else {
                        csvType = "STANDARD_PREFERENCE";
                    }
                }
                br.close();
            } else {
                inFile = new CsvMapReader(is, preference);
                header = inFile.getHeader(true);
                inFile.close();
                // In this branch csvType is the preference's toString, not one of the constant
                // names set by the detection branch.
                csvType = preference.toString();
            }
            fis.close();
            is.close();
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        data.put("headers", header);
        data.put("csvType", csvType);
        return data;
    }

    /**
     * Description: Gets headers of XLS type of file and writes its first sheet as csv to filePath.
     *
     * @param filePath
     * @param bytes
     * @return
     */
    private HashMap<String, Object> getHeadersXLS(String filePath, byte[] bytes) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        String completeHeader[] = {};
        try {
            int index = 0;
            List<String> headerList = new ArrayList<String>();
            // The csv is written with EXCEL_PREFERENCE, which is why csvType is always
            // EXCEL_PREFERENCE for converted spreadsheets.
            FileOutputStream os = new FileOutputStream(filePath);
            ICsvMapWriter writer = new CsvMapWriter(new OutputStreamWriter(os, "UTF-8"),
                    CsvPreference.EXCEL_PREFERENCE);
            // HSSF - for reading .xls files
            ByteArrayInputStream fis = new ByteArrayInputStream(bytes);
            // Only the first sheet is converted; any other sheets are ignored.
            HSSFWorkbook wb = new HSSFWorkbook(fis);
            HSSFSheet sheet = wb.getSheetAt(0);
            wb.getCreationHelper().createFormulaEvaluator();
            // DataFormatter renders each cell as the sheet displays it, so numbers and dates keep
            // their formatting instead of appearing as raw values.
            DataFormatter formatter = new DataFormatter();
            // The first row is the header row. Each later row is written as one csv record keyed
            // by those header names.
            for (Row row : sheet) {// iteration over row using for each loop
                String val;
                HashMap<String, ? super Object> rowData = new HashMap<String, Object>();
                if (index == 0) {
                    // For-each over a row visits only the cells the row defines, in column order,
                    // so header positions assume the header row has no gaps.
                    for (Cell cell : row) { // iteration over cell using for each loop
                        val = formatter.formatCellValue(cell);
                        headerList.add(val);
                    }
                    completeHeader = new String[headerList.size()];
                    for (int i = 0; i < headerList.size(); i++) {
                        completeHeader[i] = headerList.get(i);
                    }
                    writer.writeHeader(completeHeader);
                } else {
                    // Data rows are read by position, from column 0 up to the header count. A cell
                    // the row does not define becomes an empty string, and cells beyond the last
                    // header are dropped.
                    for (int i = 0; i < headerList.size(); i++) {
                        Cell cell = row.getCell(i);
                        if (cell != null) {
                            val = formatter.formatCellValue(cell);
                            // Values are keyed by header text, so two columns with the same header
                            // share one map entry and both csv columns get the later value.
                            rowData.put(headerList.get(i), val);
                        } else {
                            rowData.put(headerList.get(i), "");
                        }
                    }
                    // writeHeader has to come before any write. Because row 0 is always handled
                    // first, each data row is written against the finished completeHeader.
                    writer.write(rowData, completeHeader);
                }
                index++;
            }
            writer.close();
            os.close();
        } catch (Exception e) {
            // On failure the headers read so far are still returned; if the header row was never
            // reached, the array stays empty.
            LOGGER.error(StringUtils.getTraceString(e));
        }
        data.put("headers", completeHeader);
        data.put("csvType", "EXCEL_PREFERENCE");
        return data;
    }

    /**
     * Description: Gets headers of XLSX type of file and writes its first sheet as csv to filePath.
     *
     * @param filePath
     * @param bytes
     * @return
     */
    private HashMap<String, Object> getHeadersXLSX(String filePath, byte[] bytes) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        String completeHeader[] = {};
        try {
            int index = 0;
            List<String> headerList = new ArrayList<String>();
            FileOutputStream os = new FileOutputStream(filePath);
            ICsvMapWriter writer = new CsvMapWriter(new OutputStreamWriter(os, "UTF-8"),
                    CsvPreference.EXCEL_PREFERENCE);
            ByteArrayInputStream fis = new ByteArrayInputStream(bytes);
            // This is the same conversion as getHeadersXLS, but through XSSF for the .xlsx format.
            // Only sheet 0 is read, and the csv goes to filePath with EXCEL_PREFERENCE.
            XSSFWorkbook wb = new XSSFWorkbook(fis);
            XSSFSheet sheet = wb.getSheetAt(0);
            Iterator<Row> itr = sheet.iterator();
            DataFormatter formatter = new DataFormatter();
            while (itr.hasNext()) { // iteration over rows
                String val = null;
                Row row = itr.next();
                HashMap<String, ? super Object> rowData = new HashMap<String, Object>();
                if (index == 0) {
                    Iterator<Cell> cellIterator = row.cellIterator();
                    while (cellIterator.hasNext()) { // iteration over cells
                        Cell cell = cellIterator.next();
                        if (cell != null) {
                            val = formatter.formatCellValue(cell);
                            headerList.add(val);
                        } else {
                            headerList.add("");
                        }
                    }
                    completeHeader = new String[headerList.size()];
                    for (int i = 0; i < headerList.size(); i++) {
                        completeHeader[i] = headerList.get(i);
                    }
                    writer.writeHeader(completeHeader);
                } else {
                    // As for .xls, data cells are fetched by index up to the header count, and
                    // blanks become empty strings so every record has all header columns.
                    for (int i = 0; i < headerList.size(); i++) {
                        Cell cell = row.getCell(i);
                        if (cell != null) {
                            val = formatter.formatCellValue(cell);
                            rowData.put(headerList.get(i), val);
                        } else {
                            rowData.put(headerList.get(i), "");
                        }
                    }
                    writer.write(rowData, completeHeader);
                }
                index++;
            }
            writer.close();
            os.close();
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        data.put("headers", completeHeader);
        data.put("csvType", "EXCEL_PREFERENCE");
        return data;
    }

    /*
     * Saves the column mapping of an uploaded csv file and runs the import.
     */
    @PostMapping("/saveCSVMap")
    @ResponseBody
    public ResponseEntity<Object> saveCSVMapping(@RequestBody String requestBody, HttpServletRequest request,
                                                 HttpServletResponse response) {

        Gson gson = new Gson();

        TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
        };
        // The body is parsed into an untyped map. Each field value is expected to be the chosen
        // column as a string, with "-1" meaning no column was chosen.
        HashMap<String, Object> param = (HashMap<String, Object>) gson.fromJson(requestBody, T.getType());

        ArrayList<MappedFieldVO> mapFieldsList = new ArrayList<MappedFieldVO>();
        // Each of the four target fields is added only when a column was chosen, pairing the
        // client's value with the field label, so summary=Title yields Title mapped to Summary.
        if (PropertyValidator.isValid(param.get("summary")) && !param.get("summary").equals("-1")) {
            mapFieldsList.add(new MappedFieldVO((String) param.get("summary"), "Summary", true));
        }

        if (PropertyValidator.isValid(param.get("dueDate")) && !param.get("dueDate").equals("-1")) {
            mapFieldsList.add(new MappedFieldVO((String) param.get("dueDate"), "Due Date", true));
        }

        if (PropertyValidator.isValid(param.get("jiraKey")) && !param.get("jiraKey").equals("-1")) {
            mapFieldsList.add(new MappedFieldVO((String) param.get("jiraKey"), "Key", true));
        }

        if (PropertyValidator.isValid(param.get("status")) && !param.get("status").equals("-1")) {
            mapFieldsList.add(new MappedFieldVO((String) param.get("status"), "Status", true));
        }

        // csvType must be present, because a missing value makes the equals call throw. An
        // unrecognised name, including the empty string from failed detection, keeps
        // EXCEL_PREFERENCE.
        String csvType = (String) param.get("csvType");
        CsvPreference preference = CsvPreference.EXCEL_PREFERENCE;
        if (csvType.equals("STANDARD_PREFERENCE")) {
            preference = CsvPreference.STANDARD_PREFERENCE;
        } else if (csvType.equals("EXCEL_PREFERENCE")) {
            preference = CsvPreference.EXCEL_PREFERENCE;
        } else if (csvType.equals("EXCEL_NORTH_EUROPE_PREFERENCE")) {
            preference = CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE;
        } else if (csvType.equals("TAB_PREFERENCE")) {
            preference = CsvPreference.TAB_PREFERENCE;
        }
        // sessionBoardId selects the board the import runs against. The reply is "ok" whatever
        // executeImport does, since its result is not read here.
        SessionBoard sessionBoard = sessionBoardRepository.findOne((String) param.get("sessionBoardId"));
        importService.executeImport(param, sessionBoard, mapFieldsList, preference);
        return new ResponseEntity<Object>("ok", HttpStatus.OK);
    }

    /**
     * This controller is to be used to save user profile picture
     *
     * @param file
     * @param userId
     * @return
     */
    @RequestMapping(value = "/picture", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> setUserPicture(@RequestParam("file") MultipartFile file,
                                                               @RequestParam("uid") String userId, RedirectAttributes redirectAttributes, HttpServletRequest request) {

        // The permission check runs before anything is written, so a forbidden request leaves
        // storage and the user record untouched.
        User user = userRepository.findById(userId);
        if (!mayEditUser(user)) {
            return new ResponseEntity<Object>(null, HttpStatus.FORBIDDEN);
        }
        try {
            LOGGER.debug("Adding prifle pic :" + file.getName());
            // The name is profile_ plus an id from UserContextUtil.getUUId, always with a .png
            // suffix whatever the uploaded type.
            user.setPicturePath("profile_" + UserContextUtil.getUUId() + ".png");

            byte[] bytes = file.getBytes();

            // isLocalDeployment decides the storage: true writes under attachment.location, and
            // anything else, including an absent property, uploads to S3 under the same name.
            if (Boolean.parseBoolean(env.getProperty("isLocalDeployment"))) {
                Path path = Paths.get(env.getProperty("attachment.location") + "/" + user.getPicturePath());
                Files.write(path, bytes);
            } else {
                Attachment attachmentVO = new Attachment();
                attachmentVO.setAttachmentData(file.getBytes());
                attachmentVO.setFilepath(user.getPicturePath());
                S3Utils.uploadFile(attachmentVO);
            }
            LOGGER.debug("uploaded to S3  :" + user.getPicturePath());
            // The record is saved only after the bytes are stored, so a failed write leaves the
            // old picture path in the database.
            user = userRepository.save(user);
            LOGGER.debug("Saved to DB  :" + user.getPicturePath());
            // When the edited user is the signed-in one, the user cached in the security principal
            // gets the same path, so later reads from the principal see the new picture.
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            User loggeduser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
            if (loggeduser.getId().equals(user.getId())) {
                loggeduser.setPicturePath(user.getPicturePath());
            }

        } catch (Exception e) {
            LOGGER.debug(StringUtils.getTraceString(e));
        }
        // Any failure is logged at debug level, and the response is still 200 with the user
        // object.
        return new ResponseEntity<Object>(user, HttpStatus.OK);
    }

    /**
     * True when the signed-in user is the given user, or an admin of the current company that the
     * given user belongs to.
     */
    private boolean mayEditUser(User user) {
        // Both the signed-in user and the current company id come from the user context. A target
        // or signed-in user that fails validation is refused.
        User loggeduser = UserContextUtil.getUserContext().getLoggedInUser();
        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        if (!PropertyValidator.isValid(user) || !PropertyValidator.isValid(loggeduser)) {
            return false;
        }
        // Users may always edit themselves, whatever the company.
        if (loggeduser.getId().equals(user.getId())) {
            return true;
        }
        boolean isAdmin = false;
        // Admin rights are judged only for the current company. If several memberships match cid,
        // the last one decides, and a null isAdmin counts as false through Boolean.TRUE.equals.
        for (UserCompany userCompany : loggeduser.getUserCompanies()) {
            if (userCompany.getCompany().getId().equals(cid)) {
                isAdmin = Boolean.TRUE.equals(userCompany.getIsAdmin());
            }
        }
        if (isAdmin && PropertyValidator.isValid(user.getUserCompanies())) {
            // Worked case: an admin of company c1 editing a user whose memberships include c1 is
            // allowed, while the same admin editing a user who is only in c2 gets false.
            for (UserCompany userCompany : user.getUserCompanies()) {
                if (userCompany.getCompany().getId().equals(cid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores an arbitrary attachment under a generated name and returns its metadata as JSON.
     * Failures come back as success false with status 200.
     */
    @RequestMapping(value = "/attachment", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> uploadAttachment(@RequestParam("file") MultipartFile file,
                                                                 @RequestParam("fileName") String fileName, @RequestParam("fileExt") String fileExt,
                                                                 RedirectAttributes redirectAttributes, HttpServletRequest request) {

        HashMap<String, Object> responseJson = new HashMap<String, Object>();

        try {

            LOGGER.debug("Adding prifle pic :" + file.getName());
            // The stored name uses the client-given extension, so fileExt pdf gives
            // attachment_<id>.pdf. The client-given fileName is kept only as display metadata.
            String filePath = "attachment_" + UserContextUtil.getUUId() + "." + fileExt;

            byte[] bytes = file.getBytes();

            if (Boolean.parseBoolean(env.getProperty("isLocalDeployment"))) {
                Path path = Paths.get(env.getProperty("attachment.location") + "/" + filePath);
                Files.write(path, bytes);
            } else {
                // The S3 upload carries a random reference key, the original file name and the
                // content type, unlike the picture, logo and icon uploads, which send only data
                // and path.
                Attachment attachmentVO = new Attachment();
                attachmentVO.setAttachmentData(file.getBytes());
                attachmentVO.setReferenceKey(UUID.randomUUID().toString());
                attachmentVO.setFilepath(filePath);
                attachmentVO.setFilename(file.getOriginalFilename());
                attachmentVO.setContentType(file.getContentType());
                S3Utils.uploadFile(attachmentVO);
            }
            LOGGER.debug("uploaded to S3  :" + filePath);

            // A fresh Attachment is built for the response, recording the stored path, MIME type,
            // display name, current time and size. This method stores it through no repository.
            Attachment attachmentVO = new Attachment();
            attachmentVO.setFilepath(filePath);
            attachmentVO.setMimeType(file.getContentType());
            attachmentVO.setFilename(fileName);
            attachmentVO.setCreatedOn(new Date());
            attachmentVO.setFilesize(file.getSize());
            LOGGER.debug("Saved to DB  :" + filePath);
            responseJson.put("success", true);
            responseJson.put("attachment", attachmentVO);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.debug(StringUtils.getTraceString(e));

            responseJson.put("success", false);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        }

    }

    /**
     * Replaces the current company's logo: it stores the file, saves the new path on the company's
     * Customize, and mirrors it onto the session's company objects. success stays false unless
     * every step completes.
     */
    @RequestMapping(value = "/logo/save", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> setCompanyLogo(@RequestParam("file") MultipartFile file,
                                                               RedirectAttributes redirectAttributes, HttpServletRequest request) {
        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        // When the company is not found or fails validation, nothing is stored and the response is
        // success false.
        Company _comp = companyRepository.findOne(cid);
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("success", false);
        try {
            if (PropertyValidator.isValid(_comp)) {
                Customize customize = _comp.getCustomization();
                // A company without customization gets a new Customize, which becomes its
                // customization when saved below.
                if (!PropertyValidator.isValid(customize)) {
                    customize = new Customize();
                }
                customize.setLogoPath("logo_" + UserContextUtil.getUUId() + ".png");
                if (Boolean.parseBoolean(env.getProperty("isLocalDeployment"))) {
                    byte[] bytes = file.getBytes();
                    Path path = Paths.get(env.getProperty("attachment.location") + "/" + customize.getLogoPath());
                    Files.write(path, bytes);
                } else {
                    Attachment attachmentVO = new Attachment();
                    attachmentVO.setAttachmentData(file.getBytes());
                    attachmentVO.setFilepath(customize.getLogoPath());
                    S3Utils.uploadFile(attachmentVO);
                }
                _comp.setCustomization(customize);
                // The company is saved only after the file is stored, so a storage failure leaves
                // the old logo path in place.
                companyRepository.save(_comp);

                responseJson.put("success", true);
                responseJson.put("customize", customize);

                SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
                User loggeduser = (User) secureUser.getUserContextDTO().getContextMap().get("user");

                List<UserCompany> userCompanies = loggeduser.getUserCompanies();

                // Company objects reached through the signed-in user's memberships are updated for
                // cid, so the principal reflects the new customization.
                for (UserCompany userCompany : userCompanies) {
                    if (userCompany.getCompany().getId().equals(cid)) {
                        userCompany.getCompany().setCustomization(customize);
                    }
                }
            }
        } catch (Exception e) {

        }
        // Exceptions are swallowed without logging; the success flag then tells the client whether
        // the save got through.
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Follows the same flow as setCompanyLogo for the icon: a new icon_ file name, storage chosen
     * by isLocalDeployment, the company saved, then the session's company objects updated.
     */
    @RequestMapping(value = "/icon/save", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> setCompanyIcon(@RequestParam("file") MultipartFile file,
                                                               RedirectAttributes redirectAttributes, HttpServletRequest request) {

        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        Company _comp = companyRepository.findOne(cid);
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("success", false);
        try {
            if (PropertyValidator.isValid(_comp)) {
                Customize customize = _comp.getCustomization();
                if (!PropertyValidator.isValid(customize)) {
                    customize = new Customize();
                }
                // Only iconPath changes; the logo path and any other settings already on the
                // Customize are kept.
                customize.setIconPath("icon_" + UserContextUtil.getUUId() + ".png");
                if (Boolean.parseBoolean(env.getProperty("isLocalDeployment"))) {
                    byte[] bytes = file.getBytes();
                    Path path = Paths.get(env.getProperty("attachment.location") + "/" + customize.getIconPath());
                    Files.write(path, bytes);
                } else {
                    Attachment attachmentVO = new Attachment();
                    attachmentVO.setAttachmentData(file.getBytes());
                    attachmentVO.setFilepath(customize.getIconPath());
                    S3Utils.uploadFile(attachmentVO);
                }
                _comp.setCustomization(customize);
                companyRepository.save(_comp);

                responseJson.put("success", true);
                responseJson.put("customize", customize);
                SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
                User loggeduser = (User) secureUser.getUserContextDTO().getContextMap().get("user");

                List<UserCompany> userCompanies = loggeduser.getUserCompanies();

                for (UserCompany userCompany : userCompanies) {
                    if (userCompany.getCompany().getId().equals(cid)) {
                        userCompany.getCompany().setCustomization(customize);
                    }
                }
            }
        } catch (Exception e) {

        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Upload application keystore and store it in Mongo.
     *
     * @param file
     * @param redirectAttributes
     * @param request
     * @return
     */
    @RequestMapping(value = "/upload/keystore", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> uploadkeystore(@RequestParam("file") MultipartFile file,
                                                               RedirectAttributes redirectAttributes, HttpServletRequest request) {
        // The response holds either an error for an empty file, or key and fileId once stored. If
        // storing throws, it comes back empty with status 200.
        HashMap<String, Object> response = new HashMap<String, Object>();
        try {
            if (file.isEmpty()) {
                redirectAttributes.addFlashAttribute("message", "Please select a file to upload");
                response.put("error", "Empty File");
            } else {
                InputStream inputStream = new ByteArrayInputStream(file.getBytes());
                // The original file name is passed as both of the first two arguments, and the
                // content type is fixed to application/pkcs-12 whatever was uploaded.
                String savedFileId = MongoSyncUtils.storeDataBytes(file.getOriginalFilename(),
                        file.getOriginalFilename(), "application/pkcs-12", inputStream, mongoConfig);
                response.put("key", file.getOriginalFilename());
                response.put("fileId", savedFileId);

            }
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<Object>(response, HttpStatus.OK);
    }

    /*
     * This controller provides the headers of the uploaded csv, xls or xlsx file
     * together with sample dates for the supported date formats.
     */
    @RequestMapping(value = "/upload", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> uploadUsers(@RequestParam("file") MultipartFile file,
                                                            @RequestParam("fileName") String fileName, @RequestParam("csvType") String csvType,
                                                            RedirectAttributes redirectAttributes, HttpServletRequest request) {
        // Does the same saving and header detection as singleFileUpload, but answers as JSON. The
        // helper's header map becomes the response, with the saved csv path and sample dates
        // added.
        HashMap<String, Object> response = new HashMap<String, Object>();
        String fileCompletePath = null;
        try {
            if (file.isEmpty()) {
                redirectAttributes.addFlashAttribute("message", "Please select a file to upload");
                response.put("error", "Empty File");
            } else {
                // Get the file and save it somewhere
                byte[] bytes = file.getBytes();
                String uploadName = baseName(file.getOriginalFilename());
                Path path = Paths.get(env.getProperty("temp.file.location") + uploadName);
                fileCompletePath = path.toAbsolutePath().toString();
                // An unmatched extension leaves response as the empty map created above, so only
                // filePath, formates and dates are returned and csvType is null.
                if (fileCompletePath.endsWith(".csv")) {
                    Files.write(path, bytes);
                    response = getCsvHeaders(fileCompletePath, null);
                } else if (fileCompletePath.endsWith(".xls")) {
                    // .xls files are converted to a csv file
                    path = Paths.get(
                            env.getProperty("temp.file.location") + uploadName.replaceAll(".xls", ".csv"));
                    fileCompletePath = path.toAbsolutePath().toString();
                    response = getHeadersXLS(fileCompletePath, bytes);
                } else if (fileCompletePath.endsWith(".xlsx")) {
                    path = Paths.get(env.getProperty("temp.file.location")
                            + uploadName.replaceAll(".xlsx", ".csv"));
                    fileCompletePath = path.toAbsolutePath().toString();
                    response = getHeadersXLSX(fileCompletePath, bytes);
                }

                Date now = new Date();
                // formates and dates are index-aligned: dates[i] is the current time rendered with
                // formates[i], so the client can show each pattern with a live example.
                List<String> formates = new ArrayList<String>();
                List<String> dates = new ArrayList<String>();
                formates.add("dd MMM yyyy hh:mm aa");
                formates.add("dd/MMM/yy hh:mm aa");
                formates.add("dd/MM/yyyy HH:mm");
                formates.add("MM/dd/yyyy HH:mm");
                formates.add("dd-MM-yyyy HH:mm");
                formates.add("MM-dd-yyyy HH:mm");

                formates.add("dd/MMM/yy");
                formates.add("dd/MM/yyyy");
                formates.add("MM/dd/yyyy");
                formates.add("dd-MM-yyyy");
                formates.add("MM-dd-yyyy");
                formates.add("d MMM yy");
                // Two single quotes in a SimpleDateFormat pattern produce a literal apostrophe, so
                // this pattern renders an apostrophe before the two-digit year.
                formates.add("EEE, MMM d, ''yy");
                formates.add("yyyy.MM.dd");
                formates.add("dd.MM.yyyy");
                formates.add("MM.dd.yyyy");
                formates.add("MM/dd/yy");
                formates.add("dd/MM/yy");
                formates.add("yy/dd/MM");
                formates.add("yy/MM/dd");
                formates.add("dd-MM-yy");
                formates.add("yyyy-MM-dd");
                formates.add("dd-MMM-yy");
                SimpleDateFormat date_parser = null;
                for (String formate : formates) {
                    // Each SimpleDateFormat uses the JVM's default locale and time zone, so month
                    // and day names follow the server's settings.
                    date_parser = new SimpleDateFormat(formate);
                    dates.add(date_parser.format(now));
                }
                response.put("csvType", response.get("csvType"));
                response.put("filePath", fileCompletePath);
                response.put("formates", formates);
                response.put("dates", dates);
            }
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));

        }
        return new ResponseEntity<Object>(response, HttpStatus.OK);
    }

    /*
     * Maps the posted csv headers to fields and runs the import of the given type.
     */
    @RequestMapping(value = "/import/{importType}", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> importUsers(@PathVariable("importType") String importType,
                                                            @RequestBody HashMap<String, Object> requestBody, HttpServletRequest request,
                                                            HttpServletResponse response) {

        HashMap<String, Object> responseObject = new HashMap<String, Object>();
        try {
            Gson gson = new Gson();

            // The body map is used directly and gains an importType entry from the path before it
            // is passed to executeImport.
            HashMap<String, Object> param = requestBody;
            String dateFormat = null;
            if (param.containsKey("dateFormat")) {
                dateFormat = (String) param.get("dateFormat");
            }
            param.put("importType", importType);
            ArrayList<MappedFieldVO> mapFieldsList = new ArrayList<MappedFieldVO>();

            // headerKeys and headerValues share keys. Each key of headerKeys yields one
            // MappedFieldVO built from both looked-up values plus the key, and a key absent from
            // headerValues passes null.
            HashMap<String, String> headerKeys = (HashMap<String, String>) param.get("headerKeys");
            HashMap<String, String> headerValues = (HashMap<String, String>) param.get("headerValues");
            Set<String> keys = headerKeys.keySet();
            for (String key : keys) {
                MappedFieldVO columnMapping = new MappedFieldVO(headerKeys.get(key), headerValues.get(key), true, key);
                // Keys containing "date" in any case get the chosen dateFormat: dueDate lowercases
                // to duedate and matches. If the body has no dateFormat, these keys get null.
                if (key.toLowerCase().indexOf("date") > -1) {
                    columnMapping.setDateFormate(dateFormat);
                }
                mapFieldsList.add(columnMapping);
            }

            // Uses the same name-to-CsvPreference mapping as saveCSVMapping, with EXCEL_PREFERENCE
            // as the default.
            String csvType = (String) param.get("csvType");
            CsvPreference preference = CsvPreference.EXCEL_PREFERENCE;
            if (csvType.equals("STANDARD_PREFERENCE")) {
                preference = CsvPreference.STANDARD_PREFERENCE;
            } else if (csvType.equals("EXCEL_PREFERENCE")) {
                preference = CsvPreference.EXCEL_PREFERENCE;
            } else if (csvType.equals("EXCEL_NORTH_EUROPE_PREFERENCE")) {
                preference = CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE;
            } else if (csvType.equals("TAB_PREFERENCE")) {
                preference = CsvPreference.TAB_PREFERENCE;
            }
            SessionBoard sessionBoard = null;
            // A users import runs without a session board; every other type looks one up by
            // sessionBoardId.
            if (!"users".equals(importType)) {
                sessionBoard = sessionBoardRepository.findOne((String) param.get("sessionBoardId"));
            }
            HashMap<String, Object> data = (HashMap<String, Object>) importService.executeImport(param, sessionBoard,
                    mapFieldsList, preference);
            // executeImport's map is returned when it passes validation. Otherwise, or on any
            // exception, the client gets an empty map with status 200.
            if (PropertyValidator.isValid(data)) {
                return new ResponseEntity<Object>(data, HttpStatus.OK);
            }
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<Object>(responseObject, HttpStatus.OK);
    }

    /**
     * This controller is to be used to remove user profile picture
     *
     * @param data
     * @return
     * @throws JSONException
     */
    @RequestMapping(value = "/removepicture", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> removePicture(@RequestBody String data) throws JSONException {

        // resMsg starts as the failure text and changes only after the save succeeds, so any
        // exception, including an absent uid, leaves the failure message with status 200.
        String resMsg = "Something went wrong! Unable to delete";
        HashMap<String, Object> responseObject = new HashMap<String, Object>();
        try {
            JSONObject jObj = new JSONObject(data);
            User user = userRepository.findById(jObj.getString("uid"));
            // Applies the same rule as setUserPicture, but a refusal returns 403 with the failure
            // message.
            if (!mayEditUser(user)) {
                responseObject.put("msg", resMsg);
                return new ResponseEntity<Object>(responseObject, HttpStatus.FORBIDDEN);
            }
            // Only the stored path is cleared; this method deletes no stored picture file.
            user.setPicturePath(null);
            user = userRepository.save(user);
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            User loggeduser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
            // Keeps the principal's cached user in step when the signed-in user removes their own
            // picture.
            if (loggeduser.getId().equals(user.getId())) {
                loggeduser.setPicturePath(null);
            }
            resMsg = "Picture removed successfully";
            responseObject.put("user", user);
            responseObject.put("uid", jObj.getString("uid"));
            responseObject.put("success", true);
        } catch (Exception e) {

        }
        responseObject.put("msg", resMsg);
        return new ResponseEntity<Object>(responseObject, HttpStatus.OK);

    }

    /**
     * Delegates storage to AttachmentService and returns the id it gives as plain text. Any
     * exception becomes a 500 whose body carries the exception message.
     */
    @PostMapping("/upload/upload-image")
    public ResponseEntity<String> uploadImage(@RequestParam("file") MultipartFile file) {
        try {
            String fileId = attachmentService.uploadImage(file);
            LOGGER.debug("Upload image file: {}", fileId);
            return ResponseEntity.ok(fileId);
        } catch (Exception e) {
            LOGGER.debug(StringUtils.getTraceString(e));
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Upload failed: " + e.getMessage());
        }
    }

    /**
     * Serves an image by GridFS id: the file record is found by _id, its content is read by file
     * name, and the content type is taken from its metadata.
     */
    @GetMapping(value = "/upload/retrieve-image/{id}", produces = MediaType.IMAGE_JPEG_VALUE)
    public ResponseEntity<byte[]> retrieveImage(@PathVariable String id) {
        try {
            // The lookup uses the template from mongoConfig, and an unknown id returns 404 before
            // any content is read.
            GridFSDBFile file = mongoConfig.gridFsTemplate().findOne(new Query(Criteria.where("_id").is(id)));
            if (file == null) {
                return ResponseEntity.notFound().build();
            }
            GridFsResource resource = gridFsTemplate.getResource(((GridFSFile) file).getFilename());

            DBObject metadata = ((GridFSFile) file).getMetaData();
            // The content type defaults to image/png and is replaced by the metadata's
            // _contentType when that is present.
            String contentType = "image/png";
            if (metadata != null && metadata.get("_contentType") != null) {
                contentType = metadata.get("_contentType").toString();
            }
            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType(contentType))
                    .body(IOUtils.toByteArray(resource.getInputStream()));
        } catch (Exception e) {
            // Any failure is logged at debug level and answered with 404, the same as an unknown
            // id.
            LOGGER.debug(StringUtils.getTraceString(e));
            ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Retreival failed: " + e.getMessage());
            return ResponseEntity.notFound().build();
        }
    }
}
