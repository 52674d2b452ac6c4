/*
 * Filters form entries with a text query language of field:value conditions joined by " AND " or "
 * OR ", with wildcards, "!" negation, brackets, trailing count tests, comparison operators and
 * date tokens. The public matches methods choose sequential or chunked parallel filtering; the
 * private matches splits the query through findConditions, narrows the list for AND pieces, unions
 * OR pieces and deduplicates by entry id. applyFilters splits simple pieces further, and
 * applyFilter runs a FieldValueMatcher per piece, which gathers an entry's candidate values and
 * compares them through stringMatch or numeric and timestamp rules backed by parseTimestamp. The
 * parallelFilteringEnabled flag is the only mutable instance state.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.common.collect.Lists;
import com.calnetor.confluence.plugins.confiforms.AbstractConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ExecutionContext;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;
import com.calnetor.confluence.plugins.confiforms.model.WorkingCopyRegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.AutoRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.CheckboxGroupRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.CheckboxRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ConvertableToNumeric;
import com.calnetor.confluence.plugins.confiforms.model.types.DateRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DateTimeIntervalRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DateTimeRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MaskedTextRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiUserSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiValueSupportRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PasswordRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PersianCalendarRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.TimestampTextRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.UserRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.FieldProperty;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.smarttemplates.cache.CachedEntry;
import com.calnetor.confluence.plugins.confiforms.service.db.cache.ConfiLocalCache;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Holds the field definitions and user context that a query runs against; one instance can filter
 * many lists, but parallel filtering, once switched off through withDisabledParallelFiltering,
 * stays off for that instance.
 */
public class FilterMatcher {
    /**
     * The joiners include their surrounding spaces, so a word such as "ANDROID" or text like
     * "a:1AND b:2" is never split; only " AND " and " OR " separate conditions.
     */
    public static final String AND = " AND ";
    public static final String OR = " OR ";
    /**
     * Pattern for the "[date...]" token, e.g. "[dateyyyyMMdd]"; the "[datetime...]" token uses the
     * following pattern with hours and minutes.
     */
    public static final String DATE_FORMAT_FOR_FILTER = "yyyyMMdd";
    public static final String DATE_TIME_FORMAT_FOR_FILTER = "yyyyMMdd HH:mm";
    /**
     * Form field definitions; applyFilter copies this list before pruning it, so the list held
     * here is not changed by filtering.
     */
    final List<RegEntryDef> defs;
    private final UserServiceContext userServiceContext;
    private final boolean ignoreCase;
    private final boolean useExtendedSearch;
    /**
     * Not final: starts from the settings at construction and can later be forced to false by
     * withDisabledParallelFiltering.
     */
    private boolean parallelFilteringEnabled;

    public FilterMatcher(List<RegEntryDef> defs, UserServiceContext userServiceContext) {
        this(defs, userServiceContext, true, false);
    }

    public FilterMatcher(List<RegEntryDef> defs, UserServiceContext userServiceContext, boolean ignoreCase) {
        this(defs, userServiceContext, ignoreCase, false);
    }

    public FilterMatcher(List<RegEntryDef> defs, UserServiceContext userServiceContext, boolean ignoreCase, boolean useExtendedSearch) {
        this.defs = defs;
        this.userServiceContext = userServiceContext;
        this.ignoreCase = ignoreCase;
        this.useExtendedSearch = useExtendedSearch;
        // Parallel filtering is on by default whenever the context, storage manager or settings
        // manager is missing; only a present settings manager can turn it off.
        parallelFilteringEnabled = userServiceContext == null ||
                userServiceContext.getStorageManager() == null ||
                userServiceContext.getStorageManager().getConfiFormsSettingsManager() == null ||
                userServiceContext.getStorageManager().getConfiFormsSettingsManager().isParallelFilteringEnabled();
    }

    /**
     * Matches a single entry by running the list filter on a one-element list with force false and
     * parallelism disabled; a null entry never matches and a blank filter always matches. The
     * parallel flag stays off on this instance afterwards.
     */
    public boolean matches(RegEntry entry, String filter) {
        if (entry == null) {
            return false;
        }
        if (StringUtils.isBlank(filter)) {
            return true;
        }
        List<RegEntry> regEntries = new ArrayList<>();
        regEntries.add(entry);
        return !withDisabledParallelFiltering().matches(regEntries, filter, false).isEmpty();
    }

    /**
     * Goes parallel only for a non-blank filter, an enabled flag and a list longer than
     * ROWS_PER_PARALLEL_FILTER. Filters mentioning "_count:" or "_total" stay sequential because
     * each chunk would see its own size instead of the full list's.
     */
    public List<RegEntry> matches(List<RegEntry> entries, String filter) {
        if (
                !StringUtils.isBlank(filter) &&
                        parallelFilteringEnabled &&
                        entries != null &&
                        entries.size() > AsyncProcessHelper.ROWS_PER_PARALLEL_FILTER // _count depends on the whole list, so such filters are not partitioned
                        && !(StringUtils.isNotBlank(filter) && (filter.contains("_count:") || filter.contains("_total")))
        ) {
            // Each parallel chunk runs inside transactionTemplate.execute, so without a template
            // the list is filtered sequentially on the calling thread.
            TransactionTemplate transactionTemplate = userServiceContext != null && userServiceContext.getStorageManager() != null ? userServiceContext.getStorageManager().getTransactionTemplate() : null;
            return transactionTemplate == null ? matches(entries, filter, true) : matchesParallel(entries, filter, transactionTemplate);
        }
        return matches(entries, filter, true);
    }

    /**
     * Shared by all instances: no core threads and a SynchronousQueue that holds no tasks, so each
     * submission is handed to an idle thread or starts a new one up to the maximum; idle threads
     * end after 60 seconds.
     */
    static final ExecutorService executor = new ThreadPoolExecutor(0, 32_000,
            60L, TimeUnit.SECONDS,
            new SynchronousQueue<>());

    /**
     * Splits the list into chunks of ROWS_PER_PARALLEL_FILTER entries and filters each chunk in
     * its own transaction on the shared executor, then concatenates the results in chunk order. A
     * chunk that fails, is interrupted or does not finish within 110 seconds is logged, cancelled
     * and contributes no entries. Inside a chunk, "_count" and "_total" evaluate to the chunk's
     * size.
     */
    public List<RegEntry> matchesParallel(List<RegEntry> entries, String filter, TransactionTemplate transactionTemplate) {
        List<RegEntry> matches = new ArrayList<>();

        // Captured on the calling thread and set onto each worker thread before filtering, so
        // worker threads run with the caller's execution context.
        ExecutionContext executionContext = ExecutionContext.create();
        List<CompletableFuture<List<RegEntry>>> futures = new ArrayList<>();
        Lists.partition(entries, AsyncProcessHelper.ROWS_PER_PARALLEL_FILTER)
                .forEach(
                        partitionedEntries ->
                                futures.add(
                                        CompletableFuture.supplyAsync(
                                                () -> transactionTemplate.execute(() -> {
                                                    executionContext.setToThread();
                                                    return matches(partitionedEntries,
                                                            filter, true);
                                                }), executor)
                                )
                );

        // wait for results
        for (CompletableFuture<List<RegEntry>> future : futures) {
            List<RegEntry> futureResult = null;
            try {
                // The timeout applies per future and futures are awaited one after another, so the
                // overall wait can exceed 110 seconds when several chunks are slow.
                futureResult = future.get(110L, TimeUnit.SECONDS);
                if (futureResult != null) {
                    matches.addAll(futureResult);
                }
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                ConfiLogger.log("Something went wrong with entry filtering", e);
                future.cancel(true);
            }
        }
        // handle turns a failure or cancellation into a plain result, so join here does not throw;
        // the loop blocks until every future has completed in some way before the method returns.
        futures.forEach(f -> f.handle((r, t) -> r).join());
        ConfiLogger.log("All data filtering threads have finished");

        return matches;
    }

