/*
 * Reads spreadsheet rows into invoices, sorts each row into create, update, delete or fail, and
 * later sends the accepted invoices to an insurance service on background threads.
 * validateInvoices starts a ValidateTask, which parses rows through parseFile (saving entries in
 * chunks as it goes), sets duplicates aside, checks delete rows against stored invoices and the
 * rest through the validation service, then saves each entry with its upload type. updateInvoices
 * later loads the task's entries whose status is "valid", starts an UpdateTask that sends invoices
 * per channel in batches, and deletes the marked ones. Two static maps keyed by task UID keep the
 * running work reachable for the progress and state queries until the scheduled clearCache empties
 * them.
 */
package ru.mivitix.flex.transport.invoice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.javatuples.Pair;
import org.javatuples.Triplet;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import ru.mivitix.flex.core.chaincode.data.InsuranceService;
import ru.mivitix.flex.core.db.FindJsonParams;
import ru.mivitix.flex.core.entities.invoice.Invoice;
import ru.mivitix.flex.core.entities.invoice.InvoiceRepository;
import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.enums.UploadType;
import ru.mivitix.flex.transport.channel.TransportChannelRepository;
import ru.mivitix.flex.transport.invoice.distribution.DistributionManager;
import ru.mivitix.flex.transport.invoice.validation.InvoiceValidationService;

/**
 * Spring service; the task maps are static, so every instance and every request thread shares the
 * same task registries.
 */
@Service
public class InvoiceBatchUploadManager {

    private static final Log log = LogFactory.getLog(InvoiceBatchUploadManager.class);
    /**
     * Upload tasks by task UID, written by updateInvoices and read by the polling methods from
     * other threads, hence the synchronized wrapper; entries stay until clearCache runs.
     */
    private static Map<UUID, UpdateTask> uploadTasks = Collections.synchronizedMap(new HashMap<>());
    /**
     * Futures of submitted ValidateTask runnables by task UID; isDone on one turns true once run
     * has returned, whether the pipeline succeeded or took its catch branch.
     */
    private static Map<UUID, Future> validateTasks = Collections.synchronizedMap(new HashMap<>());
    private final InvoiceRepository invoiceRepository;
    private final InsuranceService insuranceService;
    private final InvoiceValidationService invoiceValidationService;
    /**
     * Stores the per-row entries, both the chunks written while parsing and the final copies
     * carrying their upload type.
     */
    private final InvoiceValidationEntryRepository invoiceValidationEntryRepository;

    private final OrganizationService organizationService;
    private final DistributionManager distributionManager;
    private final TransportChannelRepository channelRepository;
    /**
     * Supplies the JSON text of the sheet parsing configuration that parseFile reads on every
     * call.
     */
    private final Configuration configuration;

    public InvoiceBatchUploadManager(Configuration configuration, InvoiceRepository invoiceRepository, InsuranceService insuranceService,
                                     InvoiceValidationService invoiceValidationService, InvoiceValidationEntryRepository invoiceValidationEntryRepository,
                                     OrganizationService organizationService,
                                     DistributionManager distributionManager, TransportChannelRepository channelRepository) {
        this.invoiceRepository = invoiceRepository;
        this.insuranceService = insuranceService;
        this.invoiceValidationService = invoiceValidationService;
        this.invoiceValidationEntryRepository = invoiceValidationEntryRepository;
        this.organizationService = organizationService;
        this.distributionManager = distributionManager;
        this.channelRepository = channelRepository;
        this.configuration = configuration;
    }

    /**
     * Sends all entry invoices to the validation service in one call and reads back one string per
     * invoice UID: "false" puts the entry in the create list, "true" in the update list, and any
     * other string is taken as a failure message and written into the entry status. Expects a
     * result for each entry's UID. The caller's list is changed in place and returned as the third
     * element. Example: entries A, B, C with results "false", "true" and a message text give ([A],
     * [B], [C]) with C's status set to that text.
     */
    public Triplet<List<InvoiceValidationEntry>, List<InvoiceValidationEntry>, List<InvoiceValidationEntry>> validateUpdateInvoices(List<InvoiceValidationEntry> entryList) {
        Map<UUID, String> validationResult = invoiceValidationService.validate(entryList.stream().map(InvoiceValidationEntry::getInvoice).collect(Collectors.toList()));
        log.debug("validate time: " + new Date().getTime());
        // Each filter looks the result up by entry UID, so two entries sharing a UID would fall
        // into the same bucket; detachDuplicates runs earlier to keep UIDs unique here.
        List<InvoiceValidationEntry> validForCreate = entryList.stream().filter(invoiceValidationEntry -> validationResult.get(invoiceValidationEntry.getUid()).equals("false")).collect(Collectors.toList());
        List<InvoiceValidationEntry> validForUpdate = entryList.stream().filter(invoiceValidationEntry -> validationResult.get(invoiceValidationEntry.getUid()).equals("true")).collect(Collectors.toList());
        // Removing both accepted groups leaves only the entries whose result was neither "false"
        // nor "true", which is what makes the input list usable as the failure list.
        entryList.removeAll(validForCreate);
        entryList.removeAll(validForUpdate);
        entryList.forEach(invoiceValidationEntry -> invoiceValidationEntry.setStatus(validationResult.get(invoiceValidationEntry.getUid())));
        log.debug("filter time: " + new Date().getTime());
        return Triplet.with(validForCreate, validForUpdate, entryList);
    }

