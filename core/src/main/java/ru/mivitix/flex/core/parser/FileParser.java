package ru.mivitix.flex.core.parser;

import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public class FileParser<T> {

    /**
     * Метод парсит переданный файл
     * @param file Файл, обязательно CSV или Excel
     * @return Возвращает mapку, где ключ - это порядок строки, а значение - обработанный файл, возвращаемый лист может быть null
     */
    public Map<Integer, T> parse(MultipartFile file) throws IllegalArgumentException {

        if (file == null || file.getOriginalFilename() == null) {
            throw new IllegalArgumentException("File or it's name is  null");
        }

        // The format is the text after the last dot, matched case-sensitively. So "a.CSV" and
        // "a.xls" are rejected, and a name without a dot is taken whole as the format.
        String [] fileName = file.getOriginalFilename().split("\\.");

        String format = fileName[fileName.length - 1];

        if ("csv".equals(format)) {

            return parseCsv(file);

        } else if ("xlsx".equals(format)) {

            return parseXls(file);

        } else {

            throw new IllegalArgumentException("Unknown format " + format);
        }

    }

    private Map<Integer, T> parseCsv(MultipartFile file) {
        return null;
    }

    private Map<Integer, T> parseXls(MultipartFile file) {
        return null;
    }

}
