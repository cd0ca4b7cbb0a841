package ru.mivitix.flex.core.settings;

public class Constants {
    public final static String COMPOSITE_KEY_DELIMITER = "\u0000";
    public static final String LAST_SYNCED_BLOCK_NUMBER_STORAGE_KEY = "lastSyncedBlockNumber";
    public static final String CONTROL_CHANNEL_NAME = "control-channel";
}