    /**
     * Checks each delete entry with one existence query per UID; entries with no stored invoice
     * get a status message and are moved to the second list, while the caller's list is trimmed in
     * place and returned first, holding the deletions that can go ahead.
     */
    public Pair<List<InvoiceValidationEntry>, List<InvoiceValidationEntry>> validateDeleteInvoices(List<InvoiceValidationEntry> entryList) {
        List<InvoiceValidationEntry> invalidDelete = entryList.stream().filter(invoiceValidationEntry -> !invoiceRepository.existsById(invoiceValidationEntry.getUid())).collect(Collectors.toList());
        invalidDelete.forEach(invoiceValidationEntry -> invoiceValidationEntry.setStatus("Invoice marked for removing doesn't exists"));
        entryList.removeAll(invalidDelete);
        return Pair.with(entryList, invalidDelete);
    }

    /**
     * Loads every entry of the task whose status is "valid" as a single page, starts an UpdateTask
     * for the non-delete invoices on its own thread and returns after the deletions finish; the
     * upload itself may still be running then.
     */
    public void updateInvoices(UUID taskUID) {
        FindJsonParams params = new FindJsonParams();
        // Only entries still marked "valid" are loaded; rows that failed parsing, duplicates and
        // failed checks carry other status text and are skipped.
        params.addCondition(new FindJsonParams.Condition("status", FindJsonParams.Operator.EQUALS, new HashMap<String, Object>() {{
            put("value", "valid");
        }}));
        // A page size of Integer.MAX_VALUE makes the one request return every matching entry, so
        // nothing is left on later pages.
        Page<InvoiceValidationEntry> invoices = findPendingInvoices(taskUID, params, PageRequest.of(0, Integer.MAX_VALUE));
        UpdateTask task = new UpdateTask(invoices.stream().filter(e -> !e.isDelete()).map(InvoiceValidationEntry::getInvoice).collect(Collectors.toList()), insuranceService, channelRepository);
        // Registered before submission, so isUploadStarted reports true as soon as this method has
        // returned, even if the task's run has not begun.
        uploadTasks.put(taskUID, task);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(task);
        // shutdown lets the submitted task finish and then lets the executor's thread end, since a
        // fresh executor is created per call.
        executor.shutdown();
        // Runs on the caller's thread after the upload has been handed off, so uploads and
        // deletions of the same task can overlap in time.
        deleteInvoices(invoices.stream().filter(InvoiceValidationEntry::isDelete).map(InvoiceValidationEntry::getUid).collect(Collectors.toList()));
    }

    /**
     * Uses the page request carried inside params, so the caller controls paging and sorting
     * through the same object.
     */
    public Page<InvoiceValidationEntry> findPendingInvoices(UUID taskUID, FindJsonParams params) {
        return findPendingInvoices(taskUID, params, params.getPageRequest());
    }

    /**
     * Adds the task UID condition to the caller's params object itself, so passing the same object
     * twice adds the condition twice and the caller's object keeps it afterwards.
     */
    public Page<InvoiceValidationEntry> findPendingInvoices(UUID taskUID, FindJsonParams params, PageRequest req) {
        params.addCondition(new FindJsonParams.Condition("taskUID", FindJsonParams.Operator.EQUALS, new HashMap<String, Object>() {{
            put("value", taskUID);
        }}));
        return invoiceValidationEntryRepository.findAll(params, req);
    }

    /**
     * Returns at once; the whole validation pipeline runs on a new single thread and its Future is
     * kept under the task UUID for isValidateStarted and isValidateFinished. The row iterator is
     * consumed on that thread, so the caller must not advance it afterwards.
     */
    public void validateInvoices(Iterator<Row> rows, int rowCount, String fileName, UUID taskUUID, InsuranceType insuranceType) {
        ValidateTask task = new ValidateTask(rows, rowCount, insuranceService, fileName, taskUUID, insuranceType);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The put happens only after submit returns, so there is a brief moment where the task may
        // already run while isValidateStarted still reports false.
        validateTasks.put(taskUUID, executor.submit(task));
        executor.shutdown();
    }

    /**
     * Fraction of the task's submitted batches that are done, between 0 and 1; for example 3
     * finished batches out of 4 give 0.75. Expects an upload task registered under this UID.
     */
    public float getUploadProgress(UUID taskUid) {
        return uploadTasks.get(taskUid).getProgress();
    }

    /**
     * Blocks until every batch of the task has completed and merges their per-invoice result maps;
     * an exception thrown inside any batch surfaces here as an ExecutionException.
     */
    public Map<UUID, String> getUploadResult(UUID taskUid) throws ExecutionException, InterruptedException {
        return uploadTasks.get(taskUid).getResult();
    }

    /**
     * True from the moment validateInvoices registers the future until clearCache empties the map.
     */
    public boolean isValidateStarted(UUID taskUid) {
        return validateTasks.get(taskUid) != null;
    }

    /**
     * Expects a validation registered under this UID, as checked by isValidateStarted.
     */
    public boolean isValidateFinished(UUID taskUid) {
        return validateTasks.get(taskUid).isDone();
    }

    /**
     * True once updateInvoices has registered the task, even before its run has submitted any
     * batch.
     */
    public boolean isUploadStarted(UUID taskUid) {
        return uploadTasks.get(taskUid) != null;
    }

    /**
     * Delegates to UpdateTask.isFinished, which stays false until all batches have been submitted
     * and completed.
     */
    public boolean isUploadFinished(UUID taskUid) {
        return uploadTasks.get(taskUid).isFinished();
    }

