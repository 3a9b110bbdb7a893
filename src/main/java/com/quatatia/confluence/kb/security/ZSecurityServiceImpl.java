/*
 * Encrypts and decrypts strings with the AEAD that ZCryptoManager supplies, fetching it on every
 * call. Encryption seals the text bytes together with the ad bytes and returns Base64. Decryption
 * reverses those steps, so it needs the same ad that was used to encrypt.
 */
package com.quatatia.confluence.kb.security;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.storage.ZCryptoManager;

import java.security.GeneralSecurityException;

import javax.inject.Inject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@ConfluenceComponent
public class ZSecurityServiceImpl implements ZSecurityService {

    private final ZCryptoManager zCryptoManager;

    private final Logger logger = Logger.getLogger(this.getClass());

    @Inject
    public ZSecurityServiceImpl(ZCryptoManager zCryptoManager) {
        this.zCryptoManager = zCryptoManager;
    }

    public String encrypt(String clearText, String ad) throws GeneralSecurityException {
        // Null or empty clear text returns null instead of being encrypted, so callers must handle
        // a null result.
        if (StringUtils.isEmpty(clearText)) {
            return null;
        }

        // getBytes() uses the platform default charset, which matches the new String in decrypt.
        return Base64.encodeBase64String(zCryptoManager.getAead().encrypt(clearText.getBytes(), ad.getBytes()));
    }

    public String decrypt(String cipherText, String ad) throws ZGeneralSecurityException {
        if (StringUtils.isEmpty(cipherText)) {
            logger.warn("Tried to decrypt an empty encrypted text");
            return null;
        }

        try {
            return new String(zCryptoManager.getAead().decrypt(Base64.decodeBase64(cipherText), ad.getBytes()));
        } catch (Exception exception) {
            logger.error("Error decrypting value.", exception);
            throw new ZGeneralSecurityException("Error decrypting value. Review Jira logs for more info.");
        }
    }

}
