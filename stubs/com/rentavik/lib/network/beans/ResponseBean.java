/* Small working replacement for part of the Rentavik ad SDK: the ad network's reply to an ad request. */
package com.rentavik.lib.network.beans;

import com.rentavik.lib.network.beans.cookie.CookieHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The reply to an ad request, built from the maps of ResponseDeserializer.
 * The fields carry the names of the reply's keys, so the JSON of a bean
 * reads back into an equal bean.
 */
public class ResponseBean {
    /** The adaptor that shows the ad: rentavikScript, rentavikVideo. */
    private String network;
    private Integer offer;
    private ResponseData data;
    private CookieHolder[] cookie;

    @SuppressWarnings("unchecked")
    public ResponseBean(Map<String, ?> aMap) {
        network = (String) aMap.get("network");
        offer = toInteger(aMap.get("offer"));
        if (aMap.get("data") instanceof Map) {
            data = new ResponseData((Map<String, ?>) aMap.get("data"));
        }
        Object[] cookies = (Object[]) aMap.get("cookie");
        if (cookies != null) {
            cookie = new CookieHolder[cookies.length];
            for (int i = 0; i < cookies.length; i++) {
                Map<String, ?> c = (Map<String, ?>) cookies[i];
                cookie[i] = new CookieHolder((String) c.get("name"), (String) c.get("value"),
                                ((Number) c.get("expires")).longValue());
            }
        }
    }

    public String getNetwork() {
        return network;
    }

    public Integer getOffer() {
        return offer;
    }

    public ResponseData getData() {
        return data;
    }

    public CookieHolder[] getCookie() {
        return cookie;
    }

    private static Integer toInteger(Object aValue) {
        return aValue == null ? null : Integer.valueOf(((Number) aValue).intValue());
    }

    /**
     * The creative of the reply.
     */
    public static class ResponseData {
        private String url;
        private String data;
        private Integer isInterstitial;
        /** Seconds an interstitial stays on screen. */
        private Integer interstitialShowtime;
        private Integer dataType;
        private String videoUrl;
        /** Milliseconds before a video can be skipped. */
        private Integer skipButtonActivationTime;
        /** Urls called at the middle and at the end of a video. */
        private String[] cbm;
        private String[] cbe;

        ResponseData(Map<String, ?> aMap) {
            url = (String) aMap.get("url");
            data = (String) aMap.get("data");
            isInterstitial = toInteger(aMap.get("isInterstitial"));
            interstitialShowtime = toInteger(aMap.get("interstitialShowtime"));
            dataType = toInteger(aMap.get("dataType"));
            videoUrl = (String) aMap.get("videoUrl");
            skipButtonActivationTime = toInteger(aMap.get("skipButtonActivationTime"));
            cbm = validUrls((Object[]) aMap.get("cbm"));
            cbe = validUrls((Object[]) aMap.get("cbe"));
        }

        public String getUrl() {
            return url;
        }

        public String getData() {
            return data;
        }

        public Integer getIsInterstital() {
            return isInterstitial;
        }

        public Integer getInterstitialShowtime() {
            return interstitialShowtime;
        }

        public Integer getDataType() {
            return dataType;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public Integer getSkipButtonActivationTime() {
            return skipButtonActivationTime;
        }

        public String[] getValidCbmArray() {
            return cbm;
        }

        public String[] getValidCbeArray() {
            return cbe;
        }

        /**
         * @return the non-empty strings of the list.
         */
        private static String[] validUrls(Object[] aUrls) {
            List<String> result = new ArrayList<String>();
            if (aUrls != null) {
                for (Object url : aUrls) {
                    if (url instanceof String && ((String) url).length() != 0) {
                        result.add((String) url);
                    }
                }
            }
            return result.toArray(new String[result.size()]);
        }
    }
}
