/*
 * Holds the banner list and func string of a JSON-RPC response; getBanners returns a new empty
 * list when banners was never set, so callers need no null check.
 */
package com.pelvevan.sdk.jsonrpc.responses;

import com.pelvevan.sdk.jsonrpc.items.AMRichmediaBanner;

import java.util.ArrayList;
import java.util.List;

public class GetBannersResponse {

    private List<AMRichmediaBanner> banners;
    private String func;

    public List<AMRichmediaBanner> getBanners() {
        return banners == null ? new ArrayList<AMRichmediaBanner>() : banners;
    }

    public String getFunc() {
        return func;
    }

    @Override
    public String toString() {
        return "banners: " + banners + " func: " + func;
    }
}
