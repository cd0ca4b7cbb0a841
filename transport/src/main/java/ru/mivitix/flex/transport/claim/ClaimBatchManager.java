/*
 * Reads an uploaded sheet of claims, sorts each row into a create, update, delete or fail group,
 * and later sends the valid rows to the claims service in batches. validateClaims runs a
 * ValidateTask on its own thread. That task parses the rows, marks repeated uids, splits off rows
 * flagged for deletion, checks those against the claim repository, asks the claims service about
 * the rest per channel, and saves every entry with its upload type. updateClaims then loads the
 * saved entries of that task whose status is "valid". It uploads the non-delete ones through an
 * UpdateTask and deletes the flagged ones. Task handles live in static maps keyed by task uid,
 * which the status methods read and a scheduled job clears.
 */
package ru.mivitix.flex.transport.claim;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.javatuples.Pair;
import org.javatuples.Triplet;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import ru.mivitix.flex.core.chaincode.data.ClaimsService;
import ru.mivitix.flex.core.db.FindJsonParams;
import ru.mivitix.flex.core.entities.claim.Claim;
import ru.mivitix.flex.core.entities.claim.ClaimRepository;
import ru.mivitix.flex.core.entities.invoice.Invoice;
import ru.mivitix.flex.core.entities.invoice.InvoiceRepository;
import ru.mivitix.flex.core.entities.partners.channel.Channel;
import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.core.enums.UploadType;
import ru.mivitix.flex.transport.channel.TransportChannelRepository;

@Service
public class ClaimBatchManager {
    private static final Log log = LogFactory.getLog(ClaimBatchManager.class);
    /**
     * Static, so all instances share it; an entry is added by updateClaims and stays until
     * clearCache, and the status methods read it from request threads while tasks run.
     */
    private static Map<UUID, UpdateTask> uploadTasks = Collections.synchronizedMap(new HashMap<>());
    /**
     * Holds the Future of each ValidateTask, so validation progress is known only as started or
     * done.
     */
    private static Map<UUID, Future> validateTasks = Collections.synchronizedMap(new HashMap<>());

    private final ClaimsService claimsService;
    private final OrganizationService organizationService;
    private final ClaimRepository claimRepository;
    private final ClaimValidationEntryRepository claimValidationEntryRepository;
    private final InvoiceRepository invoiceRepository;
    private final TransportChannelRepository channelRepository;

    public ClaimBatchManager(ClaimsService claimsService, OrganizationService organizationService, ClaimRepository claimRepository, ClaimValidationEntryRepository claimValidationEntryRepository, InvoiceRepository invoiceRepository, TransportChannelRepository channelRepository) {
        this.claimsService = claimsService;
        this.organizationService = organizationService;
        this.claimRepository = claimRepository;
        this.claimValidationEntryRepository = claimValidationEntryRepository;
        this.invoiceRepository = invoiceRepository;
        this.channelRepository = channelRepository;
    }

