/*
 * Builds a streaming .xlsx workbook one row at a time and writes it to an HTTP response. Calls go
 * in order: createSheet sets the current sheet, its column configs and the row cursor. Then
 * buildTitleLine, buildSubLine, buildDataHeader and buildDataBody each append rows below the last
 * one, all sized to the config count. Finally download streams the file and close disposes the
 * workbook.
 */
package we.cmmn.excel;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import we.cmmn.utils.WeUtils;

public class ExcelBuilder {

	private SXSSFWorkbook wb;

	/**
	 * Row index where each new sheet's first row is placed.
	 */
	private int startRowIdx = 0;

	private Sheet sheet;

	/**
	 * Index of the last row created; createRow pre-increments it, so the next row lands at rowIdx
	 * + 1.
	 */
	private int rowIdx = -1;

	private List<ExcelColumnConfig> configs;

	public ExcelBuilder() {
		wb = new SXSSFWorkbook();
	}

	public ExcelBuilder(int startRowIdx) {
		this();
		this.startRowIdx = startRowIdx;
	}

	public SXSSFWorkbook getWorkbook() {
		return wb;
	}

	public Sheet createSheet(List<ExcelColumnConfig> configs) {
		sheet = wb.createSheet();

		this.configs = configs;
		// Starting one below startRowIdx makes the first createRow land on startRowIdx; with
		// startRowIdx 2, rows go 2, 3, 4.
		rowIdx = startRowIdx - 1;

		for (int i = 0; i < configs.size(); i++) {
			ExcelColumnConfig config = configs.get(i);

			// POI column width is in 1/256 of a character width.
			sheet.setColumnWidth(i, config.getWidth());
		}

		return sheet;
	}

	public Sheet createSheet(List<ExcelColumnConfig> configs, String name) {
		Sheet sheet = createSheet(configs);

		wb.setSheetName(wb.getSheetIndex(sheet), name);

		return sheet;
	}

	/**
	 * createSheet must run first; until then sheet is null.
	 */
	public Row createRow() {
		return sheet.createRow(++rowIdx);
	}

	public Row buildTitleLine(String title) {
		Font font = wb.createFont();
		// Font height is in 1/20 point, so 320 is 16 pt; the row height of 800 below is 40 pt.
		font.setFontHeight((short) 320);
		CellStyle style = wb.createCellStyle();
		style.setAlignment(CellStyle.ALIGN_CENTER);
		style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		style.setFont(font);

		Row row = createRow();
		row.setHeight((short) 800);

		Cell cell = row.createCell(0);
		cell.setCellStyle(style);
		cell.setCellValue(title);

		// The title cell is merged across every configured column so the centred text spans the
		// table.
		sheet.addMergedRegion(new CellRangeAddress(rowIdx, rowIdx, 0, configs.size() - 1));

		return row;
	}

	public Row buildSubLine(String subTitle) {
		CellStyle style = wb.createCellStyle();
		style.setAlignment(CellStyle.ALIGN_RIGHT);
		style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		style.setBorderTop(CellStyle.BORDER_THIN);
		style.setTopBorderColor(HSSFColor.WHITE.index);

		Row row = createRow();

		// All cells are created and styled, not just cell 0, so the style covers the whole merged
		// row.
		for (int i = 0; i < configs.size(); i++) {
			Cell cell = row.createCell(i);
			cell.setCellStyle(style);

			if (i == 0) {
				cell.setCellValue(subTitle);
			}
		}

		sheet.addMergedRegion(new CellRangeAddress(rowIdx, rowIdx, 0, configs.size() - 1));

		return row;
	}

	public Row buildDataHeader() {
		CellStyle style = wb.createCellStyle();
		style.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
		style.setFillPattern(CellStyle.FINE_DOTS);
		style.setAlignment(CellStyle.ALIGN_CENTER);
		style.setBorderTop(CellStyle.BORDER_THIN);
		style.setBorderRight(CellStyle.BORDER_THIN);
		style.setBorderBottom(CellStyle.BORDER_THIN);
		style.setBorderLeft(CellStyle.BORDER_THIN);

		Row row = createRow();

		for (int i = 0; i < configs.size(); i++) {
			Cell cell = row.createCell(i);
			cell.setCellStyle(style);
			cell.setCellValue(configs.get(i).getLabel());
		}

		return row;
	}

	/**
	 * Writes one row per map, reading each column's value by its config name. The right border
	 * goes on the last column and the bottom border on the last row, framing the block. With 3
	 * maps and 4 columns, cell (2,3) gets brStyle, (2,0) bStyle and (0,3) rStyle. Returns the last
	 * row written, or null for an empty list.
	 */
	public Row buildDataBody(List<Map<String, Object>> list) {
		CellStyle style = wb.createCellStyle();

		CellStyle rStyle = wb.createCellStyle();
		rStyle.cloneStyleFrom(style);
		rStyle.setBorderRight(CellStyle.BORDER_THIN);

		CellStyle bStyle = wb.createCellStyle();
		bStyle.cloneStyleFrom(style);
		bStyle.setBorderBottom(CellStyle.BORDER_THIN);

		CellStyle brStyle = wb.createCellStyle();
		brStyle.cloneStyleFrom(style);
		brStyle.setBorderBottom(CellStyle.BORDER_THIN);
		brStyle.setBorderRight(CellStyle.BORDER_THIN);

		Row row = null;

		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> map = list.get(i);
			row = createRow();

			for (int j = 0; j < configs.size(); j++) {
				ExcelColumnConfig config = configs.get(j);
				Object value = map.get(config.getName());

				Cell cell = row.createCell(j);

				if (i == list.size() - 1) {
					if (j == configs.size() - 1) {
						cell.setCellStyle(brStyle);
					} else {
						cell.setCellStyle(bStyle);
					}
				} else {
					if (j == configs.size() - 1) {
						cell.setCellStyle(rStyle);
					} else {
						cell.setCellStyle(style);
					}
				}

				ExcelCellRenderer renderer = config.getRenderer();
				// A renderer runs first; if it returns false, the default value is not written.
				// The i and j it receives index the list and configs, not sheet rows.
				if (renderer == null || renderer.render(wb, sheet, row, cell, configs, list, i, j)) {
					if (value != null) {
						// Numbers are stored as doubles so they stay numeric in Excel; null values
						// leave the styled cell empty.
						if (value instanceof Number) {
							cell.setCellValue(((Number) value).doubleValue());
						} else {
							cell.setCellValue(value.toString());
						}
					}
				}
			}
		}

		return row;
	}

	public void download(String filename, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Headers are set before the body is written, since they cannot change once the response
		// is committed.
		response.setHeader("Set-Cookie", "fileDownload=true; path=/");
		response.setHeader("Content-Disposition", WeUtils.getContentDisposition(false, filename));

		OutputStream out = response.getOutputStream();
		wb.write(out);
		out.flush();
	}

	/**
	 * dispose removes the temporary files the streaming workbook writes; failures are ignored, so
	 * it is safe to call more than once.
	 */
	public void close() {
		try {
			if (wb != null) {
				wb.dispose();
			}
		} catch (Exception e) {}
	}
}
