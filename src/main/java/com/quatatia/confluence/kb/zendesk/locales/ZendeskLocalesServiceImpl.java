/*
 * Fetches the Zendesk locale list through the shared request service and wraps the outcome in one
 * response object. That object always has an HTTP code and an error flag. It also holds either the
 * parsed locales or an error message.
 */
package com.quatatia.confluence.kb.zendesk.locales;

import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskLocalesBean;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskLocalesResponse;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class ZendeskLocalesServiceImpl implements ZendeskLocalesService{

	private ZRequestService zRequestService;
	protected Logger logger = Logger.getLogger(this.getClass());
	
	public ZendeskLocalesServiceImpl(ZRequestService zRequestService) {
		super();
		this.zRequestService = zRequestService;
	}

	public ZendeskLocalesResponse pullZendeskLocales() {
		HttpGet get = new HttpGet();
		String jsonString = null;
		// Starts as a failure with code 0, so an exception thrown before any response arrives
		// returns code 0 with only the exception text as the message.
		ZendeskLocalesResponse result = new ZendeskLocalesResponse();
		result.setHttpcode(0);
		result.setError(true);
		
		try{
			HttpResponse response = zRequestService.get(get, "/locales.json");
			int responseCode = response.getStatusLine().getStatusCode();
			jsonString = EntityUtils.toString(response.getEntity());
			logger.debug("Get locales response code:" + responseCode);
			logger.debug("body:" + jsonString);
			
			result.setHttpcode(responseCode);
			// Only a 200 is parsed and clears the error flag; any other status, e.g. 404, keeps
			// error true and reports the reason phrase followed by "(404)".
			if(responseCode == HttpStatus.SC_OK){
				ObjectMapper mapper = new ObjectMapper();
				ZendeskLocalesBean zendeskLocalesBean = mapper.readValue(jsonString, ZendeskLocalesBean.class);
				result.setZendeskLocales(zendeskLocalesBean);
				result.setError(false);
			} else{
				String errorMessage = "Can't get Zendesk locales at this moment - " + response.getStatusLine().getReasonPhrase() + "(" + responseCode + ")";
				result.setErrorMessage(errorMessage);
			}
		} catch(Exception e){
			e.printStackTrace();
			String errorMessage = "Can't get Zendesk locales - " + e.getMessage();
			result.setErrorMessage(errorMessage);
		} finally{
			// Frees the HTTP connection on every path, including when parsing throws.
			get.releaseConnection();
		}
		
		
		return result;
	}

}
