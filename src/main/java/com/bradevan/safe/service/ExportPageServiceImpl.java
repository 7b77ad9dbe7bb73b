/*
 * Bridges the application and an external export server. sendExportRequest reads the server URL
 * from the first stored AppInitConfig and POSTs an ExportPageRequest as JSON, returning the raw
 * response bytes. convertToExportPageRequest builds that request from JSON, and
 * decodeUrlEncodedString can decode a URL-encoded payload first. downloadPdf is separate: it
 * fetches a PDF by GET, stages it in a temp file under the configured directory, reads it back and
 * deletes it.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.AppInitConfig;
import com.bradevan.safe.persistence.entity.dto.ExportPageRequest;
import com.bradevan.safe.persistence.repository.AppInitConfigRepository;
import com.bradevan.safe.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Date;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@Service
public class ExportPageServiceImpl implements ExportPageService {

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private AppInitConfigRepository appInitConfigRepository;

    /**
     * Directory handed to Files.createTempFile; it must already exist, or downloadPdf fails with
     * an IOException.
     */
    @Value("${temp.file.location}")
    private String tempFileLocation;

    /**
     * Jackson 1.x (codehaus) mapper, used only by convertToExportPageRequest.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * URLDecoder turns '+' into a space and %XX sequences into UTF-8 characters, so "a%20b+c"
     * becomes "a b c".
     */
    public String decodeUrlEncodedString(String encodedString) throws Exception {
        return java.net.URLDecoder.decode(
                encodedString,
                java.nio.charset.StandardCharsets.UTF_8.toString()
        );
    }

    @Override
    public ExportPageRequest convertToExportPageRequest(String jsonString) throws Exception {
        return objectMapper.readValue(jsonString, ExportPageRequest.class);
    }

    public byte[] downloadPdf(String url) throws Exception {
        // This local RestTemplate shadows the injected field, so any configuration on the injected
        // bean does not apply to the download.
        RestTemplate restTemplate = new RestTemplate();

        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_PDF));
        HttpEntity<String> requestEntity = new HttpEntity<>(headers);

        // Send GET request
        ResponseEntity<byte[]> response = restTemplate.exchange(url, HttpMethod.GET, requestEntity, byte[].class);

        // Check if the response is successful (status code is 200 OK)
        if (response.getStatusCode() == HttpStatus.OK) {
            try {
                // Create a temporary file for downloading
                Path tempFilePath = Files.createTempFile(Paths.get(tempFileLocation), "temp-pdf-" + new Date().getTime(), ".pdf");

                // Save the PDF file from the response input stream
                try (InputStream inputStream = new ByteArrayInputStream(response.getBody()); OutputStream outputStream = Files.newOutputStream(tempFilePath)) {
                    // Copies the response bytes to the file in 1024-byte chunks until read returns
                    // -1.
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }

                // Now tempFilePath contains the downloaded PDF
                byte[] pdf = Files.readAllBytes(tempFilePath);

                // Clean up temporary file
                Files.deleteIfExists(tempFilePath);
                return pdf;
            } catch (IOException e) {
                // An IOException from the temp-file steps surfaces as ResourceAccessException
                // carrying the stack trace text.
                throw new ResourceAccessException(StringUtils.getTraceString(e));
            }
        } else {
            // Handle unsuccessful response
            throw new ResourceAccessException("Could not download the file! Got response code from export server: " + response.getStatusCode() + " and body: " + response.getBody());
        }
    }

    @Override
    public byte[] sendExportRequest(ExportPageRequest exportRequest) throws Exception {
        byte[] result = null;
        // Only the first stored AppInitConfig is consulted; any others are ignored.
        AppInitConfig appInitConfig = appInitConfigRepository.findAll().get(0);
        if(appInitConfig == null || appInitConfig.getExportServerUrl() == null) {
            throw new IllegalArgumentException("Export server url is not defined in app init config. Cannot proceed.");
        }
        else {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            // The Accept header asks for JSON, yet the body is read as raw bytes, so whatever the
            // server returns is passed through unparsed.
            headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
            HttpEntity<ExportPageRequest> request = new HttpEntity<>(exportRequest, headers);
            ResponseEntity<byte[]> response = restTemplate.postForEntity(
                    appInitConfig.getExportServerUrl(), request, byte[].class);
            // The body is returned as is and may be null if the server sends none.
            result = response.getBody();
        }
        return result;
    }
}
