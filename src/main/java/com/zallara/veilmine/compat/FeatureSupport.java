/*
 * Holds an immutable set of capability flags, plus the disabled-feature names and warnings
 * gathered when those flags were decided. The constructor copies both lists and wraps them
 * read-only. Changing the caller's lists afterwards has no effect here, and callers cannot modify
 * the returned lists. The eight booleans are positional and nothing checks their order, so
 * swapping two arguments silently swaps two features.
 */
package com.zallara.veilmine.compat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FeatureSupport {

    private final boolean canUsePacketObfuscation;
    private final boolean canUsePaperBlockData;
    private final boolean canUseFoliaSchedulers;
    /**
     * CompatibilityManager sets this from the Java 17 runtime check.
     */
    private final boolean canUseWebPanel;
    private final boolean canUseSQLite;
    private final boolean canUsePlaceholderAPI;
    /**
     * CompatibilityManager sets this when Floodgate, Geyser-Spigot or Geyser is installed.
     */
    private final boolean canUseBedrockThresholds;
    private final boolean canUseCoreProtectReports;
    private final List<String> disabledFeatures;
    private final List<String> warnings;

    public FeatureSupport(boolean canUsePacketObfuscation,
                          boolean canUsePaperBlockData,
                          boolean canUseFoliaSchedulers,
                          boolean canUseWebPanel,
                          boolean canUseSQLite,
                          boolean canUsePlaceholderAPI,
                          boolean canUseBedrockThresholds,
                          boolean canUseCoreProtectReports,
                          List<String> disabledFeatures,
                          List<String> warnings) {
        this.canUsePacketObfuscation = canUsePacketObfuscation;
        this.canUsePaperBlockData = canUsePaperBlockData;
        this.canUseFoliaSchedulers = canUseFoliaSchedulers;
        this.canUseWebPanel = canUseWebPanel;
        this.canUseSQLite = canUseSQLite;
        this.canUsePlaceholderAPI = canUsePlaceholderAPI;
        this.canUseBedrockThresholds = canUseBedrockThresholds;
        this.canUseCoreProtectReports = canUseCoreProtectReports;
        // Copying needs a non-null list, because new ArrayList<>(null) throws
        // NullPointerException.
        this.disabledFeatures = Collections.unmodifiableList(new ArrayList<>(disabledFeatures));
        this.warnings = Collections.unmodifiableList(new ArrayList<>(warnings));
    }

    public boolean canUsePacketObfuscation() {
        return canUsePacketObfuscation;
    }

    public boolean canUsePaperBlockData() {
        return canUsePaperBlockData;
    }

    public boolean canUseFoliaSchedulers() {
        return canUseFoliaSchedulers;
    }

    public boolean canUseWebPanel() {
        return canUseWebPanel;
    }

    public boolean canUseSQLite() {
        return canUseSQLite;
    }

    public boolean canUsePlaceholderAPI() {
        return canUsePlaceholderAPI;
    }

    public boolean canUseBedrockThresholds() {
        return canUseBedrockThresholds;
    }

    public boolean canUseCoreProtectReports() {
        return canUseCoreProtectReports;
    }

    /**
     * The returned list is read-only: add or remove on it throws UnsupportedOperationException.
     */
    public List<String> disabledFeatures() {
        return disabledFeatures;
    }

    public List<String> warnings() {
        return warnings;
    }
}
