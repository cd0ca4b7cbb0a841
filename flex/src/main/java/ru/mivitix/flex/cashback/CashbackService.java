package ru.mivitix.flex.cashback;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.validation.constraints.NotNull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

import ru.mivitix.fabric.connector.ChaincodeConnector;
import ru.mivitix.fabric.connector.ChaincodeOperationResult;
import ru.mivitix.flex.core.chaincode.ChaincodeOperationException;
import ru.mivitix.flex.core.chaincode.LogMessageUtils;
import ru.mivitix.flex.core.enums.InsuranceType;

@Service
public class CashbackService {
    private static final Log log = LogFactory.getLog(CashbackService.class);

    private static final String CHAINCODE_NAME = "payments";

    private final ChaincodeConnector chaincodeConnector;

    private final ObjectMapper objectMapper;

    public CashbackService(ChaincodeConnector chaincodeConnector) {
        this.chaincodeConnector = chaincodeConnector;
        // A plain ObjectMapper with default settings, so the mapping relies only on the
        // annotations of the entity classes.
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Запрос в блокчейн настроек программы лояльности для перевозчика
     *
     * @param uid               Уид
     * @param transportCompanyMSP MSP-идентификатор перевозчика
     * @param insuranceType     Тип страховки
     * @return {@link CashbackSettings}
     * @throws ChaincodeOperationException Внутренняя ошибка при взаимодействии с чейнкодом
     * @throws ExecutionException          Внутренняя ошибка при запросе в чейнкод
     * @throws InterruptedException        Внутренняя ошибка при запросе в чейнкод
     */
    CashbackSettings getCashbackSettings(@NotNull UUID uid,
                                         @NotNull String transportCompanyMSP,
                                         @NotNull InsuranceType insuranceType)
            throws ChaincodeOperationException, ExecutionException, InterruptedException {
        // Built by hand as a single JSON argument, with the id, MSP and insurance type written as
        // quoted strings.
        String[] chaincodeArgs = new String[]{
                String.format("{\"id\":\"%s\",\"insuranceType\":\"%s\",\"transportCompanyMSP\":\"%s\"}",
                        uid.toString(),
                        insuranceType.toString(),
                        transportCompanyMSP)
        };

        CompletableFuture<ChaincodeOperationResult> queryFuture = chaincodeConnector.queryChaincodeAsync(
                "control-channel",
                CHAINCODE_NAME,
                "getCashbackSettings",
                chaincodeArgs);

        // Blocks until the query completes. An interrupt surfaces as InterruptedException, and a
        // failed future as ExecutionException.
        ChaincodeOperationResult chaincodeResponse = queryFuture.get();
        // Checked before the payload, so an error response throws instead of returning null.
        if (chaincodeResponse.hasError()) {
            throw new ChaincodeOperationException(chaincodeResponse.getError());
        }

        String cashbackJson = chaincodeResponse.getChaincodePayload();
        // An empty or missing payload means no record, so null is returned and callers must handle
        // it.
        if (chaincodeResponse.getChaincodePayloadBytes() == null
                || chaincodeResponse.getChaincodePayloadBytes().length == 0) {
            return null;
        }

        try {
            return objectMapper.readValue(cashbackJson, CashbackSettings.class);
        } catch (IOException e) {
            // The raw payload is logged before rethrowing, so the unparsable JSON can be
            // inspected.
            log.error(LogMessageUtils.makeUnparsableJsonErrorMessage(cashbackJson, CashbackSettings.class), e);
            throw new ChaincodeOperationException(e);
        }
    }

    /**
     * Запрос в блокчейн данных по очкам программы лояльности для перевозчика,
     * собраннных в течение определенного месяца
     *
     * @param uid   Уид
     * @param month Месяц
     * @param year  Год
     * @return {@link CashbackScore}
     * @throws ChaincodeOperationException Внутренняя ошибка при взаимодействии с чейнкодом
     * @throws ExecutionException          Внутренняя ошибка при запросе в чейнкод
     * @throws InterruptedException        Внутренняя ошибка при запросе в чейнкод
     */
    CashbackScore getCashbackScore(@NotNull UUID uid,
                                   int month,
                                   int year)
            throws ChaincodeOperationException, ExecutionException, InterruptedException {
        // month and year go in unquoted as JSON numbers; for example, month 3 gives "month":3.
        String[] chaincodeArgs = new String[]{
                String.format("{\"id\":\"%s\",\"month\":%d,\"year\":%d}",
                        uid.toString(),
                        month,
                        year)
        };
        // Both queries target the same channel and chaincode.
        CompletableFuture<ChaincodeOperationResult> queryFuture = chaincodeConnector.queryChaincodeAsync(
                "control-channel",
                CHAINCODE_NAME,
                "getCashbackScore",
                chaincodeArgs);


        ChaincodeOperationResult chaincodeResponse = queryFuture.get();
        if (chaincodeResponse.hasError()) {
            throw new ChaincodeOperationException(chaincodeResponse.getError());
        }

        String cashbackJson = chaincodeResponse.getChaincodePayload();
        if (chaincodeResponse.getChaincodePayloadBytes() == null
                || chaincodeResponse.getChaincodePayloadBytes().length == 0) {
            return null;
        }

        try {
            // Extra payload fields are ignored because CashbackScore declares ignoreUnknown.
            return objectMapper.readValue(cashbackJson, CashbackScore.class);
        } catch (IOException e) {
            log.error(LogMessageUtils.makeUnparsableJsonErrorMessage(cashbackJson, CashbackScore.class), e);
            throw new ChaincodeOperationException(e);
        }
    }
}
