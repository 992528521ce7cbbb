/*
 * Mutable bean holding a resource identifier, a subject identifier and an action for a policy
 * check.
 */
package com.ixnozo.iot.wts.common.dto;

/**
 * Nothing is validated, and each field stays null until its setter is called.
 */
public class PolicyEvaluation {
    private String resourceIdentifier;
    private String subjectIdentifier;
    private String action;

    public String getResourceIdentifier() {
        return resourceIdentifier;
    }

    public String getSubjectIdentifier() {
        return subjectIdentifier;
    }

    public String getAction() {
        return action;
    }

    public void setResourceIdentifier(String resourceIdentifier) {
        this.resourceIdentifier = resourceIdentifier;
    }

    public void setSubjectIdentifier(String subjectIdentifier) {
        this.subjectIdentifier = subjectIdentifier;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
