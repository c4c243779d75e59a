/* Stand-in for the host platform's ExcelReader: reads the first sheet of a workbook (POI) row by row. */
package kd.bos.impt;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelReader {
    /** Hands every row up to the last one to the handler, empty rows as empty maps; dates as yyyy-MM-dd. */
    public void read(InputStream in, SheetHandler handler) throws Exception {
        DataFormatter formatter = new DataFormatter();
        try (Workbook wb = WorkbookFactory.create(in)) {
            Sheet sheet = wb.getSheetAt(0);
            for (int i = 0; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                Map<Integer, String> data = new HashMap<>();
                for (int j = 0; row != null && j < row.getLastCellNum(); j++) {
                    Cell cell = row.getCell(j);
                    String text = cell == null ? "" : cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)
                            ? new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue()) : formatter.formatCellValue(cell);
                    if (!text.isEmpty()) {
                        data.put(j, text);
                    }
                }
                handler.handleRow(new SheetHandler.ParsedRow(i, data));
            }
        }
    }
}
