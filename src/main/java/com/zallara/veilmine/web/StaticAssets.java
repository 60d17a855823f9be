/*
 * Holds the classpath paths of the web panel's page, stylesheet and script; the class cannot be
 * instantiated.
 */
package com.zallara.veilmine.web;

public final class StaticAssets {
    public static final String INDEX = "web/index.html";
    public static final String APP_CSS = "web/assets/app.css";
    public static final String APP_JS = "web/assets/app.js";

    private StaticAssets() {
    }
}
