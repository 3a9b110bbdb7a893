/*
 * Active Objects entity for table z_kb_sync_status that records the progress of one
 * synchronization run for each process id. It holds current and estimated counts for data pages
 * and Confluence spaces, a message, an error message, and begin and end dates. Rows are created
 * and changed only through the status service, which sets the starting counters.
 */
package com.quatatia.confluence.kb.storage.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

/**
 * Entity to store synchronization status between kb and confluence.
 */
@Table ( "z_kb_sync_status" )
public interface KBSynchronizationStatus extends Entity {

  // Unique and not null, so each process id has at most one row; the service looks rows up by this
  // column.
  @NotNull
  @Unique
  Integer getProcessId();

  void setProcessId(Integer processId);

  Integer getEstimatedDataPageNumber();

  void setEstimatedDataPageNumber(Integer estimatedDataPageNumber);

  Integer getCurrentDataPageNumber();

  void setCurrentDataPageNumber(Integer currentDataPageNumber);

  Integer getEstimatedConfSpaceNumber();

  void setEstimatedConfSpaceNumber(Integer estimatedConfSpaceNumber);

  Integer getCurrentConfSpaceNumber();

  void setCurrentConfSpaceNumber(Integer currentConfSpaceNumber);

  String getErrorMessage();

  void setErrorMessage(String errorMessage);

  String getMessage();

  void setMessage(String message);

  Date getBeginDate();

  void setBeginDate(Date beginDate);

  Date getEndDate();

  void setEndDate(Date endDate);
}
