// Stand-in host implementation: the host REST layer's answer to the service exceptions of the Confluence API (400, 404 with a message).
package standin;

import com.atlassian.confluence.api.service.exceptions.BadRequestException;
import com.atlassian.confluence.api.service.exceptions.NotFoundException;

import java.util.Collections;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class RestServiceExceptionMapper implements ExceptionMapper<RuntimeException> {

	public Response toResponse(RuntimeException e) {
		if (e instanceof WebApplicationException) {
			return ((WebApplicationException) e).getResponse();
		}
		// Other service exceptions, such as permission or conflict ones, become 500 here;
		// Confluence answers them with 403 and 409.
		Response.Status status = e instanceof BadRequestException ? Response.Status.BAD_REQUEST
				: e instanceof NotFoundException ? Response.Status.NOT_FOUND : Response.Status.INTERNAL_SERVER_ERROR;
		if (status == Response.Status.INTERNAL_SERVER_ERROR) {
			org.apache.log4j.Logger.getLogger(RestServiceExceptionMapper.class).error("REST call failed", e);
		}
		return Response.status(status).entity(Collections.singletonMap("message", e.getMessage())).type(MediaType.APPLICATION_JSON).build();
	}
}
