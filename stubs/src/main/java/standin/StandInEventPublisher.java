// Stand-in host implementation: the host's event publisher, calling @EventListener methods by parameter type.
package standin;

import com.atlassian.event.api.EventListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class StandInEventPublisher {

	private static final Logger logger = Logger.getLogger(StandInEventPublisher.class);

	private final List<Object[]> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Unlike the host's EventPublisher, there is no unregister, so each listener stays for the
	 * life of this bean.
	 */
	public void register(Object listener) {
		for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.isAnnotationPresent(EventListener.class) && m.getParameterCount() == 1) {
					m.setAccessible(true);
					listeners.add(new Object[] { listener, m });
				}
			}
		}
	}

	public void publish(Object event) {
		for (Object[] l : listeners) {
			Method m = (Method) l[1];
			if (m.getParameterTypes()[0].isInstance(event)) {
				try {
					m.invoke(l[0], event);
				} catch (InvocationTargetException e) {
					logger.error("Listener " + m + " failed", e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
