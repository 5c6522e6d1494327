/*
 * Holds the profile in fields fixed at construction. Only the language has a getter, and toString
 * reports every field as readable text.
 */
package com.briratec.sdk;

/**
 * The user's body data and preferences the device needs for its step, distance and calorie
 * counting and for its display language.
 */
public class BriratecUserProfile {

    public enum Language {
        BRIRATEC_LANG_ENGLISH,
        BRIRATEC_LANG_ITALIAN
    }

    private final boolean male;
    private final int age;
    private final double heightCm;
    private final double weightKg;
    /**
     * These fields keep centimetres and kilograms whatever the metric flag says; toString labels
     * them cm and kg either way.
     */
    private final double strideCm;
    private final boolean metric;
    private final Language language;

    public BriratecUserProfile(boolean male, int age, double heightCm, double weightKg, double strideCm,
                               boolean metric, Language language) {
        this.male = male;
        this.age = age;
        this.heightCm = heightCm;
        this.weightKg = weightKg;
        this.strideCm = strideCm;
        this.metric = metric;
        this.language = language;
    }

    public Language getLanguage() {
        return language;
    }

    @Override
    public String toString() {
        // The booleans print as words, so male false and metric true print as "female" and
        // "metric".
        return (male ? "male" : "female") + " age=" + age + " height=" + heightCm + "cm weight=" + weightKg
                + "kg stride=" + strideCm + "cm " + (metric ? "metric" : "imperial") + " " + language;
    }
}
