/*
 * Copies a persistence portfolio entity into a view object with public fields for JSON output, one
 * getter per field. The static helpers convert a single entity or a list, passing nulls through
 * rather than throwing.
 */
package com.bradevan.safe.vos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.bradevan.safe.persistence.entity.StrategicThemesPortfolio;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * With NON_NULL, Jackson omits any field that is null, so unset entity values are dropped from the
 * JSON rather than written as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StrategicThemesPortfolioView {
    public String id;
    public String title;
    public String key;
    public String summary;
    public String description;
    public String color;
    public String textColor;
    public String backgroundPattern;
    public List<String> owners;
    public String ownerCollection;
    public List<String> linkedCollections;
    public List<String> linkedCustomViews;
    /**
     * Boxed Boolean rather than boolean, so an unset flag stays null and is omitted instead of
     * serialising as false.
     */
    public Boolean canEdit;
    public Map<String, Object> fields;

    public static StrategicThemesPortfolioView from(StrategicThemesPortfolio p) {
        // A null entity yields a null view, so callers must check the result.
        if (p == null) return null;
        StrategicThemesPortfolioView v = new StrategicThemesPortfolioView();
        v.id = p.getId();
        v.title = p.getTitle();
        v.key = p.getKey();
        v.summary = p.getSummary();
        v.description = p.getDescription();
        v.color = p.getColor();
        v.textColor = p.getTextColor();
        v.backgroundPattern = p.getBackgroundPattern();
        v.owners = p.getOwners();
        v.ownerCollection = p.getOwnerCollection();
        v.linkedCollections = p.getLinkedCollections();
        v.linkedCustomViews = p.getLinkedCustomViews();
        v.canEdit = p.getCanEdit();
        v.fields = p.getFields();
        return v;
    }

    /**
     * A null list returns null, not an empty list; a null element becomes a null entry through
     * from, keeping positions aligned with the input.
     */
    public static List<StrategicThemesPortfolioView> fromAll(List<StrategicThemesPortfolio> portfolios) {
        if (portfolios == null) return null;
        List<StrategicThemesPortfolioView> out = new ArrayList<>(portfolios.size());
        for (StrategicThemesPortfolio p : portfolios) out.add(from(p));
        return out;
    }
}
