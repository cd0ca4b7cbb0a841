/*
 * Validates invoices against insurer channels in parallel and returns a map of UUIDs to strings
 * produced by InsuranceService. Invoices are grouped by the channel serving their insurer, and
 * each group is cut into batches of up to 10000. Every channel gets a health check, then one task
 * per batch runs on a 20-thread pool created for this call. The per-batch maps are merged once all
 * tasks finish.
 */
package ru.mivitix.flex.transport.invoice.validation;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

import ru.mivitix.flex.core.chaincode.data.InsuranceService;
import ru.mivitix.flex.core.entities.invoice.Invoice;
import ru.mivitix.flex.transport.channel.TransportChannelRepository;

@Service
public class InvoiceValidationService {

    private static final Log log = LogFactory.getLog(InvoiceValidationService.class);

    private final InsuranceService insuranceService;
    private final TransportChannelRepository channelRepository;


    public InvoiceValidationService(InsuranceService insuranceService, TransportChannelRepository channelRepository) {
        this.insuranceService = insuranceService;
        this.channelRepository = channelRepository;
    }


    public Map<UUID, String> validate(List<Invoice> invoices) {
        int size = invoices.size();
        log.debug("size: " + size);

        int threads = 20;
        log.debug("threads: " + threads);

        ExecutorService executor = Executors.newFixedThreadPool(threads);
        List<ValidationTask> tasks = new ArrayList<>();

        // Group invoices by channel name, then split each group into batches of 10000
        Map<String, List<List<Invoice>>> batches = invoices.stream()
                .collect(Collectors.groupingBy(invoice -> channelRepository.findByInsurance(invoice.getInsuranceCompanyMSP()).getName()))
                .entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry1 -> Lists.partition(entry1.getValue(), 10000)));

        // Each channel is checked once before any task is created. An exception here propagates
        // before anything is submitted to the pool.
        for (String channelName : batches.keySet()) {
            insuranceService.healthCheck(channelName);
        }

        for (Map.Entry<String, List<List<Invoice>>> entry : batches.entrySet()) {
            for (List<Invoice> batch : entry.getValue()) {
                tasks.add(new ValidationTask(entry.getKey(), insuranceService, batch));
            }
        }
        log.debug("tasks: " + tasks.size());

        // An empty input yields no groups, health checks or tasks, so this empty map is returned.
        Map<UUID, String> result = new HashMap<>();
        try {
            // invokeAll blocks until every task has finished. If the wait is interrupted or a task
            // failed, an IllegalStateException is thrown and no partial result is returned.
            List<Future<Map<UUID, String>>> futures = executor.invokeAll(tasks);
            for (Future<Map<UUID, String>> future : futures) {
                // Results are merged in task order, so if two batches return the same UUID, the
                // later value wins.
                result.putAll(future.get());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Invoice validation interrupted", e);
        } catch (ExecutionException e) {
            throw new IllegalStateException("Invoice validation failed", e);
        } finally {
            // The pool belongs to this call only, so it is shut down whether validation succeeded
            // or failed.
            executor.shutdown();
        }

        return result;
    }


    /**
     * Binds one batch to its channel name so the pool can run it. Each run sends the whole batch
     * in a single batchValidateInvoice call.
     */
    private static class ValidationTask implements Callable<Map<UUID, String>> {

        private final String channelName;
        private final InsuranceService insuranceService;
        private final List<Invoice> batch;

        private ValidationTask(String channelName, InsuranceService insuranceService, List<Invoice> batch) {
            this.channelName = channelName;
            this.insuranceService = insuranceService;
            this.batch = batch;
        }


        @Override
        public Map<UUID, String> call() throws Exception {
            log.debug("validating: " + batch.size());
            return insuranceService.batchValidateInvoice(channelName, batch);
        }

    }
}
