/*
 * Shared numeric constants: two text sizes, a default speed limit and two multipliers.
 */
package com.dortavan.drivermate.gps.interfaces;

public interface Constants {
    int TEXT_SIZE_LARGE = 80;
    int TEXT_SIZE_SMALL = 15;
    int DEFAULT_SPEED_LIMIT = 80;
    int HOUR_MULTIPLIER = 3600;
    double UNIT_MULTIPLIERS = 1E-3;
}
