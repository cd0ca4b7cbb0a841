package ru.mivitix.flex.core.services;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 *  Класс описывает общие свойства для сервисов уведомления
 */
public abstract class AbstractNotificationService {

    /**
     * Each instance builds its own HttpClient at construction, using the builder defaults.
     */
    private HttpClient client = HttpClientBuilder.create().build();
    private Log log = LogFactory.getLog(AbstractNotificationService.class);

    /** Имя обработчика коллбека */
    private String CALLBACK_NAME;

    /** Имя переменной пути для конкретного объекта */
    private String URL_PATH_VARIABLE;

}
