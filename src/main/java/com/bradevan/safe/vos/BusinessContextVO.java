/*
 * Holds the business description that each request VO in this package embeds as its
 * business_context field. It has text fields for objective type and style, industry, company,
 * board, team, region and PI, plus lists of target users, focus areas and tones. It has only
 * getters and setters and nothing is validated or defaulted, so any field may be null, and
 * NON_NULL leaves those nulls out when Jackson writes it.
 */
package com.bradevan.safe.vos;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Business Context VO for Charlie AI service context
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BusinessContextVO {

    /**
     * The fields keep snake_case names. Jackson derives property names from the getters, so
     * getObjective_type becomes objective_type and the JSON keys match these field names. Renaming
     * a getter to camelCase would change its JSON key.
     */
    private String objective_type;
    private String objective_style;
    private String industry_domain;
    private String company_name;
    private String program_board_description;
    private String team_description;
    private String region;
    /**
     * Getters and setters pass list references straight through, so a caller that edits a returned
     * list changes this object.
     */
    private List<String> target_users;
    private List<String> business_focus;
    private List<String> tone;
    private String pi_description;

    public String getObjective_type() {
        return objective_type;
    }

    public void setObjective_type(String objective_type) {
        this.objective_type = objective_type;
    }

    public String getObjective_style() {
        return objective_style;
    }

    public void setObjective_style(String objective_style) {
        this.objective_style = objective_style;
    }

    public String getIndustry_domain() {
        return industry_domain;
    }

    public void setIndustry_domain(String industry_domain) {
        this.industry_domain = industry_domain;
    }

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public String getProgram_board_description() {
        return program_board_description;
    }

    public void setProgram_board_description(String program_board_description) {
        this.program_board_description = program_board_description;
    }

    public String getTeam_description() {
        return team_description;
    }

    public void setTeam_description(String team_description) {
        this.team_description = team_description;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public List<String> getTarget_users() {
        return target_users;
    }

    public void setTarget_users(List<String> target_users) {
        this.target_users = target_users;
    }

    public List<String> getBusiness_focus() {
        return business_focus;
    }

    public void setBusiness_focus(List<String> business_focus) {
        this.business_focus = business_focus;
    }

    public List<String> getTone() {
        return tone;
    }

    public void setTone(List<String> tone) {
        this.tone = tone;
    }

    public String getPi_description() {
        return pi_description;
    }

    public void setPi_description(String pi_description) {
        this.pi_description = pi_description;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes and lists are printed through their own toString,
        // so a null string shows as 'null' and a null list as null.
        return "BusinessContextVO{" +
                "objective_type='" + objective_type + '\'' +
                ", objective_style='" + objective_style + '\'' +
                ", industry_domain='" + industry_domain + '\'' +
                ", company_name='" + company_name + '\'' +
                ", program_board_description='" + program_board_description + '\'' +
                ", team_description='" + team_description + '\'' +
                ", region='" + region + '\'' +
                ", target_users=" + target_users +
                ", business_focus=" + business_focus +
                ", tone=" + tone +
                ", pi_description='" + pi_description + '\'' +
                '}';
    }
}
