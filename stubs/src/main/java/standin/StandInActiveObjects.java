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
		try {
			entityManager.migrate((Class<? extends RawEntity<?>>[]) entities);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
		try {
			return entityManager.create(type, params);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
		try {
			return entityManager.find(type, query);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
		try {
			return entityManager.get(type, key);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public void delete(RawEntity<?>... entities) {
		try {
			entityManager.delete(entities);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
		try {
			return entityManager.deleteWithSQL(type, criteria, parameters);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public <K> int count(Class<? extends RawEntity<K>> type) {
		try {
			return entityManager.count(type);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public <T> T executeInTransaction(TransactionCallback<T> callback) {
		return callback.doInTransaction();
	}
}
