/*
 * Builds and caches one ZPropertyStorageAccessorImpl per supported target, passing along the four
 * injected Confluence content and space services. The no-argument lookup asks the settings manager
 * for the configured environments, requires exactly one, and hands its name to the named lookup.
 * The named lookup is synchronized, so the shared HashMap is read and filled under the instance
 * lock. Each accessor is created on first request and reused afterwards.
 */
package com.quatatia.confluence.kb.storage;

import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.content.SpacePropertyService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.target.Target;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class ZPropertyStorageManagerImpl implements ZPropertyStorageManager {
  
    private final Logger logger = Logger.getLogger(getClass());  
  	
 	@ComponentImport
    private final ContentPropertyService contentPropertyService;
    private final ContentService contentService;
	
    @ComponentImport
    private final SpacePropertyService spacePropertyService;
    private final SpaceService spaceService;
    private final ZSettingsManager zSettingsManager;
    /**
     * Cache keyed by target name, written only inside the synchronized named lookup; it holds at
     * most the ZENDESK and SALESFORCE entries.
     */
    private final Map<String, ZPropertyStorageAccessor> propertyStorageAccessors;
    
 	@Autowired
	public ZPropertyStorageManagerImpl(
			final ContentPropertyService contentPropertyService,
			final ContentService contentService, 
			final SpacePropertyService spacePropertyService,
			final SpaceService spaceService, 
			final ZSettingsManager zSettingsManager) {
		this.contentPropertyService = contentPropertyService;
		this.contentService = contentService; 
		this.spacePropertyService = spacePropertyService; 
		this.spaceService = spaceService;
		this.zSettingsManager = zSettingsManager;
		propertyStorageAccessors = new HashMap<String, ZPropertyStorageAccessor>(); 
	}

	@Override
	public ZPropertyStorageAccessor getPropertyStorageAccessor() throws Exception {
		// Throws if zero or more than one environment is configured, so no default is guessed.
		String target = getConnectedClientName();									 
		return getPropertyStorageAccessor( target );
	}		
	
	@Override
	public synchronized ZPropertyStorageAccessor getPropertyStorageAccessor( String target ) throws Exception {
		// Matches by comparing strings against each Target's name; a null target throws
		// NullPointerException here rather than the unsupported-client Exception.
		if (target.equals(Target.ZENDESK.getName())) {			
			if (propertyStorageAccessors.containsKey(Target.ZENDESK.getName())) {
				return propertyStorageAccessors.get(Target.ZENDESK.getName());				
			} else {				
				// First request for this target: build the accessor and store it so later calls
				// get the same instance.
				ZPropertyStorageAccessor zPropertyStorageAccessor = new ZPropertyStorageAccessorImpl(Target.ZENDESK, contentPropertyService, contentService, spacePropertyService, spaceService);	
				propertyStorageAccessors.put(Target.ZENDESK.getName(), zPropertyStorageAccessor);
				return zPropertyStorageAccessor; 				
			}						
					
		} else if (target.equals(Target.SALESFORCE.getName())) {			
			if (propertyStorageAccessors.containsKey(Target.SALESFORCE.getName()))  {
				return propertyStorageAccessors.get(Target.SALESFORCE.getName()) ;					
			} else {
				ZPropertyStorageAccessor zPropertyStorageAccessor = new ZPropertyStorageAccessorImpl(Target.SALESFORCE, contentPropertyService, contentService, spacePropertyService, spaceService);
				propertyStorageAccessors.put(Target.SALESFORCE.getName(), zPropertyStorageAccessor);	
				return zPropertyStorageAccessor;										 				
			}							
		} else {
			// Any name other than the two matched above ends here.
			throw new Exception("Unsupported client. Only ZENDESK and SALESFORCE clients are supported.");
		}		
	}	
	
	private String getConnectedClientName() throws Exception{
		// For example, a list holding only ZENDESK yields its name; an empty list or one with two
		// entries throws.
		List<Target> clients = zSettingsManager.getConfiguredEnvironments();
		if (clients.isEmpty()) {
			throw new Exception("There is no any connected client. Checks available connection in Settings.");
		} else {
			if (clients.size() > 1){
				throw new Exception("There are more than one connected client. Checks available connections in Settings.");					
			} else {
				return clients.get(0).getName();
			}
		}
	}
	
}
