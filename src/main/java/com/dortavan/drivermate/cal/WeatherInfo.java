/*
 * Holder class whose only member is a nested enum of five weather kinds.
 */
package com.dortavan.drivermate.cal;

public class WeatherInfo {

    /**
     * Weather type
     */

    public static enum Weather {
        SUNSHINE,
        SUN_CLOUND,
        CLOUDY,
        RAINNY,
        SNOW
    }
}
