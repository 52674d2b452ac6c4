/*
 * Splits a dotted field expression into its first segment and the rest, keeping dots inside
 * parentheses within the segment so that a call with dotted arguments stays whole. The path
 * methods walk the chain by re-parsing the remainder with create at each step and ask ValueFinder
 * which segments are functions or collection operations.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FieldProperty {

	public static final FieldProperty EMPTY = FieldProperty.create("");

	private final String rootName;

	private final String remaining;

	/**
	 * Example: for "sum(a.b).x" the first dot is at 5 and the '(' at 3; the matching ')' is at 7,
	 * past that dot, so the split moves to the next dot at 8, giving root "sum(a.b)" and remaining
	 * "x". For "sum(a.b)" no dot follows 7, so the whole text is the root.
	 */
	private FieldProperty(String fieldName) {
		if (StringUtils.isNotBlank(fieldName)) {
			int pos = fieldName.indexOf('.');
			int startingBracketPos = fieldName.indexOf('(');
			int closingBracketPos = 0;
			if(fieldName.contains(").")) {
				// When ")." occurs, balance is first checked only up to it; if the parentheses
				// there don't close, the findClosing scan is used instead.
				if(findClosingParent(fieldName.substring(0, fieldName.indexOf(").") + ").".length()).toCharArray(), startingBracketPos) == Integer.MIN_VALUE) {
					closingBracketPos = findClosing(fieldName, startingBracketPos);
				}//if
				else {
					closingBracketPos = findClosingParent(fieldName.toCharArray(), startingBracketPos);
				}
			}//if
			else {
				closingBracketPos = findClosingParent(fieldName.toCharArray(), startingBracketPos);
				if(closingBracketPos == Integer.MIN_VALUE) {
					closingBracketPos = findClosing(fieldName, startingBracketPos);
				}//if
			}
			if(closingBracketPos > pos && startingBracketPos < pos) {
				pos = fieldName.indexOf('.', closingBracketPos);
			}//if
			if (pos > -1) {
				rootName = fieldName.substring(0, pos);
				remaining = fieldName.substring(pos + 1);
			}
			else {
				rootName = fieldName;
				remaining = null;
			}
		}
		else {
			rootName = "";
			remaining = null;
		}
	}

	public static FieldProperty create(String fieldName) {
		return new FieldProperty(fieldName);
	}

	public String getRootName() {
		return rootName;
	}

	public boolean isFunction() {
		return ValueFinder.isFunction(rootName);
	}

	public boolean isCollectionOperation() {
		return ValueFinder.isCollectionOperation(rootName);
	}

	public String getRemaining() {
		return remaining;
	}

	public boolean hasRemaining() {
		return StringUtils.isNotBlank(remaining);
	}

	public boolean isComplex() {
		return StringUtils.isNotBlank(rootName) && hasRemaining();
	}

	/**
	 * Collects segment names up to, not including, the first function or collection-operation
	 * segment; for a.b.F.c with F a function it gives "a.b", and if the root itself is one the
	 * result is empty.
	 */
	public String getPropertiesPath() {
		if (isFunction() || isCollectionOperation()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(getRootName());
		boolean hasRemaining = hasRemaining();
		String rem = remaining;
		while (hasRemaining) {
			FieldProperty fp = create(rem);
			hasRemaining = fp.hasRemaining();
			rem = fp.getRemaining();
			if (fp.isFunction() || fp.isCollectionOperation()) {
				break;
			}
			sb.append(".").append(fp.getRootName());
		}
		return sb.toString();
	}

	/**
	 * Returns the full text from the first function segment onwards, or null when no segment is a
	 * function; getCollectionOperationsPath works the same way for collection operations.
	 */
	public String getFunctionsPath() {
		if (isFunction()) {
			return getFullPath();
		}
		boolean hasRemaining = hasRemaining();
		String rem = remaining;
		while (hasRemaining) {
			FieldProperty fp = create(rem);
			hasRemaining = fp.hasRemaining();
			rem = fp.getRemaining();
			if (fp.isFunction()) {
				return fp.getFullPath();
			}
		}
		return null;
	}

	public String getCollectionOperationsPath() {
		if (isCollectionOperation()) {
			return getFullPath();
		}
		boolean hasRemaining = hasRemaining();
		String rem = remaining;
		while (hasRemaining) {
			FieldProperty fp = create(rem);
			hasRemaining = fp.hasRemaining();
			rem = fp.getRemaining();
			if (fp.isCollectionOperation()) {
				return fp.getFullPath();
			}
		}
		return null;
	}

	String getFullPath() {
		return getRootName() + (hasRemaining() ? "." + getRemaining() : "");
	}

	public boolean isWithFunction() {
		return StringUtils.isNotBlank(getFunctionsPath());
	}

	public boolean isWithCollectionOperation() {
		return StringUtils.isNotBlank(getCollectionOperationsPath());
	}

	/**
	 * Returns the index of the ')' that balances the '(' at openPos by counting nesting depth, or
	 * Integer.MIN_VALUE when the text ends first.
	 */
	public int findClosingParent(char text[], int openPos) {
		int closePos = openPos;
  		int counter = 1;
  		while (counter > 0) {
    		if(++closePos >= text.length) {
    			return Integer.MIN_VALUE;
    		}//if
    		char c = text[closePos];
    		if (c == '(') {
      			counter++;
    		}//if
    		else if (c == ')') {
      			counter--;
    		}//else
  		}//while
  		return closePos;
	}

	/**
	 * Takes the first ')' after the start; if another '(' opens before it and its span has no
	 * comma or holds a further '(', that ')' is taken as the inner group's close and the search
	 * repeats just past it. Returns -1 when no ')' follows.
	 */
	private int findClosing(String fieldName, int startingBracketPos) {
		int closingBracketPos = fieldName.indexOf(')', startingBracketPos);
		int nextOpeningBracket = fieldName.indexOf('(', startingBracketPos + 1);
		if(nextOpeningBracket > -1 && nextOpeningBracket < closingBracketPos) {
			if(!fieldName.substring(nextOpeningBracket, closingBracketPos).contains(",") || fieldName.substring(nextOpeningBracket + 1, closingBracketPos).contains("(")) {
				return findClosing(fieldName, closingBracketPos + 1);
			}//if
		}//if
		return closingBracketPos;
	}

	@Override
	public String toString() {
		return rootName + (hasRemaining() ? "." + getRemaining() : "");
	}

	public String[] getParts() {
		List<String> parts = new ArrayList<String>();
		parts.add(getRootName());
		boolean hasRemaining = hasRemaining();
		String rem = remaining;
		while (hasRemaining) {
			FieldProperty fp = create(rem);
			hasRemaining = fp.hasRemaining();
			rem = fp.getRemaining();
			parts.add(fp.getRootName());
		}
		return parts.toArray(new String[parts.size()]);
	}

	public boolean hasHtmlFunctions() {
		return true;
	}

	/**
	 * Only the last segment is compared: it matches either the bare name or a call written as
	 * name(...).
	 */
	public boolean endsWithFunction(String functionName) {
		String[] parts = getParts();
		String lastFunc = parts[parts.length - 1];
		return lastFunc != null && (lastFunc.equals(functionName) || (lastFunc.startsWith(functionName + "(") && lastFunc.endsWith(")")));
	}
}
