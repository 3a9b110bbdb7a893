/*
 * Holds the attachment pairs for one page. The Builder gathers them into a HashSet, so pairs that
 * are equal under ZendeskAttachmentBean.equals count once, and build refuses an empty result.
 */
package com.quatatia.confluence.kb.zendesk.storage.beans;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ZendeskAttachmentsPropertyBean {

    private Collection<ZendeskAttachmentBean> attachments;

    public ZendeskAttachmentsPropertyBean() {}

    public ZendeskAttachmentsPropertyBean(ZendeskAttachmentsPropertyBean.Builder builder) {
        // Keeps the builder's own set rather than a copy, so a later addAttachment on the same
        // builder also changes this bean.
        this.attachments = builder.attachments;
    }

    public Collection<ZendeskAttachmentBean> getAttachments() {
        return attachments;
    }

    public void setAttachments(Collection<ZendeskAttachmentBean> attachments) {
        this.attachments = attachments;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    public static class Builder{

        private Collection<ZendeskAttachmentBean> attachments;

        public Builder addAttachment(ZendeskAttachmentBean attachment){

            // The set is created on the first add, so a builder that never adds anything still
            // holds null.
            if(this.attachments == null){
                this.attachments = new HashSet<>();
            }

            // Adding an equal pair again leaves the set unchanged; a null element is accepted.
            this.attachments.add(attachment);
            return this;
        }

        public ZendeskAttachmentsPropertyBean build(){

            ZendeskAttachmentsPropertyBean zendeskAttachmentsPropertyBean = new ZendeskAttachmentsPropertyBean(this);

            // Catches a builder on which addAttachment was never called.
            if(zendeskAttachmentsPropertyBean.attachments == null || zendeskAttachmentsPropertyBean.attachments.isEmpty()){
                throw new IllegalStateException("'attachments' collection cannot be null or empty.");
            }

            return zendeskAttachmentsPropertyBean;
        }
    }
}
