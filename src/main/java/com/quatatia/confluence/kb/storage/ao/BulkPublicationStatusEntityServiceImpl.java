/*
 * Stores publication status rows with Active Objects, one per page and locale. The Salesforce and
 * Zendesk upserts both delegate to the general upsert. That upsert holds an in-process lock across
 * the lookup by page and locale and the update or create that follows, so threads of this JVM do
 * not create duplicates that would make the lookup throw. Upsert failures are logged and not
 * rethrown, so callers can get null back. The remaining methods query, count or delete rows
 * without the lock.
 */
package com.quatatia.confluence.kb.storage.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.opensymphony.util.TextUtils;
import com.quatatia.confluence.kb.zendesk.target.ZendeskTarget;

import java.util.Collection;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class BulkPublicationStatusEntityServiceImpl implements BulkPublicationStatusEntityService {

	private final Logger logger = Logger.getLogger(getClass());

	@ComponentImport
	private final ActiveObjects activeObjects;
	/**
	 * Shared by every upsert call on this component; a ReentrantLock only orders threads in this
	 * JVM, not separate cluster nodes.
	 */
	private final Lock locker = new ReentrantLock();

	@Autowired
	public BulkPublicationStatusEntityServiceImpl(ActiveObjects activeObjects) {
		this.activeObjects = activeObjects;
	}

    @Override
    public BulkPublicationStatusEntity salesforceUpsert(String spaceId, String pageId, String masterVersionId, String knowledgeArticleId, String locale) {
        throw new UnsupportedOperationException("Not supported yet");
    }
    
    /**
     * Guava's checkNotNull throws NullPointerException for a null spaceId, pageId or locale before
     * any lookup. articleId and translationId go in as null, which on update leaves the stored
     * values in place.
     */
    @Override
    public BulkPublicationStatusEntity salesforceUpsert(String spaceId, String pageId, String masterVersionId, String knowledgeArticleId, String locale, String errorMessage, String operation) {
        Preconditions.checkNotNull(spaceId);
        Preconditions.checkNotNull(pageId);
        Preconditions.checkNotNull(locale);

    	return upsert(spaceId, pageId, null, masterVersionId, knowledgeArticleId, null, locale, errorMessage, operation);
    }

    @Override
    public BulkPublicationStatusEntity zendeskUpsert(String spaceId, String pageId, String articleId, String locale, String translationId, String errorMessage, String operation) {
        // No argument checks here: a null pageId or locale makes find throw inside upsert, which
        // logs it and returns null.
        BulkPublicationStatusEntity entity = upsert(spaceId, pageId, articleId, null, null, translationId, locale, errorMessage, operation);
        // Null only when upsert failed before a row existed; after a failed update, the row read
        // earlier comes back and is still marked and saved here. The target is written in a second
        // save, outside the lock.
        if (entity != null) {
            entity.setTarget(ZendeskTarget.NAME);
            entity.save();
        }
        return entity;
    }

    @Override
    public BulkPublicationStatusEntity upsert(String spaceId, String pageId, String articleId, String masterVersionId, String knowledgeArticleId, String translationId, String locale, String errorMessage, String operation) {
        BulkPublicationStatusEntity entity = null;
        boolean create = true;

        // Taken before find so that, for concurrent callers in this JVM, the lookup and the create
        // act as one step.
        locker.lock();
        try {
            entity = find(pageId, locale);
            // On update, only non-empty arguments overwrite stored values, so null or "" keeps the
            // old value. The error flag and message follow errorMessage and are cleared when it is empty.
            if (entity != null) {
            	create = false;
            	
            	if(TextUtils.stringSet(errorMessage)) {
            		entity.setHasError(true);
            		entity.setErrorMessage(errorMessage);
            	} else {
            		entity.setHasError(false);
            		entity.setErrorMessage(null);
            	}
                
                if (TextUtils.stringSet(articleId)) {
                    entity.setArticleId(articleId);
                }

                if (TextUtils.stringSet(masterVersionId)) {
                    entity.setMasterVersionId(masterVersionId);
                }
                
                if (TextUtils.stringSet(knowledgeArticleId)) {
                    entity.setKnowledgeArticleId(knowledgeArticleId);
                }

                if (TextUtils.stringSet(translationId)) {
                    entity.setTranslationId(translationId);
                }
                
                if (TextUtils.stringSet(operation)) {
                    entity.setOperation(operation);
                }
                
                // Every update moves statusUpdated to now; statusCreated keeps the creation time.
                entity.setStatusUpdated(new Date());
                entity.save();
            } else {
            	// One Date for both stamps, so a new row has equal created and updated times.
            	Date rightNow = new Date();
            	boolean hasError = TextUtils.stringSet(errorMessage);
            	
                // Unlike the update branch, null arguments are stored as given here, and TARGET is
                // the empty string until zendeskUpsert marks the row.
                entity = activeObjects.create(BulkPublicationStatusEntity.class,
                        new DBParam("TARGET", ""),
                        new DBParam("SPACE_ID", spaceId),
                        new DBParam("PAGE_ID", pageId),
                        new DBParam("ARTICLE_ID", articleId),
                        new DBParam("MASTER_VERSION_ID", masterVersionId),
                        new DBParam("KNOWLEDGE_ARTICLE_ID", knowledgeArticleId), 
                        new DBParam("LOCALE", locale), 
                        new DBParam("TRANSLATION_ID", translationId),
                        new DBParam("STATUS_CREATED", rightNow),
                        new DBParam("STATUS_UPDATED", rightNow),
                        new DBParam("HAS_ERROR", hasError),
                        new DBParam("ERROR_MESSAGE", errorMessage),
                        new DBParam("OPERATION", operation));
            }
        } catch (Exception e) {
            // The exception is logged and swallowed. The caller gets null when the lookup or the
            // creation failed, and the previously found row when the update failed.
            logger.error("Failed trying to " + (create ? "create" : "update") + " entity with spaceId=" + spaceId + ", pageId=" + pageId + ", masterVersionId=" + masterVersionId
            		+ ", knowledgeArticleId=" + knowledgeArticleId + ", translationId=" + translationId
                    + ", locale=" + locale 
            		+ ", errorMessage=" + errorMessage
                    + ", operation=" + operation, e);
        } finally {
            // Runs on every path, including a thrown exception, so the lock is never left held.
            locker.unlock();
        }

        return entity;
    }

	/**
	 * Returns null for no match and the row for one match. Two or more rows for the same page and
	 * locale raise IllegalStateException, which upsert catches.
	 */
	public BulkPublicationStatusEntity find(String pageId, String locale) {
		Preconditions.checkNotNull(pageId);
		Preconditions.checkNotNull(locale);
		
		BulkPublicationStatusEntity[] results = activeObjects.find
			(BulkPublicationStatusEntity.class, Query
				.select()
				.where("PAGE_ID = ? AND LOCALE = ?", pageId, locale));
		
		if(results == null) {
			return null;
		} else if(results.length == 0) {
			return null;
		} else if(results.length == 1) {
			return results[0];
		} else {
			throw new IllegalStateException("Multiple Bulk Publication Status Entities for same PageId="+ pageId +" and locale="+ locale);
		}
	}

	@Override
	public Collection<BulkPublicationStatusEntity> find(String spaceId) {
		Preconditions.checkNotNull(spaceId);
		
		BulkPublicationStatusEntity[] results = activeObjects.find
			(BulkPublicationStatusEntity.class, Query
				.select()
				.where("SPACE_ID = ?", spaceId));
		
		// Always a new mutable list, empty rather than null when nothing matches.
		if(results == null || results.length == 0) {
			return Lists.newArrayList();
			
		} else {
			return Lists.newArrayList(results);
		}		
	}

	@Override
	public void deleteAll() {
		// Deletes in one SQL statement without loading entities, matching every row whose ID is
		// above 0.
		activeObjects.deleteWithSQL(BulkPublicationStatusEntity.class, "ID > ?", 0);
	}

	@Override
	public void deleteAllBySpaceId(String spaceId) {
		activeObjects.deleteWithSQL(
				BulkPublicationStatusEntity.class, 
				"SPACE_ID = ?", 
				spaceId);
	}
	
	public void deleteAllByPageId(String pageId) {
		activeObjects.deleteWithSQL(
				BulkPublicationStatusEntity.class, 
				"PAGE_ID = ?", 
				pageId);
	}

	@Override
	public void deleteAllByTarget(String target) {
		// Called with the Zendesk target name, it removes rows marked by zendeskUpsert; rows
		// written only by the other upserts keep the empty target.
		activeObjects.deleteWithSQL(BulkPublicationStatusEntity.class, "TARGET = ?", target);
	}
	
	@Override
	public void deleteById(int id) {
		// Loads by primary key first, so a missing id is logged as a warning instead of failing.
		BulkPublicationStatusEntity entity = activeObjects.get(BulkPublicationStatusEntity.class, id);
		
		if(entity != null) {
			activeObjects.delete(entity);
		} else {
			logger.warn("Not found Bulk Publication Status Entity with id="+ id);
		}
	}
	
	@Override
	public void deleteByLocale(String pageId, String locale) {
		// Removes the row that find(pageId, locale) would return, together with any duplicates for
		// that pair.
		activeObjects.deleteWithSQL(
				BulkPublicationStatusEntity.class, 
				"PAGE_ID = ? AND LOCALE = ?", 
				pageId, locale);
	}
	
	@Override
	public int count() {
		return activeObjects.count(BulkPublicationStatusEntity.class);
	}

	@Override
	public BulkPublicationStatusEntity[] getAll() {
        return activeObjects.find(BulkPublicationStatusEntity.class, Query.select());
	}
}
