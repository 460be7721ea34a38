package io.lorrerel.channel;

/**
 * A channel's login request code is its ordinal + 39720; its lower-case name is the channel string LorreRel keeps.
 */
public enum LorreRelChannelType {
    /**
     * GUEST has no channel object, so its code 39720 is never used.
     */
    GUEST,
    GOOGLE,
    NAVER
}
