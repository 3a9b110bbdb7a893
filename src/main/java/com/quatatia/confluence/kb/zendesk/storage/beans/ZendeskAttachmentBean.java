/*
 * Pairs a Zendesk attachment id with a Confluence attachment id. Both fields take part in equals
 * and hashCode, so equal pairs collapse in hash collections. The Builder requires both ids to be
 * non-empty; the no-arg constructor and the setters do not check.
 */
package com.quatatia.confluence.kb.zendesk.storage.beans;

import java.util.Objects;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ZendeskAttachmentBean {

    private String zendeskAttachmentId;

    private String confluenceAttachmentId;

    public ZendeskAttachmentBean() {}

    public ZendeskAttachmentBean(ZendeskAttachmentBean.Builder builder) {
        this.zendeskAttachmentId = builder.zendeskAttachmentId;
        this.confluenceAttachmentId = builder.confluenceAttachmentId;
    }

    public String getZendeskAttachmentId() {
        return zendeskAttachmentId;
    }

    /**
     * Both setters change fields used by hashCode, so changing one while the bean sits in a
     * HashSet makes it unfindable there.
     */
    public void setZendeskAttachmentId(String zendeskAttachmentId) {
        this.zendeskAttachmentId = zendeskAttachmentId;
    }

    public String getConfluenceAttachmentId() {
        return confluenceAttachmentId;
    }

    public void setConfluenceAttachmentId(String confluenceAttachmentId) {
        this.confluenceAttachmentId = confluenceAttachmentId;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * instanceof also accepts subclasses; Objects.equals treats two null ids as equal.
     */
    @Override
    public boolean equals(Object o) {

        if (o == this) {
            return true;
        }

        if (!(o instanceof ZendeskAttachmentBean)) {
            return false;
        }

        ZendeskAttachmentBean zendeskAttachmentBean = (ZendeskAttachmentBean)o;

        return Objects.equals(this.zendeskAttachmentId, zendeskAttachmentBean.zendeskAttachmentId) &&
                Objects.equals(this.confluenceAttachmentId, zendeskAttachmentBean.confluenceAttachmentId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping the two consistent.
        return Objects.hash(this.zendeskAttachmentId, this.confluenceAttachmentId);
    }

    public static class Builder{

        private String zendeskAttachmentId;

        private String confluenceAttachmentId;

        public Builder zendeskAttachmentId(String zendeskAttachmentId){
            this.zendeskAttachmentId = zendeskAttachmentId;
            return this;
        }

        public Builder confluenceAttachmentId(String confluenceAttachmentId){
            this.confluenceAttachmentId = confluenceAttachmentId;
            return this;
        }

        public ZendeskAttachmentBean build(){

            ZendeskAttachmentBean zendeskAttachmentBean = new ZendeskAttachmentBean(this);

            // Checks the builder's own fields, which hold the same values the constructor just
            // copied.
            if(zendeskAttachmentId == null || zendeskAttachmentId.isEmpty()){
                throw new IllegalStateException("'zendeskAttachmentId' field cannot be null or empty.");
            }

            if(confluenceAttachmentId == null || confluenceAttachmentId.isEmpty()){
                throw new IllegalStateException("'confluenceAttachmentId' field cannot be null or empty.");
            }

            return zendeskAttachmentBean;
        }
    }
}
