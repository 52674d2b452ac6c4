package com.calnetor.confluence.plugins.confiforms.util;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class ComparatorFactoryV2 {

    // =========================================================================
    // Инфраструктура
    // =========================================================================

    /**
     * Стратегия извлечения значения поля из произвольного объекта записи.
     * Позволяет универсально использовать фабрику с RegEntry, any JavaBean
     * и любыми другими типами без жёсткой привязки.
     */
    public interface ValueExtractor {
        Object getValue(Object item, String fieldName);
    }

    /**
     * Дефолтный экстрактор:
     * — делегирует в RegEntry.getFieldValue(field), если запись таковой является;
     * — иначе вызывает геттер get<FieldName>(), где первая буква имени поля
     * переводится в верхний регистр ("id" → getId(), "CITY" → getCITY()).
     * Если геттер не найден или бросил исключение — возвращает null.
     */
    public static ValueExtractor defaultExtractor() {
        return (item, fieldName) -> {
            if (item instanceof RegEntry) {
                return ((RegEntry) item).getFieldValue(fieldName);
            }
            // Only public no-argument getters are found. Any lookup or invocation failure yields
            // null, and a null item fails at getClass() and is caught here too. A null value sorts
            // first ascending and last descending.
            try {
                return item.getClass()
                        .getMethod("get" + capitalize(fieldName))
                        .invoke(item);
            } catch (Exception e) {
                return null;
            }
        };
    }

    /**
     * Преобразует первую букву строки в верхний регистр (безопасно для полей с большой буквы).
     */
    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    // =========================================================================
    // Публичный API
    // =========================================================================

    /**
     * Построить Comparator из SQL-выражения сортировки.
     *
     * <p><b>Формат sortExpression:</b> {@code "field1 ASC/DESC, field2 ASC/DESC, ..."}
     *
     * <p>Примеры:
     * <pre>
     *   ComparatorFactoryV2.createComparator("city ASC",                          defaultExtractor())
     *   ComparatorFactoryV2.createComparator("city ASC, czDate DESC",              defaultExtractor())
     *   ComparatorFactoryV2.createComparator("city ASC, czDate DESC, id ASC",      defaultExtractor())
     *   ComparatorFactoryV2.createComparator("city DESC, czDate ASC",              extractor)
     * </pre>
     *
     * <p>Правила парсинга:
     * <ul>
     *   <li>Если за именем поля нет ключевого слова DESC — по умолчанию ASC.</li>
     *   <li>Регистр ключевого слова не важен: DESC / desc / Desc — всё работает.</li>
     *   <li>Лишние пробелы вокруг запятых допустимы; поле и ключевое слово
     *   разделяются одним пробелом.</li>
     * </ul>
     *
     * @param sortExpression строка сортировки; пустая → компаратор, считающий все элементы равными
     * @param extractor      стратегия извлечения значений (обычно {@link #defaultExtractor()})
     * @return составной Comparator; при ASC значения null идут первыми, при DESC — последними
     */
    public static Comparator<Object> createComparator(String sortExpression, ValueExtractor extractor) {
        // sortExpression must not be null. Empty parts between commas are dropped, so "" or " , "
        // gives an empty field list and a comparator that treats all elements as equal.
        String[] parts = sortExpression.split(",");
        List<SortField> fields = Arrays.stream(parts)
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(part -> {
                    // Разбиваем по пробелам: "city ASC" → ["city", "ASC"]
                    String[] tokens = part.split(" ");
                    // The direction is read only from the token right after the name. For example,
                    // "czDate desc" sorts descending and "czDate DOWN" sorts ascending. Tokens
                    // after the second are ignored.
                    String fieldName = tokens[0];
                    boolean ascending = tokens.length < 2
                            || !"DESC".equalsIgnoreCase(tokens[1]);
                    return new SortField(fieldName, ascending);
                })
                .collect(Collectors.toList());
        return buildComparator(fields, extractor);
    }

    /** Удобная перегрузка для сортировки по одному полю через defaultExtractor(). */
    public static Comparator<Object> getComparator(String fieldName) {
        return buildComparator(
                Collections.singletonList(new SortField(fieldName, true)),
                defaultExtractor()
        );
    }

    /** Удобная перегрузка для реверс-сортировки по одному полю. */
    public static Comparator<Object> getReverseComparator(String fieldName) {
        return buildComparator(
                Collections.singletonList(new SortField(fieldName, false)),
                defaultExtractor()
        );
    }

    /**
     * Построить Comparator для произвольных полей через ValueExtractor.
     *
     * <p>Используйте этот метод, когда поля хранятся не как методы объекта,
     * а иным способом (Map, прямой доступ к полям и т.д.), или когда нужно
     * явно управлять направлением каждого поля отдельно.
     *
     * @param fields    имена полей в порядке приоритета
     * @param ascending true → ASC, false → DESC (по позиции)
     * @param extractor стратегия извлечения значений
     * @return составной Comparator
     */
    public static Comparator<Object> getComparator(String[] fields, boolean[] ascending,
                                                   ValueExtractor extractor) {
        List<SortField> sortFields = new ArrayList<>();
        // ascending must have at least fields.length entries, or an ArrayIndexOutOfBoundsException
        // is thrown. Any extra entries are ignored.
        for (int i = 0; i < fields.length; i++) {
            sortFields.add(new SortField(fields[i], ascending[i]));
        }
        return buildComparator(sortFields, extractor);
    }

    /** Удобная перегрузка: все поля по возрастанию. */
    public static Comparator<Object> getComparator(String[] fields, ValueExtractor extractor) {
        boolean[] asc = new boolean[fields.length];
        Arrays.fill(asc, true);
        return getComparator(fields, asc, extractor);
    }

    /** Удобная перегрузка: все поля по убыванию. */
    public static Comparator<Object> getReverseComparator(String[] fields, ValueExtractor extractor) {
        boolean[] asc = new boolean[fields.length];
        Arrays.fill(asc, false);
        return getComparator(fields, asc, extractor);
    }

    // =========================================================================
    // Логика построения
    // =========================================================================

    // Натуральный порядок, значения null идут первыми; числа (BigDecimal) идут раньше строк
    private static final Comparator NULLS_FIRST =
            Comparator.nullsFirst(ComparatorFactoryV2::compareValues);

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof String) return -1;
        if (a instanceof String && b instanceof BigDecimal) return 1;
        return ((Comparable) a).compareTo(b);
    }

    /**
     * Составить цепочку Comparator-ов из списка SortField.
     * Первый элемент списка — приоритетное (главное) поле,
     * следующие применяются при равенстве предыдущих.
     */
    private static Comparator<Object> buildComparator(List<SortField> fields,
                                                      ValueExtractor extractor) {
        // Null means no field has been added yet, so the first field starts the chain and is not
        // appended to anything.
        Comparator<Object> result = null;

        for (SortField sf : fields) {
            // Сравнение по натуральному порядку значений, полученных через extractTypedValue()
            Comparator<Object> fieldComparator = Comparator.comparing(
                    entry -> extractTypedValue(entry, sf.fieldName, extractor),
                    NULLS_FIRST
            );

            // reversed() разворачивает и положение null: при DESC они идут последними
            if (!sf.ascending) {
                fieldComparator = fieldComparator.reversed();
            }

            // Chaining preserves list order. Later fields are consulted only when all earlier
            // fields compare equal.
            result = (result == null)
                    ? fieldComparator
                    : result.thenComparing(fieldComparator);
        }

        // Если список пуст — возвращаем компаратор, считающий все элементы равными.
        return (result != null) ? result : ((a, b) -> 0);
    }

    /**
     * Извлечь значение поля в сравнимом виде.
     * Значения, реализующие Comparable, возвращаются как есть.
     * Остальные приводятся к строке: пустая строка → null, числовая → BigDecimal,
     * иначе возвращается сама строка.
     */
    private static Comparable<?> extractTypedValue(Object item, String fieldName,
                                                   ValueExtractor extractor) {
        Object value = extractor.getValue(item, fieldName);
        if (value == null) return null;
        // Comparable values, strings included, are returned without parsing. So "10" and "9" held
        // as String compare as text, and "10" sorts before "9". Only non-Comparable values reach
        // the numeric conversion below.
        if (value instanceof Comparable) return (Comparable<?>) value;
        String str = value.toString();
        // Blank text is treated like a missing value and takes the null position.
        if (str.isEmpty()) return null;
        try {
            // For example, a non-Comparable value whose toString() is "007.50" becomes BigDecimal
            // 7.50. compareTo then treats it as equal to 7.5 and orders it numerically among other
            // converted values.
            return new BigDecimal(str);
        } catch (NumberFormatException e) {
            // If the text is not a number, it is compared as a plain string.
            return str;
        }
    }

    // =========================================================================
    // Внутреннее представление поля сортировки
    // =========================================================================

    private static class SortField {
        final String  fieldName;
        final boolean ascending;

        SortField(String fieldName, boolean ascending) {
            this.fieldName = fieldName;
            this.ascending = ascending;
        }
    }
}
