/*
 * Exposes create, read, edit and delete endpoints for status updates, each delegating directly to
 * EntityUpdatesService. Updates can be read by id or by a list of theme ids. Request bodies are
 * checked with bean validation before a handler runs, so those errors never reach the handlers'
 * catch blocks. Every catch block swallows the exception without logging and answers 500 with an
 * empty body.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.dto.EntityUpdatesRequest;
import com.bradevan.safe.persistence.entity.EntityUpdates;
import com.bradevan.safe.service.EntityUpdatesService;

import java.util.List;

import javax.validation.Valid;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RestController
@RequestMapping("/status-updates")
public class EntityUpdatesController {

    /**
     * Supplied once through constructor injection and never reassigned.
     */
    private final EntityUpdatesService entityUpdatesService;

    EntityUpdatesController(final EntityUpdatesService entityUpdatesService) {
        this.entityUpdatesService = entityUpdatesService;
    }

    @GetMapping("/{id}")
    public ResponseEntity<List<EntityUpdates>> getStatusUpdates(@PathVariable String id) {
        try {
            // A lookup by id returns a list, which may hold several updates.
            return new ResponseEntity<>(entityUpdatesService.findById(id), HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @GetMapping("/themes")
    public ResponseEntity<List<EntityUpdates>> getByThemeIds(@RequestParam List<String> themeIds) {
        try {
            return new ResponseEntity<>(entityUpdatesService.findByThemeIds(themeIds), HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @PostMapping
    public ResponseEntity<EntityUpdates> createStatusUpdate(@Valid @RequestBody EntityUpdatesRequest entityUpdatesRequest) {
        try {
            return new ResponseEntity<>(entityUpdatesService.create(entityUpdatesRequest), HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @PutMapping
    public ResponseEntity<EntityUpdates> editStatusUpdate(@Valid @RequestBody EntityUpdatesRequest entityUpdatesRequest) {
        try {
            // Edit takes the same validated DTO as create; the target update is identified from
            // inside the body, as no path id is used.
            return new ResponseEntity<>(entityUpdatesService.edit(entityUpdatesRequest), HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Combined with the class mapping this resolves to /status-updates/{id}. Success answers 200
     * with no body.
     */
    @DeleteMapping("{id}")
    public ResponseEntity<Void> deleteStatusUpdate(@PathVariable String id) {
        try {
            entityUpdatesService.deleteById(id);
            return new ResponseEntity<>(null, HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
