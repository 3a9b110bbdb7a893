/*
 * Maps a label to a Zendesk category and section, storing the label in the field it inherits from
 * LabelMapBean. The Builder requires the label, categoryId and sectionId. getId reports the
 * section id and is kept out of JSON. Equality and hashing use the label and sectionId only, and
 * ignore categoryId.
 */
package com.quatatia.confluence.kb.zendesk.storage.beans;

import com.quatatia.confluence.kb.storage.beans.LabelMapBean;

import java.util.Objects;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class ZendeskMapBean extends LabelMapBean {

    @JsonProperty
    private String categoryId;

    @JsonProperty
    private String sectionId;

    public ZendeskMapBean() {}

    public ZendeskMapBean(Builder builder) {
        this.label = builder.label;
        this.categoryId = builder.categoryId;
        this.sectionId = builder.sectionId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public boolean equals(Object o) {

        if (o == this) {
            return true;
        }

        if (!(o instanceof ZendeskMapBean)) {
            return false;
        }

        ZendeskMapBean zendeskMapBean = (ZendeskMapBean) o;

        // categoryId is left out, so label "faq" with section "5" equals another with label "faq",
        // section "5" and any other category.
        return Objects.equals(this.label, zendeskMapBean.label) &&
                Objects.equals(this.sectionId, zendeskMapBean.sectionId);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so beans that differ only in category share a hash.
        return Objects.hash(this.label, this.sectionId);
    }

    public static class Builder{

        private String label;

        private String categoryId;

        private String sectionId;


        /**
         * Sets the inherited label; the error message in build calls it 'labelId'.
         */
        public Builder labelId(String label){
            this.label = label;
            return this;
        }

        public Builder categoryId(String categoryId){
            this.categoryId = categoryId;
            return this;
        }

        public Builder sectionId(String sectionId){
            this.sectionId = sectionId;
            return this;
        }

        public ZendeskMapBean build(){

            ZendeskMapBean zendeskMapBean = new ZendeskMapBean(this);

            if(zendeskMapBean.label == null || zendeskMapBean.label.isEmpty()){
                throw new IllegalStateException("'labelId' field cannot be null or empty.");
            }

            if(zendeskMapBean.categoryId == null || zendeskMapBean.categoryId.isEmpty()){
                throw new IllegalStateException("'categoryId' field cannot be null or empty.");
            }

            if(zendeskMapBean.sectionId == null || zendeskMapBean.sectionId.isEmpty()){
                throw new IllegalStateException("'sectionId' field cannot be null or empty.");
            }

            return zendeskMapBean;
        }
    }

    @Override
    @JsonIgnore
    public String getId() {
        return sectionId;
    }
}
