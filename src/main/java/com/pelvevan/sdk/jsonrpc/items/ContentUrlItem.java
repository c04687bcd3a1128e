package com.pelvevan.sdk.jsonrpc.items;

/**
 * Image URLs of a banner, one for each screen orientation.
 */
public class ContentUrlItem
{
    /**
     * Either may be null; RichMediaDownloader then logs the banner as failed if it needs that
     * orientation.
     */
    private String portrait;
    private String landscape;

    public String getPortrait()
    {
        return portrait;
    }

    public String getLandscape()
    {
        return landscape;
    }

    @Override
    public String toString()
    {
        return "ContentUrlItem{portrait='" + portrait + "', landscape='" + landscape + "'}";
    }
}
