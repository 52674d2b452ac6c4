/*
 * Plain data holder for a form: an action target plus an initially empty, ordered list of
 * name/value fields.
 */
package com.calnetor.confluence.plugins.confirest;

import java.util.ArrayList;
import java.util.List;

public class Form
{
    static public class FormField
    {
        public String name;
        public String value;
    }

    public String action;

    public List<FormField> fields = new ArrayList<FormField>();
}
