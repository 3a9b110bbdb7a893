/*
 * Maps the BULK_PUB_STATUS table through Active Objects. Each row records the publication state of
 * one page in one locale: the remote ids written by the upserts, created and updated timestamps,
 * an error flag with its message, and the last operation. The service looks rows up by page id and
 * locale, and it throws when that pair matches more than one row.
 */
package com.quatatia.confluence.kb.storage.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table(value = "BULK_PUB_STATUS")
public interface BulkPublicationStatusEntity extends Entity {

	@NotNull
    @Indexed
    public String getSpaceId();
    public void setSpaceId(String spaceId);

    @NotNull
    @Indexed
    public String getPageId();
    public void setPageId(String pageId);

    /**
     * Starts as an empty string on create; zendeskUpsert sets it to the Zendesk target name, and
     * deleteAllByTarget removes rows by it.
     */
    @Indexed
    public String getTarget();
    public void setTarget(String target);
    
    @Indexed
    public String getArticleId();
    public void setArticleId(String articleId);
    
    @Indexed
    public String getMasterVersionId();
    public void setMasterVersionId(String masterVersionId);

    @Indexed
    public String getKnowledgeArticleId();
    public void setKnowledgeArticleId(String knowledgeArticleId);
    
    public String getTranslationId();
    public void setTranslationId(String translationId);

    @NotNull
    @Indexed
    public String getLocale();
    public void setLocale(String locale);
    
    @NotNull
    public Date getStatusCreated();
    public void setStatusCreated(Date statusCreated);
    
    @NotNull
    public Date getStatusUpdated();
    public void setStatusUpdated(Date statusUpdated);
    
    @NotNull
    public boolean getHasError();
    public void setHasError(boolean hasError);
    
    @StringLength(StringLength.UNLIMITED)
    public String getErrorMessage();
    public void setErrorMessage(String errorMessage);
    
    public String getOperation();
    public void setOperation(String operation);
}
