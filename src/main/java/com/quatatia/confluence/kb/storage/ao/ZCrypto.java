/*
 * Active Objects entity mapped to table zcrypto, holding one non-null string key column of
 * unlimited length.
 */
package com.quatatia.confluence.kb.storage.ao;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("zcrypto")
public interface ZCrypto extends Entity {
  
    @NotNull
    @StringLength(StringLength.UNLIMITED)
    public String getKey();

    public void setKey(String key);

}
