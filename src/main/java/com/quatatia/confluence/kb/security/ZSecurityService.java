/*
 * Contract for turning a string into an encrypted string and back, with both directions bound to
 * an associated-data string.
 */
package com.quatatia.confluence.kb.security;

import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;

import java.security.GeneralSecurityException;

public interface ZSecurityService {
    String encrypt(String clearText, String ad) throws GeneralSecurityException;

    String decrypt(String cipherText,  String ad) throws ZGeneralSecurityException;
}
