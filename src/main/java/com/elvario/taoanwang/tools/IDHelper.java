/*
 * Makes random UUIDs and writes them as 32 hex digits without hyphens.
 */
package com.elvario.taoanwang.tools;

import java.util.UUID;

/**
 * Unique ids for file names.
 */
public class IDHelper {

    public static UUID generateNew() {
        return UUID.randomUUID();
    }

    public static String toString(UUID id) {
        return id.toString().replace("-", "");
    }
}
