/*
 * Exposes create, read, update and delete endpoints for theme portfolios under /themes-portfolio,
 * passing each call to ThemesPortfolioService. Both list endpoints convert service results with
 * StrategicThemesPortfolioView.fromAll, while the single-item, create and update endpoints return
 * the service objects unchanged. Any exception becomes a 500 with a null body; only the two list
 * endpoints log it.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.dto.ThemesPortfolioRequest;
import com.bradevan.safe.service.ThemesPortfolioService;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.StrategicThemesPortfolioView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
import org.springframework.web.bind.annotation.RestController;

@Validated
@RestController
@RequestMapping( "/themes-portfolio" )
public class ThemesPortfolioController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThemesPortfolioController.class);

    /**
     * Set once through constructor injection and shared by all handlers.
     */
    private final ThemesPortfolioService themesPortfolioService;

    public ThemesPortfolioController(ThemesPortfolioService themesPortfolioService) {
        this.themesPortfolioService = themesPortfolioService;
    }

    @GetMapping
    public ResponseEntity<Object> getThemesPortfolios() {
        try {
            // fromAll converts the service's portfolio collection into view objects before it is
            // serialized.
            return new ResponseEntity<>(StrategicThemesPortfolioView
                    .fromAll(themesPortfolioService.getThemesPortfolios()), HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error("Error when fetching theme portfolios :{}",StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @GetMapping("/by-theme/{themeId}")
    public ResponseEntity<Object> getPortfoliosByThemeId(@PathVariable("themeId") final String themeId) {
        try {
            // Returns the portfolios whose contents include the given theme, in the same view form
            // as the full list.
            return new ResponseEntity<>(StrategicThemesPortfolioView
                    .fromAll(themesPortfolioService.getPortfoliosContainingTheme(themeId)), HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error("Error when fetching theme portfolio by theme id :{}", StringUtils.getTraceString(e));
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * A one-segment path such as /themes-portfolio/by-theme, with no theme id, matches this
     * mapping with key "by-theme".
     */
    @GetMapping("/{key}")
    public ResponseEntity<Object> getThemesPortfolio(@PathVariable("key") final String key) {
        try {
            // The service result is returned without view conversion, unlike the two list
            // endpoints.
            return new ResponseEntity<>(themesPortfolioService.getThemesPortfolio(key), HttpStatus.OK);
        } catch (Exception e) {
            // The exception is dropped without logging, so only the 500 status shows that
            // something failed.
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @PostMapping
    public ResponseEntity<Object> createThemesPortfolios(@RequestBody final ThemesPortfolioRequest themesPortfolioRequest){
        try{
            // Success answers 200 with the service's return value in the body.
            return ResponseEntity.ok(themesPortfolioService.createThemesPortfolios(themesPortfolioRequest));
        } catch (Exception e) {
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @PutMapping("/{id}")
    public ResponseEntity<Object> updateThemesPortfolios(@PathVariable final String id, @RequestBody final
            ThemesPortfolioRequest themesPortfolioRequest){
        try {
            return ResponseEntity.ok(themesPortfolioService.updateThemesPortfolios(id, themesPortfolioRequest));
        } catch (Exception e) {
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<Object> updateThemesPortfolios(@PathVariable final String id){
        try {
            themesPortfolioService.deleteThemesPortfolios(id);
            // Success returns an empty 200 body.
            return ResponseEntity.ok().build();
        } catch (Exception e) {
            return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }


}
