/*
 * Per-run options; ZTask wraps execution in a transaction only when doInTransaction is true and it
 * holds a TransactionTemplate.
 */
package com.quatatia.confluence.kb.task;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ZExecutableParameters
{
    private boolean doInTransaction = false;

    public boolean isDoInTransaction() {
        return doInTransaction;
    }

    public void setDoInTransaction(boolean doInTransaction) {
        this.doInTransaction = doInTransaction;
    }
}
