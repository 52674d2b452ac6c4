/*
 * Holds the count of issues a JQL query returned, or the exception that stopped the count, or
 * neither when empty. The three factories decide which fields are set, and callers check hasError
 * before trusting the count.
 */
package com.calnetor.confluence.plugins.confiforms.util;

/**
 * The result of counting the issues of a JQL query, or the error that stopped it.
 */
public class JiraIssues {
    private final String jql;
    private final int count;
    private final Exception error;

    private JiraIssues(String jql, int count, Exception error) {
        this.jql = jql;
        this.count = count;
        this.error = error;
    }

    public static JiraIssues create(String jql, int count) {
        return new JiraIssues(jql, count, null);
    }

    /**
     * An error result has a null query and a count of zero.
     */
    public static JiraIssues create(Exception error) {
        return new JiraIssues(null, 0, error);
    }

    public static JiraIssues createEmpty() {
        return new JiraIssues(null, 0, null);
    }

    public String getJql() {
        return jql;
    }

    public int getCount() {
        return count;
    }

    public boolean hasError() {
        return error != null;
    }

    public String getErrorMessage() {
        // Without an error this gives an empty string rather than null.
        return error == null ? "" : error.getMessage();
    }

    @Override
    public String toString() {
        // Only the count is shown, so an error result prints "0".
        return String.valueOf(count);
    }
}
