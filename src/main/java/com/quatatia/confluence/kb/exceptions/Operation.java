/*
 * Names the four data operations and gives each a lowercase verb for error messages.
 */
package com.quatatia.confluence.kb.exceptions;

public enum Operation {
    CREATE, READ, UPDATE, DELETE;

    public static String getOperationAsString(Operation operation) {
        if (operation == CREATE) {
            return "create";
        } else if (operation == READ) {
            return "read";
        } else if (operation == UPDATE) {
            return "update";
        } else {
            return "delete";
        }
    }
}
