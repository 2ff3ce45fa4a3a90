package com.solsavan.drugdictionary;

public final class BuildConfig {
    private BuildConfig() {}

    public static final String APP_VENDOR_EMAIL = "support@app.vendor.example";
    public static final String APP_VENDOR_URL = "https://app.vendor.example/";
}
