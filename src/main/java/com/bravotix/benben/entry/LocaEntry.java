/*
 * Holds a province name together with the list of its cities.
 */
package com.bravotix.benben.entry;

import java.util.List;

public class LocaEntry {
    public String provinceName;
    public List<CityEntry> citys;
}
