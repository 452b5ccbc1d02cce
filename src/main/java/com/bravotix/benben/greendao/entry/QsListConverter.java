/*
 * greenDAO converter that stores a list of question entries in one text column: each entry is
 * written as Gson JSON followed by "&&V", and reading splits on that marker and parses each piece
 * back into a ChatQsEntry. Null stays null both ways, and an empty list is written as "" and read
 * back as an empty list.
 */
package com.bravotix.benben.greendao.entry;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.greendao.converter.PropertyConverter;

public class QsListConverter implements PropertyConverter<List<ChatQsEntry>, String> {


    @Override
    public List<ChatQsEntry> convertToEntityProperty(String databaseValue) {
        if (databaseValue == null) {
            return null;
        }
        // An empty list is stored as "", which split would turn into one empty piece.
        if (databaseValue.isEmpty()) {
            return new ArrayList<>();
        }
        // The final marker leaves an empty trailing piece, which split drops, so two entries give
        // two pieces.
        List<String> list = Arrays.asList(databaseValue.split("&&V"));
        List<ChatQsEntry> entrys = new ArrayList<>();
        for (String string : list) {
            // Each piece must be one complete JSON object for a ChatQsEntry.
            entrys.add(new Gson().fromJson(string, ChatQsEntry.class));
        }
        return entrys;
    }

    @Override
    public String convertToDatabaseValue(List<ChatQsEntry> entityProperty) {
        if (entityProperty == null) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder();
            for (ChatQsEntry entry : entityProperty) {
                sb.append(new Gson().toJson(entry));
                // Appended after every entry, including the last, matching the split on read.
                sb.append("&&V");
            }
            return sb.toString();
        }
    }
}
