// Stand-in host implementation: users, groups and permissions of the host (from system property standin.users).
package standin;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.springframework.stereotype.Component;

@Component
public class StandInUsers implements UserAccessor, GroupManager, PermissionManager {

	static final String ADMINISTRATORS = "confluence-administrators";

	private final Map<String, ConfluenceUser> users = new LinkedHashMap<>();
	private final Map<String, List<String>> groups = new LinkedHashMap<>();

	public StandInUsers() {
		// format: user:group1|group2,user2:group3
		for (String entry : System.getProperty("standin.users", "admin:" + ADMINISTRATORS).split(",")) {
			String[] parts = entry.trim().split(":", 2);
			users.put(parts[0], new StandInUser(parts[0]));
			groups.put(parts[0], parts.length > 1 ? Arrays.asList(parts[1].split("\\|")) : Collections.emptyList());
		}
	}

	public ConfluenceUser getUserByName(String name) {
		return users.get(name);
	}

	public List<String> getGroupNames(User user) {
		return user == null ? Collections.emptyList() : groups.getOrDefault(user.getName(), Collections.emptyList());
	}

	public ConfluenceUserPreferences getConfluenceUserPreferences(User user) {
		// Every user gets the JVM's default time zone, not a time zone from their own preferences.
		return new ConfluenceUserPreferences(TimeZone.getDefault());
	}

	public ProfilePictureInfo getUserProfilePicture(User user) {
		return new ProfilePictureInfo("/confluence/images/icons/profilepics/default.png");
	}

	public Pager<Group> getGroups() {
		Set<String> names = new LinkedHashSet<>();
		groups.values().forEach(names::addAll);
		List<Group> result = new ArrayList<>();
		for (String name : names) {
			result.add(() -> name);
		}
		return new Pager<>(result);
	}

	public boolean isConfluenceAdministrator(User user) {
		return getGroupNames(user).contains(ADMINISTRATORS);
	}

	/**
	 * System administrator here is the same as being in confluence-administrators, whereas the
	 * host keeps it as a separate permission.
	 */
	public boolean isSystemAdministrator(User user) {
		return isConfluenceAdministrator(user);
	}

	/**
	 * The stand-in keeps no space permissions or page restrictions: every signed-in user views
	 * every page, and administrators hold every permission on every space.
	 */
	public boolean hasPermission(User user, Permission permission, Object target) {
		return permission == Permission.VIEW ? user != null : isConfluenceAdministrator(user);
	}

	/**
	 * Runs the task directly: with no restrictions kept, there is nothing to be exempt from.
	 */
	public void withExemption(Runnable runnable) {
		runnable.run();
	}

	static class StandInUser implements ConfluenceUser {
		private final String name;

		StandInUser(String name) {
			this.name = name;
		}

		public UserKey getKey() {
			return new UserKey(name);
		}

		public String getName() {
			return name;
		}

		public String getFullName() {
			return name;
		}
	}
}
