/*
 * Holds the key for the reader's banner ad slot.
 */
package com.tormevex.tbook.online;

public class SlotConfig {
    public static final String BANNER_SLOT_KEY = "txt_reader_banner";
}
