// Stand-in host implementation: the xwork dispatcher; runs the descriptor's actions (setters, uploads, execute()) and renders their Velocity views.
package standin;

import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.atlassian.xwork.FileUploadUtils;
import com.opensymphony.webwork.ServletActionContext;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.BeanWrapperImpl;
import org.w3c.dom.Element;

class ActionServlet extends HttpServlet {

	private static final Logger logger = Logger.getLogger(ActionServlet.class);
	private static final Pattern EXPRESSION = Pattern.compile("\\$\\{(\\w+)\\}");

	private final ConfluenceStandIn host;
	private final VelocityEngine velocity;

	ActionServlet(ConfluenceStandIn host, VelocityEngine velocity) {
		this.host = host;
		this.velocity = velocity;
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Element module = host.descriptor.actions.get(req.getServletPath());
		if (module == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No action " + req.getServletPath());
			return;
		}
		File upload = null;
		String result;
		Object action;
		try {
			action = host.createModule(Class.forName(module.getAttribute("class")));
			if (req.getContentType() != null && req.getContentType().startsWith("multipart/")) {
				for (Part part : req.getParts()) {
					// Only the first part that has a file name is saved; any further uploaded
					// files are skipped.
					if (part.getSubmittedFileName() != null && upload == null) {
						upload = File.createTempFile("upload", ".tmp");
						Files.copy(part.getInputStream(), upload.toPath(), StandardCopyOption.REPLACE_EXISTING);
						FileUploadUtils.setSingleUploadedFile(new FileUploadUtils.UploadedFile(upload, part.getSubmittedFileName(), part.getContentType()));
					}
				}
			}
			// Parameters go straight to setters; no interceptor stack from the descriptor runs
			// around the action, as xwork would run one.
			for (Map.Entry<String, String[]> p : req.getParameterMap().entrySet()) {
				setParameter(action, p.getKey(), p.getValue());
				if (action instanceof SpaceAdminAction && p.getKey().equals("key")) {
					setParameter(action, "spaceKey", p.getValue()); // the space key as Confluence takes it, from ?key=
				}
			}
			ServletActionContext.setRequest(req);
			result = (String) action.getClass().getMethod("execute").invoke(action);
		} catch (InvocationTargetException e) {
			logger.error("Action " + req.getServletPath() + " failed", e.getCause());
			throw new ServletException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new ServletException(e);
		} finally {
			FileUploadUtils.setSingleUploadedFile(null);
			ServletActionContext.setRequest(null);
			if (upload != null) {
				upload.delete();
			}
		}
		for (Element r : ConfluenceStandInDescriptor.children(module, "result")) {
			if (r.getAttribute("name").equals(result)) {
				String location = r.getTextContent().trim();
				if ("redirect".equals(r.getAttribute("type"))) {
					resp.sendRedirect(req.getContextPath() + expand(location, action));
					return;
				}
				String template = location.replaceFirst("^/", "");
				if (getClass().getClassLoader().getResource(template) != null) {
					VelocityContext context = new VelocityContext();
					context.put("action", action);
					context.put("req", req);
					StringWriter out = new StringWriter();
					velocity.mergeTemplate(template, "UTF-8", context, out);
					resp.setContentType("text/html;charset=UTF-8");
					resp.getWriter().write(out.toString());
					return;
				}
			}
		}
		// A result with no matching entry, or with a template not on the class path, is sent as
		// plain text, whereas xwork fails on an unmapped result.
		resp.setContentType("text/plain;charset=UTF-8");
		resp.getWriter().write(String.valueOf(result));
	}

	/** ${property} in a redirect location, read from the action */
	private static String expand(String location, Object action) {
		Matcher m = EXPRESSION.matcher(location);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object value = new BeanWrapperImpl(action).getPropertyValue(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		return m.appendTail(sb).toString();
	}

	/** a request parameter through the action's setter of that name, for plain value types only */
	private static void setParameter(Object action, String name, String[] values) throws ReflectiveOperationException {
		if (name.isEmpty()) {
			return;
		}
		// Names like a.b find no setter and are dropped, whereas xwork sets such nested
		// properties.
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method m : action.getClass().getMethods()) {
			if (!m.getName().equals(setter) || m.getParameterCount() != 1) {
				continue;
			}
			Class<?> t = m.getParameterTypes()[0];
			Object value;
			if (t == String.class) {
				value = values[0];
			} else if (t == String[].class) {
				value = values;
			} else if (t == boolean.class || t == Boolean.class) {
				value = Boolean.valueOf(values[0]);
			} else if (t == int.class || t == Integer.class) {
				value = Integer.valueOf(values[0]);
			} else if (t == long.class || t == Long.class) {
				value = Long.valueOf(values[0]);
			} else if (t.isAssignableFrom(java.util.ArrayList.class) && Collection.class.isAssignableFrom(t)) {
				value = new java.util.ArrayList<>(Arrays.asList(values));
			} else {
				continue;
			}
			m.invoke(action, value);
			return;
		}
	}
}
