package com.privenex.filemanager.webstorage.google.enterprise;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest { 
    public static final class permission {
        /**
         * The same string is declared again as WSMessage.Data.PERMISSION. If one copy changes and
         * the other does not, the two will no longer match.
         */
        public static final String PERMISSION="com.privenex.filemanager.webstorage.enterprise.PERMISSION";
    }
}
