/*
 * Registered as a JAX-RS provider, it turns any ZUnauthorizedException thrown by a REST resource
 * into a 401 response. The JSON body holds the exception message under the key message.
 */
package com.quatatia.confluence.kb.exceptions.mappers;

import com.atlassian.json.jsonorg.JSONObject;
import com.quatatia.confluence.kb.exceptions.ZUnauthorizedException;

import java.util.HashMap;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ZUnauthorizedExceptionMapper implements ExceptionMapper<ZUnauthorizedException> {
    @Override
    public Response toResponse(final ZUnauthorizedException e) {
        // The response also sends no-cache, no-store, so clients and proxies do not keep the
        // error.
        return Response.
                status(Response.Status.UNAUTHORIZED).
                entity(new JSONObject(new HashMap<String, Object>() {
                    {
                        put("message", e.getMessage());
                    }
                }).toString())
                .cacheControl(CacheControl.valueOf("no-cache, no-store"))
                .build();
    }
}
