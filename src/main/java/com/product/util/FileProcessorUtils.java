/*
 * Turns an uploaded spreadsheet or a JSON array into a list of records, and builds a spreadsheet
 * from another service's answer. The stream parseFile reads the first sheet against its header
 * row, while the params-only parseFile copies the objects under data. exportFile posts the
 * request, checks its returncode, writes the title row, then passes the rows to writeRows, which
 * appends each one below the sheet's current last row and recurses into children.
 */
package com.product.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/**
 * Import and export files of the data components. An imported xls or xlsx sheet names its
 * columns in its first row, one row a record after it, an empty cell an empty value and a row
 * of empty cells none; "plain" takes the records from data.
 * An export posts params to url, reads the rows under tname in the ServiceResponse's data, and
 * writes the columns of cols under the titles of header (both comma lists); with istree "true"
 * the rows under childname follow each row.
 */
public class FileProcessorUtils {

    /**
     * params is not read. Only the first sheet is parsed, and its first physical row supplies the
     * keys.
     */
    public static List<Map<String, Object>> parseFile(JSONObject params, InputStream in) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            Row header = sheet.getRow(sheet.getFirstRowNum());
            // Rows absent from the sheet come back null and are skipped.
            for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                Map<String, Object> record = new LinkedHashMap<>();
                boolean filled = false;
                // Iterates only the header's existing cells, so a column with no title cell is
                // ignored; two equal titles share one key, and the later column's value wins.
                for (Cell title : header) {
                    Cell cell = row.getCell(title.getColumnIndex());
                    // DataFormatter gives the text as displayed, so a number 3 in a "0.00" format
                    // becomes "3.00".
                    String value = cell == null ? "" : formatter.formatCellValue(cell);
                    record.put(formatter.formatCellValue(title), value);
                    // A row whose cells are all empty or missing is left out, e.g. a formatted but
                    // blank trailing row.
                    filled |= !value.isEmpty();
                }
                if (filled) {
                    rows.add(record);
                }
            }
        }
        return rows;
    }

    public static List<Map<String, Object>> parseFile(JSONObject params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        JSONArray data = params.getJSONArray("data");
        // A missing data array gives an empty list.
        for (int i = 0; data != null && i < data.size(); i++) {
            rows.add(data.getJSONObject(i));
        }
        return rows;
    }

    public static void exportFile(String type, String url, String params, String cols, String tname, String header,
            String istree, String childname, OutputStream os) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        String answer = SpringContext.getBean(RestTemplate.class).postForObject(url, new HttpEntity<>(params, headers), String.class);
        JSONObject response = JSON.parseObject(answer);
        // returncode is compared as text; any other value makes the data field the exception
        // message.
        if (!"0".equals(response.getString("returncode"))) {
            throw new IllegalStateException(response.getString("data"));
        }
        String[] columns = cols.split(",");
        try (Workbook workbook = "xls".equalsIgnoreCase(type) ? new HSSFWorkbook() : new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(tname);
            // An empty header falls back to the column names, e.g. cols "id,name" gives titles
            // "id" and "name".
            String[] titles = header == null || header.isEmpty() ? columns : header.split(",");
            Row titleRow = sheet.createRow(0);
            for (int c = 0; c < titles.length; c++) {
                titleRow.createCell(c).setCellValue(titles[c]);
            }
            // tname is both the sheet name and the key of the row array in data.
            writeRows(sheet, response.getJSONObject("data").getJSONArray(tname), columns, "true".equalsIgnoreCase(istree), childname);
            workbook.write(os);
        }
    }

    private static void writeRows(Sheet sheet, JSONArray rows, String[] columns, boolean tree, String childname) {
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONObject record = rows.getJSONObject(i);
            // Each row goes just below the last one written, so children follow their parent: a
            // parent at row 1 with two children fills rows 2 and 3, and the next parent lands on
            // row 4.
            Row row = sheet.createRow(sheet.getLastRowNum() + 1);
            for (int c = 0; c < columns.length; c++) {
                // Column names are trimmed only for lookup, so "id, name" still finds "name".
                Object value = record.get(columns[c].trim());
                row.createCell(c).setCellValue(value == null ? "" : String.valueOf(value));
            }
            if (tree) {
                // A record without a childname array stops the recursion through the null check in
                // the loop.
                writeRows(sheet, record.getJSONArray(childname), columns, true, childname);
            }
        }
    }
}
