/*
 * Public string constants holding the language tags for each supported interface language, from
 * English and two Chinese scripts to French, German, Italian and Hindi.
 */
package com.welritro.Langusges;

public class ConstantLanguages {

    /** English */
    public static final String ENGLISH = "en";

    /** 简体中文*/
    public static final String SIMPLIFIED_CHINESE = "zh";

    /** 中国传统的*/
    public static final String TRADITIONAL_CHINESE = "zh-hant";
    
    /** 法国*/
    public static final String FRANCE = "fr";
    
    /** 德国*/
    public static final String GERMAN = "de";
    
    /** 意大利*/
    public static final String ITALIAN = "it";
    
    /** 印地语*/
    public static final String HINDI = "hi";
}
