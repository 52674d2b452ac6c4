/*
 * Lets XStream store a map as flat XML: each entry becomes a child element whose tag is the key
 * and whose text is the value. unmarshal reads the children back, in document order, into a
 * LinkedHashMap of strings.
 */
package com.calnetor.confluence.plugins.smarttemplates.service;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes a map as one element per entry, named by the key and holding the value as text, and
 * reads such elements back into a map of strings.
 */
public class MapEntryConverter implements Converter {

    @Override
    public boolean canConvert(Class type) {
        // Only maps extending AbstractMap qualify, such as HashMap, LinkedHashMap or TreeMap; a
        // Map that does not extend it is left to other converters.
        return AbstractMap.class.isAssignableFrom(type);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) source).entrySet()) {
            // String.valueOf turns a null key into the tag "null".
            writer.startNode(String.valueOf(entry.getKey()));
            // A null value still writes the element, with no text, so the key survives a round
            // trip.
            if (entry.getValue() != null) {
                writer.setValue(entry.getValue().toString());
            }
            writer.endNode();
        }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        Map<String, String> map = new LinkedHashMap<>();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            // Values come back as strings whatever their type was when written. A repeated tag
            // overwrites the earlier entry, so only the last value for a name is kept.
            map.put(reader.getNodeName(), reader.getValue());
            reader.moveUp();
        }
        return map;
    }
}
