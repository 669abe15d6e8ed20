/*
 * Pairs a language code with a display label. Two instances are equal whenever their codes match,
 * whatever their labels, so sets and map keys keep one entry per code.
 */
package com.tv.rophimm.data;

public class SubtitleLanguage {

    private final String langCode;
    private final String lang;

    public SubtitleLanguage(String langCode, String lang) {
        this.langCode = langCode;
        this.lang = lang;
    }

    public String getLangCode() {
        return langCode;
    }

    public String getLang() {
        return lang;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof SubtitleLanguage)) return false;
        SubtitleLanguage other = (SubtitleLanguage) obj;
        // langCode must be non-null, because both equals and hashCode call methods on it and throw
        // NullPointerException otherwise.
        return langCode.equals(other.langCode);
    }

    @Override
    public int hashCode() {
        return langCode.hashCode();
    }

    @Override
    public String toString() {
        // Printing or concatenating an instance shows the label, not the code.
        return lang;
    }
}
