/*
 * Keeps the latest ZSpaceSummary for each space key in a static map shared by all instances, with
 * writes and reads synchronized on the class.
 */
package com.quatatia.confluence.kb.bulk;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.beans.ZSpaceSummary;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

@ConfluenceComponent
public class ZBulkSpaceSummaryManager {
    
    public static Map<String, ZSpaceSummary> spacesSummary = new HashMap<String, ZSpaceSummary>();

    @Inject
    public ZBulkSpaceSummaryManager() 
    {
        
    }
    
    /**
     * Replaces any summary already stored for the key.
     */
    public static synchronized void putSpace( String spaceKey, ZSpaceSummary spaceSummary )
    {
        if ( spacesSummary.containsKey( spaceKey ) )
        {
            spacesSummary.remove( spaceKey );
        }
        spacesSummary.put( spaceKey, spaceSummary );
    }
    
    public ZSpaceSummary getSpaceSummary( String spaceKey )
    {
        synchronized ( ZBulkSpaceSummaryManager.class ) { return spacesSummary.get( spaceKey ); }
    }

}
