/*
 * Checks testJdbc1's import and export of tenant 52's mydata.myuser rows, and the xlsx download of
 * ExcelStreamView. xlsx() builds an in-memory workbook of text cells to upload. lines() reads the
 * first sheet of a returned workbook back as one pipe-joined string per row, so results compare as
 * plain strings. rows() clears tenant 52 and registers the users52 tag, whose URL calls
 * testJdbc1.onQuery over HTTP; the export goes through that tag, which is why the server runs on
 * the fixed port 18091 named in the URL.
 */
package com.calnotor.component;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.CalnotorApplication;
import com.product.model.ServiceSession;
import com.product.util.ExcelStreamView;
import com.product.util.SpringContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.annotation.DirtiesContext;

/**
 * Import into testJdbc1 from xlsx and plain data, export back through the service, and the xlsx
 * download of ExcelStreamView (C9).
 */
@SpringBootTest(classes = CalnotorApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = "server.port=18091")
@DirtiesContext
class FilesTest {

    @Autowired
    TestJdbcServiceImpl testJdbc1;

    @Autowired
    JdbcTemplate jdbcTemplate;

    ServiceSession session = new ServiceSession();

    @BeforeEach
    void rows() {
        jdbcTemplate.execute("DELETE FROM mydata.myuser WHERE entId = 52");
        // REPLACE INTO lets the row be rewritten before each test without a key clash; the port in
        // the URL must match server.port above.
        jdbcTemplate.execute("REPLACE INTO tagurl VALUES ('users52', 'http://127.0.0.1:18091/rest?method=testJdbc1.onQuery&session={session}', 'mydata.myuser')");
        session.setEnt_id(52);
        // The service calls here are plain Java calls, so the session reaches them through
        // SpringContext.
        SpringContext.putSession(session);
    }

    /**
     * Every cell is written as a string, so numeric columns such as seqno 5201 reach the import as
     * text cells.
     */
    private static byte[] xlsx(String[]... rows) throws Exception {
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }

    /**
     * Cells are joined with a pipe in sheet order, only the first sheet is read, and DataFormatter
     * gives each cell's displayed text.
     */
    private static List<String> lines(byte[] file) throws Exception {
        List<String> lines = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(file))) {
            for (Row row : workbook.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                row.forEach(cell -> cells.add(formatter.formatCellValue(cell)));
                lines.add(String.join("|", cells));
            }
        }
        return lines;
    }

    private List<String> codes() {
        // Ordering by seqno makes the list follow import order, since every imported row gives its
        // key.
        return jdbcTemplate.queryForList("SELECT code FROM mydata.myuser WHERE entId = 52 ORDER BY seqno", String.class);
    }

    @Test
    void importsFromXlsxAndPlainAndExportsTheRowsBack() throws Exception {
        byte[] file = xlsx(new String[] {"seqno", "code", "name"}, new String[] {"5201", "X1", "ann"}, new String[] {"5202", "X2", "bob"});
        // The upload has a header row naming the columns, then one row per record.
        testJdbc1.onImportData(session, JSONObject.parseObject("{\"type\":\"xlsx\"}"), new MockMultipartFile("file", file));
        // The plain form carries its rows as JSON in the data array and needs no file, so null is
        // passed.
        testJdbc1.onImportData(session, "{\"type\":\"plain\",\"data\":[{\"seqno\":5203,\"code\":\"X3\",\"name\":\"cid\"}]}", null);
        assertThat(codes()).containsExactly("X1", "X2", "X3");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // params is itself a JSON string, escaped twice, that sets the query's order_field; cols
        // picks the columns and header renames them in the same order.
        String params = "{\"tag\":\"users52\",\"token\":\"t\",\"type\":\"xlsx\",\"params\":\"{\\\"order_field\\\":\\\"seqno\\\"}\","
                + "\"cols\":\"seqno,code,name\",\"header\":\"Key,Code,Name\"}";
        assertThat(testJdbc1.onExportData(session, params, out).getReturncode()).isEqualTo("0");
        // The header comes first, then the three rows in seqno order, including the one imported
        // as plain data.
        assertThat(lines(out.toByteArray())).containsExactly("Key|Code|Name", "5201|X1|ann", "5202|X2|bob", "5203|X3|cid");
    }

    @Test
    void emptyCellsComeInEmptyAndABadRowStopsTheImportAfterTheRowsBeforeIt() throws Exception {
        // Row two has an empty seqno, row three is wholly blank, row four has a seqno that is not
        // a number, and row five is valid but comes after it.
        byte[] file = xlsx(new String[] {"seqno", "code"}, new String[] {"5211", "Y1"}, new String[] {"", "Y2"}, new String[] {"", ""},
                new String[] {"bad", "Y3"}, new String[] {"5214", "Y4"});
        // The type says xls though the bytes are xlsx, and the import still reads them; the
        // failure message must name the bad value.
        assertThatThrownBy(() -> testJdbc1.onImportData(session, JSONObject.parseObject("{\"type\":\"xls\"}"), new MockMultipartFile("f", file)))
                .hasMessageContaining("bad");
        // Y1 and Y2 stay stored though the import failed, so the rows before the bad one are kept;
        // the blank row adds no code, and Y4 after it is never reached.
        assertThat(codes()).containsExactly("Y1", "Y2");
        // A null file is refused with this fixed message.
        assertThatThrownBy(() -> testJdbc1.onImportData(session, JSONObject.parseObject("{\"type\":\"xlsx\"}"), null)).hasMessage("导入文件不能为空");
    }

    @Test
    void excelStreamViewSendsAnXlsxWithItsHeads() throws Exception {
        // Each head is split on ##: the first part becomes the column title and the second names
        // the map key whose value fills the column.
        ExcelStreamView view = new ExcelStreamView(List.of("Code##code##10", "Qty##qty##8", "Day##day##8"),
                List.of(Map.of("code", "A", "qty", 12345678901234567L, "day", java.sql.Date.valueOf("2026-01-02"))));
        // The download name gets .xlsx appended, as the Content-disposition check shows.
        view.setFileName("items");
        MockHttpServletResponse response = new MockHttpServletResponse();
        view.render(Map.of(), new MockHttpServletRequest(), response);
        assertThat(response.getHeader("Content-disposition")).isEqualTo("attachment;filename=items.xlsx");
        // The 17-digit long comes back with every digit, which a double cell could not hold
        // because it exceeds 2^53 = 9007199254740992; the day comes back as a number, not as
        // formatted date text.
        assertThat(lines(response.getContentAsByteArray())).containsExactly("Code|Qty|Day", "A|12345678901234567|46024");
    }
}
