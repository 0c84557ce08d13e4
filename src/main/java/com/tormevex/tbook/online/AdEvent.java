/*
 * Told when to show an ad and when to dismiss it.
 */
package com.tormevex.tbook.online;

public interface AdEvent {
    void onAdShow();

    void onAdDismiss();
}
