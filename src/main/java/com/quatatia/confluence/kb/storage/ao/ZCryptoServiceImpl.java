package com.quatatia.confluence.kb.storage.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;

import java.security.InvalidParameterException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of ZCryptoService to manipulate {@link ZCrypto}s stored in Active Objects.
 *
 * @see ZCrypto
 */
@ConfluenceComponent
public class ZCryptoServiceImpl implements ZCryptoService {

    /**
     * Injected by the container; every read and write of the key rows goes through it.
     */
    private final ActiveObjects ao;
    /**
     * Serializes the create, update and delete calls made on this instance; find itself is not
     * guarded.
     */
    private final Lock locker;

    /**
     * Constructs an instance of {@link ZCryptoServiceImpl} using the instance of {@link ActiveObjects}
     * provided by injection.
     *
     * @param ao The {@link ActiveObjects} instance.
     */
    @Inject
    public ZCryptoServiceImpl(ActiveObjects ao) {
        this.ao = ao;
        this.locker = new ReentrantLock();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ZCrypto create(String keyObj) {

        // Blank covers null, empty and whitespace-only values; all of them are rejected before
        // storage is touched.
        if (StringUtils.isBlank(keyObj)) {
            throw new InvalidParameterException("Key object cannot be empty or null.");
        }

        locker.lock();
        try {
            // At most one key row is kept: create fails once any row exists, so replacing a key
            // goes through update. The check runs inside the lock, so two creates cannot both pass it.
            ZCrypto[] results = find();

            if (results != null && results.length > 0) {
                throw new IllegalStateException("Key already exists.");
            }

            return ao.create(ZCrypto.class,
                new DBParam("KEY", keyObj));
        } finally {
            locker.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ZCrypto read() {

        ZCrypto[] results = find();

        // No row gives null. More than one row throws rather than choosing one.
        if (results.length == 0) {
            return null;
        } else if(results.length > 1) {
            throw new IllegalStateException("There are multiple crypto keys stored.");
        }

        return results[0];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ZCrypto update(String keyObj) {

        if (StringUtils.isBlank(keyObj)) {
            throw new InvalidParameterException("Key object cannot be empty or null.");
        }

        locker.lock();
        try {
            // Reading inside the lock keeps the row that is changed and saved within the same
            // locked section.
            ZCrypto zCrypto = read();
            zCrypto.setKey(keyObj);
            zCrypto.save();
            return zCrypto;
        } finally {
            locker.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete() {

        locker.lock();
        try {
            // Removes every row with a positive id, which leaves the table empty so create can
            // succeed again.
            ao.deleteWithSQL(ZCrypto.class, "ID > ?", 0);
        } finally {
            locker.unlock();
        }
    }

    /**
     * Finds all {@link ZCrypto} entities in Active Objects.
     *
     * @return An array of {@link ZCrypto}s if there are any existent rows in the database,
     * otherwise an empty array.
     */
    private ZCrypto[] find() {
        return ao.find(ZCrypto.class, Query.select());
    }
}
