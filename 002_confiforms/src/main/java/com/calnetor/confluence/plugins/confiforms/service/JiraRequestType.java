/*
 * Carries the parameters of one JQL request to Jira: the query text, the HTTP method, the fields
 * to return, and the page size and offset, all set once through create or the package-private
 * constructor and read back through getters.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.sal.api.net.Request.MethodType;

import java.util.Set;

public class JiraRequestType {

	private String jql;

	private MethodType methodType;

	private Set<String> fields;
	private int maxResults = 500;

	private int startAt = 0;

	JiraRequestType(String jql, MethodType methodType, Set<String> fields, int maxResults, int startAt) {
		super();
		this.jql = jql;
		this.methodType = methodType;
		this.fields = fields;
		this.maxResults = maxResults;
		this.startAt = startAt;
	}

	String getJql() {
		return jql;
	}

	MethodType getMethodType() {
		return methodType;
	}

	public Set<String> getFields() {
		return fields;
	}

	int getMaxResults() {
		return maxResults;
	}

  public int getStartAt() {
    return startAt;
  }

  public static JiraRequestType create(String jql, MethodType methodType, Set<String> fields, int maxResults, int startAt) {
		return new JiraRequestType(jql, methodType, fields, maxResults, startAt);
	}

	/**
	 * A null field set and an empty one both count as no fields, so callers can treat the two
	 * cases the same way.
	 */
	boolean hasFields() {
		return fields != null && !fields.isEmpty();
	}

	@Override
	public String toString() {
		return "JiraRequestType{" +
				"jql='" + jql + '\'' +
				", methodType=" + methodType +
				", fields=" + fields +
				", maxResults=" + maxResults +
				", startAt=" + startAt +
				'}';
	}

	public boolean isToJira() {
		return true;
	}
}
