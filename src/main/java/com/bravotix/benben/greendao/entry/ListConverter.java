/*
 * greenDAO property converter that stores a list of strings as one text column, each item followed
 * by "&&&", and rebuilds the list by splitting on that marker. Null maps to null in both
 * directions, and an empty list is written as "" and read back as an empty list.
 */
package com.bravotix.benben.greendao.entry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.greendao.converter.PropertyConverter;

public class ListConverter implements PropertyConverter<List<String>, String> {

    @Override
    public ArrayList<String> convertToEntityProperty(String databaseValue) {
        if (databaseValue == null) {
            return null;
        }
        // An empty list is stored as "", which split would turn into one empty item.
        if (databaseValue.isEmpty()) {
            return new ArrayList<>();
        }
        // String.split drops trailing empty pieces, so "a&&&b&&&" yields [a, b] without a blank
        // last item.
        List<String> list = Arrays.asList(databaseValue.split("&&&"));
        return new ArrayList<>(list);
    }

    @Override
    public String convertToDatabaseValue(List<String> entityProperty) {
        if (entityProperty == null) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder();
            for (String link : entityProperty) {
                sb.append(link);
                // The marker follows every item, including the last one.
                sb.append("&&&");
            }
            return sb.toString();
        }
    }
}
