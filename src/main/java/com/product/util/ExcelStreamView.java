/*
 * Spring view that streams an .xlsx download built from header labels, field names and a list of
 * data objects. buildExcelDocument creates a text cell style and a single sheet, then runs an
 * optional beforeStrength callback. It writes the header row, column widths and one row per data
 * item, runs afterStrength, then sets the attachment header. All rows come from newRow, which
 * advances the shared rowNum counter, so rows a callback adds shift where later rows land. mav
 * wraps the view for a controller to return.
 */
package com.product.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.document.AbstractXlsxStreamingView;

public class ExcelStreamView extends AbstractXlsxStreamingView {

    /**
     * Sent as "<name>.xlsx" in the Content-disposition header.
     */
    private String fileName = "reponse";
    /**
     * Index of the next row newRow will create; it starts at 0 and is not reset in
     * buildExcelDocument.
     */
    private int rowNum = 0;
    private Workbook workbook;
    private Sheet sheet;

    /**
     * Defaults to true, so numbers become text cells unless a caller turns this off.
     */
    private boolean numberToText=true;

    /**
     * Both callbacks receive this view, so they can use newRow, getSheet or getWorkbook to add
     * content before or after the table.
     */
    private Consumer<ExcelStreamView> beforeStrength;
    private Consumer<ExcelStreamView> afterStrength;
    private CellStyle textCellStyle;

    List<Object> headList;
    List<Object> fieldList;
    List<Object> dataList;
    /**
     * Filled only by the two-argument constructor; after the three-argument one it stays null and
     * setWidth does nothing.
     */
    List<Integer> widthList;

    public ExcelStreamView(List<Object> headList, List<Object> fieldList, List<Object> dataList) {
        this.headList = headList;
        this.fieldList = fieldList;
        this.dataList = dataList;
    }

    /**
     * Each entry is split on "##" into header, field and width. For example, "Name##userName##20"
     * gives header Name, field userName and width 20. A part count other than three fails the
     * ServiceAssert check, and a non-integer width throws NumberFormatException.
     */
    public ExcelStreamView(List<Object> headAndField, List<Object> dataList) {
        ArrayList<Object> headArrayList = new ArrayList<>();
        ArrayList<Object> fieldArrayList = new ArrayList<>();
        ArrayList<Integer> widthArrayList=new ArrayList<>();
        for (Object obj : headAndField) {
            String haf = obj.toString();
            String[] haw = haf.split("##");
            ServiceAssert.isTrue(haw.length == 3, String.format("EXCEL导出HEAD头设置字段长度出错[%s]",haf));
            headArrayList.add(haw[0]);
            fieldArrayList.add(haw[1]);
            widthArrayList.add(Integer.parseInt(haw[2]));
        }
        this.headList = headArrayList;
        this.fieldList = fieldArrayList;
        this.widthList=widthArrayList;
        this.dataList = dataList;
    }

    @Override
    protected void buildExcelDocument(Map<String, Object> model, Workbook workbook, HttpServletRequest request,
                                      HttpServletResponse response) throws Exception {
        this.workbook = workbook;

        // 文本类型cell
        textCellStyle = this.workbook.createCellStyle();
        DataFormat dataFormat = this.workbook.createDataFormat();
        // "@" is the spreadsheet text format, applied to numbers written as strings.
        textCellStyle.setDataFormat(dataFormat.getFormat("@"));

        // Created before beforeStrength runs, so that callback can already write into the sheet.
        sheet = workbook.createSheet("page-1");
        // 设置前置策略
        if (this.beforeStrength != null) {
            this.beforeStrength.accept(this);
        }

        setHead();
        setWidth();
        setBody();

        // 设置后置策略
        if (this.afterStrength != null) {
            this.afterStrength.accept(this);
        }
        response.setHeader("Content-disposition", "attachment;filename=" + this.fileName + ".xlsx");
    }

    public Row newRow() {
        Row row = sheet.createRow(rowNum++);
        return row;
    }

    private void setBody() {
        // Column index follows fieldList order. A field absent from an item's map reads as null
        // and becomes an empty text cell.
        for (int j = 0; j < this.dataList.size(); j++) {
            // Each item is turned by fastjson into a map, so fields are looked up by their JSON
            // property names; dates stay dates.
            Map<String, Object> data = (JSONObject) JSON.toJSON(this.dataList.get(j));
            Row row = newRow();
            for (int i = 0; i < this.fieldList.size(); i++) {
                String s = this.fieldList.get(i).toString();
                Cell cell = row.createCell(i);
                Object value = data.get(s);
                value = value == null ? "" : value;
                if (value instanceof Number) {
                    if(this.numberToText) {
                        cell.setCellType(CellType.STRING);
                        cell.setCellStyle(this.textCellStyle);
                        // Kept as text, so every digit of a long stays.
                        cell.setCellValue(String.valueOf(value));
                    } else {
                        // Goes through double, so large longs lose precision: 9007199254740993 is
                        // stored as 9007199254740992.
                        cell.setCellValue(Double.valueOf(String.valueOf(value)));
                    }
                } else if (value instanceof Timestamp) {
                    cell.setCellValue(new java.util.Date(((Timestamp) value).getTime()));
                } else if (value instanceof Date) {
                    cell.setCellValue((Date) value);
                } else if (value instanceof Calendar) {
                    cell.setCellValue((Calendar) value);
                } else if (value instanceof Boolean) {
                    cell.setCellValue((Boolean) value);
                } else
                    cell.setCellValue(String.valueOf(value));
            }
        }
    }

    private void setWidth() {
        // 设置列宽
        if(this.widthList!=null && this.widthList.size()>0)
        {
            for (int i = 0; i < this.widthList.size(); i++) {
                // POI widths are in 1/256 of a character, so 268 units per step is slightly wider:
                // 20 gives 5360. POI rejects widths above 255*256, so any entry above 243 throws.
                sheet.setColumnWidth(i, this.widthList.get(i) * 268);
            }
        }
    }

    private void setHead() {
        // The header lands on row 0 unless beforeStrength has already called newRow.
        Row row = newRow();
        for (int i = 0; i < this.headList.size(); i++) {
            Cell cell = row.createCell(i);
            cell.setCellValue(this.headList.get(i).toString());
        }
    }

    public ModelAndView mav() {
        ModelAndView mav = new ModelAndView(this);
        return mav;
    }
    
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public void setWorkbook(Workbook workbook) {
        this.workbook = workbook;
    }

    public Sheet getSheet() {
        return sheet;
    }

    public void setSheet(Sheet sheet) {
        this.sheet = sheet;
    }

    public Consumer<ExcelStreamView> getBeforeStrength() {
        return beforeStrength;
    }

    public void setBeforeStrength(Consumer<ExcelStreamView> beforeStrength) {
        this.beforeStrength = beforeStrength;
    }

    public Consumer<ExcelStreamView> getAfterStrength() {
        return afterStrength;
    }

    public void setAfterStrength(Consumer<ExcelStreamView> afterStrength) {
        this.afterStrength = afterStrength;
    }

    public boolean isNumberToText() {
        return numberToText;
    }

    public void setNumberToText(boolean numberToText) {
        this.numberToText = numberToText;
    }
}
