/*
 * Maps the z_kb_sync_process table, whose service keeps one row holding the space being
 * synchronized and the current and last process numbers.
 */
package com.quatatia.confluence.kb.storage.ao;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table(value = "z_kb_sync_process")
public interface KBSynchronizationProcess extends Entity {

	@NotNull
	Long getCurrentSpaceId();
    void setCurrentSpaceId(Long value);

	@NotNull
	Integer getCurrentProcess();
    void setCurrentProcess(Integer value);
    
	Integer getLastProcess();
    void setLastProcess(Integer value);
	
}
