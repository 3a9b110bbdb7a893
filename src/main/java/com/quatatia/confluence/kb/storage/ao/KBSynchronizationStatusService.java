/*
 * Contract for reading and updating the synchronization status row of a process id. Callers
 * identify a row only by its process id, and the implementation creates the row on first access,
 * so the setters and update methods need no earlier create call. In the update methods, a null
 * count argument leaves that column unchanged.
 */
package com.quatatia.confluence.kb.storage.ao;

import java.util.Date;

/**
 * Service to access to entity to store synchronization status between kb and confluence.
 */
public interface KBSynchronizationStatusService {

  KBSynchronizationStatus find(Integer processId);

  void setCurrentConfigSpaceNumber(Integer processId, Integer currentConfigSpaceNumber);

  void setCurrentDataPageNumber(Integer processId, Integer currentDataPageNumber);

  void setErrorMessage(Integer processId, String errorMessage);

  void setMessage(Integer processId, String message);

  void setBeginDate(Integer processId, Date beginDate);

  void setEndDate(Integer processId, Date endDate);

  void updateConfigSpaceNumber(Integer processId, Integer currentConfSpaceNumber, Integer estimatedConfSpaceNumber);

  void updateDataPageNumber(Integer processId, Integer currentDataPageNumber, Integer estimatedDataPageNumber);

  void updateSpaceAndDataPage(Integer processId, Integer currentConfSpaceNumber, Integer currentDataPageNumber,
      Integer estimatedConfSpaceNumber, Integer estimatedDataPageNumber);
}
