/*
 * Reads rows of an Excel sheet into maps, using a config whose "mapping" entry maps column letters
 * such as "A" to result keys. Every parse overload ends in the four-argument parse. It turns the
 * letters into CellMapping indexes, then calls parseRow for each present row, and parseRow calls
 * parseCell for each mapped cell. Strings come back as text, numbers as Double, date-formatted
 * cells as yyyy-MM-dd strings and booleans as "true"/"false".
 */
package we.cmmn.excel;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelParser {

	/**
	 * Pairs a zero-based column index with the key its value is stored under.
	 */
	public static class CellMapping {
		public final int cellIndex;
		public final String colName;

		public CellMapping(int idx, String name) {
			cellIndex = idx;
			colName = name;
		}

		@Override
		public String toString() {
			return "cellIndex:" + cellIndex + ", colName:" + colName;
		}
	}

	private Workbook wb;

	/**
	 * Shared by every date cell this parser reads.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

	public ExcelParser(Workbook wb) throws IOException {
		this.wb = wb;
	}

	/**
	 * The stream is read as .xlsx into an in-memory XSSFWorkbook.
	 */
	public ExcelParser(InputStream is) throws IOException {
		this(new XSSFWorkbook(is));
	}

	public Workbook getWorkbook() {
		return wb;
	}

	public List<Map<String, Object>> parse(int sheetIdx, int start, Map<String, Object> config) throws Exception {
		return parse(wb.getSheetAt(sheetIdx), start, config);
	}

	public List<Map<String, Object>> parse(String sheetName, int start, Map<String, Object> config) throws Exception {
		return parse(wb.getSheet(sheetName), start, config);
	}

	public List<Map<String, Object>> parse(Sheet sheet, int start, Map<String, Object> config) throws Exception {
		// end is set one past the last row, so parsing runs from start to the sheet's end.
		return parse(sheet, start, sheet.getLastRowNum() + 1, config);
	}

	public List<Map<String, Object>> parse(Sheet sheet, int start, int end, Map<String, Object> config) throws Exception {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		// Rows are read up to the last row number, so rows past a gap are read too.
		int lastRowIdx = sheet.getLastRowNum() + 1;

		List<CellMapping> mappings = new ArrayList<CellMapping>();
		// config must hold a "mapping" entry; without it keySet() throws NullPointerException.
		Map<String, String> mappingMap = (Map<String, String>) config.get("mapping");
		for (Iterator<String> it = mappingMap.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			mappings.add(new CellMapping(toCellIndex(key), mappingMap.get(key)));
		}

		// end is exclusive and clamped to the sheet; start 1, end 10 on a sheet whose last row is
		// 5 reads rows 1 to 5.
		for (int i = start; i < end && i < lastRowIdx; i++) {
			// getRow returns null for a missing (blank) row, which is left out.
			Row row = sheet.getRow(i);
			if (row != null) {
				list.add(parseRow(row, mappings));
			}
		}

		return list;
	}

	public Map<String, Object> parseRow(Row row, List<CellMapping> mappings) throws Exception {
		Map<String, Object> rowMap = new HashMap<String, Object>();

		for (CellMapping mapping : mappings) {
			// getLastCellNum is one past the last cell, or -1 for an empty row. A column past the
			// row's end leaves its key out of the map, while a missing cell inside the range maps
			// its key to null.
			if (mapping.cellIndex >= 0 && mapping.cellIndex < row.getLastCellNum()) {
				rowMap.put(mapping.colName, parseCell(wb, row.getCell(mapping.cellIndex)));
			}
		}

		return rowMap;
	}

	// Converts a column name such as "A", "Z" or "AA" to a zero-based column index.
	private int toCellIndex(String name) {
		int index = 0;

		for (int i = 0; i < name.length(); i++) {
			index *= 26;
			// For "AB": 0*26+1 = 1, then 1*26+2 = 28, and 28-1 gives index 27.
			index += name.charAt(i) - 'A' + 1;
		}

		return index - 1;
	}

	private Object parseCell(Workbook wb, Cell cell) {
		if (cell == null) {
			return null;
		}

		if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
			return cell.getRichStringCellValue().getString();
		} else if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
			if (DateUtil.isCellDateFormatted(cell)) {
				return df.format(cell.getDateCellValue());
			} else {
				return cell.getNumericCellValue();
			}
		} else if (cell.getCellType() == Cell.CELL_TYPE_BOOLEAN) {
			return String.valueOf(cell.getBooleanCellValue());
		} else if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
			try {
				// A new evaluator is created for each formula cell.
				FormulaEvaluator fe = wb.getCreationHelper().createFormulaEvaluator();
				CellValue celVal = fe.evaluate(cell);
				if (celVal != null) {
					if (celVal.getCellType() == Cell.CELL_TYPE_STRING) {
						return celVal.getStringValue();
					} else if (celVal.getCellType() == Cell.CELL_TYPE_NUMERIC && HSSFDateUtil.isCellDateFormatted(cell)) {
						return df.format(cell.getDateCellValue());
					} else {
						// Text results come back as the text, other results as their formatted string;
						// evaluation failures give null.
						return celVal.formatAsString();
					}
				} else {
					return cell.getNumericCellValue();
				}
			} catch (Exception e) {
				return null;
			}
		} else if (cell.getCellType() == Cell.CELL_TYPE_BLANK || cell.getCellType() == Cell.CELL_TYPE_ERROR) {

		}

		// Blank, error and any other cell types give null.
		return null;
	}

	/**
	 * Only a streaming workbook is disposed; other workbook types are left as they are, and errors
	 * are ignored.
	 */
	public void close() {
		try {
			if (wb != null) {
				if (wb instanceof SXSSFWorkbook) {
					((SXSSFWorkbook) wb).dispose();
				}
			}
		} catch (Exception e) {

		}
	}
}
