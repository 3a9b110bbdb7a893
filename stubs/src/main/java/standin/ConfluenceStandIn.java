// Stand-in host start: loads the plug-in from its descriptor into a Spring context and serves it with Jetty on 127.0.0.1.
package standin;

import com.atlassian.confluence.event.events.plugin.PluginDisableEvent;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import org.apache.log4j.Logger;
import org.apache.velocity.app.VelocityEngine;
import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.RegexPatternTypeFilter;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.salesforce.SalesforceStandInServer;
import standin.zendesk.ZendeskStandInServer;

public class ConfluenceStandIn {

	private static final Logger logger = Logger.getLogger(ConfluenceStandIn.class);

	final ConfluenceStandInDescriptor descriptor;
	final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
	/** instances of the web-item condition classes, by class name */
	final Map<String, Object> conditions = new LinkedHashMap<>();
	private final Server server = new Server();
	private final Map<String, Servlet> servlets = new LinkedHashMap<>();
	private String baseUrl;
	private SalesforceStandInServer salesforce;
	private ZendeskStandInServer zendesk;

	private ConfluenceStandIn() throws Exception {
		descriptor = new ConfluenceStandInDescriptor("atlassian-plugin.xml");
	}

	public static void main(String[] args) throws Exception {
		ConfluenceStandIn standIn = start(Integer.getInteger("standin.port", 8090));
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
		System.out.println("Confluence stand-in with plug-in " + standIn.descriptor.key);
		System.out.println("  base URL            " + standIn.baseUrl + "/   (web items: ?spaceKey=&pageId=)");
		System.out.println("  host input          " + standIn.baseUrl + "/rest/api/space, /rest/api/content, /pages/viewpage.action?pageId=");
		System.out.println("  plug-in REST root   " + standIn.baseUrl + "/rest/kb/1.0/");
		for (String url : standIn.servlets.keySet()) {
			System.out.println("  servlet             " + standIn.baseUrl + "/plugins/servlet" + url);
		}
		for (String url : standIn.descriptor.actions.keySet()) {
			System.out.println("  action              " + standIn.baseUrl + url);
		}
		System.out.println("  Salesforce stand-in " + standIn.getSalesforceUrl());
		System.out.println("  Zendesk stand-in    " + standIn.getZendeskUrl());
		standIn.server.join();
	}

	public static ConfluenceStandIn start(int port) throws Exception {
		ConfluenceStandIn standIn = new ConfluenceStandIn();
		standIn.run(port);
		return standIn;
	}

	private void run(int port) throws Exception {
		salesforce = SalesforceStandInServer.start(0);
		zendesk = ZendeskStandInServer.start(0);
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		connector.open();
		server.addConnector(connector);
		baseUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/confluence";
		System.setProperty("standin.baseUrl", baseUrl);

		// Host and plug-in beans share this one Spring context, so plug-in classes get host
		// components injected directly; in Confluence the plug-in has its own context and reaches
		// host components only through imports such as ComponentImport.
		ClassPathBeanDefinitionScanner host = new ClassPathBeanDefinitionScanner(context, false);
		host.addIncludeFilter(new AnnotationTypeFilter(Component.class));
		host.addExcludeFilter(new RegexPatternTypeFilter(Pattern.compile("standin\\.(salesforce|zendesk)\\..*")));
		host.scan("standin");
		ClassPathBeanDefinitionScanner plugin = new ClassPathBeanDefinitionScanner(context, false);
		plugin.addIncludeFilter(new AnnotationTypeFilter(ConfluenceComponent.class));
		plugin.scan("com.quatatia.confluence.kb");
		context.refresh();
		getBean(StandInActiveObjects.class).migrate(classes(descriptor.texts("ao", "entity")).toArray(new Class<?>[0]));

		DefaultResourceConfig rest = new DefaultResourceConfig();
		rest.getSingletons().add(new JacksonJaxbJsonProvider());
		rest.getSingletons().add(new RestServiceExceptionMapper());
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
		scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
		for (String pkg : descriptor.texts("rest", "package")) {
			for (BeanDefinition bd : scanner.findCandidateComponents(pkg)) {
				rest.getSingletons().add(module(Class.forName(bd.getBeanClassName())));
			}
		}
		for (Element s : descriptor.modules("servlet")) {
			Servlet servlet = (Servlet) module(Class.forName(s.getAttribute("class")));
			for (Element url : ConfluenceStandInDescriptor.children(s, "url-pattern")) {
				servlets.put(url.getTextContent().trim(), servlet);
			}
		}
		// Each condition class named anywhere in the descriptor gets one instance shared by every
		// web item, and its param children are never passed to init; Confluence builds a condition
		// per module and calls init with its params.
		NodeList used = descriptor.root.getElementsByTagName("condition");
		for (int i = 0; i < used.getLength(); i++) {
			String name = ((Element) used.item(i)).getAttribute("class");
			conditions.put(name, module(Class.forName(name)));
		}
		StandInEventPublisher events = getBean(StandInEventPublisher.class);
		for (Object listener : modules(descriptor.classes("listener"))) {
			events.register(listener);
		}
		getBean(StandInSearch.class).setModules(modules(descriptor.classes("extractor2")), modules(descriptor.classes("cql-query-field")));

		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.setContextPath("/confluence");
		handler.addFilter(new FilterHolder(new UserFilter()), "/*", null);
		// The REST root is fixed here; Confluence derives it from the rest module's path and
		// version attributes, which this start does not read.
		handler.addServlet(new ServletHolder(new ServletContainer(rest)), "/rest/kb/1.0/*");
		for (Map.Entry<String, Servlet> s : servlets.entrySet()) {
			handler.addServlet(new ServletHolder(s.getValue()), "/plugins/servlet" + s.getKey());
		}
		VelocityEngine velocity = new VelocityEngine();
		velocity.setProperty("resource.loader", "class");
		velocity.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
		velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
		velocity.init();
		ServletHolder actions = new ServletHolder(new ActionServlet(this, velocity));
		multipart(actions);
		handler.addServlet(actions, "*.action");
		ServletHolder input = new ServletHolder(new HostInputServlet(this));
		multipart(input);
		handler.addServlet(input, "/rest/api/*");
		handler.addServlet(input, "/pages/viewpage.action");
		handler.addServlet(new ServletHolder(new HostWebItemsServlet(this, velocity)), "/");
		server.setHandler(handler);
		server.start();
		events.publish(new PluginEnabledEvent(() -> descriptor.key));
		logger.info("Confluence stand-in started at " + baseUrl);
	}

