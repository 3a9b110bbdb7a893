/*
 * Sends one prepared HTTP request through the request service and turns the reply into JSON, or
 * into a ZResponseErrorException that carries the configured error message. getStringResponse
 * sends the request, sorts the status code and always frees the connection afterwards. execute and
 * executeForArray parse its text. executeForComposite also checks the status of every sub-response
 * inside a composite reply.
 */
package com.quatatia.confluence.kb.salesforce.request;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.quatatia.confluence.kb.salesforce.exceptions.ZResponseErrorException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

class ZRequest {

	protected Logger logger = Logger.getLogger(this.getClass());
	
	private HttpRequestBase requestAsBase;

	private String errorMessage = "";

	private SalesforceRequestService requestSender;

	ZRequest(final HttpRequestBase requestAsBase, SalesforceRequestService SZRequestSender) {
		this.requestAsBase = requestAsBase;
		this.requestSender = SZRequestSender;
	}

	/**
	 * Fluent setter. The message is attached to every exception this request throws and stays
	 * empty unless set.
	 */
	protected ZRequest errorMessage(final String errorMessage) {
		this.errorMessage = errorMessage;
		return this;
	}

	/**
	 * Returns null when getStringResponse yields nothing: a 204, an empty 2xx body, a 3xx, or a
	 * status outside the handled ranges.
	 */
	public JSONObject execute() throws ZResponseErrorException {
		final String stringResponse = this.getStringResponse();
		if (stringResponse == null) {
			return null;
		}
		
		return new JSONObject(stringResponse);
	}

	public JSONArray executeForArray() throws ZResponseErrorException {
		final String stringResponse = this.getStringResponse();
		if (stringResponse == null) {
			return null;
		}
		return new JSONArray(stringResponse);
	}
	
	public JSONObject executeForComposite() throws ZResponseErrorException {
		final JSONObject compositeResponse = this.execute();
		if (compositeResponse == null) {
			return null;
		}
		
		// A reply without the compositeResponse key counts as failure, and the whole reply becomes
		// the cause's message.
		if(!compositeResponse.has("compositeResponse")) {
			throw new ZResponseErrorException(this.errorMessage, new Exception(compositeResponse.toString()));
		}
		
		// Stops at the first sub-response whose status is not 200, 201, 202 or 204; for statuses
		// [200, 404, 500] it throws with 404 and that sub-response's body.
		for(JSONObject individualResponse : compositeResponse.getJSONArray("compositeResponse").objects()) {
			if (individualResponse.getInt("httpStatusCode") == 200 || 
					individualResponse.getInt("httpStatusCode") == 204 ||
					individualResponse.getInt("httpStatusCode") == 201 ||
					individualResponse.getInt("httpStatusCode") == 202
					) {
				continue;
			} else {
				throw new ZResponseErrorException(individualResponse.getInt("httpStatusCode"), individualResponse.get("body").toString(), this.errorMessage);
			}
		}
		return compositeResponse;
	}
	
	private String getStringResponse() throws ZResponseErrorException {
		HttpResponse response = null;
		String responseBody = null;
		int responseCode = -1;

		try {
			try {
				response = requestSender.sendRequest(this.requestAsBase);

				if (response != null && response.getStatusLine() != null) {
					responseCode = response.getStatusLine().getStatusCode();

					// Returns before the entity is read, but the finally block still drains it.
					if (responseCode == 204) {
						return null;
					}
					
					responseBody = EntityUtils.toString(response.getEntity());

					if (logger.isDebugEnabled()) {
						logger.debug("Response body: " + responseBody);
					}

					if (responseCode >= 200 && responseCode <= 299) {
						// Successful Response
						if (StringUtils.isEmpty(responseBody)) {
							return null;
						} else {
							return responseBody;
						}
					} else if (responseCode >= 300 && responseCode <= 399) {
						// Redirect Response
						this.logger.warn("Got Response status 3xx. Ignoring response body.");
						return null;
					}
				}

			} catch (Exception e) {
				logger.debug(e.getMessage(), e);
				// Any failure while sending or reading, including parse of the status, is wrapped
				// with the error message.
				throw new ZResponseErrorException(this.errorMessage, e);
			}
			
			// Kept outside the inner try so this exception is not re-wrapped by the generic catch;
			// -1 (no status line) and codes outside 200–599 fall through to null.
			if (responseCode >= 400 && responseCode <= 599) {
				// Error Response
				throw new ZResponseErrorException(response, responseBody, this.errorMessage);
			}

			return null;
		} finally  {
			if (response != null)
				EntityUtils.consumeQuietly(response.getEntity());
			this.requestAsBase.releaseConnection();
			if (logger.isDebugEnabled()) {
				logger.debug("HttpClient Connection released");
			}
		}
	}

}
