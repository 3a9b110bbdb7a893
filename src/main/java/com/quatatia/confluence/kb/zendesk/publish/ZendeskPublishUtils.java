/*
 * Builds help-center article URLs from stored credentials, flags the default-locale translation of
 * a publish request as failed, and fetches a section or category from the Zendesk REST API as a
 * plain map. The two fetch helpers send a GET through the supplied request service, parse the JSON
 * body with Jackson into a map, and return the object under its top-level key. On a non-200 status
 * they log at debug level, and on any exception they print the stack trace; in both cases they
 * return null, and the connection is released in a finally block.
 */
package com.quatatia.confluence.kb.zendesk.publish;

import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.salesforce.credentials.ZCredentials;
import com.quatatia.confluence.kb.salesforce.credentials.ZendeskCredentials;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskPublishBean;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskTranslationBean;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class ZendeskPublishUtils {

    private static Logger logger = Logger.getLogger(ZendeskPublishUtils.class);

    /**
     * The credentials must be a ZendeskCredentials or the cast throws ClassCastException; for base
     * URL B, locale "en-us" and id "42" the result is B + "/hc/en-us/articles/42".
     */
    public static String getZendeskUrl(ZCredentials credentials, String locale, String articleId)
    {
        return ((ZendeskCredentials)credentials).getUrl() + "/hc/"
                + locale + "/articles/" + articleId;
    }

    /**
     * Converts the numeric id with Long.toString and reuses the string overload, so both forms
     * give the same URL.
     */
    public static String getZendeskUrl(ZCredentials credentials, String locale, long articleId)
    {
        return getZendeskUrl(credentials,locale, Long.toString(articleId));
    }

    /**
     * Only the first translation whose locale equals default_locale is flagged, because the loop
     * breaks there; if none matches, nothing changes.
     */
    public static void giveErrorToTranslation(ZendeskPublishBean zdPublish, String default_locale, String errorMessage) {
        for(ZendeskTranslationBean zTransBean : zdPublish.getTranslations()) {
            if(zTransBean.getLocale().equals(default_locale)) {
                zTransBean.setError(true);
                zTransBean.setErrorMessage(errorMessage);
                break;
            }
        }
    }

    /**
     * Returns the "section" object of the response, or null when the status is not 200 or when the
     * request or parsing throws, so callers must handle null.
     */
    public static Map<String, Object> getSection(long sectionId, ZRequestService zRequestService) {
        HttpGet get = new HttpGet();
        try {
            HttpResponse response = zRequestService.get(get, "/sections/" + sectionId + ".json");
            // Only exactly 200 counts as success; any other code, including 201 or 204, falls to
            // the logging branch.
            if(response.getStatusLine().getStatusCode() == 200) {
                String jsonString = EntityUtils.toString(response.getEntity());
                Map<String, Object> jsonObj = new HashMap<String, Object>();
                ObjectMapper mapper = new ObjectMapper();
                jsonObj =  mapper.readValue(jsonString, new TypeReference<HashMap<String,Object>>(){});
                // If the body has no "section" key the map lookup yields null, which is returned
                // like a failure.
                Map<String, Object> section = (Map<String, Object>) jsonObj.get("section");

                return section;
            }
            else {
                String errorMessage = "Unable to get Section at this moment, " + response.getStatusLine().getReasonPhrase() + "(" + response.getStatusLine().getStatusCode() + ")";
                logger.debug(errorMessage);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Runs after success, a non-200 status or an exception, so the connection is given
            // back on every path.
            get.releaseConnection();
        }
        return null;
    }

    /**
     * Follows the same steps as getSection but takes a string id and returns the object under the
     * "category" key, or null on failure.
     */
    public static Map<String, Object> getCategory(String categoryId, ZRequestService zRequestService) {
        HttpGet get = new HttpGet();
        try {
            HttpResponse response = zRequestService.get(get, "/categories/" + categoryId + ".json");
            if(response.getStatusLine().getStatusCode() == 200) {
                String jsonString = EntityUtils.toString(response.getEntity());
                Map<String, Object> jsonObj = new HashMap<String, Object>();
                ObjectMapper mapper = new ObjectMapper();
                jsonObj =  mapper.readValue(jsonString, new TypeReference<HashMap<String,Object>>(){});
                Map<String, Object> category = (Map<String, Object>) jsonObj.get("category");

                return category;
            }
            else {
                String errorMessage = "Unable to get Section at this moment, " + response.getStatusLine().getReasonPhrase() + "(" + response.getStatusLine().getStatusCode() + ")";
                logger.debug(errorMessage);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            get.releaseConnection();
        }
        return null;
    }
}
