// Stand-in for the Confluence host API (com.atlassian.beehive.ClusterLockService).
package com.atlassian.beehive;

public interface ClusterLockService {
	ClusterLock getLockForName(String lockName);
}