    /**
     * Groups entries by channel name and cuts each group into batches of at most 10000, then
     * validates them on 20 threads. For example, 25000 entries on one channel and 3000 on another
     * give 3 + 1 = 4 tasks. Collectors.groupingBy throws NullPointerException for a null key, so
     * every entry must have a channel name. The third list returned is entryList itself, changed
     * in place.
     */
    public Triplet<List<ClaimValidationEntry>, List<ClaimValidationEntry>, List<ClaimValidationEntry>> validateUpdateClaims(List<ClaimValidationEntry> entryList) {
        int size = entryList.size();
        log.debug("size: " + size);
        int threads = 20;
        log.debug("threads: " + threads);
        ExecutorService executor = Executors.newFixedThreadPool(threads);

        Map<String, List<ClaimValidationEntry>> entriesByInsurance =
                entryList.stream().collect(Collectors.groupingBy(ClaimValidationEntry::getChannelName));
        List<ValidationTask> tasks = new ArrayList<>();

        for (Map.Entry<String, List<ClaimValidationEntry>> entry : entriesByInsurance.entrySet()) {
            for (List<ClaimValidationEntry> batch : Lists.partition(entry.getValue(), 10000)) {
                tasks.add(new ValidationTask(entry.getKey(), batch.stream().map(ClaimValidationEntry::getClaim).collect(Collectors.toList()), claimsService));
            }
        }

        log.debug("tasks: " + tasks.size());

        Map<UUID, String> result = new HashMap<>();
        try {
            // invokeAll blocks until every batch has ended; if one future throws, merging stops
            // there, and entries from batches not merged fall through to "Validation failed".
            List<Future<Map<UUID, String>>> futures = executor.invokeAll(tasks);
            for (Future<Map<UUID, String>> future : futures) {
                result.putAll(future.get());
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        executor.shutdown();

        log.debug("validate time: " + new Date().getTime());

        // A uid without a key in result stays in the third list; a chaincode answer of "false"
        // routes the entry to create and "true" routes it to update.
        List<ClaimValidationEntry> validForCreate = entryList.stream().filter(claimValidationEntry -> "false".equals(result.get(claimValidationEntry.getUid()))).collect(Collectors.toList());
        List<ClaimValidationEntry> validForUpdate = entryList.stream().filter(claimValidationEntry -> "true".equals(result.get(claimValidationEntry.getUid()))).collect(Collectors.toList());
        // After these removals entryList holds only entries whose uid got neither "true" nor
        // "false".
        entryList.removeAll(validForCreate);
        entryList.removeAll(validForUpdate);
        // An answer other than "true" or "false" becomes the status as it stands; a uid with no
        // answer gets "Validation failed".
        entryList.forEach(claimValidationEntry -> claimValidationEntry.setStatus(result.getOrDefault(claimValidationEntry.getUid(), "Validation failed")));

        log.debug("filter time: " + new Date().getTime());

        return Triplet.with(validForCreate, validForUpdate, entryList);
    }

    /**
     * For each uid, reads the claim's channel name from claimRepository and calls
     * claimsService.deleteClaim, on 20 threads. invokeAll waits for every call, but the futures
     * are discarded. An exception from one deletion, including a failed lookup, stays inside its
     * future and is not rethrown here.
     */
    public void deleteClaim(List<UUID> uids) {
        int size = uids.size();
        log.debug("size: " + size);
        int threads = 20;
        log.debug("threads: " + threads);
        ExecutorService executor = Executors.newFixedThreadPool(threads);

        try {
            executor.invokeAll(uids.stream().map(uuid -> (Callable<UUID>) () -> {
                claimsService.deleteClaim(claimRepository.getOne(uuid).getChannelName(), uuid);
                return null;
            }).collect(Collectors.toList()));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executor.shutdown();

        log.debug("delete time: " + new Date().getTime());
    }

    /**
     * Entries whose uid has no claim in the repository get status "not exists". Returns the
     * existing entries (entryList, changed in place) first and the missing ones second.
     */
    public Pair<List<ClaimValidationEntry>, List<ClaimValidationEntry>> validateDeleteClaims(List<ClaimValidationEntry> entryList) {
        List<ClaimValidationEntry> invalidDelete = entryList.stream().filter(claimValidationEntry -> !claimRepository.existsById(claimValidationEntry.getUid())).collect(Collectors.toList());
        invalidDelete.forEach(claimValidationEntry -> claimValidationEntry.setStatus("not exists"));
        entryList.removeAll(invalidDelete);
        return Pair.with(entryList, invalidDelete);
    }

    public Page<ClaimValidationEntry> findPendingClaims(UUID taskUID, FindJsonParams params) {
        return findPendingClaims(taskUID, params, params.getPageRequest());
    }

    /**
     * Adds a taskUID condition to the caller's params object, so reusing the same params adds the
     * condition again.
     */
    public Page<ClaimValidationEntry> findPendingClaims(UUID taskUID, FindJsonParams params, PageRequest req) {
        params.addCondition(new FindJsonParams.Condition("taskUID", FindJsonParams.Operator.EQUALS, new HashMap<String, Object>() {{
            put("value", taskUID);
        }}));
        return claimValidationEntryRepository.findAll(params, req);
    }

    public void updateClaims(UUID taskUID) {
        FindJsonParams params = new FindJsonParams();
        params.addCondition(new FindJsonParams.Condition("status", FindJsonParams.Operator.EQUALS, new HashMap<String, Object>() {{
            put("value","valid");
        }}));
        // A single page of Integer.MAX_VALUE rows loads every matching entry at once.
        Page<ClaimValidationEntry> claims = findPendingClaims(taskUID, params, PageRequest.of(0, Integer.MAX_VALUE));
        UpdateTask task = new UpdateTask(claims.stream().filter(e -> !e.isDelete()).collect(Collectors.toList()), claimsService);
        // Registered before the task starts, so isUploadStarted is true as soon as this method
        // returns.
        uploadTasks.put(taskUID, task);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(task);
        // shutdown only refuses new submissions; the submitted task keeps running in the
        // background.
        executor.shutdown();

        // Deletions run on the caller's thread and block it, while the upload proceeds in the
        // background.
        deleteInvoices(claims.stream().filter(ClaimValidationEntry::isDelete).map(ClaimValidationEntry::getUid).collect(Collectors.toList()));
    }

    /**
     * The Future is stored before this returns, so isValidateStarted turns true at once; the sheet
     * is parsed later on the task's own thread.
     */
    public void validateClaims(Sheet sheet, String fileName, UUID taskUUID) {
        ValidateTask task = new ValidateTask(sheet, fileName, taskUUID);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        validateTasks.put(taskUUID,  executor.submit(task));
        executor.shutdown();
    }

    /**
     * Requires updateClaims to have run for this uid since the last clearCache; otherwise get
     * returns null and the call throws NullPointerException.
     */
    public float getUploadProgress(UUID taskUid) {
        return uploadTasks.get(taskUid).getProgress();
    }

    /**
     * Blocks until every batch has finished and throws ExecutionException if any batch failed.
     */
    public Map<UUID, String> getUploadResult(UUID taskUid) throws ExecutionException, InterruptedException {
        return uploadTasks.get(taskUid).getResult();
    }

    public boolean isValidateStarted(UUID taskUid) {
        return validateTasks.get(taskUid) != null;
    }

    /**
     * Requires validateClaims for this uid; ValidateTask.run catches every exception, so done
     * means run returned, not that validation succeeded.
     */
    public boolean isValidateFinished(UUID taskUid) {
        return validateTasks.get(taskUid).isDone();
    }

    public boolean isUploadStarted(UUID taskUid) {
        return uploadTasks.get(taskUid) != null;
    }

    public boolean isUploadFinished(UUID taskUid) {
        return uploadTasks.get(taskUid).isFinished();
    }

    /**
     * Reads each uid's channel from claimRepository and calls claimsService.deleteClaim on 20
     * threads, in the same way as deleteClaim; updateClaims passes the uids of entries flagged for
     * deletion.
     */
    public void deleteInvoices(List<UUID> uids) {
        int size = uids.size();
        log.debug("size: " + size);
        int threads = 20;
        log.debug("threads: " + threads);
        ExecutorService executor = Executors.newFixedThreadPool(threads);

        try {
            executor.invokeAll(uids.stream().map(uuid -> (Callable<UUID>) () -> {
                claimsService.deleteClaim(claimRepository.getOne(uuid).getChannelName(), uuid);
                return null;
            }).collect(Collectors.toList()));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executor.shutdown();

        log.debug("delete time: " + new Date().getTime());
    }

    /**
     * Remembers the first index of each uid, and on each repeat marks both that first entry and
     * the current one "duplicate". For uids A, B, A, A, indices 0, 2 and 3 become duplicates and
     * index 1 stays. Entries are changed in place, and every status must be non-null.
     */
    private Pair<List<ClaimValidationEntry>, List<ClaimValidationEntry>> detachDuplicates(List<ClaimValidationEntry> list) {
        Map<UUID, Integer> uids = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            if (uids.containsKey(list.get(i).getUid())) {
                list.get(uids.get(list.get(i).getUid())).setStatus("duplicate");
                list.get(i).setStatus("duplicate");
            } else {
                uids.put(list.get(i).getUid(), i);
            }
        }
        // The second list takes every entry not "valid", so rows that failed parsing land there
        // too.
        return Pair.with(list.stream().filter(entry -> entry.getStatus().equals("valid")).collect(Collectors.toList()),
                list.stream().filter(entry -> !entry.getStatus().equals("valid")).collect(Collectors.toList()));
    }

    /**
     * Each entry goes to exactly one side: flagged for deletion first, the rest second.
     */
    private Pair<List<ClaimValidationEntry>, List<ClaimValidationEntry>> detachDelete(List<ClaimValidationEntry> list) {
        return Pair.with(list.stream().filter(ClaimValidationEntry::isDelete).collect(Collectors.toList()),
                list.stream().filter(entry -> !entry.isDelete()).collect(Collectors.toList()));
    }

    /**
     * Column layout: 0 claim number, 1 date, 2 applicant, 3 invoice number, 4 invoice date, 5
     * text, 6 requested sum, 7 delete flag. The first row is skipped as a header. Reading stops at
     * the first row whose column 0 cell is absent, and later rows are ignored.
     */
    private List<ClaimValidationEntry> parseFile(Sheet sheet, UUID taskUid, String fileName) throws IOException {
        List<ClaimValidationEntry> result = new ArrayList<>();
        // The own organization is read once per file and set as the transport company on each
        // parsed claim.
        String msp = organizationService.getOrganization().getMsp();
        String orgName = organizationService.getOrganization().getName();
        Iterator<Row> iterator = sheet.iterator();
        // Data row counter starting at 1; it also advances for rows that fail, so it matches the
        // row's position after the header.
        int index = 1;
        // skip header row
        iterator.next();
        while (iterator.hasNext()) {
            Row currentRow = iterator.next();
            try {
                Claim claim = new Claim();
                if (currentRow.getCell(0) == null) {
                    return result;
                }
                // A numeric number cell goes through String.valueOf(double), so 123 becomes
                // "123.0", unlike the invoice number below.
                try {
                    claim.setNumber(currentRow.getCell(0).getStringCellValue());
                } catch (Exception e) {
                    try {
                        claim.setNumber(String.valueOf(currentRow.getCell(0).getNumericCellValue()));
                    } catch (Exception e1) {
                        throw new IllegalArgumentException("Bad claim number");
                    }
                }
                // The cell's Date is turned into a LocalDate in the JVM's default zone; a missing
                // cell or a non-date value ends in an IllegalArgumentException.
                try {
                    claim.setDate(currentRow.getCell(1)
                            .getDateCellValue()
                            .toInstant()
                            .atZone(ZoneId.systemDefault())
                            .toLocalDate());
                } catch (Exception e) {
                    throw new IllegalArgumentException("Bad date");
                }
                claim.setTransportCompanyName(orgName);
                claim.setTransportCompanyMSP(msp);
                try {
                    claim.setApplicant(currentRow.getCell(2).getStringCellValue());
                } catch (Exception e) {
                    throw new IllegalArgumentException("Bad date");
                }
                try {
                    claim.setInvoiceNumber(currentRow.getCell(3).getStringCellValue());
                } catch (Exception e) {
                    try {
                        // BigDecimal avoids exponent notation: 12345678.0 gives "12345678", and
                        // 12345.0 gives "12345".
                        claim.setInvoiceNumber(BigDecimal.valueOf(currentRow.getCell(3).getNumericCellValue()).stripTrailingZeros().toPlainString());
                    } catch (Exception e1) {
                        throw new IllegalArgumentException("Bad invoice number");
                    }
                }
                try {
                    claim.setInvoiceDate(currentRow.getCell(4)
                            .getDateCellValue()
                            .toInstant()
                            .atZone(ZoneId.systemDefault())
                            .toLocalDate());
                } catch (Exception e) {
                    throw new IllegalArgumentException("Bad invoice date");
                }
                try {
                    claim.setText(currentRow.getCell(5).getStringCellValue());
                } catch (Exception e) {
                    throw new IllegalArgumentException("Bad text");
                }
                try {
                    // The amount is stored in hundredths, truncated toward zero: 150.5 gives
                    // 15050, 1.15 gives 115, and 1.239 gives 123.
                    claim.setRequestedSum(BigDecimal.valueOf(currentRow.getCell(6).getNumericCellValue()).movePointRight(2).longValue());
                } catch (Exception e) {
                    throw new IllegalArgumentException("Bad requested sum");
                }
                // claim uid is derived from claim number and date
                UUID claimUid = UUID.nameUUIDFromBytes((claim.getNumber() + ":" + claim.getDate()
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))).getBytes());
                // nameUUIDFromBytes gives an MD5-based uuid, so two rows with the same number and
                // date get the same uid, and detachDuplicates marks both.
                claim.setUid(claimUid);
                // With no matching invoice the entry keeps a null channel and a failure status.
                // Otherwise the invoice's channel leads to the insurance company's msp and name.
                Invoice invoice = invoiceRepository.findInvoiceByNumberAndDate(claim.getInvoiceNumber(), claim.getInvoiceDate());

                if (invoice == null) {
                    // Any non-blank cell in column 7 flags the row for deletion, whatever its
                    // content.
                    Boolean isDelete = currentRow.getCell(7) != null && currentRow.getCell(7).getCellType() != CellType.BLANK;
                    result.add(new ClaimValidationEntry(index, claimUid, null, claim, isDelete, taskUid, fileName, "Invoice does not exist"));
                } else {
                    String channelName = invoice.getChannelName();
                    Channel channel = channelRepository.getOne(channelName);
                    String insuranceMsp = channel.getInsuranceMsp();
                    String insuranceName = organizationService.getOrganization(insuranceMsp).getName();
                    claim.setInsuranceCompanyName(insuranceName);
                    claim.setInsuranceCompanyMSP(insuranceMsp);
                    claim.setInvoiceUID(invoice.getUid());

                    Boolean isDelete = currentRow.getCell(7) != null && currentRow.getCell(7).getCellType() != CellType.BLANK;
                    result.add(new ClaimValidationEntry(index, claimUid, channelName, claim, isDelete, taskUid, fileName));
                }
            } catch (IllegalArgumentException e) {
                // A message from the column checks above becomes the entry's status; such an entry
                // has no claim and no channel.
                Claim claim = new Claim();
                claim.setUid(UUID.fromString("00000000-0000-0000-0000-000000000000"));
                result.add(new ClaimValidationEntry(index, UUID.fromString("00000000-0000-0000-0000-000000000000"), null, null, false, taskUid, fileName, e.getMessage()));
            } catch (Exception e) {
                // Any other exception is logged with row number, task uid and file name, and the
                // row is kept with a generic status.
                log.error(String.format("Bad row #%d. Task uid: %s, file name: \"%s\"", index, taskUid.toString(), fileName), e);
                Claim claim = new Claim();
                claim.setUid(UUID.fromString("00000000-0000-0000-0000-000000000000"));
                result.add(new ClaimValidationEntry(index, UUID.fromString("00000000-0000-0000-0000-000000000000"), null, claim, false, taskUid, fileName, "Bad row format see logs"));
            }

            index++;
        }

        return result;
    }

    /**
     * Runs on the cron expression from configuration. After it, the status methods no longer find
     * older task uids, though tasks already running go on.
     */
    @Scheduled(cron = "${ru.mivitix.flex.cron.batch.operations.cache.drop}")
    public void clearCache(){
        validateTasks.clear();
        uploadTasks.clear();
        // Removes every saved validation entry, not only those of finished tasks.
        claimValidationEntryRepository.deleteAll();
    }

    /**
     * One validateClaimBatch call for one channel's batch; the returned map, keyed by claim uid,
     * is merged in validateUpdateClaims.
     */
    private static class ValidationTask implements Callable<Map<UUID, String>> {

        private final String channelname;
        private final List<Claim> batch;
        private final ClaimsService claimsService;

        private ValidationTask(String channelname, List<Claim> batch, ClaimsService claimsService) {
            this.channelname = channelname;
            this.batch = batch;
            this.claimsService = claimsService;
        }

        @Override
        public Map<UUID, String> call() throws Exception {
            return claimsService.validateClaimBatch(channelname, batch);
        }
    }

    /**
     * One putClaimBatch call for one channel's batch; its map is merged by UpdateTask.getResult.
     */
    private static class BatchUpdateTask implements Callable<Map<UUID, String>> {

        private final String channelname;
        private final List<Claim> batch;
        private final ClaimsService claimsService;

        public BatchUpdateTask(String channelname, List<Claim> batch, ClaimsService claimsService) {
            this.channelname = channelname;
            this.batch = batch;
            this.claimsService = claimsService;
        }

        @Override
        public Map<UUID, String> call() throws Exception {
            return claimsService.putClaimBatch(channelname, batch);
        }

    }

    /**
     * Runs on the single thread started by updateClaims. run only submits the batches to a
     * 10-thread pool and returns; other threads read progress, state and results through the
     * futures list.
     */
    private static class UpdateTask implements Runnable {

        private final List<ClaimValidationEntry> claimValidationEntries;
        private final ClaimsService claimsService;
        /**
         * CopyOnWriteArrayList lets getProgress and isFinished iterate while run is still adding
         * futures.
         */
        private List<Future<Map<UUID, String>>> futures = new CopyOnWriteArrayList<>();
        /**
         * Volatile, so a status thread sees it once run has added every future.
         */
        private volatile boolean submitted = false;

        public UpdateTask(List<ClaimValidationEntry> claimValidationEntries, ClaimsService claimsService) {
            this.claimValidationEntries = claimValidationEntries;
            this.claimsService = claimsService;
        }

        /**
         * Share of finished batches: 3 of 4 done gives 0.75. Before the first future is added the
         * size is 0, and 0f / 0 yields NaN.
         */
        public float getProgress() {
            return (float) futures.stream().filter(Future::isDone).count() / futures.size();
        }

        public boolean isFinished() {
            // Not finished until run() has submitted every batch.
            return submitted && futures.stream().allMatch(Future::isDone);
        }

        /**
         * Future.get blocks on each batch in submission order; call it after isFinished is true to
         * avoid waiting.
         */
        public Map<UUID, String> getResult() throws ExecutionException, InterruptedException {
            Map<UUID, String> result = new HashMap<>();
            for (Future<Map<UUID, String>> future : futures) {
                result.putAll(future.get());
            }
            return result;
        }

        @Override
        public void run() {
            // Same grouping and 10000-claim split as validateUpdateClaims: 12000 entries on one
            // channel give batches of 10000 and 2000.
            int size = claimValidationEntries.size();
            log.debug("size: " + size);
            ExecutorService executor = Executors.newFixedThreadPool(10);

            Map<String, List<ClaimValidationEntry>> entriesByInsurance = claimValidationEntries.stream().collect(Collectors.groupingBy(ClaimValidationEntry::getChannelName));
            List<BatchUpdateTask> tasks = new ArrayList<>();

            for (Map.Entry<String, List<ClaimValidationEntry>> entry : entriesByInsurance.entrySet()) {
                for (List<ClaimValidationEntry> batch : Lists.partition(entry.getValue(), 10000)) {
                    tasks.add(new BatchUpdateTask(entry.getKey(), batch.stream().map(ClaimValidationEntry::getClaim).collect(Collectors.toList()), claimsService));
                }
            }

            log.debug("tasks: " + tasks.size());
            for (BatchUpdateTask task : tasks) {
                futures.add(executor.submit(task));
            }
            // Submitted batches still run to completion; the pool just accepts nothing more.
            executor.shutdown();
            // Set only after the loop, so isFinished never sees a partly filled list as complete.
            submitted = true;

            log.debug("futures: " + futures.size());
            log.debug("update time: " + new Date().getTime());
        }
    }

    /**
     * Non-static, so it calls the enclosing manager's parsing, validation and repository members.
     */
    private class ValidateTask implements Runnable{

        private final Sheet sheet;
        private final String fileName;
        private final UUID taskUUID;
        private List<Future<Map<UUID, String>>> futures = new ArrayList<>();

        public ValidateTask(Sheet sheet, String fileName, UUID taskUUID) {
            this.sheet = sheet;
            this.fileName = fileName;
            this.taskUUID = taskUUID;
        }

        public double getProgress(){
            return (double)futures.stream().filter(Future::isDone).count()/futures.size();
        }

        public boolean isFinished(){
            return futures.stream().allMatch(Future::isDone);
        }

        public Map<UUID, String> getResult() throws ExecutionException, InterruptedException {
            Map<UUID, String> result = new HashMap<>();
            for(Future<Map<UUID, String>> future: futures){
                result.putAll(future.get());
            }
            return result;
        }

        @Override
        public void run() {
            try {
                log.debug("start time: " + new Date().getTime());
                // Every UploadType starts with an empty list, so the get(...).addAll calls below
                // never meet null.
                Map<UploadType, List<ClaimValidationEntry>> validationResult = new HashMap<UploadType, List<ClaimValidationEntry>>() {{
                    for (UploadType uploadType : UploadType.values()) {
                        put(uploadType, new ArrayList<>());
                    }
                }};

                List<ClaimValidationEntry> parseResult = parseFile(sheet, taskUUID, fileName);
                log.debug("parse time: " + new Date().getTime());
                // Duplicates go first, so a repeated uid fails before any delete or chaincode
                // check.
                Pair<List<ClaimValidationEntry>, List<ClaimValidationEntry>> duplicateDetachResult = detachDuplicates(parseResult);
                validationResult.get(UploadType.fail).addAll(duplicateDetachResult.getValue1());
                log.debug("duplicate time: " + new Date().getTime());

                Pair<List<ClaimValidationEntry>, List<ClaimValidationEntry>> deleteDetachResult = detachDelete(duplicateDetachResult.getValue0());
                log.debug("delete detach time: " + new Date().getTime());
                // Delete rows are checked only against the repository and never sent to batch
                // validation.
                Pair<List<ClaimValidationEntry>, List<ClaimValidationEntry>> deleteValidationResult = validateDeleteClaims(deleteDetachResult.getValue0());
                validationResult.get(UploadType.delete).addAll(deleteValidationResult.getValue0());
                validationResult.get(UploadType.fail).addAll(deleteValidationResult.getValue1());
                log.debug("delete validation time: " + new Date().getTime());

                // Only non-delete entries that passed the duplicate check reach the claims
                // service.
                Triplet<List<ClaimValidationEntry>, List<ClaimValidationEntry>, List<ClaimValidationEntry>> updateValidationResult = validateUpdateClaims(deleteDetachResult.getValue1());
                validationResult.get(UploadType.create).addAll(updateValidationResult.getValue0());
                validationResult.get(UploadType.update).addAll(updateValidationResult.getValue1());
                validationResult.get(UploadType.fail).addAll(updateValidationResult.getValue2());
                log.debug("validation time: " + new Date().getTime());

                // Each entry is saved with the group it landed in; updateClaims later reads these
                // rows by task uid.
                for (Map.Entry<UploadType, List<ClaimValidationEntry>> e : validationResult.entrySet()) {
                    e.getValue().stream().forEach(inv -> {
                        inv.setUploadType(e.getKey());
                        claimValidationEntryRepository.save(inv);
                    });
                }
            } catch (Exception e) {
                // Entries not yet saved are lost; the Future still ends normally, so
                // isValidateFinished reports true.
                log.error(e);
            }
        }
    }
}
