/*
 * Serves page exports. GET /export/config returns the export server URL from the first stored
 * AppInitConfig. POST /export takes a URL-encoded request body, turns it into an ExportPageRequest
 * and sends it through ExportPageService. It then returns the produced file Base64-encoded. The
 * body is staged in a temporary file under temp.file.location, read back into memory and deleted
 * before decoding, and failures are logged and answered with 500.
 */
package com.bradevan.safe.controller;

import com.okta.saml.util.HttpUtil;
import com.bradevan.safe.persistence.entity.AppInitConfig;
import com.bradevan.safe.persistence.entity.dto.ExportPageRequest;
import com.bradevan.safe.persistence.repository.AppInitConfigRepository;
import com.bradevan.safe.service.ExportPageService;
import com.bradevan.safe.utils.StringUtils;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/export")
public class ExportController {

  @Autowired
  private ExportPageService exportPageService;
  
  @Autowired
  private AppInitConfigRepository appInitConfigRepository;
  
 @Value("${temp.file.location}")
private  String tempFileLocation;
  
  private static final Logger LOGGER = LoggerFactory.getLogger(HttpUtil.class);
  
  @GetMapping("/config")
  public ResponseEntity<Map<String, Object>> getExportConfig() {
    try {
      final List<AppInitConfig> all = appInitConfigRepository.findAll();
      String url = null;
      // Only the first stored AppInitConfig is consulted; with none, or with a null entry, the URL
      // stays null.
      if (all != null && !all.isEmpty()){
        final AppInitConfig cfg = all.get(0);
        url = cfg != null ? cfg.getExportServerUrl() : null;
      }
      // singletonMap accepts a null value, so the client always gets an exportServerUrl key,
      // possibly holding null.
      return ResponseEntity.ok(Collections.singletonMap("exportServerUrl", url));
    } catch (final Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Collections.singletonMap("exportServerUrl", null));
    }
  }

  @PostMapping
  public ResponseEntity<String> exportPageToPdf(HttpServletRequest request) {
    try {
      ServletInputStream inputStream = request.getInputStream();

      // The prefix uses the current time in milliseconds, and createTempFile adds its own random
      // part, so exports started in the same millisecond still get distinct files.
      Path tempFilePath = Files.createTempFile(Paths.get(tempFileLocation), "temp-" + new Date().getTime(), ".tmp");

      byte[] exportBytes;
      try {
      try (OutputStream outputStream = Files.newOutputStream(tempFilePath)) {
        byte[] buffer = new byte[1024];
        int bytesRead;
        // Copies the body in 1024-byte chunks until read returns -1 at the end of the stream.
        while ((bytesRead = inputStream.read(buffer)) != -1) {
          outputStream.write(buffer, 0, bytesRead);
        }
      }

      exportBytes = Files.readAllBytes(tempFilePath);
      } finally {
        // The finally block deletes the temp file even when copying or reading fails, so files do
        // not pile up in tempFileLocation.
        Files.deleteIfExists(tempFilePath);
      }

      // The bytes become text in the platform default charset and are then URL-decoded as UTF-8;
      // for example "a%20b+c" becomes "a b c".
      String encodedString = new String(exportBytes);

      String decodedString = URLDecoder.decode(encodedString, "UTF-8");

      ExportPageRequest exportPageRequest = exportPageService.convertToExportPageRequest(decodedString);

      byte[] downloadedFile = exportPageService.sendExportRequest(exportPageRequest);

      HttpHeaders responseHeaders = new HttpHeaders();

      // Only "pdf" and "png" get a content type and an attachment file name; any other format is
      // returned without those headers.
      if (exportPageRequest.getFileFormat().equals("pdf")) {
        responseHeaders.setContentType(MediaType.APPLICATION_PDF);
        responseHeaders.setContentDispositionFormData("attachment", exportPageRequest.getFileName() + ".pdf");
      } else if (exportPageRequest.getFileFormat().equals("png")) {
        responseHeaders.setContentType(MediaType.IMAGE_PNG);
        responseHeaders.setContentDispositionFormData("attachment", exportPageRequest.getFileName() + ".png");
      }

      // The file bytes are sent as a Base64 string, so the client must decode it to obtain the PDF
      // or PNG.
      return new ResponseEntity<>(Base64.getEncoder().encodeToString(downloadedFile), responseHeaders, HttpStatus.OK);

    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(null);
    }
  }

}
