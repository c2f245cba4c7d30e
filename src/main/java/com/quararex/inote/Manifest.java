/*
 * Holds the custom permission name used for push messages.
 */
package com.quararex.inote;

public final class Manifest { 
    public static final class permission { 
        public static final String JPUSH_MESSAGE="com.quararex.inote.permission.JPUSH_MESSAGE";
    }
}
