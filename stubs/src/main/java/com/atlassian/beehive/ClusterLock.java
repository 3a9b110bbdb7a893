// Stand-in for the Confluence host API (com.atlassian.beehive.ClusterLock).
package com.atlassian.beehive;

import java.util.concurrent.locks.Lock;

public interface ClusterLock extends Lock {
}
