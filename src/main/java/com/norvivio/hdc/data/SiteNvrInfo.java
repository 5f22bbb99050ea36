/*
 * Plain holder for one site record. Every field is a String set through its own setter, and only
 * nvrId, name, address and rate can be read back.
 */
package com.norvivio.hdc.data;

/**
 * One site (NVR) record of the site service's GetSiteNvrTable answer.
 */
public class SiteNvrInfo {
    private String nvrId;
    private String name;
    private String address;
    /**
     * head, manager, image, desc, the two period fields and expoenses are only ever assigned
     * within this class.
     */
    private String head;
    private String manager;
    private String image;
    private String desc;
    private String rate;
    private String period_from;
    private String period_to;
    private String expoenses;

    public String getNvrId() {
        return nvrId;
    }

    public void setNvrId(String nvrId) {
        this.nvrId = nvrId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * rate stays text, so any numeric use must parse it first.
     */
    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public void setPeriod_from(String period_from) {
        this.period_from = period_from;
    }

    public void setPeriod_to(String period_to) {
        this.period_to = period_to;
    }

    public void setExpoenses(String expoenses) {
        this.expoenses = expoenses;
    }
}