    /**
     * Core evaluation. A blank filter or null list comes back unchanged (the same list object),
     * "*" keeps every entry and "!*" keeps none; otherwise the filter is split into conditions and
     * the result is a new, de-duplicated list. force is passed down to FieldValueMatcher.
     */
    private List<RegEntry> matches(List<RegEntry> entries, String filter, boolean force) {
        if (StringUtils.isBlank(filter)) {
            return entries;
        }
        if (entries == null) {
            return entries;
        }
        if (filter.trim().equals("*")) {
            return entries;
        }
        if (filter.trim().equals("!*")) {
            return Collections.emptyList();
        }
        // Size before any narrowing; applyFilter exposes it as "_total" while "_count" reflects
        // the list at each step.
        int total = entries.size();

        filter = ltrim(filter);
        List<RegEntry> filtered = new ArrayList<>(entries);
        List<RegEntry> ready = new ArrayList<>();

        // Splits only when the filter has more than one colon, or has a colon, a "*" and a spaced
        // joiner. Example: "status:open AND owner:bob" becomes "status:open AND " and "owner:bob";
        // "name:foo" stays one condition.
        List<FilterCondition> conditions = filter.contains(":") && GeneralUtils.countMatches(filter, ":") > 1 ||
                filter.contains(":") && filter.contains("*") &&
                        (filter.contains(AND) || filter.contains(OR)) ?
                findConditions(filter) :
                Collections.nCopies(1, FilterCondition.create(filter, ""));

        // After a condition ending in " AND " the next condition filters the narrowed list; after
        // any other condition it starts again from all entries. Trace "a:1 AND b:2 OR c:3": A is
        // kept, then B is applied to A and A∩B goes to ready, then C is applied to all entries and
        // added, giving (A∩B)∪C.
        boolean useFiltered = true;
        for (Iterator<FilterCondition> iterator = conditions.iterator(); iterator.hasNext(); ) {
            FilterCondition filterCondition = iterator.next();
            List<RegEntry> data = useFiltered ? new ArrayList<>(filtered) : new ArrayList<>(entries);
            List<RegEntry> filteredList = new ArrayList<>();

            // Tested with the trailing joiner removed. A complex piece (a bracketed
            // multi-condition group or one mixing AND and OR) is evaluated through the public
            // matches, which may itself go parallel.
            if (FilterCondition.create(replaceEnds(filterCondition.getCondition()), filterCondition.getCountExpression()).isComplex()) {

                String preparedFilter = replaceEnds(filterCondition.getCondition());
                // When the piece is the whole filter, its own conditions are matched one by one
                // against the same data and their results are unioned, instead of passing the
                // identical filter back in.
                if (filter.equals(preparedFilter)) {
                    List<FilterCondition> conditionsInner = findConditions(filter);
                    for (FilterCondition condition : conditionsInner) {
                        List<RegEntry> matchedRecords = matches(data, condition.getCondition());
                        filteredList.addAll(matchedRecords);
                    }
                } else {
                    List<RegEntry> matchedRecords = matches(data, preparedFilter);
                    filteredList.addAll(matchedRecords);
                }
            } else {
                // Simple pieces go to applyFilters, which narrows a copy of the data and appends
                // the survivors to filteredList.
                applyFilters(data, replaceEnds(filterCondition.getCondition()), filteredList, ignoreCase, force, total);
            }

            useFiltered = filterCondition.isANDCondition();
            // A count suffix works on the size of this piece's result: for "(status:open):>2" a
            // result of exactly 2 entries fails "2 > 2" and is cleared, so the piece contributes
            // nothing.
            if (filterCondition.isWithCountExpression() && !filterCondition.matchesCount(filteredList)) {
                filteredList.clear();
            }

            if (useFiltered) {
                filtered = filteredList;
                // The final piece is added to ready even when it ends with " AND ", so its
                // narrowed result is not lost.
                if (!iterator.hasNext()) {
                    ready.addAll(filteredList);
                }
            } else {
                ready.addAll(filteredList);
            }
        }

        // OR branches can match the same entry more than once, so duplicates are removed here.
        return makeSureNoDuplicates(ready);
    }

    /**
     * Keeps the first entry seen for each id and preserves order; later entries with an equal id,
     * including a second null id, are dropped.
     */
    private List<RegEntry> makeSureNoDuplicates(List<RegEntry> regEntries) {
        List<RegEntry> nodups = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        for (RegEntry entry : regEntries) {
            if (!keys.contains(entry.getId())) {
                nodups.add(entry);
                keys.add(entry.getId());
            }
        }
        return nodups;
    }

    /**
     * Removes one trailing joiner, e.g. "a:1 AND " becomes "a:1"; other text is returned
     * unchanged.
     */
    private String replaceEnds(String condition) {
        if (condition.endsWith(OR)) {
            return condition.substring(0, condition.length() - OR.length());
        } else if (condition.endsWith(AND)) {
            return condition.substring(0, condition.length() - AND.length());
        } else {
            return condition;
        }
    }

    /**
     * Mutates this instance and returns it for chaining; nothing in the class sets the flag back
     * to true.
     */
    public FilterMatcher withDisabledParallelFiltering() {
        this.parallelFilteringEnabled = false;
        return this;
    }

    /**
     * One piece of a split filter. The condition text keeps its trailing " AND " or " OR ", which
     * tells the evaluator how this piece joins the next one, and countExp holds an optional count
     * test such as ">2".
     */
    public static class FilterCondition {
        private final String condition;
        private final String countExp;

        FilterCondition(String condition, String countExp) {
            this.condition = condition;
            this.countExp = countExp;
        }

        static FilterCondition create(String condition, String countExp) {
            // Only leading whitespace is removed, so the trailing joiner that isANDCondition and
            // isORCondition look for survives.
            return new FilterCondition(GeneralUtils.ltrim(condition), countExp);
        }

        public boolean isANDCondition() {
            return condition != null && condition.endsWith(AND);
        }

        public boolean isORCondition() {
            return condition != null && condition.endsWith(OR);
        }

        public String getCondition() {
            return condition;
        }

        @Override
        public String toString() {
            return condition;
        }

        /**
         * Complex means the text, split at its top level, gives more than one piece and is wrapped
         * in brackets, e.g. "(a:1) AND (b:2)", or its pieces mix AND and OR, e.g. "a:1 AND b:2 OR
         * c:3". "(a:1 OR b:2)" splits into a single piece, so the bracket clause does not make it
         * complex.
         */
        public boolean isComplex() {
            List<FilterCondition> conditions = condition.contains(":") && GeneralUtils.countMatches(condition, ":") > 1 ||
                    condition.contains(AND) ||
                    condition.contains("OR") ?
                    findConditions(condition) :
                    Collections.nCopies(1, FilterMatcher.FilterCondition.create(condition, ""));
            return conditions.size() > 1 && condition.trim().startsWith("(") && condition.trim().endsWith(")") ||
                    hasBothConditions(conditions);
        }

        private boolean hasBothConditions(List<FilterCondition> conditions) {
            boolean hasAndCondition = false;
            boolean hasOrCondition = false;
            for (FilterCondition filterCondition : conditions) {
                if (filterCondition.isORCondition()) {
                    hasOrCondition = true;
                }
                if (filterCondition.isANDCondition()) {
                    hasAndCondition = true;
                }
            }
            return hasAndCondition && hasOrCondition;
        }

        boolean isWithCountExpression() {
            return StringUtils.isNotBlank(countExp);
        }

