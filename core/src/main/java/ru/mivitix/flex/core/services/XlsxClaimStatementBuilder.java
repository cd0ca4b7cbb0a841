/*
 * Fills the claim-statement workbook template with claim and invoice data and returns xlsx bytes.
 * build reads the template from the file system, runs replaceMatched on each present cell of the
 * first sheet and writes the result to memory. Here replaceMatched can fail: a claim text that
 * maps to no known reason throws, which aborts build before any bytes are returned.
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
import ru.mivitix.flex.core.enums.ClaimReason;

@Service
public class XlsxClaimStatementBuilder implements XlsxTemplateBuilderInterface {
    private static final Log log = LogFactory.getLog(XlsxClaimStatementBuilder.class);

    public static final String TEMPLATE_PATH = "/templates/ClaimStatementTemplate.xlsx";

    @Override
    public byte[] build(Claim claim, Invoice invoice) throws Exception {
        // The leading slash means a file-system path from the root, not a classpath resource.
        try (FileInputStream inputStream = new FileInputStream(TEMPLATE_PATH)) {
            XSSFWorkbook xssfWorkbook = new XSSFWorkbook(inputStream);
            XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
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
    public void replaceMatched(Claim claim, Invoice invoice, Cell cell) throws Exception {
        if (cell.getCellType() != CellType.STRING) {
            return;
        }

        String cellValue = cell.getStringCellValue();

        // Only string cells holding a bracketed word tag reach the chain below.
        if (!cellValue.matches(".*<\\w+>.*")) {
            return;
        }

        // Tags are matched with both brackets, so "<insurer>" does not match "<insurerAddress>"
        // and the order of these checks holds. The first hit replaces the whole cell text.
        if (cellValue.contains("<insurer>")) {
            cell.setCellValue(claim.getInsuranceCompanyName());
        } else if (cellValue.contains("<insurerAddress>")) {
            cell.setCellValue("");
            cell.getCellStyle().setWrapText(true);
        } else if (cellValue.contains("<insured>")) {
            cell.setCellValue(claim.getTransportCompanyName());
        } else if (cellValue.contains("<insuredAddress>")) {
            cell.setCellValue("");
            cell.getCellStyle().setWrapText(true);
        } else if (cellValue.contains("<insurancePolicyNumber>")) {
            cell.setCellValue(claim.getInsurancePolicyNumber());
        } else if (cellValue.contains("<invoiceNumber><invoiceDate>")) {
            // The combined tag must appear exactly as written. It yields "№ <number> от <date>",
            // with the date as dd.MM.yyyy; a null invoice date throws NullPointerException.
            cell.setCellValue("№ " + claim.getInvoiceNumber() + " от " + claim.getInvoiceDate().format(formatter));
        } else if (cellValue.contains("<shipper>")) {
            cell.setCellValue("");
        } else if (cellValue.contains("<consignee>")) {
            cell.setCellValue("");
        } else if (cellValue.contains("<applicant>")) {
            cell.setCellValue(claim.getApplicant());
        } else if (cellValue.contains("<placeFrom>")) {
            cell.setCellValue(invoice.getDepartureCityName());
        } else if (cellValue.contains("<placeTo>")) {
            cell.setCellValue(invoice.getArrivalCityName());
        } else if (cellValue.contains("<freight>")) {
            cell.setCellValue(invoice.getCargoKind());
        } else if (cellValue.contains("<declaredValue>")) {
            // Freight kopecks are widened to long; 250000 gives "2500 руб. 0 коп.".
            cell.setCellValue(stringifySumInKops((long) invoice.getFreightInKops()));
        } else if (cellValue.contains("<text>")) {
            // The claim text is treated as a reason name; a null lookup result throws, and the
            // exception propagates out of build.
            ClaimReason claimReason = ClaimReason.getByName(claim.getText());
            if (claimReason == null) {
                throw new Exception("Invalid claim reason");
            }

            cell.setCellValue(claimReason.getDescription());
        } else if (cellValue.contains("<requestedSumRubAndKop>")) {
            cell.setCellValue(stringifySumInKops(claim.getRequestedSum()));
        } else if (cellValue.contains("<requestedSumWord>")) {
            cell.setCellValue("");
            // Wrap applies to the cell's style object, which is shared by every cell with that
            // style.
            cell.getCellStyle().setWrapText(true);
        } else if (cellValue.contains("<insuredSignerPosition>")) {
            cell.setCellValue("");
        } else if (cellValue.contains("<insuredSignerName>")) {
            cell.setCellValue("");
        }
    }
}
