/*
 * Declares an interface with no members, so implementers take on no methods.
 */
package com.quatatia.confluence.kb.salesforce.credentials;

public interface ZCredentials {
    
}
