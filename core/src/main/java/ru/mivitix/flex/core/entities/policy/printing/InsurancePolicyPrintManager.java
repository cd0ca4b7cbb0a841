/*
 * Builds printable insurance policy documents from classpath templates under printing/. The Word
 * body template is chosen from the policy's MSP values and insurance type, and the Excel appendix
 * comes from one fixed template. Placeholders such as <ContractNumber> are replaced with policy
 * values; the appendix also gets one row per repository policy row, then sum formulas. The
 * document methods return POI objects, and the Data methods serialise those to bytes.
 */
package ru.mivitix.flex.core.entities.policy.printing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.springframework.stereotype.Service;

import ru.mivitix.flex.core.entities.policy.InsurancePolicy;
import ru.mivitix.flex.core.entities.policy.InsurancePolicyRow;
import ru.mivitix.flex.core.entities.policy.InsurancePolicyRowRepository;

@Service
public class InsurancePolicyPrintManager {

    private static final Log log = LogFactory.getLog(InsurancePolicyPrintManager.class);


    private final InsurancePolicyRowRepository insurancePolicyRowRepository;

    public InsurancePolicyPrintManager(InsurancePolicyRowRepository insurancePolicyRowRepository) {
        this.insurancePolicyRowRepository = insurancePolicyRowRepository;
    }


    /**
     * Loads printing/<fileName>.docx from the classpath; a read failure is logged and rethrown to
     * the caller.
     */
    private XWPFDocument getFileTemplateFromResource(String fileName) throws IOException {
        log.debug("Loading template for print:" + fileName);
        try (InputStream is = this.getClass().getClassLoader().getResourceAsStream("printing/" + fileName + ".docx")) {
            XWPFDocument template = new XWPFDocument(is);
            return template;
        } catch (IOException e) {
            log.error(e);
            throw e;
        }
    }

    /**
     * Same as the .docx loader but for printing/<fileName>.xlsx, without the debug log.
     */
    private XSSFWorkbook getPolicyAppendixTemplateFromResource(String fileName) throws IOException {
        try (InputStream is = this.getClass().getClassLoader().getResourceAsStream("printing/" + fileName + ".xlsx")) {
            XSSFWorkbook template = new XSSFWorkbook(is);
            return template;
        } catch (IOException e) {
            log.error(e);
            throw e;
        }
    }

    /**
     * The template is chosen by transport MSP, insurer MSP and insurance type. For example, "T",
     * "I" and X load "printing/T_I_X.docx".
     */
    public XWPFDocument getPolicyBodyPrintFormDocument(@NotNull InsurancePolicy policy) throws IOException {
        XWPFDocument template = getFileTemplateFromResource(String.format("%s_%s_%s",
                policy.getTransportCompanyMSP(),
                policy.getInsuranceCompanyMSP(),
                policy.getInsuranceType().toString()));
        List<XWPFParagraph> paragraphList = template.getParagraphs();
        String text;

        // Placeholders are replaced run by run, so a placeholder is only matched when its text
        // sits whole inside one run; runs with no text are skipped.
        for (XWPFParagraph paragraph : paragraphList) {

            for (XWPFRun run : paragraph.getRuns()) {
                text = run.getText(0);
                log.debug(String.valueOf(text));
                if (text != null) {
                    text = text.replace("<ContractNumber>", policy.getContractNumber());
                    // Contract dates are printed as day, month and four-digit year with leading
                    // zeros, separated by dots.
                    text = text.replace("<ContractDate>", policy.getDate().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
                    run.setText(text, 0);
                }
            }

        }
        return template;
    }

    public XSSFWorkbook getPolicyAppendixPrintFormDocument(@NotNull InsurancePolicy policy) throws IOException {

        XSSFWorkbook template = getPolicyAppendixTemplateFromResource("dellin-renins-channel");
        // One shared cell style gives every date cell written below the DD.MM.YY display format.
        XSSFCellStyle dateStyle = template.createCellStyle();
        dateStyle.setDataFormat(template.getCreationHelper().createDataFormat().getFormat("DD.MM.YY"));
        Sheet sheet = template.getSheetAt(0);

        // Row and column indexes here are zero-based and point at fixed template cells, e.g. (9,
        // 8) is Excel cell I10.
        replaceInSheet(sheet, 0, 7, "<ContractNumber>", policy.getContractNumber());
        replaceInSheet(sheet, 0, 7, "<ContractDate>", policy.getDate().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));

        replaceInSheet(sheet, 3, 0, "<RegistryData>", policy.getStartDate().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));

