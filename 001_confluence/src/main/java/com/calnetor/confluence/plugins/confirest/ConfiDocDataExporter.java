/*
 * Turns a ConfiDocData result into downloadable bytes, either an .xls workbook or CSV text. The
 * field list is a comma-separated string that picks which properties to read from each row through
 * ConfiDocData.getProperty. The optional header list gives column labels by position.
 */
package com.calnetor.confluence.plugins.confirest;

import com.calnetor.confluence.plugins.confirest.model.ConfiDocData;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confirest.utils.RegEntryHelperLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.springframework.stereotype.Component;

@Component
public class ConfiDocDataExporter {

    /**
     * The header string may be null or empty, which means no labels. Any type other than "xls"
     * produces CSV.
     */
    public byte[] export(ConfiDocData data, RegEntryHelperLoader loader, String type, String fields, String headers) throws IOException {
        String[] labels = GeneralUtils.unnullify(headers).isEmpty() ? new String[0] : headers.split(",");
        if ("xls".equals(type)) {
            return new ExcelExporter(loader).export(data, fields.split(","), labels);
        } else {
            return new CSVExporter(loader).export(data, fields.split(","), labels);
        }
    }

    private static class CSVExporter {
        RegEntryHelperLoader loader;

        public CSVExporter(RegEntryHelperLoader loader) {
            this.loader = loader;
        }

        public byte[] export(ConfiDocData data, String[] fields, String[] headers) {
            StringBuilder sb = new StringBuilder();
            StringBuilder header = new StringBuilder();
            // Column i takes the trimmed header i when one exists, or else the trimmed field name.
            // For example, fields "a, b" with headers "X" give the header line "X,b".
            for (int i = 0; i < fields.length; i++) {
                String f = fields[i];
                String trimmedValue = f.trim();
                if(headers.length>i){
                    trimmedValue = headers[i].trim();
                }
                header.append(StringEscapeUtils.escapeCsv(trimmedValue)).append(",");
            }
            // Each cell is followed by a comma, and removeTrailing strips the one left at the end
            // of the line.
            sb.append(removeTrailing(header.toString())).append("\n");
            Iterator iterator = data.iterator();
            while (iterator.hasNext()) {
                StringBuilder row = new StringBuilder();
                Object obj = iterator.next();
                for (String f : fields) {
                    f = f.trim();
                    Object property = ConfiDocData.getProperty(obj, f, loader);
                    // A null property becomes an empty cell; anything else is escaped so commas,
                    // quotes and newlines stay inside the cell.
                    row.append(property == null ? "" : StringEscapeUtils.escapeCsv(property.toString())).append(",");
                }
                sb.append(removeTrailing(row.toString())).append("\n");
            }
            // Converts with the platform default charset.
            return sb.toString().getBytes();
        }
    }

    /**
     * Strips a single trailing comma only; null and strings without one are returned unchanged.
     */
    private static String removeTrailing(String value){
        if(value == null || !value.endsWith(",")){
            return value;
        }
        return value.substring(0,value.length() - 1);
    }

    private static class ExcelExporter {
        RegEntryHelperLoader loader;

        public ExcelExporter(RegEntryHelperLoader loader) {
            this.loader = loader;
        }

        public byte[] export(ConfiDocData data, String[] fields, String[] headers) throws IOException {
            HSSFWorkbook wb = new HSSFWorkbook();
            HSSFSheet sheet = wb.createSheet();
            HSSFRow header = sheet.createRow(0);
            int h = 0;
            // Headers follow the same rule as the CSV export, using the header when given and the
            // field name otherwise.
            for (int i = 0; i < fields.length; i++) {
                String hl = fields[i];
                String trimmedValue = hl.trim();
                if(headers.length>i){
                    trimmedValue = headers[i].trim();
                }
                HSSFCell cell = header.createCell(h++);
                cell.setCellType(CellType.STRING);
                cell.setCellValue(trimmedValue);
            }
            List dataRows = (List) data.getAsList();
            for (int i = 0; i < dataRows.size(); i++) {
                // Data rows start at index 1 because row 0 holds the headers. Every cell is
                // written as a string, and null properties become empty strings.
                HSSFRow row = sheet.createRow(i + 1);
                h = 0;
                for (String hl : fields) {
                    HSSFCell cell = row.createCell(h++);
                    Object obj = dataRows.get(i);
                    Object property = ConfiDocData.getProperty(obj, hl.trim(), loader);
                    String value = property == null ? "" : property.toString();
                    cell.setCellType(CellType.STRING);
                    cell.setCellValue(value);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            return out.toByteArray();
        }
    }
}
