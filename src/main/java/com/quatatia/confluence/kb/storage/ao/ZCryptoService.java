/*
 * CRUD over ZCrypto; read, update and delete take no row id.
 */
package com.quatatia.confluence.kb.storage.ao;

public interface ZCryptoService {
  
	public ZCrypto create(String key);

	public ZCrypto read();

	public ZCrypto update(String key);

	public void delete();

}
