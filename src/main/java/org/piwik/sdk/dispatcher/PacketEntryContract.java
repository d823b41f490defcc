package org.piwik.sdk.dispatcher;

import android.provider.BaseColumns;

/**
 * To prevent someone from accidentally instantiating the contract class,
 * make the constructor private.
 */
public class PacketEntryContract {
    /**
     * Only holds table and column names; it is never instantiated.
     */
    private PacketEntryContract() {
    }

    /* Inner class that defines the table contents */
    public static class PacketEntry implements BaseColumns {
        /**
         * PacketStoreDbHelper builds its table from these names. Renaming one without raising
         * DATABASE_VERSION leaves existing databases with the old schema.
         */
        public static final String TABLE_NAME = "anpacket";
        public static final String COLUMN_NAME_TIMESTAMP = "rtime";
        public static final String COLUMN_NAME_TARGETURL = "targeturl";
        public static final String COLUMN_NAME_PACKET = "packet";
    }
}
