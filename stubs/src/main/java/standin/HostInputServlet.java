// Stand-in host implementation: the host's own input calls (spaces, pages, attachments, page view) as Confluence's REST has them.
package standin;

import com.atlassian.confluence.pages.Page;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

class HostInputServlet extends HttpServlet {

	private static final Pattern CONTENT = Pattern.compile("/content/(\\d+)(/child/attachment)?");
	private static final ObjectMapper JSON = new ObjectMapper();

	private final ConfluenceStandIn host;

	HostInputServlet(ConfluenceStandIn host) {
		this.host = host;
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		HostContent content = host.getBean(HostContent.class);
		String path = req.getPathInfo() == null ? "" : req.getPathInfo();
		Matcher m = CONTENT.matcher(path);
		String method = req.getMethod();
		Map<String, Object> answer = new LinkedHashMap<>();
		try {
			if (req.getServletPath().equals("/pages/viewpage.action")) {
				resp.setContentType("text/html;charset=UTF-8");
				resp.getWriter().write(content.viewPage(Long.parseLong(req.getParameter("pageId"))));
				return;
			} else if (method.equals("POST") && path.equals("/space")) {
				JsonNode body = JSON.readTree(req.getInputStream());
				answer.put("id", content.createSpace(body.path("key").getTextValue(), body.path("name").getTextValue()).getId());
				answer.put("key", body.path("key").getTextValue());
			} else if (method.equals("POST") && path.equals("/content")) {
				JsonNode body = JSON.readTree(req.getInputStream());
				JsonNode ancestors = body.path("ancestors");
				Long parentId = ancestors.size() > 0 ? ancestors.get(ancestors.size() - 1).path("id").asLong() : null;
				List<String> labels = new ArrayList<>();
				for (JsonNode label : body.path("labels")) {
					labels.add(label.isTextual() ? label.getTextValue() : label.path("name").getTextValue());
				}
				Page page = content.createPage(body.path("space").path("key").getTextValue(), body.path("title").getTextValue(), parentId,
						body.path("body").path("storage").path("value").getTextValue(), labels);
				// Answers just the new page's id, where Confluence's content create returns the
				// whole content object.
				answer.put("id", String.valueOf(page.getId()));
			} else if (method.equals("PUT") && m.matches() && m.group(2) == null) {
				// The body's version is not read, so any update goes through; Confluence rejects
				// an update whose version is not the current one plus one.
				JsonNode body = JSON.readTree(req.getInputStream());
				Page page = content.updatePage(Long.parseLong(m.group(1)), body.path("title").getTextValue(),
						body.path("body").path("storage").path("value").getTextValue());
				answer.put("id", String.valueOf(page.getId()));
				answer.put("version", page.getVersion());
			} else if (method.equals("DELETE") && m.matches() && m.group(2) == null) {
				content.trashPage(Long.parseLong(m.group(1)));
				resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
				return;
			} else if (method.equals("POST") && m.matches() && m.group(2) != null) {
				// No X-Atlassian-Token header is required and a bare id is answered, where
				// Confluence demands that header and returns a list of results.
				Part file = req.getPart("file");
				if (file == null) {
					throw new IllegalArgumentException("No multipart part 'file'");
				}
				answer.put("id", String.valueOf(content.addAttachment(Long.parseLong(m.group(1)), file.getSubmittedFileName(), file.getContentType(),
						IOUtils.toByteArray(file.getInputStream())).getId()));
			} else {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No host call " + method + " " + path);
				return;
			}
		} catch (IllegalArgumentException e) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			answer.put("message", e.getMessage());
		}
		resp.setContentType("application/json;charset=UTF-8");
		JSON.writeValue(resp.getWriter(), answer);
	}
}
