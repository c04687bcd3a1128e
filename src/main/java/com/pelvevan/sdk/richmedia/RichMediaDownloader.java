/*
 * Downloads the images of banners into PelveVanSdk's cache directory, through a lazily created
 * shared instance. download walks the banners and, by each banner's orientation, fetches the
 * portrait image, the landscape image or both. downloadImage streams each image to a temporary
 * file, renames it to its final name, and only then records the extension on the banner. A failure
 * stops the rest of that banner but not the loop, so a banner can end up with fewer files than its
 * orientation asks for.
 */
package com.pelvevan.sdk.richmedia;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.jsonrpc.items.AMRichmediaBanner;
import com.pelvevan.sdk.jsonrpc.items.ContentUrlItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Puts the images of the banners into the sdk cache directory, one file per banner and
 * orientation, named by AMRichmediaBanner.getFileName.
 */
public class RichMediaDownloader {

    private static final String TAG = "AM_RichMediaDownloader";

    private static RichMediaDownloader instance;

    public static RichMediaDownloader getInstance() {
        if (instance == null) {
            instance = new RichMediaDownloader();
        }
        return instance;
    }

    /**
     * Runs on the calling thread; a banner whose image fails is logged and skipped.
     */
    public void download(List<AMRichmediaBanner> banners) {
        String directory = PelveVanSdk.getCacheDirectory();

        for (AMRichmediaBanner banner : banners) {
            ContentUrlItem contentUrl = banner.getContentUrl();
            if (contentUrl == null) {
                AMLogger.e(TAG, "contentUrl not found for banner: " + banner);
                continue;
            }

            // Orientation "landscape" in any case fetches only the landscape image, and "portrait"
            // fetches only the portrait one. Any other value, null included since
            // equalsIgnoreCase(null) is false, fetches both, portrait first.
            String orientation = banner.getOrientation();
            try {
                if (!AMRichMedia.kAMRichMediaOptionOrientationLandscape.equalsIgnoreCase(orientation)) {
                    downloadImage(banner, AMRichMedia.kAMRichMediaOptionOrientationPortrait, contentUrl.getPortrait(), directory);
                }
                if (!AMRichMedia.kAMRichMediaOptionOrientationPortrait.equalsIgnoreCase(orientation)) {
                    downloadImage(banner, AMRichMedia.kAMRichMediaOptionOrientationLandscape, contentUrl.getLandscape(), directory);
                }
            } catch (IOException e) {
                AMLogger.e(TAG, "download failed for banner " + banner.getBannerContentId() + ": " + e.getMessage());
            }
        }
    }

    private void downloadImage(AMRichmediaBanner banner, String orientation, String url, String directory) throws IOException {
        if (url == null) {
            throw new IOException("no " + orientation + " url");
        }

        URL imageUrl = new URL(url);
        String path = imageUrl.getPath();
        // The extension is the text after the last dot of the URL path, so /img/b7.png?v=2 gives
        // png. A path with no dot yields the whole path, because lastIndexOf returns -1.
        String extension = path.substring(path.lastIndexOf('.') + 1);
        // Bytes go to the temporary name first, so a file under the final name is only ever a
        // complete download.
        File tempFile = new File(directory, AMRichmediaBanner.getTempFileName(banner.getBannerContentId(), orientation));
        File file = new File(directory, AMRichmediaBanner.getFileName(banner.getBannerContentId(), orientation, extension));

        HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
        connection.setConnectTimeout(5000);
        try {
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            } finally {
                output.close();
                input.close();
            }
        } finally {
            connection.disconnect();
        }

        // If the rename fails, the temporary file is removed and the IOException makes download
        // log the banner and skip it.
        if (!tempFile.renameTo(file)) {
            tempFile.delete();
            throw new IOException("can't move " + tempFile + " to " + file);
        }

        // The extension is set only after the file is in place, so it never names an image that is
        // missing.
        banner.setExtension(extension);
        AMLogger.d(TAG, "downloaded " + url + " to " + file);
    }
}
