/*
 * Plain holder for one city name, listed within a province entry.
 */
package com.bravotix.benben.entry;

public class CityEntry {
    public String cityName;
}
