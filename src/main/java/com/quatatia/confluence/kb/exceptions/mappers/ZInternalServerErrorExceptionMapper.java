/*
 * Registered as a JAX-RS provider, it turns any ZInternalServerErrorException, including
 * ZGeneralSecurityException, into a 500 response. The JSON body holds the exception message under
 * the key message.
 */
package com.quatatia.confluence.kb.exceptions.mappers;

import com.atlassian.json.jsonorg.JSONObject;
import com.quatatia.confluence.kb.exceptions.ZInternalServerErrorException;

import java.util.HashMap;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ZInternalServerErrorExceptionMapper implements ExceptionMapper<ZInternalServerErrorException> {
    @Override
    public Response toResponse(final ZInternalServerErrorException e) {
        // The response also sends no-cache, no-store, so clients and proxies do not keep the
        // error.
        return Response.
                status(Response.Status.INTERNAL_SERVER_ERROR).
                entity(new JSONObject(new HashMap<String, Object>() {
                    {
                        put("message", e.getMessage());
                    }
                }).toString())
                .cacheControl(CacheControl.valueOf("no-cache, no-store"))
                .build();
    }
}
