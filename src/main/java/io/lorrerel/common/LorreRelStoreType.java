/*
 * Maps a store name to its constant ignoring case; unknown or null names give NONE.
 */
package io.lorrerel.common;

public enum LorreRelStoreType {
    NONE, GOOGLE, ONE, GALAXY;

    public static LorreRelStoreType findByName(String name) {
        for (LorreRelStoreType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return NONE;
    }
}
