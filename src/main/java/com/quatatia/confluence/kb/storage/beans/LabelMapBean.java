package com.quatatia.confluence.kb.storage.beans;

import com.quatatia.confluence.kb.mapper.ArticleLocation;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 
 * Links a label with a localized version.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class LabelMapBean implements ArticleLocation {
    /**
     * The label of the Reference article.
     */
    @JsonProperty
    protected String label;
    
    /**
     * Gets the label of the Reference Article.
     * 
     * @return The label
     */
    public String getLabel() {
        // The field annotation lets Jackson read and write this label. Concrete mapping types
        // extend this abstract class and inherit it.
        return label;
    }
    
    public void setLabel(String label) {
        this.label = label;
    }
}
