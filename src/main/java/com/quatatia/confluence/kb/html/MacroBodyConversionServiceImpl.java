/*
 * Renders storage-format content to view markup as though the call were an export-view REST
 * request. convertBodyToExportView swaps the thread's current servlet request for a mock one and
 * renders with a conversion context. That context is built from a fresh, timeout-bound page
 * context for the caller's entity. The previous request is then put back.
 */
package com.quatatia.confluence.kb.html;

import com.atlassian.confluence.api.service.exceptions.NotFoundException;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.renderer.RenderContext;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.util.concurrent.Timeout;
import com.quatatia.confluence.kb.utils.MockHttpServletRequest;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

@ConfluenceComponent
public class MacroBodyConversionServiceImpl implements MacroBodyConversionService {
	
    // render timeout in seconds
    public static final Integer RENDER_TIMEOUT = 120;

    /**
     * Performs the actual storage-to-view rendering; the caller supplies only the input text and
     * context.
     */
    private final Renderer viewRenderer;
    private final ApplicationProperties applicationProperties;
    
    @Inject
    public MacroBodyConversionServiceImpl(Renderer viewRenderer, ApplicationProperties applicationProperties) {
        this.viewRenderer = viewRenderer;        
        this.applicationProperties = applicationProperties;
    }
    
	@Override
	public String convertBodyToExportView(String storageFormat, PageContext context) throws NotFoundException {
		MockHttpServletRequest mockHttpServletRequest = new MockHttpServletRequest();
		// Captured before the swap, possibly null, so the finally block can reinstate exactly what
		// the thread had.
		HttpServletRequest previousRequest = ServletContextThreadLocal.getRequest();
		mockHttpServletRequest.setHeader("user-agent", "kb");
		// The absolute base URL is joined to the export-view path and query, so rendering code
		// that inspects the request sees an export-view conversion call.
		mockHttpServletRequest.setRequestURI(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/rest/contentbody/convert/export_view?remotepageview=true");
		ServletContextThreadLocal.setRequest(mockHttpServletRequest);		

	    try {
	        // A missing entity raises NotFoundException here, inside the try, so the mock request
	        // is still removed before the exception leaves.
	        return this.viewRenderer.render(storageFormat, getConversionContextForExportView(context));
	    } finally {
	        // Runs whether rendering succeeds or throws, so later work on the same thread does not
	        // keep seeing the mock request.
	        ServletContextThreadLocal.setRequest(previousRequest);
	    }
	}
    
    private RenderContext getRenderContextForExportView(PageContext context) throws NotFoundException
    {
        // Only the entity is taken from the caller's context; its other settings are not carried
        // into the new context.
        final ContentEntityObject ceo = context.getEntity();
        if (ceo == null)
        {
            throw new NotFoundException("Cannot find content for context " + context);
        }
        // The 120-second budget starts counting here, before rendering begins.
        Timeout timeout = Timeout.getMillisTimeout(RENDER_TIMEOUT, TimeUnit.SECONDS);
        PageContext timeoutContext = PageContext.contextWithTimeout(ceo, timeout);
        // Output and device types are both set to "email" on the new context.
        timeoutContext.setOutputType("email");
        timeoutContext.setOutputDeviceType("email");
        return timeoutContext;
    }
    
    private ConversionContext getConversionContextForExportView(PageContext context) throws NotFoundException
    {
        return new DefaultConversionContext(getRenderContextForExportView(context));
    }
}
