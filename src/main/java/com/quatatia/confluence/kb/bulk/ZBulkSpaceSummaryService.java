/*
 * Base for a ZExecutable that builds a bulk summary for a space. execute narrows its parameters to
 * a ZBulkSummaryRequest and passes them to the subclass's executeTarget. The status, error and
 * warning fields hold the results that the getters expose.
 */
package com.quatatia.confluence.kb.bulk;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.quatatia.confluence.kb.beans.ZBulkSummaryRequest;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.task.ZExecutable;
import com.quatatia.confluence.kb.task.ZExecutableParameters;
import com.quatatia.confluence.kb.tree.ZPageTreeService;

public abstract class ZBulkSpaceSummaryService implements ZExecutable {
    
    protected ZPropertyStorageAccessor zPropertyStorageAccessor;

    protected ZPageTreeService zPageTreeService;
    
    protected SpaceManager spaceManager;
    
    protected PageManager pageManager;

    protected String status;
    
    protected boolean error;

    protected boolean warning;

    public ZBulkSpaceSummaryService( SpaceManager spaceManager, PageManager pageManager,
            ZPropertyStorageAccessor zPropertyStorageAccessor, ZPageTreeService zPageTreeService )
    {
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.zPropertyStorageAccessor = zPropertyStorageAccessor;
        this.zPageTreeService = zPageTreeService;
        // Status starts as "Calculating Pages", and error and warning start false until a subclass
        // changes them.
        this.status = "Calculating Pages";
    }

    @Override
    public final void execute( ZExecutableParameters parameters ) throws Exception
    {
        // Parameters of any other type fail here with a ClassCastException before executeTarget
        // runs.
        ZBulkSummaryRequest zbsr = (ZBulkSummaryRequest) parameters;
        executeTarget( zbsr );
    }
    
    public abstract void executeTarget( ZBulkSummaryRequest zbsr ) throws Exception;
    
    @Override
    public String getStatus()
    {
        return this.status;
    }

    @Override
    public boolean isError()
    {
        return this.error;
    }
    
    @Override
    public boolean isWarning()
    {
        return this.warning;
    }

}
