package com.pelvevan.sdk.jsonrpc.items;

/**
 * Dates between which the server shows a banner, as it sends them.
 */
public class DateRangeItem
{
    /**
     * Kept as the strings the server sends; nothing here parses them.
     */
    private String start;
    private String end;

    @Override
    public String toString()
    {
        return "DateRangeItem{start='" + start + "', end='" + end + "'}";
    }
}
