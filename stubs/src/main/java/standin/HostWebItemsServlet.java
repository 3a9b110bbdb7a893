// Stand-in host implementation: the host's page chrome, reduced to the list of the plug-in's web items whose conditions pass for ?spaceKey=&pageId=.
package standin;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.codehaus.jackson.map.ObjectMapper;
import org.w3c.dom.Element;

class HostWebItemsServlet extends HttpServlet {

	private static final Logger logger = Logger.getLogger(HostWebItemsServlet.class);

	private final ConfluenceStandIn host;
	private final VelocityEngine velocity;

	HostWebItemsServlet(ConfluenceStandIn host, VelocityEngine velocity) {
		this.host = host;
		this.velocity = velocity;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (req.getPathInfo() != null && !req.getPathInfo().equals("/")) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		HostContent content = host.getBean(HostContent.class);
		Page page = req.getParameter("pageId") == null ? null : content.getPage(Long.parseLong(req.getParameter("pageId")));
		Space space = page != null ? page.getSpace() : content.getSpace(req.getParameter("spaceKey"));
		WebInterfaceContext context = new WebInterfaceContext(AuthenticatedUserThreadLocal.get(), space, page);
		// Link templates see only $space and $page; other variables that Confluence puts in a web
		// item's context are absent, so Velocity leaves such references as written.
		VelocityContext links = new VelocityContext();
		links.put("space", space);
		links.put("page", page);
		List<Map<String, String>> items = new ArrayList<>();
		for (Element item : host.descriptor.modules("web-item")) {
			if (passes(item, context)) {
				Map<String, String> shown = new LinkedHashMap<>();
				shown.put("key", item.getAttribute("key"));
				shown.put("section", item.getAttribute("section"));
				shown.put("label", ConfluenceStandInDescriptor.children(item, "label").get(0).getTextContent().trim());
				StringWriter link = new StringWriter();
				velocity.evaluate(links, link, item.getAttribute("key"), ConfluenceStandInDescriptor.children(item, "link").get(0).getTextContent().trim());
				shown.put("link", req.getContextPath() + link);
				items.add(shown);
			}
		}
		resp.setContentType("application/json;charset=UTF-8");
		new ObjectMapper().writeValue(resp.getWriter(), items);
	}

	/** the <condition> and <conditions> children of an element, joined by its type (AND unless OR) */
	private boolean passes(Element parent, WebInterfaceContext context) {
		boolean or = "OR".equalsIgnoreCase(parent.getAttribute("type"));
		List<Element> children = ConfluenceStandInDescriptor.children(parent, "conditions");
		children.addAll(ConfluenceStandInDescriptor.children(parent, "condition"));
		for (Element c : children) {
			boolean shown = c.getNodeName().equals("conditions") ? passes(c, context) : display(c, context);
			if (shown == or) {
				return or;
			}
		}
		return !or;
	}

	private boolean display(Element condition, WebInterfaceContext context) {
		Object instance = host.conditions.get(condition.getAttribute("class"));
		boolean shown = false;
		try {
			for (Class<?> c = instance.getClass(); c != null; c = c.getSuperclass()) {
				try {
					Method m = c.getDeclaredMethod("shouldDisplay", WebInterfaceContext.class);
					m.setAccessible(true);
					shown = (Boolean) m.invoke(instance, context);
					break;
				} catch (NoSuchMethodException e) {
					// declared further up
				}
			}
		} catch (InvocationTargetException | IllegalAccessException e) {
			logger.warn("Condition " + condition.getAttribute("class") + " failed", e.getCause() != null ? e.getCause() : e);
			return false;
		}
		return shown != Boolean.parseBoolean(condition.getAttribute("invert"));
	}
}
