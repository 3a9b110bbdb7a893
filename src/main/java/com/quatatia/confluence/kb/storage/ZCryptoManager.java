/*
 * Declares creating and persisting a new Tink keyset, and obtaining a Tink Aead primitive for
 * authenticated encryption.
 */
package com.quatatia.confluence.kb.storage;

import com.google.crypto.tink.Aead;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface ZCryptoManager {
  
    void generateAndSaveNewKeyset() throws IllegalStateException, IOException, GeneralSecurityException;
  
    Aead getAead() throws GeneralSecurityException;

}
