/*
 * Callback contract for flash events (completed, failed, percent progress) and for printing log
 * text.
 */
package com.belraria.nova.installer.core;

public interface IFlasherLogger
{
    public enum FlashEvents
    {
        COMPLETED, FAILED, PERCENT_UPDATE
    }

    void postFlashEvent(FlashEvents event, Object data);
    void logPrint(String data);
    void logPrintln(String data);
}