	private static void multipart(ServletHolder holder) {
		holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
	}

	private static List<Class<?>> classes(List<String> names) throws ClassNotFoundException {
		List<Class<?>> list = new ArrayList<>();
		for (String name : names) {
			list.add(Class.forName(name));
		}
		return list;
	}

	private List<Object> modules(List<String> classNames) throws ClassNotFoundException {
		List<Object> list = new ArrayList<>();
		for (Class<?> c : classes(classNames)) {
			list.add(module(c));
		}
		return list;
	}

	/** a module instance kept in the context: the bean if the class is already one, else created and registered */
	private Object module(Class<?> type) {
		Object bean = context.getBeanProvider(type).getIfUnique();
		if (bean == null || bean.getClass() != type) {
			bean = createModule(type);
			context.getBeanFactory().registerSingleton(type.getName(), bean);
		}
		return bean;
	}

	/** a new instance: constructor autowired, then the setters of host or plug-in beans called with them */
	Object createModule(Class<?> type) {
		Object bean = context.getAutowireCapableBeanFactory().createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
		for (Method m : type.getMethods()) {
			Class<?>[] p = m.getParameterTypes();
			if (m.getName().startsWith("set") && p.length == 1 && !p[0].isPrimitive() && !p[0].getName().startsWith("java.")) {
				Object dependency = context.getBeanProvider(p[0]).getIfUnique();
				if (dependency != null) {
					try {
						m.invoke(bean, dependency);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException("Cannot call " + m, e);
					}
				}
			}
		}
		return bean;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public <T> T getBean(Class<T> type) {
		return context.getBean(type);
	}

	public String getSalesforceUrl() {
		return salesforce.getUrl();
	}

	public String getZendeskUrl() {
		return zendesk.getUrl();
	}

	public synchronized void stop() {
		if (!server.isRunning()) {
			return;
		}
		try {
			getBean(StandInEventPublisher.class).publish(new PluginDisableEvent(descriptor.key));
			server.stop();
		} catch (Exception e) {
			logger.error("Stopping the stand-in failed", e);
		}
		context.close();
		salesforce.stop();
		zendesk.stop();
	}

	/** the HTTP Basic header names the user of the request; the password is not checked */
	private class UserFilter implements Filter {
		public void init(FilterConfig config) {
		}

		public void destroy() {
		}

		public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
			String header = ((HttpServletRequest) req).getHeader("Authorization");
			ConfluenceUser user = null;
			if (header != null && header.startsWith("Basic ")) {
				String name = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)[0];
				user = getBean(UserAccessor.class).getUserByName(name);
			}
			AuthenticatedUserThreadLocal.set(user);
			try {
				chain.doFilter(req, resp);
			} finally {
				AuthenticatedUserThreadLocal.set(null);
			}
		}
	}
}
