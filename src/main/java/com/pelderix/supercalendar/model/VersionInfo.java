/*
 * Carries one version record. Version, download URL and date are fixed at construction, while
 * forcedUpdate is a public flag that stays false unless a caller sets it.
 */
package com.pelderix.supercalendar.model;

/**
 * 服务器上的版本信息
 */
public class VersionInfo {
    private String version;
    private String url;
    private String date;
    public boolean forcedUpdate = false;

    public VersionInfo(String version, String url, String date) {
        this.version = version;
        this.url = url;
        this.date = date;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getDate() {
        return date;
    }
}
