/*
 * Builds a one-sheet .xlsx workbook in memory, putting the text at rows[i][j] into the cell at row
 * i, column j. It then writes the workbook to the given path and returns that path.
 */
package example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Writes rows of cell texts as the first sheet of an .xlsx file (for the import examples). */
public class SheetFile {
    public static String write(String file, List<List<String>> rows) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet();
            for (int i = 0; i < rows.size(); i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < rows.get(i).size(); j++) {
                    // Empty texts get no cell at all rather than a blank string cell.
                    if (!rows.get(i).get(j).isEmpty()) {
                        row.createCell(j).setCellValue(rows.get(i).get(j));
                    }
                }
            }
            // getAbsoluteFile gives a bare file name a parent directory, and mkdirs creates
            // whichever directories are missing.
            new File(file).getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                wb.write(out);
            }
        }
        return file;
    }
}
