// Stand-in host implementation: the host's ActiveObjects, handed on to the AO EntityManager over embedded H2.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.sql.SQLException;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.builder.EntityManagerBuilder;

import org.springframework.stereotype.Component;

@Component
public class StandInActiveObjects implements ActiveObjects {

	private final EntityManager entityManager;

	public StandInActiveObjects() {
		String file = System.getProperty("standin.ao.file");
		String url = file != null ? "jdbc:h2:file:" + file : "jdbc:h2:mem:standin-ao-" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
		// Tables get the fixed AO_KB_ prefix, where ActiveObjects derives each plug-in's prefix
		// from a hash of its key.
		entityManager = EntityManagerBuilder.url(url).username("sa").password("").auto()
				.tableNameConverter(new AtlassianTableNameConverter(name -> "AO_KB_" + name))
				.fieldNameConverter(new AtlassianFieldNameConverter())
				.sequenceNameConverter(new AtlassianSequenceNameConverter())
				.triggerNameConverter(new AtlassianTriggerNameConverter())
				.indexNameConverter(new AtlassianIndexNameConverter())
				.uniqueNameConverter(new AtlassianUniqueNameConverter())
				.build();
	}

	@SuppressWarnings("unchecked")
	public void migrate(Class<?>... entities) {
		sql(() -> {
			entityManager.migrate((Class<? extends RawEntity<?>>[]) entities);
			return null;
		});
	}

	public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
		return sql(() -> entityManager.create(type, params));
	}

	public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
		return sql(() -> entityManager.find(type, query));
	}

	public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
		return sql(() -> entityManager.get(type, key));
	}

	public void delete(RawEntity<?>... entities) {
		sql(() -> {
			entityManager.delete(entities);
			return null;
		});
	}

	public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
		return sql(() -> entityManager.deleteWithSQL(type, criteria, parameters));
	}

	public <K> int count(Class<? extends RawEntity<K>> type) {
		return sql(() -> entityManager.count(type));
	}

	/**
	 * Runs the callback with no transaction around it, so a failure rolls nothing back, unlike
	 * ActiveObjects, which wraps the callback in one.
	 */
	public <T> T executeInTransaction(TransactionCallback<T> callback) {
		return callback.doInTransaction();
	}

	private interface SqlCall<T> {
		T call() throws SQLException;
	}

	private static <T> T sql(SqlCall<T> call) {
		try {
			return call.call();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