        /**
         * Reads the number after an operator prefix of the given length, e.g. ">=3" with length 2
         * gives 3; unparsable text counts as 0.
         */
        private int extractCountToMatch(String expression, int length) {
            try {
                return GeneralUtils.createBigDecimal(expression.substring(length).trim()).intValue();
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Two-character operators are checked first so "<=5" is not read as "<". An expression
         * with none of the four prefixes, such as "3", leaves matchesCount true. Example: "<5"
         * with 4 entries gives 4 < 5, true.
         */
        boolean matchesCount(List<RegEntry> entries) {
            if (isWithCountExpression()) {
                String evaluationExpression = getCountExpression();
                if (StringUtils.isNotBlank(evaluationExpression)) {
                    boolean matchesCount = true;
                    if (evaluationExpression.startsWith("<=")) {
                        matchesCount = entries.size() <= extractCountToMatch(evaluationExpression, 2);
                    } else if (evaluationExpression.startsWith(">=")) {
                        matchesCount = entries.size() >= extractCountToMatch(evaluationExpression, 2);
                    } else if (evaluationExpression.startsWith("<")) {
                        matchesCount = entries.size() < extractCountToMatch(evaluationExpression, 1);
                    } else if (evaluationExpression.startsWith(">")) {
                        matchesCount = entries.size() > extractCountToMatch(evaluationExpression, 1);
                    }
                    return matchesCount;
                }
            }
            return true;
        }

        private String getCountExpression() {
            return countExp;
        }
    }

    /**
     * Scans the filter character by character, tracking bracket depth, and cuts a piece whenever
     * the text built at depth 0 ends with " AND " or " OR ", keeping the joiner on the piece.
     * Outer brackets around a piece are dropped when the piece starts with "(", while brackets of
     * a function call, a "(" directly after a non-space character, are kept.
     */
    public static List<FilterCondition> findConditions(String filter) {
        List<FilterCondition> conditions = new ArrayList<>();
        int openedBracket = 0;
        StringBuilder current = new StringBuilder();
        StringBuilder countExp = new StringBuilder();

        boolean isFunc = false;
        boolean isCountExp = false;
        boolean startsWithAnOpeningBarcket = false;
        for (int i = 0; i < filter.length(); i++) {
            char c = filter.charAt(i);

            // An opening bracket is copied only when already nested or when it starts a function
            // call; a piece-level bracket is left out of the condition text.
            if (c == '(') {
                if (current.length() == 0) {
                    startsWithAnOpeningBarcket = true;
                }
                if (openedBracket > 0) {
                    current.append(c);
                }
                // A "(" at depth 0 right after a non-space character, as in "name:upper(x)", is
                // treated as a call whose brackets stay in the text.
                if (openedBracket == 0 && i > 0 && filter.charAt(i - 1) != ' ') {
                    current.append(c);
                    isFunc = true;
                }
                openedBracket++;
            } else if (c == ')') {
                // The closing bracket is kept when still nested, when it closes a function call,
                // or when the piece did not start with a bracket, so "a:(x)" keeps its brackets
                // while "(a:1)" loses them.
                if (--openedBracket > 0) {
                    current.append(c);
                } else if (isFunc) {
                    current.append(c);
                } else if (!startsWithAnOpeningBarcket && openedBracket == 0) {
                    current.append(c);
                }

                isFunc = false;
            } else {
                // The colon starting a count suffix is not copied; the characters that follow go
                // into countExp until a space. A space clears countExp, so a suffix survives only
                // when nothing follows it: "(status:open):>2" gives condition "status:open" with
                // count ">2".
                if (isOfCountExpLike(filter, openedBracket, i, c)) {
                    isCountExp = true;
                } else {
                    if (c == ' ') {
                        isCountExp = false;
                        countExp.delete(0, countExp.length());
                    }
                    if (isCountExp) {
                        countExp.append(c);
                    } else {
                        current.append(c);
                    }
                }

                // Splitting happens only at depth 0, so joiners inside brackets stay part of one
                // piece.
                if (openedBracket == 0 && (current.toString().endsWith(AND) || current.toString().endsWith(OR))) {
                    if (StringUtils.isNotBlank(current.toString())) {
                        conditions.add(FilterCondition.create(current.toString(), countExp.toString()));
                    }
                    current.delete(0, current.length());
                    startsWithAnOpeningBarcket = false;
                }
            }
        }
        // Whatever remains after the last joiner becomes the final piece; a blank remainder adds
        // nothing.
        if (!current.toString().trim().isEmpty()) {
            conditions.add(FilterCondition.create(current.toString(), countExp.toString()));
        }
        return conditions;
    }

    /**
     * Accepts ":" at depth 0 directly after ")" and followed by a digit, "<" or ">" in a filter
     * starting with "("; a colon at either end of the string makes charAt throw, which yields
     * false.
     */
    private static boolean isOfCountExpLike(String filter, int openedBracket, int i, char c) {
        try {
            return openedBracket == 0 &&
                    c == ':' &&
                    (filter.charAt(i - 1) == ')') &&
                    (Character.isDigit(filter.charAt(i + 1)) || filter.charAt(i + 1) == '<' || filter.charAt(i + 1) == '>') &&
                    (filter.charAt(0) == '(');
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Evaluates one simple condition, narrowing entries in place and appending the survivors to
     * ready; the caller passes a copy, so its own list is untouched. It splits at the first
     * top-level joiner and recurses on the remainder until nothing is left, then adds the narrowed
     * entries.
     */
    private void applyFilters(List<RegEntry> entries, String f, List<RegEntry> ready, boolean ignoreCase, boolean force, int total) {
        if (StringUtils.isBlank(f)) {
            ready.addAll(entries);
            return;
        }
        // A query of the form "*text*" is applied whole, without looking for joiners inside it.
        if (f.startsWith("*") && f.endsWith("*")) {

            applyFilter(entries, f, ignoreCase, force, total);

            ready.addAll(entries);
            return;
        }

        // A negated group is rewritten by De Morgan: "!(a:1 OR b:2)" becomes "!a:1 AND !b:2".
        if (f.startsWith("!(") && f.endsWith(")")) {
            f = "!" + StringUtils.replace(f.substring(2, f.length() - 1), OR, " AND !");
        }

        int posOfAND = f.indexOf(AND);
        int posOfOR = f.indexOf(OR);

        // A joiner inside "[entry.…]", "queryAndSet(…):" or "queryCount(…):" belongs to that
        // expression and is not a split point.
        if (posOfAND != -1 && (isInsideEntryRefNotation(f, posOfAND) ||
                isInsideQueryAndSet(f, posOfAND) || isInsideQueryCount(f, posOfAND))) {
            posOfAND = -1;
        }

        if (posOfOR != -1 && (isInsideEntryRefNotation(f, posOfOR) ||
                isInsideQueryAndSet(f, posOfOR) || isInsideQueryCount(f, posOfOR))) {
            posOfOR = -1;
        }

        // Splits at AND only when both sides contain a colon. "a:1 AND b:2" first narrows entries
        // by "a:1" and continues with "b:2"; "title:Tom AND Jerry" has no colon on the right, so
        // it stays one condition.
        if (posOfAND > -1 && (posOfOR == -1 || posOfAND < posOfOR)) {
            if (f.substring(0, posOfAND).contains(":") && f.substring(posOfAND).contains(":")) {
                applyFilter(entries, f.substring(0, posOfAND), ignoreCase, force, total);

                f = f.substring(posOfAND + AND.length());
            } else {
                posOfAND = -1;
            }
        }

        // An OR that comes first filters a copy by the left side and adds those matches to ready,
        // then continues with the right side on the unnarrowed entries, giving the union of both
        // sides.
        if (posOfOR > -1 && (posOfAND == -1 || posOfOR < posOfAND)) {
            if (f.substring(0, posOfOR).contains(":") && f.substring(posOfOR).contains(":")) {
                List<RegEntry> e1 = new ArrayList<>(entries);
                applyFilter(e1, f.substring(0, posOfOR), ignoreCase, force, total);
                ready.addAll(e1);
                f = f.substring(posOfOR + OR.length());
            } else {
                posOfOR = -1;
            }
        }

        // No usable joiner left: the remaining text is one condition, and clearing f ends the
        // recursion below.
        if (posOfAND == -1 && posOfOR == -1) {
            applyFilter(entries, f, ignoreCase, force, total);
            f = "";
        }
        if (!f.trim().isEmpty()) {
            applyFilters(entries, f, ready, ignoreCase, force, total);
            return;
        } else {
            ready.addAll(entries);
            return;
        }
    }

    /**
     * Looks only at the first "[entry." and the first "]", so a position counts as inside when it
     * lies between those two.
     */
    private boolean isInsideEntryRefNotation(String filter, int pos) {
        if (filter == null) {
            return false;
        }
        int startEntryRefPos = filter.indexOf("[entry.");
        int endEntryRefPos = filter.indexOf("]");
        if (startEntryRefPos != -1 && endEntryRefPos != -1 && endEntryRefPos > startEntryRefPos) {
            return startEntryRefPos < pos && pos < endEntryRefPos;
        }
        return false;
    }

    private boolean isInsideQueryAndSet(String filter, int pos) {
        if (filter == null) {
            return false;
        }
        int startQueryAndSetRefPos = filter.indexOf("queryAndSet(");
        int endQueryAndSetRefPos = filter.indexOf("):");
        if (startQueryAndSetRefPos != -1 && endQueryAndSetRefPos != -1 && endQueryAndSetRefPos > startQueryAndSetRefPos) {
            return startQueryAndSetRefPos < pos && pos < endQueryAndSetRefPos;
        }
        return false;
    }

    private boolean isInsideQueryCount(String filter, int pos) {
        if (filter == null) {
            return false;
        }
        int startQueryAndSetRefPos = filter.indexOf("queryCount(");
        int endQueryAndSetRefPos = filter.indexOf("):");
        if (startQueryAndSetRefPos != -1 && endQueryAndSetRefPos != -1 && endQueryAndSetRefPos > startQueryAndSetRefPos) {
            return startQueryAndSetRefPos < pos && pos < endQueryAndSetRefPos;
        }
        return false;
    }

    /**
     * Filters the list in place with one FieldValueMatcher. localCopyOfDefs keeps filterable
     * definitions and may receive context definitions from ValueFinder; formDefs also drops
     * context and system-reserved names and is used for free-text search. Context values carry
     * "_count" as the current size and "_total" as the size before narrowing: with 10 entries
     * narrowed to 4 by an earlier AND, the next condition sees 4 and 10.
     */
    void applyFilter(List<RegEntry> entries, String f, boolean ignoreCase, boolean force, int total) {
        List<RegEntryDef> localCopyOfDefs = new ArrayList<>(defs);
        List<RegEntryDef> formDefs = new ArrayList<>(defs);
        if (userServiceContext != null) {
            ValueFinder.ensureContextDefsAreLoaded(localCopyOfDefs, userServiceContext);
        }
        Map<String, String> reservedValues = ValueFinder.getWorkingContext(userServiceContext);
        reservedValues.put("_count", String.valueOf(entries.size()));
        reservedValues.put("_total", String.valueOf(total));
        if (userServiceContext != null && userServiceContext.getConfiFormsPage() != null) {
            reservedValues.put("_formName", userServiceContext.getConfiFormsPage().getFormName());
        }

        localCopyOfDefs.removeIf(def -> !def.isFilterable());
        formDefs.removeIf(def -> !def.isFilterable());
        formDefs.removeIf(def -> ValueFinder.contextDefs.contains(def.getName()) || RegEntry.isSystemReserved(def.getName()));

        // Outer brackets around a field condition are stripped, so "(a:1)" is matched as "a:1".
        if (StringUtils.isNotBlank(f) && f.startsWith("(") && f.endsWith(")") && f.contains(":")) {
            f = f.substring(1, f.length() - 1);
        }

        FieldValueMatcher fvm = new FieldValueMatcher(f, localCopyOfDefs, formDefs, reservedValues, ignoreCase, force);
        fvm.useExtendedSearch = useExtendedSearch;
        entries.removeIf((RegEntry entry) -> !fvm.matches(entry, userServiceContext));
    }

    /**
     * Resolves a comparison target to a long: a plain number is used directly, then the
     * definition's numeric conversion unless it yields Long.MIN_VALUE; anything else, including a
     * failed conversion, goes through parseTimestamp with expression evaluation.
     */
    public static long parseTimestampExt(String s, RegEntryDef def, UserServiceContext userServiceContext) {
        try {
            if (StringUtils.isNotBlank(s) && NumberUtils.isNumber(s)) {
                return NumberUtils.createLong(s);
            } else if (def != null && def.isConvertibleToNumeric()) {
                long result = ((ConvertableToNumeric) def).toNumeric(s, false).longValue();
                if (result != Long.MIN_VALUE) {
                    return result;
                }
            }
        } catch (Exception e) {
            return parseTimestamp(s, userServiceContext, true);
        }
        return parseTimestamp(s, userServiceContext, true);
    }

    /**
     * Returns epoch milliseconds for a date token, number or expression, with Long.MIN_VALUE
     * meaning no usable value (blank input or any failure). Day arithmetic uses the JVM's default
     * locale and time zone.
     */
    public static long parseTimestamp(String s, UserServiceContext userServiceContext, boolean evaluateAsExpression) {
        try {
            if (StringUtils.isBlank(s)) {
                return Long.MIN_VALUE;
            }
            s = s.trim();

            if (s.startsWith("(") && s.endsWith(")")) {
                s = s.substring(1, s.length() - 1);
            }

            // "[tomorrow]" and "[yesterday]" are rewritten to "[today]+1" and "[today]-1" and
            // handled by the "[today]" branch below.
            if (s.equals("[now]")) {
                return System.currentTimeMillis();
            } else if (s.equals("[tomorrow]")) {
                s = "[today]+1";
            } else if (s.equals("[yesterday]")) {
                s = "[today]-1";
            }

            // An embedded "[now]", as in "[now]-60000", is replaced with the current milliseconds
            // and the resulting text is later handed to Expression.
            s = StringUtils.replace(s, "[now]", String.valueOf(System.currentTimeMillis()));

            // Midnight today plus a day offset: "[today]-3" gives n "-3", negate true, va "3",
            // dayz -3, i.e. midnight three days ago. A non-numeric suffix such as ".x" is resolved
            // by ValueFinder against the midnight date; if that fails, the result is midnight
            // today.
            if (s.startsWith("[today]")) {
                Calendar cal = Calendar.getInstance(Locale.getDefault());
                cal.setTime(new Date());
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                int dayz = 0;
                try {
                    String n = s.substring("[today]".length()).trim().replaceAll(" ", "");
                    boolean negate = n.startsWith("-");
                    String va = n.replaceAll("\\+", "").replaceAll("-", "");
                    if (NumberUtils.isNumber(va)) {
                        dayz = Integer.parseInt(va) * (negate ? -1 : 1);
                    } else {
                        try {
                            String n1 = s.substring("[today]".length()).trim().replaceAll(" ", "");
                            if (n1.startsWith(".")) {
                                n1 = n1.substring(1);
                            }
                            return Long.parseLong(ValueFinder.findFieldValue(new RegEntry(), Collections.emptyList(), cal.getTime(),
                                    n1, new DateRegEntryDef("today", "", "", "", false, "", "", "", false, RegEntryDef.Restrictions.NO_RESTRICTIONS), userServiceContext, false, true));
                        } catch (NumberFormatException e) {
                        }
                    }
                } catch (Exception e) {
                }
                cal.add(Calendar.DATE, dayz);

                return cal.getTimeInMillis();
            }

            FieldProperty fp = FieldProperty.create(s);
            String rootName = fp.getRootName();

            // Checked before "[date" because "[datetime…" also starts with "[date". "today" inside
            // the token becomes today's yyyyMMdd, e.g. "[datetimetoday 09:30]"; a trailing
            // property path is resolved against the parsed instant by ValueFinder.
            if (rootName.startsWith("[datetime") && rootName.endsWith("]")) {
                try {
                    rootName = rootName.substring("[datetime".length(), rootName.length() - 1);
                    rootName = rootName.replace("today", getTodayFormatted());
                    return fp.hasRemaining() ?
                            Long.parseLong(
                                    ValueFinder
                                            .findFieldValue(
                                                    new RegEntry(),
                                                    Collections.emptyList(),
                                                    new SimpleDateFormat(DATE_TIME_FORMAT_FOR_FILTER).parse(rootName).getTime(),
                                                    fp.getRemaining(),
                                                    new DateTimeRegEntryDef("today", "", "", "", false, "", "", "", false, RegEntryDef.Restrictions.NO_RESTRICTIONS),
                                                    userServiceContext,
                                                    false,
                                                    true
                                            )
                            )
                            :
                            new SimpleDateFormat(DATE_TIME_FORMAT_FOR_FILTER).parse(rootName).getTime();
                } catch (ParseException e) {
                }
            }

            // Same handling for "[date…]" with the day-only pattern; a text that fails to parse
            // falls through to the number and expression handling below.
            if (rootName.startsWith("[date") && rootName.endsWith("]")) {
                try {
                    rootName = rootName.substring("[date".length(), rootName.length() - 1);
                    rootName = rootName.replace("today", getTodayFormatted());
                    return fp.hasRemaining() ?
                            Long.parseLong(
                                    ValueFinder
                                            .findFieldValue(
                                                    new RegEntry(),
                                                    Collections.emptyList(),
                                                    new SimpleDateFormat(DATE_FORMAT_FOR_FILTER).parse(rootName).getTime(),
                                                    fp.getRemaining(),
                                                    new DateTimeRegEntryDef("today", "", "", "", false, "", "", "", false, RegEntryDef.Restrictions.NO_RESTRICTIONS),
                                                    userServiceContext,
                                                    false,
                                                    true
                                            )
                            )
                            :
                            new SimpleDateFormat(DATE_FORMAT_FOR_FILTER).parse(rootName).getTime();
                } catch (ParseException e) {
                }
            }

            try {
                // With evaluateAsExpression false, a non-numeric string yields Long.MIN_VALUE
                // instead of being evaluated; a null expression result yields 0.
                if (StringUtils.isNotBlank(s) && NumberUtils.isNumber(s)) {
                    return NumberUtils.createLong(s);
                }
                if (!evaluateAsExpression) {
                    return Long.MIN_VALUE;
                }
                Expression expression = new Expression(s, userServiceContext);
                Object result = expression.eval();

                return result != null ? result instanceof BigDecimal ? ((BigDecimal) result).longValue() : Long.parseLong(result.toString()) : 0;
            } catch (Exception e) {
                return Long.MIN_VALUE;
            }
        } catch (Exception e) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Today's date as yyyyMMdd in the default time zone, used to substitute "today" inside date
     * tokens.
     */
    private static String getTodayFormatted() {
        return new SimpleDateFormat(DATE_FORMAT_FOR_FILTER).format(new Date());
    }

    /**
     * Parses one "field:value" condition at construction and tests entries against it in matches.
     * With no field name, the value is searched across every form field; a leading "!" on the
     * field, or on the whole text when no field is given, inverts the result.
     */
    private static class FieldValueMatcher {
        private final List<RegEntryDef> defs;
        private final List<RegEntryDef> formDefs;
        private final Map<String, String> contextValues;
        private final boolean ignoreCase;
        private final boolean force;

        /**
         * Null when the condition names no field, which selects the free-text search branch in
         * matches.
         */
        private String fieldName;
        private String toMatch;
        private boolean inverse = false;
        /**
         * True when the value side is a property path with a function or collection operation, so
         * it is resolved against the entry rather than taken literally.
         */
        private boolean complexProperty = false;
        private boolean useExtendedSearch = false;

        private FieldValueMatcher(String fieldFilter, List<RegEntryDef> defs, List<RegEntryDef> formDefs,
                                  Map<String, String> contextValues, boolean ignoreCase, boolean force) {
            // Splits at the position GeneralUtils.findFieldSplit reports: "!status:open" gives
            // field "status", value "open", inverse true; "!foo" gives value "foo", inverse true
            // and no field; text ending with ":" takes the field branch with an empty value.
            int fieldSplit = GeneralUtils.findFieldSplit(fieldFilter);
            String[] fieldAndMatch = fieldSplit > -1 ?
                    new String[]{fieldFilter.substring(0, fieldSplit), fieldFilter.substring(fieldSplit + 1)} : new String[]{fieldFilter};
            if (fieldAndMatch.length < 2 && !fieldFilter.endsWith(":")) {
                toMatch = fieldFilter;
                if (toMatch.startsWith("!")) {
                    toMatch = toMatch.substring(1);
                    inverse = true;
                }
            } else {
                fieldName = fieldAndMatch[0];
                toMatch = fieldAndMatch.length > 1 ? fieldAndMatch[1] : "";
                if (fieldName.startsWith("!")) {
                    fieldName = fieldName.substring(1);
                    inverse = true;
                }
            }
            this.defs = defs;
            this.formDefs = formDefs;
            // One leading and one trailing double quote are removed, so "\"open now\"" matches as
            // open now.
            if (StringUtils.isNotBlank(toMatch)) {
                if (toMatch.startsWith("\"")) {
                    toMatch = toMatch.substring(1);
                }
                if (toMatch.endsWith("\"")) {
                    toMatch = toMatch.substring(0, toMatch.length() - 1);
                }
            }

            FieldProperty fp = FieldProperty.create(toMatch);
            this.complexProperty = fp.isComplex() && (fp.isWithCollectionOperation() || fp.isWithFunction());
            this.contextValues = contextValues;
            this.ignoreCase = ignoreCase;
            this.force = force;
        }

        /**
         * Builds the set of candidate values for the entry, resolves the value side, and compares
         * them in the private matches; the outcome is flipped when inverse is set. In the
         * free-text branch a non-inverted match can return early.
         */
        public boolean matches(RegEntry regEntry, UserServiceContext userServiceContext) {
            // When context values exist, a copy of the entry carrying them is used for lookups;
            // free-text search below still reads the original entry.
            RegEntry regEntryWithContext = contextValues != null && !contextValues.isEmpty() ?
                    ValueFinder.createCopyWithContext(regEntry, contextValues, userServiceContext, force) :
                    regEntry;

            String matchingTo = toMatch;
            // Entry references in the value are filled from this entry; if that yields several
            // conditions, a fresh FilterMatcher re-runs "field:resolvedValue" on this single entry
            // and its answer is returned directly.
            if (complexProperty || ValueFinder.hasEntryRef(toMatch)) {
                RegEntryDef def = findDefinition(defs, matchingTo, userServiceContext);
                if (ValueFinder.hasEntryRef(toMatch)) {
                    matchingTo = ValueFinder.applyContextDataVars(toMatch, regEntryWithContext, null, defs, false, true, userServiceContext);
                    if (FilterMatcher.findConditions(matchingTo).size() > 1) {
                        return new FilterMatcher(defs, userServiceContext, ignoreCase).matches(regEntry, fieldName + ":" + matchingTo);
                    }
                } else {
                    matchingTo = ValueFinder.lookupFieldValue(regEntryWithContext, toMatch, def, defs, userServiceContext, true, true);
                }
            }

            Set<String> values = new LinkedHashSet<>();
            RegEntryDef def = null;
            // Candidate values depend on the field type, and several branches add the markers
            // "[empty]" and "" for a blank field so that "field:[empty]" and an empty value both
            // match it.
            if (fieldName != null) {
                def = findDefinition(defs, fieldName, userServiceContext);

                if (def instanceof PasswordRegEntryDef) {
                    matchingTo = StringUtils.replace(matchingTo, "*", "");
                }
                RegEntryDef targetDef = null;
                // For a smart definition addressed through a property path, the target definition
                // is looked up once and cached under "<defName>-<fieldName>" for 120000 ms, since
                // every entry in the list repeats the same lookup.
                if (def != null && def.isSmartDef() && FieldProperty.create(fieldName).isComplex()) {
                    targetDef = lookupInCache(def.getName() + "-" + fieldName);
                    if (targetDef == null) {
                        targetDef = ValueFinder.findFieldDef(fieldName, def, userServiceContext);
                        if (targetDef != null) {
                            cacheLocally(def.getName() + "-" + fieldName, targetDef);
                        }
                    }
                }
                String fieldValue = null;
                if (def instanceof DateRegEntryDef) {
                    values.add(ValueFinder.lookupFieldValue(regEntryWithContext, fieldName, def, defs, userServiceContext, false, true));
                } else if (def instanceof PersianCalendarRegEntryDef) {
                    values.add(ValueFinder.lookupFieldValue(regEntryWithContext, fieldName, def, defs, userServiceContext, false, true));
                } else if (isOfTypeAutoNumberDef(def)) {
                    fieldValue = regEntryWithContext.getValueForExport(fieldName, defs, userServiceContext);
                    fieldValue = def.getValueForExport(fieldValue);
                    values.add(fieldValue);
                } else if (isOfTypeCheckBoxDef(def) && def.getName().equals(ValueFinder.extractRoot(def.getName()))) {
                    fieldValue = ValueFinder.lookupFieldValue(regEntryWithContext, fieldName, def, defs, userServiceContext, true, true);
                    values.add(fieldValue == null ? "" : fieldValue);
                    if (StringUtils.isBlank(fieldValue)) {
                        values.add("[empty]");
                        values.add("false");
                    }
                } else if ((def instanceof UserRegEntryDef || def instanceof PageRegEntryDef) && !FieldProperty.create(fieldName).isComplex()) {
                    String fv = regEntryWithContext.getFieldValue(def.getName());
                    if (StringUtils.isNotBlank(fv)) {
                        values.add(fv);
                    } else {
                        values.add("[empty]");
                        values.add("");
                    }
                } else if (def instanceof MultiUserSelectRegEntryDef && !FieldProperty.create(fieldName).isComplex()) {
                    String fv = ValueFinder.lookupFieldValue(regEntryWithContext, fieldName, def, defs, userServiceContext, true, true);
                    if (StringUtils.isNotBlank(fv)) {
                        String[] strings = GeneralUtils.splitWithTrim(fv, ",");
                        List<String> vals = new ArrayList<>();
                        for (String string : strings) {
                            vals.addAll(Arrays.asList(GeneralUtils.splitWithTrim(string, " ")));
                        }
                        values.addAll(vals);
                    } else {
                        values.add("[empty]");
                        values.add("");
                    }
                } else if (targetDef instanceof MultiUserSelectRegEntryDef) {
                    String fv = ValueFinder.lookupFieldValue(regEntryWithContext, fieldName, def, defs, userServiceContext, true, true);
                    if (StringUtils.isNotBlank(fv)) {
                        values.addAll(Arrays.asList(fv.split(",")));
                    } else {
                        values.add("[empty]");
                        values.add("");
                    }
                } else if (isOfTypeMultiValueDef(def) && def.getName().equals(ValueFinder.extractRoot(def.getName())) && !isComplexAndWithFunction()) {
                    fieldValue = regEntryWithContext.getFieldValue(def.getName());
                    Object originalFieldValue = def.getOriginalFieldValue(fieldValue);
                    if (originalFieldValue instanceof MultiValueHolder) {
                        MultiValueHolder mvh = (MultiValueHolder) originalFieldValue;
                        if (def instanceof CheckboxGroupRegEntryDef) {
                            if (!mvh.isEmptyCheckboxGroup()) {
                                values.addAll(mvh.getIds());
                                values.addAll(mvh.getLabels());
                            }
                        } else {
                            values.addAll(mvh.getIds());
                            values.addAll(mvh.getLabels());
                            if (mvh.isEmpty() && StringUtils.isNotBlank(fieldValue) && !"<values/>".equals(fieldValue)) {
                                values.addAll(Arrays.asList(fieldValue.split(",")));
                            }
                        }
                    }
                    List<String> rawValues = new ArrayList<>();
                    if ((!(def instanceof CheckboxGroupRegEntryDef) || !(originalFieldValue instanceof MultiValueHolder) || !((MultiValueHolder) originalFieldValue).isEmptyCheckboxGroup()) &&
                            (def instanceof MultiValueSupportRegEntryDef && originalFieldValue instanceof MultiValueHolder && !((MultiValueHolder) originalFieldValue).isEmpty())) {
                        rawValues = new ArrayList<>(Arrays.asList(((MultiValueSupportRegEntryDef) def).getRawValues(fieldValue)));
                    }
                    values.addAll(rawValues);
                    if (!rawValues.isEmpty()) {
                        values.add(regEntryWithContext.getValueForExport(fieldName, defs, userServiceContext));
                    } else if (values.isEmpty()) {
                        values.add("");
                        values.add("[empty]");
                    }
                } else {
                    // A context value wins over the stored field, except for working copies, whose
                    // own field value is read instead.
                    if (!(regEntry instanceof WorkingCopyRegEntry) && contextValues != null && contextValues.containsKey(fieldName)) {
                        fieldValue = contextValues.get(fieldName);
                    } else {
                        fieldValue = ValueFinder.lookupFieldValue(regEntryWithContext, fieldName, def, defs, userServiceContext, true, true);
                    }
                    values.add(fieldValue == null ? "" : fieldValue);
                }
            } else {
                if (!inverse) {
                    if (stringMatch(matchingTo, regEntry.expandAsString(formDefs, userServiceContext), ignoreCase)) {
                        return true;
                    }
                    if (useExtendedSearch && stringMatch(matchingTo, transformToString(regEntry, formDefs, userServiceContext), ignoreCase)) {
                        return true;
                    }
                }
                if (inverse) {
                    String[] standardFields = RegEntry.getStandardFields();
                    for (String standardField : standardFields) {
                        values.add(regEntry.getFieldValue(standardField));
                    }
                }

                for (RegEntryDef def1 : formDefs) {
                    String fieldValue = regEntry.getAdvancedFieldValue(def1.getName(), def1, defs, userServiceContext);
                    if (StringUtils.isNotBlank(fieldValue)) {
                        if (!inverse) {
                            if (stringMatch(matchingTo, fieldValue, ignoreCase)) {
                                return true;
                            }
                        } else {
                            values.add(fieldValue);
                        }
                    }
                    // Auto fields export their resolved advanced value; other definitions export
                    // the raw stored value.
                    fieldValue = def1.getValueForExport((def1 instanceof AutoRegEntryDef) ? fieldValue : regEntry.getFieldValue(def1.getName()));

                    // User values are turned into their detailed string, so searching by user
                    // details can match.
                    if (def1 instanceof UserRegEntryDef) {
                        Object originalFieldValue = def1.getOriginalFieldValue(fieldValue);
                        fieldValue = originalFieldValue == null ?
                                "" :
                                originalFieldValue instanceof UserFromEntry ?
                                        ((UserFromEntry) originalFieldValue).toDetailedString() :
                                        originalFieldValue.toString();
                    }
                    if (StringUtils.isNotBlank(fieldValue)) {
                        if (!inverse) {
                            if (stringMatch(matchingTo, fieldValue, ignoreCase)) {
                                return true;
                            }
                        } else {
                            values.add(fieldValue);
                        }
                    }
                }
            }

            FieldProperty fieldProperty = FieldProperty.create(fieldName);
            // When the field name applies a function, the text form of the definition is used, so
            // the function's output is compared as text instead of going through the field's
            // numeric conversion.
            boolean matchingResult = matches(regEntryWithContext, matchingTo, values, userServiceContext, fieldProperty.isComplex() && fieldProperty.isWithFunction() && def != null ? def.toTextRegEntryDef() : def);
            return inverse != matchingResult;
        }

        private void cacheLocally(String cacheKey, RegEntryDef def) {
            if (def != null) {
                ConfiLocalCache.getCache().put(cacheKey, CachedEntry.create(def, 120000));
            }
        }

        /**
         * Expired entries are removed on read and reported as a miss.
         */
        private RegEntryDef lookupInCache(String cacheKey) {
            CachedEntry cachedEntry = (CachedEntry) ConfiLocalCache.getCache().get(cacheKey);
            if (cachedEntry != null && !cachedEntry.isExpired()) {
                return (RegEntryDef) cachedEntry.get();
            } else {
                if (cachedEntry != null) {
                    ConfiLocalCache.getCache().remove(cacheKey);
                }
                return null;
            }
        }

        /**
         * Builds the extended-search text: database and web-service fields load the referenced
         * entry and expand it, other fields use their index value, and non-blank parts are joined
         * with spaces.
         */
        private String transformToString(RegEntry entry, List<RegEntryDef> defs, UserServiceContext userServiceContext) {
            StringBuilder sb = new StringBuilder();
            for (RegEntryDef def : defs) {
                String rawValue = entry.getFieldValue(def.getName());
                String value = "";
                if (def.isDbDef() && StringUtils.isNotBlank(rawValue)) {
                    RegEntry regEntry = ValueFinder.tryToLoadFromDB(userServiceContext, def, def.getName(), rawValue, ValueFinder.determineIfProxy(def));
                    if (regEntry != null) {
                        value = regEntry.expandAsString(Collections.emptyList(), userServiceContext);
                    }
                } else if (def.isWsDef() && StringUtils.isNotBlank(rawValue)) {
                    RegEntry regEntry = ValueFinder.tryToLoadFromWS(userServiceContext, def, def.getName(), rawValue, ValueFinder.determineIfProxy(def));
                    if (regEntry != null) {
                        value = regEntry.expandAsString(Collections.emptyList(), userServiceContext);
                    }
                } else {
                    value = ValueFinder.extractValueForIndex(defs, userServiceContext, entry, def);
                }
                if (StringUtils.isNotBlank(value)) {
                    sb.append(value).append(" ");
                }
            }

            return sb.toString();
        }

        private boolean isComplexAndWithFunction() {
            FieldProperty fp = FieldProperty.create(fieldName);
            return fp.isComplex() && (fp.isWithFunction() || fp.isWithCollectionOperation());
        }

        private boolean isOfTypeAutoNumberDef(RegEntryDef def) {
            return def != null && def.isAutoField() && def instanceof AutoRegEntryDef;
        }

        private boolean isOfTypeCheckBoxDef(RegEntryDef def) {
            return def instanceof CheckboxRegEntryDef;
        }

        private boolean isOfTypeMultiValueDef(RegEntryDef def) {
            return def instanceof MultiValueSupportRegEntryDef;
        }

        /**
         * Form definitions come first; otherwise only standard field names get a system
         * definition, and a lookup error yields null.
         */
        private RegEntryDef findDefinition(List<RegEntryDef> defs, String fieldName, UserServiceContext userServiceContext) {
            RegEntryDef def = RegEntryDef.findDefinition(defs, fieldName);
            if (def != null) {
                return def;
            }
            try {
                if (!RegEntryDef.isStandardField(fieldName)) {
                    return null;
                }
                return RegEntryDef.fromSystemDefinition(fieldName, userServiceContext);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Returns true at the first candidate value that matches. Values starting with "<" or ">"
         * are compared as timestamps or numbers, date tokens as timestamps, and everything else
         * through stringMatch after optional numeric normalisation and expression evaluation.
         */
        private boolean matches(RegEntry entry, String valueToMatch, Set<String> values, UserServiceContext userServiceContext, RegEntryDef def) {
            Map<String, String> cacheForKeys = new HashMap<>();
            Collection<ConfiFormField> keys = Collections.emptyList();
            String key = AbstractConfiFormMacro.generateEntryKey(keys, entry, defs, userServiceContext, cacheForKeys);
            for (String value : values) {
                if (valueToMatch.startsWith("<") || valueToMatch.startsWith(">")) {

                    if (defs != null && fieldName != null) {
                        // Dates, timestamp text, or targets containing "[today]" compare as epoch
                        // milliseconds; if either side cannot be converted, the numeric checks
                        // below are tried.
                        if (def != null && def.isConvertibleToNumeric() &&
                                (def instanceof DateRegEntryDef || def instanceof TimestampTextRegEntryDef || valueToMatch.contains("[today]"))) {

                            long l = ((ConvertableToNumeric) def).toNumeric(value, true).longValue();
                            // Two-character operators take two prefix characters: ">=10" leaves
                            // "10", ">10" leaves "10".
                            int prefixSize = valueToMatch.startsWith(">=") || valueToMatch.startsWith("<=") ? 2 : 1;
                            String val = valueToMatch.substring(prefixSize);
                            val = evaluateAsExpression(entry, key, keys, val, userServiceContext, cacheForKeys);
                            long timestampToMatch = parseTimestampExt(val, def, userServiceContext);
                            if (l != Long.MIN_VALUE && timestampToMatch != Long.MIN_VALUE) {
                                if (valueToMatch.startsWith("<=")) {
                                    return l <= timestampToMatch;
                                } else if (valueToMatch.startsWith(">=")) {
                                    return l >= timestampToMatch;
                                } else if (valueToMatch.startsWith("<")) {
                                    return l < timestampToMatch;
                                } else if (valueToMatch.startsWith(">")) {
                                    return l > timestampToMatch;
                                }
                            }
                        }
                        if (GeneralUtils.isNumber(value)) {
                            BigDecimal bg = GeneralUtils.createBigDecimal(value);
                            // An integer value on a date field is taken as epoch milliseconds and
                            // compared against the resolved timestamp.
                            if (bg.scale() <= 0 && def instanceof DateRegEntryDef) {
                                long l = NumberUtils.toLong(value);
                                int prefixSize = valueToMatch.startsWith(">=") || valueToMatch.startsWith("<=") ? 2 : 1;
                                String val = valueToMatch.substring(prefixSize);
                                val = evaluateAsExpression(entry, key, keys, val, userServiceContext, cacheForKeys);
                                long timestampToMatch = parseTimestampExt(val, def, userServiceContext);
                                if (l != Long.MIN_VALUE && timestampToMatch != Long.MIN_VALUE) {
                                    if (valueToMatch.startsWith("<=")) {
                                        return l <= timestampToMatch;
                                    } else if (valueToMatch.startsWith(">=")) {
                                        return l >= timestampToMatch;
                                    } else if (valueToMatch.startsWith("<")) {
                                        return l < timestampToMatch;
                                    } else if (valueToMatch.startsWith(">")) {
                                        return l > timestampToMatch;
                                    }
                                }
                            } else {
                                // Plain decimal comparison: value "12.5" with ">=10" gives 12.5
                                // compareTo 10 = 1, so true. A target that is not a number after
                                // evaluation returns false for the whole call, not only for this
                                // value.
                                int prefixSize = valueToMatch.startsWith(">=") || valueToMatch.startsWith("<=") ? 2 : 1;
                                String val = valueToMatch.substring(prefixSize);
                                val = evaluateAsExpression(entry, key, keys, val, userServiceContext, cacheForKeys);
                                if (!NumberUtils.isNumber(val)) {
                                    return false;
                                }

                                BigDecimal bgToCompare = GeneralUtils.createBigDecimal(val);
                                if (valueToMatch.startsWith("<=")) {
                                    return bg.compareTo(bgToCompare) <= 0;
                                } else if (valueToMatch.startsWith(">=")) {
                                    return bg.compareTo(bgToCompare) >= 0;
                                } else if (valueToMatch.startsWith("<")) {
                                    return bg.compareTo(bgToCompare) < 0;
                                } else if (valueToMatch.startsWith(">")) {
                                    return bg.compareTo(bgToCompare) > 0;
                                }
                            }
                        }
                    }

                    int prefixSize = valueToMatch.startsWith(">=") || valueToMatch.startsWith("<=") ? 2 : 1;
                    String val = valueToMatch.substring(prefixSize);
                    val = evaluateAsExpression(entry, key, keys, val, userServiceContext, cacheForKeys);

                    // The fallback used for non-numeric values and for conditions with no field:
                    // the target is read as a number or expression, or as a timestamp for
                    // date-time intervals and numeric values, and compared with the value
                    // converted the same way.
                    BigDecimal longValueToMatch = !(def instanceof DateTimeIntervalRegEntryDef) && !NumberUtils.isNumber(value) ? parseNumeric(val, userServiceContext) : new BigDecimal(parseTimestamp(val, userServiceContext, true));

                    if (longValueToMatch != null) {
                        BigDecimal existingValue = parseNumeric(value, userServiceContext);
                        if (def != null && def.isConvertibleToNumeric()) {
                            existingValue = ((ConvertableToNumeric) def).toNumeric(value, true);
                        }
                        if (existingValue != null) {
                            if (valueToMatch.startsWith("<=")) {
                                return existingValue.compareTo(longValueToMatch) <= 0;
                            } else if (valueToMatch.startsWith(">=")) {
                                return existingValue.compareTo(longValueToMatch) >= 0;
                            } else if (valueToMatch.startsWith("<")) {
                                return existingValue.compareTo(longValueToMatch) < 0;
                            } else if (valueToMatch.startsWith(">")) {
                                return existingValue.compareTo(longValueToMatch) > 0;
                            }
                        }
                    }

                }

                // Date tokens match on equal milliseconds or, except for "[now]", after truncating
                // the value to local midnight: a value at 15:42 today truncates to midnight and
                // equals "[today]".
                if ("[tomorrow]".equals(valueToMatch) ||
                        valueToMatch.startsWith("[today]") ||
                        "[now]".equals(valueToMatch) ||
                        "[yesterday]".equals(valueToMatch) ||
                        (valueToMatch.startsWith("[date") && valueToMatch.endsWith("]"))) {
                    BigDecimal l = parseNumeric(value, userServiceContext);
                    if (def != null && def.isConvertibleToNumeric()) {
                        l = ((ConvertableToNumeric) def).toNumeric(value, true);
                    }
                    long timestampToMatch = parseTimestampExt(valueToMatch, def, userServiceContext);
                    if (l != null && l.longValue() == timestampToMatch) {
                        return true;
                    } else {
                        if (l != null && l.longValue() != Long.MIN_VALUE && timestampToMatch != Long.MIN_VALUE) {
                            if (!"[now]".equals(valueToMatch)) {
                                l = new BigDecimal(trimMillis(l.longValue()));
                            }
                            return l.longValue() == timestampToMatch;
                        } else {
                            return false;
                        }
                    }
                } else {
                    // Numeric-capable definitions other than masked text compare both sides as
                    // plain decimal strings produced by the definition's conversion; "[empty]" is
                    // kept as the literal marker.
                    if (def != null && def.isConvertibleToNumeric() && !(def instanceof MaskedTextRegEntryDef) &&
                            !"[empty]".equals(valueToMatch)) {
                        BigDecimal l = ((ConvertableToNumeric) def).toNumeric(valueToMatch, true);
                        valueToMatch = l.toPlainString();
                        value = value == null ? "" : ((ConvertableToNumeric) def).toNumeric(value, true).toPlainString();
                    }

                    // A comma-separated target for a multi-user field matches when any one of its
                    // parts matches.
                    if (def instanceof MultiUserSelectRegEntryDef && StringUtils.isNotBlank(valueToMatch)) {
                        String[] vals = valueToMatch.split(",");
                        for (String val : vals) {
                            if (stringMatch(val, value, ignoreCase)) {
                                return true;
                            }
                        }
                    }

                    valueToMatch = evaluateAsExpression(entry, key, keys, valueToMatch, userServiceContext, cacheForKeys);
                    if (stringMatch(valueToMatch, value, ignoreCase)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Only a bracketed string is calculated against the entry; a blank input, an unbracketed
         * string, a null result or any error returns the input unchanged, and a BigDecimal result
         * is rendered without exponent.
         */
        private String evaluateAsExpression(RegEntry entry, String key, Collection<ConfiFormField> keys, String value, UserServiceContext userServiceContext, Map<String, String> cacheForKeys) {
            if (StringUtils.isBlank(value)) {
                return value;
            }
            if (value.startsWith("(") && value.endsWith(")")) {
                try {
                    Object o = AbstractConfiFormMacro.calculateExpression(value, entry, key, keys, Collections.nCopies(1, entry), true, defs, userServiceContext, cacheForKeys);
                    return o == null ? value : o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o.toString();
                } catch (Throwable e) {
                    return value;
                }
            }
            return value;
        }

        /**
         * Truncates a timestamp to midnight of its day in the default time zone.
         */
        private Long trimMillis(Long l) {
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            cal.setTime(new Date(l));
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime().getTime();
        }

        /**
         * Null for blank text; otherwise a direct decimal, else an Expression result truncated to
         * a whole number (2.7 becomes 2), with 0 for a null result and null on failure.
         */
        private BigDecimal parseNumeric(String s, UserServiceContext userServiceContext) {
            if (StringUtils.isBlank(s)) {
                return null;
            }
            try {
                return GeneralUtils.createBigDecimal(s);
            } catch (Exception e) {
                try {
                    Expression expression = new Expression(s, userServiceContext);
                    Object result = expression.eval();

                    return new BigDecimal(result != null ? result instanceof BigDecimal ? ((BigDecimal) result).longValue() : Long.parseLong(result.toString()) : 0);
                } catch (Exception e1) {
                    return null;
                }
            }
        }
    }

    /**
     * Wildcard text match. Both null matches; ignoreCase lowercases both sides; trimmed equality
     * matches; "*" matches anything; "*ope*" checks containment, "op*" a prefix, "*en" a suffix;
     * "[empty]" matches blank values. Other text with an interior "*", such as "op*n", must match
     * the whole value as a regex, and the last step is exact equality.
     */
    public static boolean stringMatch(String valueToMatch, String value, boolean ignoreCase) {
        if (value == null && valueToMatch == null) {
            return true;
        }
        if (ignoreCase) {
            valueToMatch = GeneralUtils.unnullify(valueToMatch).toLowerCase();
            value = GeneralUtils.unnullify(value).toLowerCase();
        }
        if (value != null && valueToMatch != null && value.trim().equals(valueToMatch.trim())) {
            return true;
        }

        if (valueToMatch == null) {
            return false;
        }

        if (valueToMatch.trim().equals("*")) {
            return true;
        }
        if (valueToMatch.startsWith("*") && valueToMatch.endsWith("*") && valueToMatch.length() == 1) {
            return true;
        }

        if (valueToMatch.startsWith("*") && valueToMatch.endsWith("*")) {
            if (value != null && value.contains(valueToMatch.substring(1, valueToMatch.length() - 1))) {
                return true;
            }
        } else if (valueToMatch.endsWith("*")) {
            if (value != null && value.startsWith(valueToMatch.substring(0, valueToMatch.length() - 1))) {
                return true;
            }
        } else if (valueToMatch.startsWith("*")) {
            if (value != null && value.endsWith(valueToMatch.substring(1))) {
                return true;
            }
        } else if (valueToMatch.equals("[empty]")) {
            return StringUtils.isBlank(value);
        }

        if (valueToMatch.contains("*") && value != null) {
            try {
                return Pattern.compile(wildcardToRegex(valueToMatch)).matcher(value).matches();
            } catch (Exception e) {
            }
        }

        if (value != null && !"[empty]".equals(valueToMatch)) {
            try {
                return valueToMatch.equals(value);
            } catch (Throwable e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Quotes literal runs and turns each "*" into ".*": "a*b*" becomes "\Qa\E.*\Qb\E.*".
     */
    private static String wildcardToRegex(String wildcard) {
        StringBuilder sb = new StringBuilder();
        int start = 0;
        int idx;
        while ((idx = wildcard.indexOf('*', start)) != -1) {
            if (idx > start) {
                sb.append(Pattern.quote(wildcard.substring(start, idx)));
            }
            sb.append(".*");
            start = idx + 1;
        }
        if (start < wildcard.length()) {
            sb.append(Pattern.quote(wildcard.substring(start)));
        }
        return sb.toString();
    }

    private final static Pattern LTRIM = Pattern.compile("^\\s+");
    private final static Pattern RTRIM = Pattern.compile("\\s+$");

    /**
     * Removes leading whitespace only; trailing whitespace, which the joiners rely on, is kept.
     */
    public static String ltrim(String s) {
        return LTRIM.matcher(s).replaceAll("");
    }

    public static String rtrim(String s) {
        return RTRIM.matcher(s).replaceAll("");
    }

    /**
     * Turns a bare search term into a containment search: "open" becomes "*open*". Field
     * conditions, negations and terms already containing "*" are returned unchanged.
     */
    public static String wrapInMultiCards(String searchFilter) {
        if (StringUtils.isNotBlank(searchFilter) && !searchFilter.contains(":")) {
            if (!searchFilter.startsWith("!") && !searchFilter.contains("*")) {
                searchFilter = searchFilter.trim();
                if (!searchFilter.startsWith("*")) {
                    searchFilter = "*" + searchFilter;
                }
                if (!searchFilter.endsWith("*")) {
                    searchFilter = searchFilter + "*";
                }
            }
        }
        return searchFilter;
    }

    /**
     * Trims and adds whichever outer bracket is missing: "a:1" becomes "(a:1)" and "(a:1" becomes
     * "(a:1)".
     */
    public static String wrapInMultiBrackets(String searchFilter) {
        if (StringUtils.isNotBlank(searchFilter)) {
            searchFilter = searchFilter.trim();
            if (!searchFilter.startsWith("(")) {
                searchFilter = "(" + searchFilter;
            }
            if (!searchFilter.endsWith(")")) {
                searchFilter = searchFilter + ")";
            }
        }
        return searchFilter;
    }
}
