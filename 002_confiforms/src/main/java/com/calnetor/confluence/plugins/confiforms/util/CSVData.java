/*
 * Holds CSV content as rows of string lists, built either from given lists or from commons-csv
 * records. Constructors copy the incoming list into their own list. getColumnsCount reports the
 * widest row, and removeRows drops leading rows such as headers.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.csv.CSVRecord;

public class CSVData
{
	List<CSVRow> rows = new ArrayList<>();

	CSVData(List<CSVRow> rows)
	{
		if (rows != null)
		{
			this.rows.addAll(rows);
		}
	}

	public static CSVData empty()
	{
		return new CSVData(Collections.emptyList());
	}

	public List<CSVRow> getRows()
	{
		// Returns the live list, so callers' changes affect this object.
		return rows;
	}

	public static CSVData create(List<CSVRow> rows) {
		return new CSVData(rows);
	}

	public static CSVData createFromRecords(List<CSVRecord> records){
		List<CSVRow> rows = new ArrayList<>();
		for (CSVRecord csvRecord : records) {
			rows.add(CSVRow.create(csvRecord));
		}
		return new CSVData(rows);
	}

	/**
	 * Rows may be ragged: rows of 2 and 3 values give 3, and no rows give 0.
	 */
	public int getColumnsCount()
	{
		int columns = 0;
		for (CSVRow row : rows)
		{
			int size = row.getValues().size();
			if (size > columns)
			{
				columns = size;
			}
		}
		return columns;
	}

	/**
	 * Removes the first skipRows rows. Example: 5 rows with skipRows 2 leave 3. Zero or a negative
	 * number removes nothing, and a number above the size removes everything.
	 */
	public void removeRows(int skipRows)
	{
		int i = 0;
		for (Iterator<CSVRow> iterator = rows.iterator(); iterator.hasNext(); )
		{
			iterator.next();
			i++;
			if (i <= skipRows)
			{
				iterator.remove();
			}
		}
	}

	public static class CSVRow
	{
		List<String> values = new ArrayList<>();

		CSVRow(List<String> values)
		{
			if (values != null)
			{
				this.values.addAll(values);
			}
		}

		public CSVRow(Iterator<String> iterator)
		{
			while (iterator.hasNext())
			{
				values.add(iterator.next());
			}
		}

		public static CSVRow create(List<String> values) {
			return new CSVRow(values);
		}

		public static CSVRow create(CSVRecord csvRecord) {
			return new CSVRow(csvRecord.iterator());
		}

		public List<String> getValues()
		{
			return values;
		}
	}
}
