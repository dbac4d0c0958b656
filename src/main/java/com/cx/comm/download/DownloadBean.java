/*
 * Carries one download's URL, key, version, org and file postfix. Being Serializable, it travels
 * as an Intent extra. CommonUtils.getDownloadFilePath names the file from key, version and
 * postfix, so beans that share those three share one file.
 */
package com.cx.comm.download;

import java.io.Serializable;

public class DownloadBean implements Serializable {
    private String url;
    private String version;
    private String key;
    private String org;
    private String postfix;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getPostfix() {
        return postfix;
    }

    public void setPostfix(String postfix) {
        this.postfix = postfix;
    }
}