        replaceInSheet(sheet, 5, 0, "<Insured>", policy.getTransportCompanyName());

        replaceInSheet(sheet, 9, 0, "<Insured>", policy.getTransportCompanyName());
        replaceInSheet(sheet, 9, 8, "<Insurer>", policy.getInsuranceCompanyName());

        replaceInSheet(sheet, 10, 0, "<InsuredSigner>", policy.getTransportCompanyName());
        replaceInSheet(sheet, 10, 8, "<InsurerSigner>", policy.getInsuranceCompanyName());


        List<InsurancePolicyRow> policyRows = insurancePolicyRowRepository.findAllByInsurancePolicyUID(policy.getId());
        // Template rows 7 through 18 move down by the number of policy rows, opening a gap at row
        // 7 for the data; the row that was at 7 before the shift is the one later used for totals.
        sheet.shiftRows(7, 18, policyRows.size());
        int i = 1;
        for (InsurancePolicyRow invoice : policyRows) {

            Row row = sheet.createRow(6 + i);
            // Entries are numbered as policy number, dash, then a running index starting at 1; i++
            // also advances the counter that picks the next row.
            row.createCell(0).setCellValue(invoice.getInsurancePolicyNumber() + "-" + i++);
            row.createCell(1).setCellValue(invoice.getCargoKind());

            row.createCell(2).setCellValue(Date.valueOf(invoice.getInvoiceDate()));
            row.getCell(2).setCellStyle(dateStyle);

            if (invoice.getArrivalPlannedDate() != null) {
                row.createCell(3).setCellValue(Date.valueOf(invoice.getArrivalPlannedDate()));
                row.getCell(3).setCellStyle(dateStyle);
            } else {
                // Without a planned arrival date, column D gets the invoice date plus 25 days.
                row.createCell(3).setCellValue(Date.valueOf(invoice.getInvoiceDate().plusDays(25))); // Заглушка
                row.getCell(3).setCellStyle(dateStyle);
            }

            row.createCell(4).setCellValue(invoice.getDepartureCityName());
            row.createCell(5).setCellValue(invoice.getArrivalCityName());

            row.createCell(6).setCellValue(invoice.getInvoiceNumber());
            // Both sums are divided by 100, so 12345 is written as 123.45.
            row.createCell(7).setCellValue(invoice.getInsuranceSum() / 100.0);
            row.createCell(8).setCellValue(invoice.getTotalSumInKops() / 100.0);
            // Column N stays empty when the section value is -1.
            if (invoice.getInsuranceSection() != -1) row.createCell(13).setCellValue(invoice.getInsuranceSection());

        }
        // After the loop i is one past the row count, so 6 + i is the shifted totals row. With 3
        // rows, the data lands in zero-based rows 7-9 (Excel 8-10), the totals row is 10 and the
        // formulas read sum(H8:H10); with no rows they read sum(H8:H7).
        Row sumRow = sheet.getRow(6 + i);
        sumRow.getCell(7).setCellFormula("sum(H8:H" + (6 + i) + ")");
        sumRow.getCell(8).setCellFormula("sum(I8:I" + (6 + i) + ")");
        return template;
    }

    /**
     * Builds the filled document and serialises it to .docx bytes; write errors are logged and
     * rethrown.
     */
    public byte[] getPolicyBodyPrintFormData(@NotNull InsurancePolicy policy) throws IOException {
        XWPFDocument docx = getPolicyBodyPrintFormDocument(policy);
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            docx.write(baos);
            return baos.toByteArray();
        } catch (IOException e) {
            log.error(e);
            throw e;
        }
    }

    /**
     * Builds the filled appendix and serialises it to .xlsx bytes, logging and rethrowing write
     * errors.
     */
    public byte[] getPolicyAppendixPrintFormData(@NotNull InsurancePolicy policy) throws IOException {
        XSSFWorkbook xlsx = getPolicyAppendixPrintFormDocument(policy);
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            xlsx.write(baos);
            return baos.toByteArray();
        } catch (IOException e) {
            log.error(e);
            throw e;
        }
    }

    /**
     * Reads the string at a zero-based row and cell, replaces every regex match of oldValue with
     * newValue and writes the result back; the cell must exist and hold text.
     */
    public void replaceInSheet(Sheet sheet, int rownum, int cellnum, String oldValue, String newValue) {
        String string = sheet.getRow(rownum).getCell(cellnum).getStringCellValue();
        string = string.replaceAll(oldValue, newValue);
        sheet.getRow(rownum).getCell(cellnum).setCellValue(string);
    }
}