    /**
     * Deletes invoices in parallel on a fresh pool of 20 threads; invokeAll blocks until every
     * deletion has run, so the method returns only after all of them are done. For each UID the
     * stored invoice is read first to learn which channel to delete from, and UIDs with no stored
     * invoice are skipped.
     */
    public void deleteInvoices(List<UUID> uids) {
        int size = uids.size();
        log.debug("size: " + size);

        int threads = 20;
        log.debug("threads: " + threads);

        ExecutorService executor = Executors.newFixedThreadPool(threads);
        try {
            // The explicit Callable<Void> cast makes the lambda a Callable rather than a Runnable,
            // which invokeAll needs to infer the list's element type.
            executor.invokeAll(uids.stream().map(uuid -> (Callable<Void>) () -> {
                Optional<ru.mivitix.flex.core.entities.invoice.Invoice> invoice = invoiceRepository.findById(uuid);
                if (invoice.isPresent())
                    insuranceService.deleteInvoice(invoice.get().getChannelName(), uuid);
                return null;
            }).collect(Collectors.toList()));
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // In finally so the pool's threads are released whether invokeAll returned normally or
            // was interrupted.
            executor.shutdown();
        }
        log.debug("delete time: " + new Date().getTime());
    }

    /**
     * Turns each data row into an InvoiceValidationEntry using the configured field-to-column
     * index map; fields with no mapping are left unset. A row that throws anywhere becomes a
     * failure entry instead of stopping the loop. Entries are saved in chunks during the loop and
     * all of them are returned in row order, failures included.
     */
    private List<InvoiceValidationEntry> parseFile(Iterator<Row> rows, int totalRows, UUID taskUID, String fileName, InsuranceType insType) throws IOException {
        // Re-read on every call, so configuration changes apply to the next uploaded file without
        // a restart.
        SheetParsingConfiguration sheetParsingConfiguration =
                new ObjectMapper().readValue(configuration.getString("sheetParsingConfiguration"), SheetParsingConfiguration.class);
        Map<String, Integer> columnsMapping = sheetParsingConfiguration.getColumnsMapping();

        List<InvoiceValidationEntry> result = new ArrayList<>();
        // The own organisation's identifier is used both in derived invoice UIDs and as the
        // transport company identifier written into every invoice.
        String msp = organizationService.getOrganization().getMsp();
        List<InvoiceValidationEntry> batch = new ArrayList<>();
        // The row counter starts at the number of skipped rows so it matches the sheet index of
        // the first data row; with one heading row the first data row is recorded as row 1.
        int i = sheetParsingConfiguration.getSkipRows();
        //Skip rows with column headings or other unmapped information
        for (int j = 0; j < sheetParsingConfiguration.getSkipRows(); j++)
            rows.next();

        // Each pass handles exactly one sheet row and advances the counter once, whether the row
        // succeeded or failed.
        while (rows.hasNext()) {
            Row row = rows.next();
            // Every field error is rethrown as a BadFieldException and caught by the row-level
            // catch below, so only the current row fails.
            try {
                Invoice invoice = new Invoice();
                // Numeric cell truncated toward zero by intValue, so 12.9 becomes 12.
                if (columnsMapping.get("amount") != null)
                    try {
                        invoice.setAmount(((Double) row.getCell(columnsMapping.get("amount")).getNumericCellValue()).intValue());
                    } catch (Exception e) {
                        // BadFieldException records the column index, the sheet row number, the
                        // field name and the original cause.
                        throw new BadFieldException(columnsMapping.get("amount"), row.getRowNum(), "amount", e);
                    }
                // Text fields read the cell as a string; a missing cell or a cell of another type
                // makes the read throw, which fails the row for that field.
                if (columnsMapping.get("arrivalCityName") != null)
                    try {
                        invoice.setArrivalCityName(row.getCell(columnsMapping.get("arrivalCityName")).getStringCellValue());
                    } catch (Exception e) {
                        throw new BadFieldException(columnsMapping.get("arrivalCityName"), row.getRowNum(), "arrivalCityName", e);
                    }
                if (columnsMapping.get("arrivalKLADR") != null)
                    try {
                        invoice.setArrivalKLADR(row.getCell(columnsMapping.get("arrivalKLADR")).getStringCellValue());
                    } catch (Exception e) {
                        throw new BadFieldException(columnsMapping.get("arrivalKLADR"), row.getRowNum(), "arrivalKLADR", e);
                    }
                if (columnsMapping.get("cargoKind") != null)
                    try {
                        invoice.setCargoKind(row.getCell(columnsMapping.get("cargoKind")).getStringCellValue());
                    } catch (Exception e) {
                        throw new BadFieldException(columnsMapping.get("cargoKind"), row.getRowNum(), "cargoKind", e);
                    }
                if (columnsMapping.get("departureCityName") != null)
                    try {
                        invoice.setDepartureCityName(row.getCell(columnsMapping.get("departureCityName")).getStringCellValue());
                    } catch (Exception e) {
                        throw new BadFieldException(columnsMapping.get("departureCityName"), row.getRowNum(), "departureCityName", e);
                    }
                if (columnsMapping.get("insuranceCompany") != null)
                    try {
                        invoice.setInsuranceCompany(row.getCell(columnsMapping.get("insuranceCompany")).getStringCellValue());
                    } catch (Exception e) {
                        throw new BadFieldException(columnsMapping.get("insuranceCompany"), row.getRowNum(), "insuranceCompany", e);
                    }
                if (columnsMapping.get("payerDigest") != null)
                    try {
                        invoice.setPayerDigest(row.getCell(columnsMapping.get("payerDigest")).getStringCellValue());
                    } catch (Exception e) {
                        throw new BadFieldException(columnsMapping.get("payerDigest"), row.getRowNum(), "payerDigest", e);
                    }
                if (columnsMapping.get("payerItn") != null)
                    try {
                        invoice.setPayerItn(row.getCell(columnsMapping.get("payerItn")).getStringCellValue());
                    } catch (Exception e) {
                        throw new BadFieldException(columnsMapping.get("payerItn"), row.getRowNum(), "payerItn", e);
                    }
                if (columnsMapping.get("receiverDigest") != null)
                    try {
                        invoice.setReceiverDigest(row.getCell(columnsMapping.get("receiverDigest")).getStringCellValue());
                    } catch (Exception e) {
                        throw new BadFieldException(columnsMapping.get("receiverDigest"), row.getRowNum(), "receiverDigest", e);
                    }
                if (columnsMapping.get("receiverItn") != null)
                    try {
                        invoice.setReceiverItn(row.getCell(columnsMapping.get("receiverItn")).getStringCellValue());
                    } catch (Exception e) {
                        throw new BadFieldException(columnsMapping.get("receiverItn"), row.getRowNum(), "receiverItn", e);
                    }
                if (columnsMapping.get("senderDigest") != null)
                    try {
                        invoice.setSenderDigest(row.getCell(columnsMapping.get("senderDigest")).getStringCellValue());
                    } catch (Exception e) {
                        throw new BadFieldException(columnsMapping.get("senderDigest"), row.getRowNum(), "senderDigest", e);
                    }
                if (columnsMapping.get("senderItn") != null)
                    try {
                        invoice.setSenderItn(row.getCell(columnsMapping.get("senderItn")).getStringCellValue());
                    } catch (Exception e) {
                        throw new BadFieldException(columnsMapping.get("senderItn"), row.getRowNum(), "senderItn", e);
                    }
                if (columnsMapping.get("serviceKind") != null)
                    try {
                        invoice.setServiceKind(row.getCell(columnsMapping.get("serviceKind")).getStringCellValue());
                    } catch (Exception e) {
                        throw new BadFieldException(columnsMapping.get("serviceKind"), row.getRowNum(), "serviceKind", e);
                    }
                if (columnsMapping.get("transportCompany") != null)
                    try {
                        invoice.setTransportCompany(row.getCell(columnsMapping.get("transportCompany")).getStringCellValue());
                    } catch (Exception e) {
                        throw new BadFieldException(columnsMapping.get("transportCompany"), row.getRowNum(), "transportCompany", e);
                    }
                if (columnsMapping.get("transportCompanyMSP") != null)
                    try {
                        invoice.setTransportCompanyMSP(row.getCell(columnsMapping.get("transportCompanyMSP")).getStringCellValue());
                    } catch (Exception e) {
                        throw new BadFieldException(columnsMapping.get("transportCompanyMSP"), row.getRowNum(), "transportCompanyMSP", e);
                    }
                if (columnsMapping.get("departureKLADR") != null)
                    try {
                        invoice.setDepartureKLADR(row.getCell(columnsMapping.get("departureKLADR")).getStringCellValue());
                    } catch (Exception e) {
                        throw new BadFieldException(columnsMapping.get("departureKLADR"), row.getRowNum(), "departureKLADR", e);
                    }
                if (columnsMapping.get("insuranceBeneficiary") != null)
                    try {
                        invoice.setInsuranceBeneficiary(row.getCell(columnsMapping.get("insuranceBeneficiary")).getStringCellValue());
                    } catch (Exception e) {
                        throw new BadFieldException(columnsMapping.get("insuranceBeneficiary"), row.getRowNum(), "insuranceBeneficiary", e);
                    }
                if (columnsMapping.get("arrivalCityUID") != null)
                    try {
                        // Cell text must be a well-formed UUID string; anything else fails the row
                        // for this field.
                        invoice.setArrivalCityUID(UUID.fromString(row.getCell(columnsMapping.get("arrivalCityUID")).getStringCellValue()));
                    } catch (Exception e) {
                        throw new BadFieldException(columnsMapping.get("arrivalCityUID"), row.getRowNum(), "arrivalCityUID", e);
                    }
                if (columnsMapping.get("departureCityUID") != null)
                    try {
                        invoice.setDepartureCityUID(UUID.fromString(row.getCell(columnsMapping.get("departureCityUID")).getStringCellValue()));
                    } catch (Exception e) {
                        throw new BadFieldException(columnsMapping.get("departureCityUID"), row.getRowNum(), "departureCityUID", e);
                    }
                if (columnsMapping.get("netVolume") != null)
                    try {
                        // The double is narrowed to float, so very precise values can lose digits.
                        invoice.setNetVolume(((Double) row.getCell(columnsMapping.get("netVolume")).getNumericCellValue()).floatValue());
                    } catch (Exception e) {
                        throw new BadFieldException(columnsMapping.get("netVolume"), row.getRowNum(), "netVolume", e);
                    }
                if (columnsMapping.get("netWeight") != null)
                    try {
                        invoice.setNetWeight(((Double) row.getCell(columnsMapping.get("netWeight")).getNumericCellValue()).floatValue());
                    } catch (Exception e) {
                        throw new BadFieldException(columnsMapping.get("netWeight"), row.getRowNum(), "netWeight", e);
                    }
                // A text cell is used as is; a numeric cell falls back to its double printed by
                // String.valueOf, so 12345 becomes "12345.0". If both reads fail, the first
                // exception is reported.
                if (columnsMapping.get("number") != null)
                    try {
                        invoice.setNumber(row.getCell(columnsMapping.get("number")).getStringCellValue());
                    } catch (Exception e) {
                        try {
                            invoice.setNumber(String.valueOf(((Double) row.getCell(columnsMapping.get("number")).getNumericCellValue())));
                        } catch (Exception e1) {
                            throw new BadFieldException(columnsMapping.get("number"), row.getRowNum(), "number", e);
                        }
                    }
                // A date-formatted cell is converted to a calendar day in the server's default
                // time zone; otherwise the cell text is parsed as day.month.four-digit-year with
                // dots. If both fail, the first exception is reported.
                if (columnsMapping.get("date") != null)
                    try {
                        invoice.setDate(row.getCell(columnsMapping.get("date")).getDateCellValue().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
                    } catch (Exception e) {
                        try {
                            invoice.setDate(LocalDate.parse(row.getCell(columnsMapping.get("date")).getStringCellValue(),
                                    DateTimeFormatter.ofPattern("dd.MM.yyyy")));
                        } catch (Exception e1) {
                            throw new BadFieldException(columnsMapping.get("date"), row.getRowNum(), "date", e);
                        }
                    }
                UUID uid;
                // Without a mapped UID column the UID is a name-based UUID built from the
                // organisation identifier, invoice number and date joined with colons, so the same
                // number and date always give the same UID. That lets a re-uploaded row target the
                // same stored invoice and lets repeated rows in one file be caught as duplicates.
                // Number and date must be set, or building the UID throws and the row fails.
                if (columnsMapping.get("uid") != null)
                    try {
                        uid = UUID.fromString(row.getCell(columnsMapping.get("uid")).getStringCellValue());
                    } catch (Exception e) {
                        throw new BadFieldException(columnsMapping.get("uid"), row.getRowNum(), "uid", e);
                    }
                else
                    uid = UUID.nameUUIDFromBytes((msp + ":" + invoice.getNumber() + ":" + invoice.getDate().format(
                            DateTimeFormatter.ofPattern("yyyy-MM-dd"))).getBytes());

                invoice.setUid(uid);

                // Looked up after the UID is fixed; the stored invoice, if any, provides values
                // that this sheet does not carry.
                Optional<Invoice> prevInvoice = invoiceRepository.findById(invoice.getUid());
                // Unlike the other fields, a missing or unreadable arrival date does not fail the
                // row; it is just left null.
                if (columnsMapping.get("arrivalDate") != null) try {
                    invoice.setArrivalDate(row.getCell(columnsMapping.get("arrivalDate")).getDateCellValue()
                            .toInstant()
                            .atZone(ZoneId.systemDefault())
                            .toLocalDate());
                } catch (Exception e) {
                    invoice.setArrivalDate(null);
                }
                // The same column means different amounts per insurance type, multiplied by 100
                // and truncated, so 1234.56 becomes 123456. For delay it fills the freight amount
                // and keeps the stored declared value if it is positive, else 0; for cargo it
                // fills the declared value and keeps the stored freight if positive, else 0. Other
                // types set neither.
                if (columnsMapping.get("declaredValueInKops") != null)
                    try {
                        if (InsuranceType.delay.equals(insType)) {
                            invoice.setFreightInKops(BigDecimal.valueOf(row.getCell(columnsMapping.get("declaredValueInKops")).getNumericCellValue()).movePointRight(2).longValue());
                            if (prevInvoice.isPresent() && prevInvoice.get().getDeclaredValueInKops() != null && prevInvoice.get().getDeclaredValueInKops() > 0)
                                invoice.setDeclaredValueInKops(prevInvoice.get().getDeclaredValueInKops());
                            else
                                invoice.setDeclaredValueInKops(0l);
                        } else if (InsuranceType.cargo.equals(insType)) {
                            invoice.setDeclaredValueInKops(BigDecimal.valueOf(row.getCell(columnsMapping.get("declaredValueInKops")).getNumericCellValue()).movePointRight(2).longValue());
                            if (prevInvoice.isPresent() && prevInvoice.get().getFreightInKops() > 0)
                                invoice.setFreightInKops(prevInvoice.get().getFreightInKops());
                            else
                                invoice.setFreightInKops(0l);
                        }

                    } catch (Exception e) {
                        throw new BadFieldException(columnsMapping.get("declaredValueInKops"), row.getRowNum(), "declaredValueInKops", e);
                    }
                if (columnsMapping.get("insurancePrice") != null)
                    try {
                        // Price multiplied by 100 and truncated, as for the amounts above. The
                        // service entry is created for the service UID of the insurance type, with
                        // the policy key when that column is mapped; an unsupported type throws
                        // here and fails the row for this field.
                        long insurancePrice = BigDecimal.valueOf(row.getCell(columnsMapping.get("insurancePrice")).getNumericCellValue()).movePointRight(2).longValue();
                        // Double-brace initialisation: an anonymous HashSet subclass whose
                        // initialiser adds the new service, capturing invoice and row.
                        Set<ru.mivitix.flex.core.entities.invoice.Service> services = new HashSet<ru.mivitix.flex.core.entities.invoice.Service>() {{
                            if (columnsMapping.get("distinctPolicyKey") != null)
                                add(new ru.mivitix.flex.core.entities.invoice.Service(invoice, mapInsuranceTypeToServiceUID(insType),
                                        insurancePrice, row.getCell(columnsMapping.get("distinctPolicyKey")).getStringCellValue()));
                            else add(new ru.mivitix.flex.core.entities.invoice.Service(mapInsuranceTypeToServiceUID(insType),
                                    insurancePrice,invoice));
                        }};
                        // Services already on the stored invoice are added too, so services from
                        // earlier uploads are carried forward into the new set.
                        if (prevInvoice.isPresent())
                            services.addAll(prevInvoice.get().getServices());

                        invoice.setServices(services);
                    } catch (Exception e) {
                        throw new BadFieldException(columnsMapping.get("insurancePrice"), row.getRowNum(), "insurancePrice", e);
                    }
                // Any non-blank cell in this column marks the row for deletion, whatever its
                // content.
                boolean isDelete = columnsMapping.get("isDelete") != null &&
                        row.getCell(columnsMapping.get("isDelete")) != null &&
                        row.getCell(columnsMapping.get("isDelete")).getCellType() != CellType.BLANK;
                // The flag follows the same rule: set by any non-blank cell, otherwise explicitly
                // false.
                if (columnsMapping.get("distinctInsurancePolicy") != null &&
                        row.getCell(columnsMapping.get("distinctInsurancePolicy")) != null &&
                        row.getCell(columnsMapping.get("distinctInsurancePolicy")).getCellType() != CellType.BLANK)
                    invoice.setDistinctInsurancePolicy(true);
                else invoice.setDistinctInsurancePolicy(false);
                // Only a non-blank cell with non-empty text sets the key; every other case stores
                // null explicitly.
                if (columnsMapping.get("distinctPolicySpecialTermsKey") != null &&
                        row.getCell(columnsMapping.get("distinctPolicySpecialTermsKey")) != null &&
                        row.getCell(columnsMapping.get("distinctPolicySpecialTermsKey")).getCellType() != CellType.BLANK &&
                        row.getCell(columnsMapping.get("distinctPolicySpecialTermsKey")).getStringCellValue() != null &&
                        !row.getCell(columnsMapping.get("distinctPolicySpecialTermsKey")).getStringCellValue().isEmpty())
                    try {
                        invoice.setDistinctPolicySpecialTermsKey(row.getCell(columnsMapping.get("distinctPolicySpecialTermsKey")).getStringCellValue());
                    } catch (Exception e) {
                        throw new BadFieldException(columnsMapping.get("distinctPolicySpecialTermsKey"), row.getRowNum(), "distinctPolicySpecialTermsKey", e);
                    }
                else
                    invoice.setDistinctPolicySpecialTermsKey(null);
                //Use the insurance company from the sheet or let the distribution manager select one
                String insuranceMsp;
                // An insurer named in the sheet must have a known channel, otherwise the row fails
                // with an "Unknown insurance MSP" message; with no usable cell the distribution
                // manager picks one.
                if (columnsMapping.get("insuranceCompanyMSP") != null &&
                        row.getCell(columnsMapping.get("insuranceCompanyMSP")) != null &&
                        row.getCell(columnsMapping.get("insuranceCompanyMSP")).getCellType() != CellType.BLANK &&
                        row.getCell(columnsMapping.get("insuranceCompanyMSP")).getStringCellValue() != null &&
                        !row.getCell(columnsMapping.get("insuranceCompanyMSP")).getStringCellValue().isEmpty()) {
                    insuranceMsp = row.getCell(columnsMapping.get("insuranceCompanyMSP")).getStringCellValue();
                    if (channelRepository.findByInsurance(insuranceMsp) != null)
                        invoice.setInsuranceCompanyMSP(insuranceMsp);
                    else throw new IllegalArgumentException("Unknown insurance MSP: " + insuranceMsp);
                } else {
                    insuranceMsp = distributionManager.selectInsuranceCompany();
                    invoice.setInsuranceCompanyMSP(insuranceMsp);
                }
                log.debug("insuranceMsp: " + insuranceMsp);

                // The channel name is resolved from the insurer identifier and stored on the
                // invoice; UpdateTask later groups invoices by this channel for batching.
                String channelName = channelRepository.findByInsurance(insuranceMsp).getName();
                invoice.setChannelName(channelName);
                // Overwrites any transport company identifier read from the sheet with the own
                // organisation's identifier.
                invoice.setTransportCompanyMSP(msp);

                InvoiceValidationEntry invoiceValidationEntry = new InvoiceValidationEntry(i, invoice.getUid(), invoice, isDelete, taskUID, fileName, insuranceMsp);
                result.add(invoiceValidationEntry);
                batch.add(invoiceValidationEntry);
            } catch (Exception e) {
                // A random UID keeps failed rows from colliding with each other or with real
                // invoices when duplicates are detected; the exception message becomes the status
                // and the upload type is set to fail right away.
                InvoiceValidationEntry invoiceValidationEntry = new InvoiceValidationEntry(i, UUID.randomUUID(), null, false, taskUID, fileName, null);
                invoiceValidationEntry.setStatus(e.getMessage());
                invoiceValidationEntry.setUploadType(UploadType.fail);
                result.add(invoiceValidationEntry);
                batch.add(invoiceValidationEntry);
                log.error(e);
            }
            // Saves the pending chunk when the counter is a multiple of 100 or equals the last row
            // index. With 250 rows and one skipped, saves happen at rows 100, 200 and 249, holding
            // 100, 100 and 49 entries.
            if (i % 100 == 0 || i == totalRows - 1) {
                invoiceValidationEntryRepository.saveAll(batch);
                batch.clear();
            }
            i++;
        }

        return result;
    }

    /**
     * Sends one batch of invoices to one channel in a single call and returns the service's
     * per-UID result strings.
     */
    private static class BatchUpdateTask implements Callable<Map<UUID, String>> {

        private final String channelName;
        private final List<Invoice> batch;
        private final InsuranceService insuranceService;

        public BatchUpdateTask(String channelName, List<Invoice> batch, InsuranceService insuranceService) {
            this.channelName = channelName;
            this.batch = batch;
            this.insuranceService = insuranceService;
        }

        @Override
        public Map<UUID, String> call() throws Exception {
            return insuranceService.batchPutInvoice(channelName, batch);
        }
    }

    /**
     * Uploads invoices grouped by channel in batches of up to 100 on a pool of 10 threads. run
     * only submits the batches and returns; progress, completion and results are read from the
     * futures by other threads while it adds to them.
     */
    private static class UpdateTask implements Runnable {

        private final Map<String, List<ru.mivitix.flex.core.entities.invoice.Invoice>> invoices;
        private final InsuranceService insuranceService;
        /**
         * Copy-on-write because run appends while the polling methods iterate from other threads.
         */
        private List<Future<Map<UUID, String>>> futures = new CopyOnWriteArrayList<>();
        /**
         * Volatile so polling threads see the flag set by run as soon as all batches have been
         * submitted.
         */
        private volatile boolean submitted = false;

        public UpdateTask(List<ru.mivitix.flex.core.entities.invoice.Invoice> invoices, InsuranceService insuranceService, TransportChannelRepository channelRepository) {
            // Channel lookups happen here on the calling thread, before the task is submitted,
            // grouping invoices by channel name.
            this.invoices = invoices.stream().collect(Collectors.groupingBy(invoice -> channelRepository.findByInsurance(invoice.getInsuranceCompanyMSP()).getName()));
            this.insuranceService = insuranceService;
        }

        public float getProgress() {
            log.debug(String.format("Upload Progress: %d %d", futures.stream().filter(Future::isDone).count(), futures.size()));
            // Done futures divided by all submitted futures, for example 3 of 4 giving 0.75.
            return futures.stream().filter(Future::isDone).count() / (float) futures.size();
        }

        public boolean isFinished() {
            // The submitted flag is needed because allMatch on a list that is still empty or
            // partly filled would report true too early.
            return submitted && futures.stream().allMatch(Future::isDone);
        }

        /**
         * Waits on each future in submission order and merges their maps into one result keyed by
         * invoice UID.
         */
        public Map<UUID, String> getResult() throws ExecutionException, InterruptedException {
            Map<UUID, String> result = new HashMap<>();
            for (Future<Map<UUID, String>> future : futures) {
                result.putAll(future.get());
            }
            return result;
        }

        public void run() {
            // Counts channel groups, not invoices.
            int size = invoices.size();
            log.debug("size: " + size);

            ExecutorService executor = Executors.newFixedThreadPool(10);
            // Lists.partition splits each channel's list into consecutive sublists of at most 100,
            // so 250 invoices become batches of 100, 100 and 50.
            Map<String, List<List<ru.mivitix.flex.core.entities.invoice.Invoice>>> batches =
                    invoices.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> Lists.partition(entry.getValue(), 100)));
            for (Map.Entry<String, List<List<ru.mivitix.flex.core.entities.invoice.Invoice>>> entry : batches.entrySet()) {
                for (List<ru.mivitix.flex.core.entities.invoice.Invoice> batch : entry.getValue()) {
                    futures.add(executor.submit(new BatchUpdateTask(entry.getKey(), batch, insuranceService)));
                }

            }
            // The pool finishes the queued batches and then lets its threads end; no further
            // submissions are accepted.
            executor.shutdown();
            // Set only after the loop, so isFinished can never see a partially filled futures list
            // as complete.
            submitted = true;
            log.debug("futures: " + futures.size());
            log.debug("update time: " + new Date().getTime());
        }
    }

    /**
     * Non-static because run calls the outer class's parsing, splitting and checking methods and
     * its repositories. Runs the whole validation pipeline once for one uploaded file.
     */
    private class ValidateTask implements Runnable {

        /**
         * Read on the worker thread by parseFile, which advances it to the end.
         */
        private final Iterator<Row> rows;
        private final String fileName;
        private final UUID taskUUID;
        private final InsuranceType insuranceType;
        private List<Future<Map<UUID, String>>> futures = new ArrayList<>();
        private final int totalRows;

        public ValidateTask(Iterator<Row> rows, int rowCount, InsuranceService insuranceService, String fileName, UUID taskUUID, InsuranceType insuranceType) {
            this.rows = rows;
            this.fileName = fileName;
            this.taskUUID = taskUUID;
            this.insuranceType = insuranceType;
            this.totalRows = rowCount;
        }

        public double getProgress() {
            return futures.stream().filter(Future::isDone).count() / (double) futures.size();
        }

        public boolean isFinished() {
            return futures.stream().allMatch(Future::isDone);
        }

        public Map<UUID, String> getResult() throws ExecutionException, InterruptedException {
            Map<UUID, String> result = new HashMap<>();
            for (Future<Map<UUID, String>> future : futures) {
                result.putAll(future.get());
            }
            return result;
        }

        public void run() {
            try {
                // Pre-filled with an empty list for every upload type so the later get calls never
                // return null.
                Map<UploadType, List<InvoiceValidationEntry>> validationResult = new HashMap<UploadType, List<InvoiceValidationEntry>>() {{
                    for (UploadType uploadType : UploadType.values())
                        put(uploadType, new ArrayList<InvoiceValidationEntry>());
                }};
                List<InvoiceValidationEntry> parseResult = parseFile(rows, totalRows, taskUUID, fileName, insuranceType);
                log.debug("count: " + parseResult.size());
                log.debug("parse time: " + new Date().getTime());

                //Split the result by Duplicate uids
                Pair<List<InvoiceValidationEntry>, List<InvoiceValidationEntry>> duplicateDetachResult =
                        detachDuplicates(parseResult);
                log.debug("count: " + duplicateDetachResult.getValue0().size());
                log.debug("count: " + duplicateDetachResult.getValue1().size());
                // Holds both duplicates and every entry whose status was already not "valid", such
                // as rows that failed parsing.
                validationResult.get(UploadType.fail).addAll(duplicateDetachResult.getValue1());
                log.debug("duplicate time: " + new Date().getTime());

                //Split the remaining result into delete and create/update entries
                Pair<List<InvoiceValidationEntry>, List<InvoiceValidationEntry>> deleteDetachResult =
                        detachDelete(duplicateDetachResult.getValue0());
                log.debug("count: " + deleteDetachResult.getValue0().size());
                log.debug("count: " + deleteDetachResult.getValue1().size());
                log.debug("delete detach time: " + new Date().getTime());

                //Validate delete action
                Pair<List<InvoiceValidationEntry>, List<InvoiceValidationEntry>> deleteValidationResult = validateDeleteInvoices(deleteDetachResult.getValue0());
                // Delete rows are checked before create and update rows; the two groups are
                // disjoint after detachDelete.
                log.debug("count: " + deleteValidationResult.getValue0().size());
                log.debug("count: " + deleteValidationResult.getValue1().size());
                // Existing invoices go to the delete bucket; missing ones join the failures with
                // their status message.
                validationResult.get(UploadType.delete).addAll(deleteValidationResult.getValue0());
                validationResult.get(UploadType.fail).addAll(deleteValidationResult.getValue1());
                log.debug("delete validation time: " + new Date().getTime());

                //Validate create/update action
                Triplet<List<InvoiceValidationEntry>, List<InvoiceValidationEntry>, List<InvoiceValidationEntry>>
                        updateValidationResult = validateUpdateInvoices(deleteDetachResult.getValue1());
                log.debug("count: " + updateValidationResult.getValue0().size());
                log.debug("count: " + updateValidationResult.getValue1().size());
                log.debug("count: " + updateValidationResult.getValue2().size());
                // Split by the validation service result: new invoices, invoices already stored,
                // and failures carrying the service's message.
                validationResult.get(UploadType.create).addAll(updateValidationResult.getValue0());
                validationResult.get(UploadType.update).addAll(updateValidationResult.getValue1());
                validationResult.get(UploadType.fail).addAll(updateValidationResult.getValue2());
                log.debug("validation time: " + new Date().getTime());
                // Every entry is saved again, one call per entry, now carrying the upload type of
                // the bucket it landed in.
                for (Map.Entry<UploadType, List<InvoiceValidationEntry>> e : validationResult.entrySet())
                    e.getValue().stream().forEach(inv -> {
                        inv.setUploadType(e.getKey());
                        invoiceValidationEntryRepository.save(inv);
                    });

            } catch (Exception e) {
                // Any exception in the pipeline marks all of this task's stored entries still at
                // status "valid" as failed with the exception message; String.valueOf turns a
                // missing message into the text "null".
                log.error(e);
                FindJsonParams params = new FindJsonParams();
                params.addCondition(new FindJsonParams.Condition("status", FindJsonParams.Operator.EQUALS, new HashMap<String, Object>() {{
                    put("value", "valid");
                }}));
                findPendingInvoices(taskUUID, params, PageRequest.of(0, Integer.MAX_VALUE)).forEach(inv -> {
                    inv.setStatus(String.valueOf(e.getMessage()));
                    inv.setUploadType(UploadType.fail);
                    invoiceValidationEntryRepository.save(inv);
                });
            }
        }
    }

    /**
     * Maps cargo and delay to fixed service UIDs; any other type, including null, throws
     * UnsupportedOperationException.
     */
    private UUID mapInsuranceTypeToServiceUID(InsuranceType insType) {
        if (InsuranceType.cargo.equals(insType)) {
            return UUID.fromString("29bd525c-c6a1-44ad-a993-06894df2154d");
        } else if (InsuranceType.delay.equals(insType)) {
            return UUID.fromString("4723ebf6-a6ac-4fc6-8148-a94e7819c108");
        } else {
            throw new UnsupportedOperationException(String.format("InsuranceType %s unsupported", String.valueOf(insType)));
        }
    }


    /**
     * Remembers the index of each UID's first entry; on every repeat both that first entry and the
     * current one are marked "duplicate", so all copies of a UID are rejected, not only the later
     * ones. Example: UIDs X, Y, X mark entries 0 and 2. The list is then split by whether the
     * status equals "valid", keeping order, so earlier failures also land in the second list.
     */
    private Pair<List<InvoiceValidationEntry>, List<InvoiceValidationEntry>> detachDuplicates(List<InvoiceValidationEntry> list) {
        Map<UUID, Integer> uids = new HashMap<>();

        for (int i = 0; i < list.size(); i++) {
            if (uids.containsKey(list.get(i).getUid())) {
                list.get(uids.get(list.get(i).getUid())).setStatus("duplicate");
                list.get(i).setStatus("duplicate");
            } else uids.put(list.get(i).getUid(), i);
        }

        return Pair.with(list.stream().filter(invoiceValidationEntry -> "valid".equals(invoiceValidationEntry.getStatus())).collect(Collectors.toList()),
                list.stream().filter(invoiceValidationEntry -> !"valid".equals(invoiceValidationEntry.getStatus())).collect(Collectors.toList()));
    }

    /**
     * First list holds the rows marked for deletion, second the rest; both keep the original
     * order.
     */
    private Pair<List<InvoiceValidationEntry>, List<InvoiceValidationEntry>> detachDelete(List<InvoiceValidationEntry> list) {
        return Pair.with(list.stream().filter(InvoiceValidationEntry::isDelete).collect(Collectors.toList()),
                list.stream().filter(invoiceValidationEntry -> !invoiceValidationEntry.isDelete()).collect(Collectors.toList()));
    }

    /**
     * The cron expression comes from a property. Empties both task registries and deletes every
     * stored validation entry for all tasks, so status queries for any earlier task find nothing
     * afterwards; a task running at that moment keeps running but can no longer be reached.
     */
    @Scheduled(cron = "${ru.mivitix.flex.cron.batch.operations.cache.drop}")
    public void clearCache() {
        validateTasks.clear();
        uploadTasks.clear();
        invoiceValidationEntryRepository.deleteAll();

    }
}
