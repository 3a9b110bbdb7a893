/*
 * Maps the BULK_UNPUB_STATUS table. Its service keeps one row that tracks a bulk unpublish run:
 * the space key and user, the total, succeeded and failed content counts, the start and finish
 * dates, and the first error. Boxed types leave every column nullable; the service creates the row
 * with zero counts and the error flag false.
 */
package com.quatatia.confluence.kb.storage.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table(value = "BULK_UNPUB_STATUS")
public interface BulkUnpublishStatusEntity extends Entity {

    String getSpaceKey();
    void setSpaceKey(String spaceKey);
    
    Boolean getUnpublishAll();
    void setUnpublishAll(Boolean unpublishAll);
    
    String getRemoteUserName();
    void setRemoteUserName(String remoteUserName);
    
    Integer getTotalContents();
    void setTotalContents(Integer totalContents);
    
    Integer getSuccessContents();
    void setSuccessContents(Integer successContents);
    
    Integer getFailContents();
    void setFailContents(Integer failContents);
    
    Date getStartDate();
    void setStartDate(Date startDate);
    
    Date getFinishDate();
    void setFinishDate(Date finishDate);
    
    Boolean getError();
    void setError(Boolean error);

    String getErrorMessage();
    void setErrorMessage(String errorMessage);
    
}
