package com.sollator.zqxy.response;

/**
 * getPolymerizationPay: data holds the URL of the H5 pay page; without data, message says why.
 */
public class PolymerizationPayResponse extends BaseEntity {

    public Data data;

    public static class Data {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
