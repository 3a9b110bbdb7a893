// Stand-in host implementation: fills the host's static lookups (ContainerManager keys, ComponentLocator) from the Spring beans.
package standin;

import com.atlassian.plugin.webresource.impl.Globals;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.spring.container.ContainerManager;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/** A host bean: made before the plug-in's components (the start scans package standin first), as they read the lookups in their constructors. */
@Component
public class HostRegistry {

	public HostRegistry(ApplicationContext context, HostContent content, StandInPlatform platform, StandInPlatform.GlobalSettings settings) {
		ContainerManager.setComponent("attachmentUrlParser", content);
		ContainerManager.setComponent("defaultAttachmentManager", content);
		ContainerManager.setComponent("resourceAccessor", platform);
		ContainerManager.setComponent("i18NBean", platform);
		ContainerManager.setComponent("macroMetadataManager", platform);
		ContainerManager.setComponent("settingsManager", settings);
		ContainerManager.setComponent("pluginResourceLocator", new PluginResourceLocator());
		ComponentLocator.setLookup(type -> {
			try {
				return context.getBean(type);
			} catch (NoSuchBeanDefinitionException e) {
				return null;
			}
		});
	}

	public static class PluginResourceLocator {
		private final Globals globals = new Globals();

		public Globals temporaryWayToGetGlobalsDoNotUseIt() {
			return globals;
		}
	}
}
