/*
 * Creates, stores and loads a Tink AEAD keyset kept in AO through ZCryptoService. The constructor
 * registers the AEAD key types. generateAndSaveNewKeyset writes a new AES128_GCM keyset as
 * cleartext JSON only when none is stored. getAead reads the stored keyset on first successful use
 * and caches both the handle and its Aead primitive. Until a keyset is saved, getAead returns null
 * and re-reads the store on each call.
 */
package com.quatatia.confluence.kb.storage;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.google.crypto.tink.Aead;
import com.google.crypto.tink.CleartextKeysetHandle;
import com.google.crypto.tink.JsonKeysetReader;
import com.google.crypto.tink.JsonKeysetWriter;
import com.google.crypto.tink.KeyTemplates;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.KeysetReader;
import com.google.crypto.tink.aead.AeadConfig;
import com.quatatia.confluence.kb.storage.ao.ZCrypto;
import com.quatatia.confluence.kb.storage.ao.ZCryptoService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.inject.Inject;

import org.apache.log4j.Logger;

@ConfluenceComponent
public class ZCryptoManagerImpl implements ZCryptoManager {

    private final Logger logger = Logger.getLogger(this.getClass());

    private final ZCryptoService zCryptoService;
    /**
     * Stays null until a stored keyset has been read successfully; that null state is what
     * triggers another load attempt.
     */
    private KeysetHandle keysetHandle;
    private Aead aead;

    @Inject
    public ZCryptoManagerImpl(final ZCryptoService zCryptoService) throws GeneralSecurityException {
        this.zCryptoService = zCryptoService;
        // Registration must happen before KeyTemplates.get("AES128_GCM") or
        // getPrimitive(Aead.class) can resolve the AEAD key manager; if it fails, construction
        // throws.
        AeadConfig.register();
    }

    /**
     * <p>Finds if there is a Key stored in AO.
     * If there isn't one:
     * a) generates a new Key (AES128_GCM)
     * b) stores it in AO</p>
     */
    @Override
    public void generateAndSaveNewKeyset() throws IllegalStateException, IOException, GeneralSecurityException {
        if (!existsCryptoKey()) {
            logger.info("Generating new keyset");
            KeysetHandle keysetHandle = KeysetHandle.generateNew(KeyTemplates.get("AES128_GCM"));

            // The keyset is stored in AO as cleartext JSON
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            CleartextKeysetHandle.write(keysetHandle, JsonKeysetWriter.withOutputStream(outputStream));

            // The JSON is stored as a string, which getKeysetHandleFromStoredKeyset later reads
            // back with JsonKeysetReader.withString.
            zCryptoService.create(new String(outputStream.toByteArray()));
        } else {
            // An existing keyset is left untouched, so data encrypted with it stays readable.
            logger.warn("A keyset already exists in AO");
        }
    }

    /**
     * Returns the AEAD, loading the stored keyset on first use.
     * @return the AEAD, or null if no keyset is stored
     * @throws GeneralSecurityException
     */
    @Override
    public Aead getAead() throws GeneralSecurityException {
        lazyInitializeKeysetHandleAndAead();
        return aead;
    }

    /**
     * Synchronized so that concurrent first calls load the keyset once; after a successful load,
     * later calls do nothing for the life of this instance.
     */
    private synchronized void lazyInitializeKeysetHandleAndAead() throws GeneralSecurityException {
        if (keysetHandle == null) {
            this.keysetHandle = getKeysetHandleFromStoredKeyset();
            if (keysetHandle != null) {
                this.aead = keysetHandle.getPrimitive(Aead.class);
            }
        }
    }

    /**
     * Returns null both when no row is stored and when reading or parsing fails; a failure only
     * logs a warning, and getAead then returns null.
     */
    private KeysetHandle getKeysetHandleFromStoredKeyset() {
        KeysetHandle keysetHandle = null;
        try {
            ZCrypto zCrypto = zCryptoService.read();

            if (zCrypto != null) {
                KeysetReader jsonKeysetReader = JsonKeysetReader.withString(zCrypto.getKey());
                keysetHandle = CleartextKeysetHandle.read(jsonKeysetReader);
            }
        } catch (Exception exception) {
            logger.warn("Cannot read stored key object.", exception);
        }
        return keysetHandle;
    }

    private boolean existsCryptoKey() {
        ZCrypto zCrypto = zCryptoService.read();

        // Presence of any stored row counts as an existing key; its contents are not checked.
        return zCrypto != null;
    }
}
