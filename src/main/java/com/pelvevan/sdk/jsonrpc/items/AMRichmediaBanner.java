/*
 * Holds one rich-media banner's settings as read from JSON by Gson, and checks whether the
 * banner's image files are already in the SDK cache directory. File names come from the content
 * id, an orientation and an extension, so code that stores or looks up these images must build
 * names with getFileName or getTempFileName to match what imagesExists checks.
 */
package com.pelvevan.sdk.jsonrpc.items;

import com.pelvevan.sdk.general.PelveVanSdk;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.net.URL;

public class AMRichmediaBanner
{
    private int             priority;
    private int             bannerType;
    private int             bannerContentId;
    private boolean         showOnce;
    private String          hyperlink;
    /**
     * The JSON key bundleId fills packageName.
     */
    @SerializedName("bundleId")
    private String          packageName;
    private URL             redirectUrl;
    private DateRangeItem   dateRange;
    /**
     * Kept as a raw JsonElement, so Gson accepts any JSON shape here and callers read it
     * themselves.
     */
    private JsonElement     timeToShow;
    private ContentUrlItem  contentUrl;
    private String          language;
    private String          orientation;
    private String          extension;

    public int getBannerContentId()
    {
        return bannerContentId;
    }

    public String getHyperlink()
    {
        return hyperlink;
    }

    public int getBannerType()
    {
        return bannerType;
    }

    public int getPriority()
    {
        return priority;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public URL getRedirectUrl()
    {
        return redirectUrl;
    }

    public boolean isShowOnce()
    {
        return showOnce;
    }

    public DateRangeItem getDateRange()
    {
        return dateRange;
    }

    public JsonElement getTimeToShow()
    {
        return timeToShow;
    }

    public ContentUrlItem getContentUrl()
    {
        return contentUrl;
    }

    public void setLanguage(final String language)
    {
        this.language = language;
    }

    public String getLanguage()
    {
        return language;
    }

    public String getOrientation()
    {
        return orientation;
    }

    public void setOrientation(final String orientation)
    {
        this.orientation = orientation;
    }

    public String getExtension()
    {
        return extension;
    }

    public void setExtension(final String extension)
    {
        this.extension = extension;
    }

    /**
     * Extension used for temporary image files, as getTempFileName shows.
     */
    public static String getTempExtension()
    {
        return "tmp";
    }

    /**
     * Looks for both the portrait and the landscape file under the current extension. The result
     * follows orientation: "portrait" or "landscape", in any letter case, returns only that file's
     * check, and any other value needs both files, e.g. orientation "square" with only the
     * portrait file present gives false.
     */
    public boolean imagesExists()
    {
        final String path = PelveVanSdk.getCacheDirectory();

        boolean portraitExists = false;
        boolean landscapeExists = false;
        boolean orientationExists = false;

        /** Check and get imageFile for portrait size **/
        File imgFile = new File(path, AMRichmediaBanner.getFileName(bannerContentId, "portrait", extension));

        if ((imgFile.exists()) && (imgFile.isFile()))
        {
            portraitExists = true;
        }

        /** Check and get imageFile for landscape size **/
        imgFile = new File(path, AMRichmediaBanner.getFileName(bannerContentId, "landscape", extension));
        if ((imgFile.exists()) && (imgFile.isFile()))
        {
            landscapeExists = true;
        }

        // Default for an orientation that is neither portrait nor landscape.
        orientationExists = (portraitExists && landscapeExists);

        if (orientation.equalsIgnoreCase("portrait"))
        {
            orientationExists = portraitExists;
        }
        else
            if (orientation.equalsIgnoreCase("landscape"))
            {
                orientationExists = landscapeExists;
            }

        return orientationExists;
    }

    /**
     * Same pattern with extension "tmp": id 42 and "landscape" give "42_landscape_.tmp".
     */
    public static String getTempFileName(int bannerContentId, String orientation)
    {
        return getFileName(bannerContentId, orientation, getTempExtension());
    }

    /**
     * Joins id, underscore, orientation, underscore, dot and extension: 42, "portrait", "png" give
     * "42_portrait_.png".
     */
    public static String getFileName(int bannerContentId, String orientation, String extension)
    {
        return new StringBuilder().append(bannerContentId).append("_").append(orientation).append("_.").append(extension).toString();
    }

    @Override
    public String toString()
    {
        return "AMRichmediaBanner{" +
                "priority=" + priority +
                ", bannerType=" + bannerType +
                ", bannerContentId=" + bannerContentId +
                ", showOnce=" + showOnce +
                ", hyperlink='" + hyperlink + '\'' +
                ", packageName='" + packageName + '\'' +
                ", redirectUrl=" + redirectUrl +
                ", dateRange=" + dateRange +
                ", timeToShow=" + timeToShow +
                ", contentUrl=" + contentUrl +
                ", language='" + language + '\'' +
                ", orientation='" + orientation + '\'' +
                ", extension='" + extension + '\'' +
                '}';
    }

}
