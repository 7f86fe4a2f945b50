/*
 * Copies the first sheet of a workbook with rows rewritten by an ExcelSheetHandler. The third row
 * is the header and rewriting starts at the fifth row. The result is written to a sibling file
 * "new_<name>", whose File is returned for the caller to move.
 */
package kd.imsc.cc.business.install.excel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.FileUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @Description excel表格读取辅助类。
 */
public class ExcelTableHelper {

    private static final Log logger = LogFactory.getLog(ExcelTableHelper.class);

    private ExcelTableHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * @Description 单Excel修正数据。
     * @param inputFile          传入excel文件对象。
     * @param handler 数据校准替换处理器。
     * @Return File
     */
    public static File readExcelDataByModify(File inputFile, ExcelSheetHandler handler) throws IOException {
        if (inputFile == null || !inputFile.exists()) {
            throw new IOException(ResManager.loadKDString("文件不存在，请提交评价反馈或稍后再试。", "ExcelTableHelper_0",
                    "imsc-cc", new Object[0]));
        }
        if (handler == null) {
            throw new IOException(ResManager.loadKDString("Excel数据解析替换器异常。", "ExcelTableHelper_1",
                    "imsc-cc", new Object[0]));
        }
        // Any existing "new_<name>" file is deleted first, so a result from an earlier run is
        // never returned.
        File newFile = new File(inputFile.getParentFile().getAbsolutePath() + File.separator + "new_" + inputFile.getName());
        if (newFile.exists()) {
            FileUtils.delete(newFile);
        }
        // The size check uses integer division, so it is checked in whole megabytes. 6,000,000
        // bytes gives 5 and is accepted, while 6,291,456 bytes gives 6 and is rejected.
        long fileMbSize = inputFile.length() / (1024 * 1024);
        if (fileMbSize > 5L) {
            throw new IOException(ResManager.loadKDString("只支持5M以内的Excel文件。", "ExcelTableHelper_2",
                    "imsc-cc", new Object[0]));
        }
        try (XSSFWorkbook sourceWorkBook = new XSSFWorkbook(inputFile);
             FileOutputStream fileOutputStream = new FileOutputStream(newFile)) {
            XSSFSheet sheetAt = sourceWorkBook.getSheetAt(0);
            //第三行行表头。
            XSSFRow row = sheetAt.getRow(2);
            handler.init(row);
            int rowNum = sheetAt.getLastRowNum();
            logger.info("开始数据检查替换{}行", rowNum);
            // The row at index 3 is never modified. Missing rows give null, which modify ignores.
            for (int i = 4; i <= rowNum; i++) {
                handler.modify(sheetAt.getRow(i));
            }
            logger.info("数据检查替换完成");
            sourceWorkBook.write(fileOutputStream);
        } catch (InvalidFormatException exception) {
            // A workbook that is not valid OOXML is reported as an IOException that names the
            // input path.
            throw new IOException(String.format(ResManager.loadKDString("“%1$s”文件读取、写入异常。", "ExcelTableHelper_3",
                    "imsc-cc", new Object[0]), inputFile.getAbsolutePath()), exception);
        }
        return newFile;
    }
}
