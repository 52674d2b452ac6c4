/*
 * Checks the data rules that the list, table, card and export tests depend on, using the three-row
 * JSON fixture in ROWS. Each names() call builds fresh data from that fixture, applies a filter
 * and then a sort, and joins the surviving "n" values so one string shows both which rows matched
 * and their order. The last tests cover interval formatting, that storage clean-up finishes, and
 * how property paths walk JSON, XML and CSV input.
 */
package com.calnetor.confluence.plugins.confirest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.calnetor.confluence.plugins.confirest.model.ConfiDocData;
import com.calnetor.confluence.plugins.confirest.utils.DateTimeInterval;
import com.calnetor.confluence.plugins.confirest.utils.MacroUtils;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The filter, sort and property-path rules that the list, table, card and export jobs rest on. */
class ConfiDocDataRulesTest {
    /**
     * Rows differ on purpose: only Ann has tags and home, Ann has no note while bob's note is
     * empty, and bob is lower-case. Cid's age of 100 has three digits, so sorting it as text would
     * put it before 25.
     */
    static final String ROWS = "{\"rows\":[{\"n\":\"Ann\",\"age\":31,\"city\":\"Oslo\",\"tags\":[\"a\",\"b\"],\"home\":{\"zip\":\"0150\"}},"
            + "{\"n\":\"bob\",\"age\":25,\"city\":\"Rome\",\"note\":\"\"},{\"n\":\"Cid\",\"age\":100,\"city\":\"Oslo\",\"note\":\"vip\"}]}";

    /**
     * A null filter or sort leaves rows in source order. The sort reads each field through
     * getProperty, so it uses the same path rules the last test checks.
     */
    static String names(String filter, String sort) {
        ConfiDocData data = ConfiDocData.create(ROWS, "application/json", "rows", null);
        data.filter(filter, null);
        data.sort(sort, (entry, field) -> ConfiDocData.getProperty(entry, field, null), null);
        return data.getAsList().stream().map(entry -> ((JSONObject) entry).getString("n")).collect(Collectors.joining(","));
    }

    @Test
    void filterJoinsConditionsAndMatchesValuesIgnoringCase() {
        assertEquals("Ann,Cid", names("city:oslo", null));
        assertEquals("Ann", names("city:Oslo AND age:<50", null));
        // Traced: Ann is under 50 and in Oslo, and bob matches n:BOB with case ignored, so Cid is
        // the only row dropped.
        assertEquals("Ann,bob", names("age:<50 AND city:Oslo OR n:BOB", null));
        // The parenthesised part keeps Ann and Cid, !n:Ann removes Ann, and the trailing OR brings
        // bob back through the R* prefix on Rome.
        assertEquals("bob,Cid", names("(city:Oslo OR age:>50) AND !n:Ann OR city:R*", null));
        assertEquals("Cid", names("(city:Oslo OR age:>50) AND !n:Ann", null));
        assertEquals("Ann,Cid", names("age:>=31", null));
        // A missing field (Ann) and an empty string (bob) both count as [empty].
        assertEquals("Ann,bob", names("note:[empty]", null));
        assertEquals("Cid", names("note:*i*", null));
        // A term with no field name matches against any field, here bob's city Rome.
        assertEquals("bob", names("rome", null));
        assertEquals("Ann,bob,Cid", names("*", null));
        // Negating the match-all term removes every row.
        assertEquals("", names("!*", null));
    }

    @Test
    void sortByFieldsAscendingOrDescendingWithNumbersAsNumbers() {
        // Ages compare as numbers (25 < 31 < 100), not as text.
        assertEquals("bob,Ann,Cid", names(null, "age"));
        assertEquals("Cid,Ann,bob", names(null, "age DESC"));
        // Ann and Cid tie on Oslo, so age breaks the tie (31 before 100), and Rome comes last.
        assertEquals("Ann,Cid,bob", names(null, "city, age"));
        assertEquals("Cid,Ann,bob", names(null, "city ASC, age DESC"));
    }

    @Test
    void anIntervalWithoutAFormatShowsTheTimeOnTheTwentyFourHourClock() {
        // The two bounds are epoch milliseconds 3,600,000 apart, one hour. With no format and the
        // zone set to UTC, the expected text uses a four-digit year and a 24-hour clock.
        DateTimeInterval interval = DateTimeInterval.create("1704114000000-1704117600000", null, Locale.ENGLISH);
        interval.setTimezoneCode("UTC");
        assertEquals("2024-01-01 13:00 - 2024-01-01 14:00", interval.getAsPeriodFormatted());
    }

    @Test
    void aTalkMarkerWithoutItsClosingBracketEndsTheStorageCleanUp() {
        // The preemptive timeout makes a clean-up loop that never ends fail the test instead of
        // hanging it. The input is expected back unchanged.
        assertEquals("<br talk-marker=\"a\"/>", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> MacroUtils.prepareTheStorage("<br talk-marker=\"a\"/>").toString()));
    }

    @Test
    void propertyPathsWalkObjectsAndArrays() {
        Object ann = ConfiDocData.create(ROWS, "application/json", "rows", null).getAsList().get(0);
        assertEquals("0150", ConfiDocData.getProperty(ann, "home.zip", null));
        // A numeric path step picks an array element, and both the dotted and the bracket form are
        // accepted.
        assertEquals("b", ConfiDocData.getProperty(ann, "tags.1", null));
        assertEquals("a", ConfiDocData.getProperty(ann, "tags[0]", null));
        // A path that ends on an array gives the whole array as a List.
        assertEquals(List.of("a", "b"), ConfiDocData.getProperty(ann, "tags", null));
        assertNull(ConfiDocData.getProperty(ann, "home.street", null));
        // Only requires that repeated lookups of _id on the same entry return equal values.
        assertEquals(ConfiDocData.getProperty(ann, "_id", null), ConfiDocData.getProperty(ann, "_id", null));
        // For XML the root path "r.i" selects the repeated i elements, two here.
        assertEquals(2, ConfiDocData.create("<?xml version=\"1.0\"?><r><i><n>x</n></i><i><n>y</n></i></r>", "text/xml", "r.i", null).size());
        // For CSV the first line gives the field names, so index 1 is the second data row, y.
        assertEquals("y", ConfiDocData.getProperty(ConfiDocData.create("n,v\nx,1\ny,2", "text/csv", null, null).getAsList().get(1), "n", null));
    }
}
