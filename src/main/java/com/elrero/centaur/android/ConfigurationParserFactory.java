/*
 * Creates a new parser object for each configuration source type.
 */
package com.elrero.centaur.android;

public final class ConfigurationParserFactory {

    private ConfigurationParserFactory() {
    }

    public enum CfgParserType {
        NONE, JSON, AFW, KNOX, FILE
    }

    /**
     * NONE yields null, so callers map NONE to concrete types first, as processConfiguration does.
     */
    public static ConfigurationParser getParser(CfgParserType cfgParserType) {
        if (cfgParserType == CfgParserType.JSON) {
            return new ConfigurationParserJSON();
        } else if (cfgParserType == CfgParserType.AFW) {
            return new ConfigurationParserAFW();
        } else if (cfgParserType == CfgParserType.KNOX) {
            return new ConfigurationParserKNOX();
        } else if (cfgParserType == CfgParserType.FILE) {
            return new ConfigurationParserFile();
        }
        return null;
    }
}
