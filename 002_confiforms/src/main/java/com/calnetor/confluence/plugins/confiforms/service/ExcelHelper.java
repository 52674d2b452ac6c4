/*
 * Builds an .xls workbook with Apache POI from form entries and returns its bytes. Row 0 holds the
 * column labels, followed by one row per entry and one column per distinct field name. Each cell's
 * value comes from the field's definition, falling back to a system definition and then to a plain
 * text one. The workbook is written to a temporary file, which is read back and deleted on success
 * and on failure.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.ConvertableToNumeric;
import com.calnetor.confluence.plugins.confiforms.model.types.NumericRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.TextRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;

public class ExcelHelper {

	public static final int MAX_CELL_LENGTH = 32767;
	
	/**
	 * Drops repeated names and keeps first-seen order, so {a, b, a} becomes {a, b}.
	 */
	public static Set<String> asXlsHeader(String[] fieldsInExport) {
		Set<String> header = new LinkedHashSet<>();
		Collections.addAll(header, fieldsInExport);
		return header;
	}

	/**
	 * Entries must not be null. One row is written per entry, even if every cell is blank.
	 */
	public static byte[] export(List<RegEntry> entries, List<RegEntryDef> defs, String[] fieldsInExport, UserServiceContext userServiceContext, String[] columnHeaders) throws IOException {
		File excel = File.createTempFile("cforms", "xls");
		// Acts as a backstop in case the explicit deletes below are not reached.
		excel.deleteOnExit();

		// With no field list, exports the standard fields followed by every definition's field
		// names.
		if (fieldsInExport == null || fieldsInExport.length == 0) {
			Set<String> header = new LinkedHashSet<>();
			header.addAll(Arrays.asList(RegEntry.getAllStandardFields()));
			header.addAll(RegEntryDef.asFieldNames(defs));
			fieldsInExport = header.toArray(new String[header.size()]);
		}

		// Generate excel file
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet();

		HSSFRow header = sheet.createRow(0);
		Set<String> headerValues = asXlsHeader(fieldsInExport);

		int h = 0;
		for (String hl : headerValues) {
			// Custom headers match by position in the de-duplicated set. Positions past their end
			// fall back to the label found from the definitions.
			String label = columnHeaders != null && columnHeaders.length > h ? columnHeaders[h] : RegEntry.findLabel(hl, defs);
			HSSFCell cell = header.createCell(h++);
			cell.setCellType(CellType.STRING);
			cell.setCellValue(label);
		}

		// Data
		for (int i = 0; i < entries.size(); i++) {
			HSSFRow row = sheet.createRow(i + 1);
			h = 0;

			for (String hl : headerValues) {
				HSSFCell cell = row.createCell(h++);
				RegEntry regEntry = entries.get(i);

				// The root name picks the definition, while the full name hl is used to read the
				// value.
				String fn = ValueFinder.extractRoot(hl);
				RegEntryDef def = RegEntryDef.findDefinition(defs, fn);

				if (def == null)
					def = RegEntryDef.fromSystemDefinition(fn, userServiceContext);

				if (def == null)
					def = TextRegEntryDef.create(fn)
					.setUserServiceContext(userServiceContext);

				boolean complexFieldName = ValueFinder.isComplexFieldName(hl);
				String value = complexFieldName ?
						ValueFinder.lookupFieldValue(regEntry, hl, def, defs, userServiceContext, ValueFinder.isFieldWithCollectionOperation(hl), true) :
							def.getValueForExport(regEntry.getAdvancedFieldValue(hl, def, defs, userServiceContext));

				// A numeric cell needs all three conditions: "12.5" in a numeric field becomes a
				// number, while "n/a" or a complex name stays text.
				if (def instanceof NumericRegEntryDef && !complexFieldName && NumberUtils.isNumber(value)) {
					cell.setCellType(CellType.NUMERIC);
					cell.setCellValue(((ConvertableToNumeric) def).toNumeric(value, true).doubleValue());
				} else {
					// Empty or whitespace-only values become truly blank cells rather than empty
					// strings.
					if (StringUtils.isBlank(value)) {
						cell.setCellType(CellType.BLANK);
						cell.setBlank();
					} else {
						cell.setCellType(CellType.STRING);
						// 32767 is the most characters an Excel cell holds. Longer text is cut to
						// MAX_CELL_LENGTH - 3 characters before the "..." suffix.
						if(value.length() > MAX_CELL_LENGTH) {
							cell.setCellValue(GeneralUtils.truncate(value, MAX_CELL_LENGTH - 3) + "...");
						} else {
							cell.setCellValue(value);
						}
					}
				}
			}
		}

		// Sizing runs after the data rows are filled, so widths fit the content.
		for (int i = 0; i < headerValues.size(); i++)
			sheet.autoSizeColumn(i);

		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(excel);
			wb.write(stream);
		} catch (IOException | RuntimeException e) {
			// On a write failure, both streams close and the temp file is removed before the
			// exception is rethrown.
			IOUtils.closeQuietly(stream);
			IOUtils.closeQuietly(wb);
			excel.delete();
			throw e;
		} finally {
			if (stream != null)
				IOUtils.closeQuietly(stream);
		}

		BufferedInputStream input = null;
		try {
			input = new BufferedInputStream(new FileInputStream(excel));
			// The finally block closes the workbook and deletes the file whether or not reading
			// succeeds.
			return IOUtils.toByteArray(input);
		} finally {
			IOUtils.closeQuietly(input);
			IOUtils.closeQuietly(wb);
			excel.delete();
		}
	}

}
