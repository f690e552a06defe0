package com.dortavan.drivermate.model;

/**
 * A contact that is told of alerts: a phone number or, when it holds "@", an e-mail address.
 */
public class SharingItem {
    private String sharingContent;
    private int type;
    private String description;

    public String getSharingContent() {
        return sharingContent;
    }

    public void setSharingContent(String sharingContent) {
        this.sharingContent = sharingContent;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
