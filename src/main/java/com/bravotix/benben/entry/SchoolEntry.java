/*
 * Wraps a list of schools, each with an sid and title.
 */
package com.bravotix.benben.entry;

import java.util.List;

public class SchoolEntry {
    public class School{
        public String sid;
        public String title;
    }

    public List<School> college;
}
