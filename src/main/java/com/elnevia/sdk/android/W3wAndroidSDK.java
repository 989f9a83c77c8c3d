package com.elnevia.sdk.android;

import android.content.Context;

import com.core.data.io.DataFileUtils;
import com.elnevia.apiinstance.ApiInstance;
import com.elnevia.apiinstance.Blend;
import com.elnevia.apiinstance.Suggestion;
import com.elnevia.apiinstance.W3wPosition;
import com.elnevia.autosuggest.clip.IClip;
import com.elnevia.common.LatLng;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Wraps a loaded ApiInstance; every call except getAvailableLanguages and getVersion goes through
 * checkInitialized first.
 */
public class W3wAndroidSDK {

    private final ApiInstance api;
    /**
     * Starts empty so the first getAvailableLanguages call loads from assets.
     */
    private Set<String> availableLanguages = Collections.EMPTY_SET;
    private Context context;


    W3wAndroidSDK(final ApiInstance api, Context context) throws IOException {
        this.api = api;
        this.context = context;
    }

    /**
     * Throws only when the instance was built with a null api.
     */
    private void checkInitialized(){
        if(api == null){
            throw new RuntimeException("W3wAndroidSDK not initialized");
        }
    }



    /**
     * Autosuggest API.
     *
     * @param input             User input to be supported by autosuggestion
     * @param focus             Location to base the AutoSuggest on
     * @param clipSource        clip Clip to tailor the parameters of the result
     * @return List of addresses that fitting the input in some way.
     */
    public List<Suggestion> autosuggest(String input, LatLng focus, IClip clipSource) {
        checkInitialized();
        // The language is read from the api on every call, so a language change there takes effect
        // at once.
        return api.autosuggest(input, getCurrentLanguage(), focus, clipSource);
    }


    /**
     * Autosuggest API.
     *
     * @param input             User input to be supported by autosuggestion
     * @param focus             Location to base the AutoSuggest on
     * @param clipSource        clip Clip to tailor the parameters of the result
     * @param numberOfResults   Number of results that should be returned
     * @return List of addresses that fitting the input in some way.
     */
    public List<Suggestion> autosuggest(String input, LatLng focus, IClip clipSource, int numberOfResults) {
        checkInitialized();
        return api.autosuggest(input, getCurrentLanguage(), focus, clipSource, numberOfResults);
    }


    /**
     * Calculate distance between 2 points on the earth(crow flies)
     *
     * @param point1 the first point
     * @param point2 the second point
     * @return the distance
     */
    public double distanceBetweenPoints(LatLng point1, LatLng point2) {
        checkInitialized();
        return api.distanceBetweenPoints(point1, point2);
    }

    /**
     * Calculate distance between 2 points on the earth(great-circle)
     *
     * @param point1 the first point
     * @param point2 the second point
     * @return the distance
     */
    public double distanceBetweenPointsGC(LatLng point1, LatLng point2) {
        checkInitialized();
        return api.distanceBetweenPointsGC(point1, point2);
    }

    /**
     * Calculates the Distance (crow-flies) between two points
     *
     * @param threeWordAddress 3 Word Address to be analyzed
     * @param focus geopoint to be analyzed
     * @return the distance
     */
    public double distanceToPoint(String threeWordAddress, LatLng focus) {
        checkInitialized();
        return api.distanceToPoint(threeWordAddress, focus);
    }

    /**
     * Calculates the Distance (great-circle) between two points
     *
     * @param threeWordAddress 3 Word Address to be analyzed
     * @param focus geopoint to be analyzed
     * @return the distance
     */
    public double distanceToPointGC(String threeWordAddress, LatLng focus) {
        checkInitialized();
        return api.distanceToPointGC(threeWordAddress, focus);
    }

    /**
     * Forward geocode geo point.
     *
     * @param threeWordAddress 3 Word Address to be analyzed
     * @return The geopoint for the given address
     */
    public W3wPosition forwardGeocode(String threeWordAddress) {
        checkInitialized();
        return api.forwardGeocode(threeWordAddress);
    }

    /**
     * Loaded lazily from assets and cached; an empty result is re-read on every call rather than
     * cached.
     */
    public Set<String> getAvailableLanguages() {
        if (availableLanguages == null || availableLanguages.isEmpty()) {
            availableLanguages = DataFileUtils.readAvailableLanguages(new FileSystemFromAssets(context));
        }

        return availableLanguages;
    }

    public String getCurrentLanguage() {
        checkInitialized();
        return api.getCurrentLanguage();
    }

    /**
     * Calls toString on the api's version, so a null version throws.
     */
    public String getDataVersion() {
        checkInitialized();
        return api.getDataVersion().toString();
    }

    public String getVersion() {
        // Fixed SDK version string, independent of the data version from getDataVersion.
        return "2.1.0";
    }

    /**
     * Reverse geocode three word address result.
     *
     * @param geoPoint             geopoint to be analyzed
     * @return the w3w position
     */
    public W3wPosition reverseGeocode(LatLng geoPoint) {
        checkInitialized();
        // Uses the api's current language; the overload below takes an explicit language code
        // instead.
        return api.reverseGeocode(geoPoint, getCurrentLanguage());
    }

    public W3wPosition reverseGeocode(LatLng geoPoint, String l) {
        checkInitialized();
        return api.reverseGeocode(geoPoint, l);
    }

    /**
     * Standard Blend API.
     *
     * @param input             User input to be supported by autosuggestion
     * @return List of addresses that fitting the input in some way.
     */
    public List<Blend> standardBlend(String input) {
        checkInitialized();
        return api.standardBlend(input, getCurrentLanguage());
    }

    /**
     * Standard Blend API.
     *
     * @param input             User input to be supported by autosuggestion
     * @param focus             location where the address is to be in the centre of.
     * @return List of addresses that fitting the input in some way.
     */
    public List<Blend> standardBlend(String input, LatLng focus) {
        checkInitialized();
        // The focus is passed before the language here, unlike in autosuggest.
        return api.standardBlend(input, focus, getCurrentLanguage());
    }

    /**
     * Voice Autosuggest API.
     *
     * @param input             User input to be supported by autosuggestion
     * @param focus             Location to base the AutoSuggest on
     * @param clipSource        clip Clip to tailor the parameters of the result
     * @return List of addresses that fitting the input in some way.
     */
    public List<Suggestion> voiceAutosuggest(String input, LatLng focus, IClip clipSource) {
        checkInitialized();
        return api.voiceAutosuggest(input, getCurrentLanguage(), focus, clipSource);
    }


    /**
     * Voice Autosuggest API.
     *
     * @param input             User input to be supported by autosuggestion
     * @param focus             Location to base the AutoSuggest on
     * @param clipSource        clip Clip to tailor the parameters of the result
     * @param numberOfResults   Number of results that should be returned
     * @return List of addresses that fitting the input in some way.
     */
    public List<Suggestion> voiceAutosuggest(String input, LatLng focus, IClip clipSource, int numberOfResults) {
        checkInitialized();
        return api.voiceAutosuggest(input, getCurrentLanguage(), focus, clipSource, numberOfResults);
    }

}
