/*
 * Maps a payment name to its constant, ignoring case; an unmatched or null name gives NONE.
 */
package io.lorrerel.common;

public enum LorreRelPaymentType {
    NONE, GOOGLE, ONE, GALAXY, MYCARD;

    public static LorreRelPaymentType findByName(String name) {
        for (LorreRelPaymentType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return NONE;
    }
}
