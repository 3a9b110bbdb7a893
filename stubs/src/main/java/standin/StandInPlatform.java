// Stand-in host implementation: settings, i18n, time zone, transactions, cluster locks and events, renderer and macros of the host.
package standin;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.importexport.resource.ResourceAccessor;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.browser.MacroMetadataManager;
import com.atlassian.confluence.macro.browser.beans.MacroI18NModuleKey;
import com.atlassian.confluence.macro.browser.beans.MacroMetadata;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.springframework.stereotype.Component;

@Component
public class StandInPlatform implements I18NBean, TimeZoneManager, ApplicationProperties, ClusterLockService, ClusterManager,
		Renderer, XhtmlContent, MacroMetadataManager, ResourceAccessor {

	private static final Set<String> HOST_MACROS = new HashSet<>(Arrays.asList("info", "note", "tip", "warning", "panel", "code",
			"noformat", "expand", "toc", "status", "children", "excerpt", "excerpt-include", "include", "anchor", "section", "column"));

	private final StandInEventPublisher events;
	private final Map<String, ClusterLock> locks = new ConcurrentHashMap<>();

	public StandInPlatform(StandInEventPublisher events) {
		this.events = events;
	}

	static String baseUrl() {
		return System.getProperty("standin.baseUrl", "http://127.0.0.1:8090/confluence");
	}

	/**
	 * Returns the key itself, where the host's I18NBean gives the translated text for that key.
	 */
	public String getText(String key) {
		return key;
	}

	public TimeZone getDefaultTimeZone() {
		return TimeZone.getDefault();
	}

	/**
	 * The UrlMode is ignored: every mode gets the same base URL, taken from standin.baseUrl.
	 */
	public String getBaseUrl(UrlMode urlMode) {
		return baseUrl();
	}

	/**
	 * Locks are plain in-process ReentrantLocks shared by name within this JVM only, unlike the
	 * host's cluster-wide locks.
	 */
	public ClusterLock getLockForName(String lockName) {
		return locks.computeIfAbsent(lockName, n -> new Lock());
	}

	public void publishEvent(ConfluenceEvent event) {
		events.publish(event);
	}

	/** Storage format is handed back as the view. */
	public String render(String storage, ConversionContext context) {
		return storage;
	}

	public void handleMacroDefinitions(String storageFragment, ConversionContext context, MacroDefinitionHandler handler) {
		for (Element macro : Jsoup.parse(storageFragment, "", Parser.xmlParser()).select("ac|structured-macro")) {
			String name = macro.attr("ac:name");
			handler.handle(() -> name);
		}
	}

	/**
	 * Only the built-in names in HOST_MACROS get metadata; any other name, the plug-in's own
	 * macros included, gives null.
	 */
	public MacroMetadata getMacroMetadataByName(String macroName) {
		return HOST_MACROS.contains(macroName) ? new MacroMetadata(new MacroI18NModuleKey(macroName), "confluence.macros.advanced") : null;
	}

	public InputStream getResource(String path) {
		InputStream in = getClass().getClassLoader().getResourceAsStream(path);
		return in != null ? in : new ByteArrayInputStream(new byte[0]);
	}

	static class Lock extends ReentrantLock implements ClusterLock {
	}

	@Component
	public static class GlobalSettings extends SettingsManager {
		private final String backupPath;

		public GlobalSettings() throws IOException {
			String dir = System.getProperty("standin.backup.dir");
			backupPath = dir != null ? dir : Files.createTempDirectory("standin-backup").toString();
		}

		@Override
		public com.atlassian.confluence.setup.settings.Settings getGlobalSettings() {
			return new com.atlassian.confluence.setup.settings.Settings(baseUrl(), backupPath);
		}
	}

	@Component
	public static class Transactions extends TransactionTemplate {
	}

	@Component
	public static class FormatSettings extends FormatSettingsManager {
	}

	@Component
	public static class Locales extends LocaleManager {
	}
}
