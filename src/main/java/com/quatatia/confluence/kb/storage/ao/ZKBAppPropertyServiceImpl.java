/*
 * Stores and reads ZKBAppProperty rows through Active Objects, looking them up by name or by
 * category. Writes go through one ReentrantLock per service instance: create, upsert, delete and
 * both bulk deletes hold it for their whole body, while the two find methods take no lock. Enum
 * arguments are turned into strings with getType and getCategory before they reach the NAME, TYPE,
 * CATEGORY and VALUE columns.
 */
package com.quatatia.confluence.kb.storage.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.quatatia.confluence.kb.storage.ZKBAppPropertyCategory;
import com.quatatia.confluence.kb.storage.ZKBAppPropertyType;

import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;

@ConfluenceComponent
public class ZKBAppPropertyServiceImpl implements ZKBAppPropertyService {

	private final ActiveObjects ao;
	private final TransactionTemplate transactionTemplate;

	private Logger logger = Logger.getLogger(this.getClass());
	/**
	 * Serializes the locked write methods within this object only. Upsert relies on it so that no
	 * other locked write runs between its lookup and its insert or update.
	 */
	private Lock locker = new ReentrantLock();

	/**
	 * Column names used in DBParam arguments and query text; they match the entity's getters.
	 */
	private static String ZKB_APP_PROPERTY_NAME = "NAME";
	private static String ZKB_APP_PROPERTY_TYPE = "TYPE";
	private static String ZKB_APP_PROPERTY_VALUE = "VALUE";
	private static String ZKB_APP_PROPERTY_CATEGORY = "CATEGORY";

	public ZKBAppPropertyServiceImpl ( ActiveObjects ao, TransactionTemplate transactionTemplate ) {
		this.ao = Preconditions.checkNotNull ( ao );
		this.transactionTemplate = transactionTemplate;
	}

	@Override
	public ZKBAppProperty create ( String applicationPropertyName, ZKBAppPropertyType applicationPropertyType,
			ZKBAppPropertyCategory applicationPropertyCategory, String applicationPropertyValue ) {
		locker.lock ();
		try {
			return internalCreate ( applicationPropertyName, applicationPropertyType, applicationPropertyCategory,
					applicationPropertyValue );
		} finally {
			locker.unlock ();
		}
	}

	/**
	 * Called only by create and upsert, and only while locker is held. Name, type and category
	 * must be non-null or checkNotNull throws, while value may be null. The unique NAME column
	 * refuses a second row with the same name, so callers that want to replace a row use upsert.
	 */
	private ZKBAppProperty internalCreate ( String applicationPropertyName, ZKBAppPropertyType applicationPropertyType,
			ZKBAppPropertyCategory applicationPropertyCategory, String applicationPropertyValue ) {
		Preconditions.checkNotNull ( applicationPropertyName );
		Preconditions.checkNotNull ( applicationPropertyType );
		Preconditions.checkNotNull ( applicationPropertyCategory );

		return ao.create ( ZKBAppProperty.class, new DBParam ( ZKB_APP_PROPERTY_NAME, applicationPropertyName ),
				new DBParam ( ZKB_APP_PROPERTY_TYPE, applicationPropertyType.getType () ),
				new DBParam ( ZKB_APP_PROPERTY_CATEGORY, applicationPropertyCategory.getCategory () ),
				new DBParam ( ZKB_APP_PROPERTY_VALUE, applicationPropertyValue ) );
	}

	/**
	 * Overwrites all four columns, so a null value clears the stored value. The entity is changed
	 * in memory first and then saved inside a transaction.
	 */
	private ZKBAppProperty internalUpdate ( final ZKBAppProperty zkbAppProperty, String name,
			final ZKBAppPropertyType type, final ZKBAppPropertyCategory category, String value ) {
		Preconditions.checkNotNull ( zkbAppProperty );
		Preconditions.checkNotNull ( name );
		Preconditions.checkNotNull ( type );
		Preconditions.checkNotNull ( category );

		zkbAppProperty.setName ( name );
		zkbAppProperty.setType ( type.getType () );
		zkbAppProperty.setCategory ( category.getCategory () );
		zkbAppProperty.setValue ( value );
		transactionTemplate.execute ( ( ) -> {
			zkbAppProperty.save ();
			return zkbAppProperty;
		} );
		return zkbAppProperty;
	}

	@Override
	public ZKBAppProperty upsert ( String applicationPropertyName, ZKBAppPropertyType applicationPropertyType,
			ZKBAppPropertyCategory applicationPropertyCategory, String value ) {
		locker.lock ();
		try {
			// findByName takes no lock itself; holding locker here keeps the lookup and the write
			// that follows together for the other locked methods of this service.
			ZKBAppProperty applicationProperty = findByName ( applicationPropertyName );
			if ( applicationProperty != null ) {
				return internalUpdate ( applicationProperty, applicationPropertyName, applicationPropertyType,
						applicationPropertyCategory, value );
			} else {
				return internalCreate ( applicationPropertyName, applicationPropertyType, applicationPropertyCategory,
						value );
			}
		} finally {
			locker.unlock ();
		}
	}

	@Override
	public ZKBAppProperty findByName ( String applicationPropertyName ) {
		ZKBAppProperty[] results = ao.executeInTransaction ( ( ) -> ao.find ( ZKBAppProperty.class,
				Query.select ().where ( ZKB_APP_PROPERTY_NAME + " = ? ", applicationPropertyName ) ) );
		if ( results == null ) {
			return null;
		}
		if ( results.length == 0 ) {
			return null;
		}
		// More than one match throws instead of picking one of the rows.
		if ( results.length > 1 ) {
			throw new IllegalStateException (
					"Impossible have multiple application property instances with same application property name" );
		}
		return results[ 0 ];
	}

	@Override
	public Collection<ZKBAppProperty> findAllByCategory ( ZKBAppPropertyCategory applicationPropertyCategory ) {
		// The category must be non-null because getCategory is called on it. The result is a new
		// list built from the query's array.
		return ao.executeInTransaction ( ( ) -> Lists.newArrayList ( ao.find ( ZKBAppProperty.class,
				Query.select ().where ( ZKB_APP_PROPERTY_CATEGORY + " = ?", applicationPropertyCategory.getCategory () ) ) ) );
	}

	@Override
	public void delete ( final int applicationPropertyId ) {
		locker.lock ();
		try {
			// Looks the row up by primary key. A missing id only logs a warning, so deleting the
			// same id twice does no harm.
			ZKBAppProperty applicationProperty = ao.get ( ZKBAppProperty.class, applicationPropertyId );
			if ( applicationProperty != null ) {
				ao.delete ( applicationProperty );
			} else {
				logger.warn ( "Can't delete. Not found ZKB application property: " + applicationPropertyId );
			}
		} finally {
			locker.unlock ();
		}
	}

	@Override
	public void removeAll () {
		locker.lock ();
		try {
			// The condition matches every row with a positive id and deletes them in one SQL
			// statement, without loading the entities.
			ao.deleteWithSQL ( ZKBAppProperty.class, "ID > ?", 0 );
		} finally {
			locker.unlock ();
		}
	}

	@Override
	public void removeAllByCategory ( ZKBAppPropertyCategory applicationPropertyCategory ) {
		// A null category deletes nothing, whereas findAllByCategory requires a category.
		if ( applicationPropertyCategory != null ) {
			locker.lock ();
			try {
				ao.deleteWithSQL ( ZKBAppProperty.class, ZKB_APP_PROPERTY_CATEGORY + " = ?",
						applicationPropertyCategory.getCategory () );
			} finally {
				locker.unlock ();
			}
		}
	}
}
