/*
 * Fills the claim-resolution workbook template with claim and invoice data and returns it as xlsx
 * bytes. build opens the template from the file system and passes every present cell of the first
 * sheet to replaceMatched. It then writes the workbook to memory. replaceMatched changes only
 * string cells that hold a placeholder tag, and many tags are cleared to empty strings rather than
 * filled.
 */
package ru.mivitix.flex.core.services;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;

import ru.mivitix.flex.core.entities.claim.Claim;
import ru.mivitix.flex.core.entities.invoice.Invoice;

@Service
public class XlsxClaimResolutionBuilder implements XlsxTemplateBuilderInterface {
    private static final Log log = LogFactory.getLog(XlsxClaimResolutionBuilder.class);

    public static final String TEMPLATE_PATH = "/templates/ClaimResolutionTemplate.xlsx";

    @Override
    public byte[] build(Claim claim, Invoice invoice) throws Exception {
        // The leading slash makes this an absolute file-system path, not a classpath resource; a
        // missing file throws FileNotFoundException out of build.
        try (FileInputStream inputStream = new FileInputStream(TEMPLATE_PATH)) {
            XSSFWorkbook xssfWorkbook = new XSSFWorkbook(inputStream);
            XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
            // Row and cell iterators visit only cells that exist in the file.
            for (Row row : sheet) {
                for (Cell cell : row) {
                    replaceMatched(claim, invoice, cell);
                }
            }

            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                xssfWorkbook.write(baos);
                return baos.toByteArray();
            } catch (IOException e) {
                log.error(e);
                throw e;
            }
        }
    }

    @Override
    public void replaceMatched(Claim claim, Invoice invoice, Cell cell) {
        if (cell.getCellType() != CellType.STRING) {
            return;
        }

        String cellValue = cell.getStringCellValue();

        // Skips cells without a tag of word characters in angle brackets: "<claimNumber>" passes,
        // but "<claim number>" does not.
        if (!cellValue.matches(".*<\\w+>.*")) {
            return;
        }

        // The first matching tag wins and replaces the whole cell text, so any text around the tag
        // is lost and a second tag in the same cell is ignored.
        if (cellValue.contains("<claimResolutionNumber>")) {
            cell.setCellValue("");
        } else if (cellValue.contains("<insurancePolicyNumber>")) {
            cell.setCellValue(claim.getInsurancePolicyNumber());
        } else if (cellValue.contains("<insured>")) {
            cell.setCellValue(claim.getTransportCompanyName());
        } else if (cellValue.contains("<applicant>")) {
            cell.setCellValue(claim.getApplicant());
        } else if (cellValue.contains("<claimNumber>")) {
            cell.setCellValue(claim.getNumber());
        } else if (cellValue.contains("<declaredValue>")) {
            // Freight kopecks are widened to long for the shared formatter; 150050 becomes "1500
            // руб. 50 коп.".
            cell.setCellValue(stringifySumInKops((long) invoice.getFreightInKops()));
        } else if (cellValue.contains("<requestedSumRubAndKop>")) {
            cell.setCellValue(stringifySumInKops(claim.getRequestedSum()));
        } else if (cellValue.contains("<requestedSumWord>")) {
            cell.setCellValue("");
            // Wrap is set on the cell's style object, which POI shares among every cell that uses
            // that style.
            cell.getCellStyle().setWrapText(true);
        } else if (cellValue.contains("<claimCalculation>")) {
            cell.setCellValue("");
        } else if (cellValue.contains("<paidSumRubAndKop>")) {
            cell.setCellValue("");
        } else if (cellValue.contains("<paidSumWord>")) {
            cell.setCellValue("");
            cell.getCellStyle().setWrapText(true);
        } else if (cellValue.contains("<insurerSignerPosition>")) {
            cell.setCellValue("");
        } else if (cellValue.contains("<insurerSignerName>")) {
            cell.setCellValue("");
        }
    }
}
