package com.huawei.gaussdb.jdbc.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * {@code StringUtils} Utils for String processing.
 *
 */
public class StringUtils {
    /**
     * The empty string "".
     */
    public static final String EMPTY = "";

    /**
     * Parameter names dropped by filterAuthenticationCredentials. These match exactly, and any
     * name containing "password" in any case is dropped as well.
     */
    private static final Set<String> SENSITIVE_CHARACTERS = new HashSet<>(Arrays.asList("sslpassword",
            "iamPassword", "password", "HIS_KMS_INFO", "key_info"));
    /**
     * join function.
     *
     * @param separator separator splits the string
     * @param list list
     * @return join string
     */
    public static String join(String separator, List<String> list) {
        // The separator goes only between elements. An empty list gives "" and null elements
        // appear as "null".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i));
            if (i < list.size() - 1) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the char count that char c in the origin.
     *
     * @param origin the origin char sequence
     * @param target target char
     * @return count
     */
    public static int countChar(String origin, char target) {
        int count = 0;
        for (int index = 0; index < origin.length(); index++) {
            if (origin.charAt(index) == target) {
                count++;
            }
        }
        return count;
    }

    /**
     * Split the origin char sequence to a collection by the regular expression.
     *
     * @param str the origin char sequence
     * @param regex the regular expression for split
     * @param collection the collection stored the split result
     * @param <T> the collection type
     * @return the collection stored the split result
     */
    public static <T extends Collection<String>> T splitToCollection(
        String str,
        String regex,
        T collection) {
        // Null or empty input leaves the collection untouched. Otherwise String.split drops
        // trailing empty strings, e.g. "a,b,," split on "," adds only "a" and "b".
        if (str == null || str.isEmpty()) {
            return collection;
        }

        for (String iStr : str.split(regex)) {
            collection.add(iStr);
        }
        return collection;
    }

    /**
     * Trim the char sequence.
     *
     * @param str the char sequence.
     * @return the trimmed char sequence.
     */
    public static String trimToEmpty(String str) {
        return (str == null) ? EMPTY : str.trim();
    }

    /**
     * {@code splitToIntSet}.
     *
     * @param str str
     * @return Set
     */
    public static Set<Integer> splitToIntSet(String str) {
        String trimStr = trimToEmpty(str);
        // Blank input returns an immutable empty set; otherwise the set is a mutable HashSet.
        // Empty entries are skipped, e.g. " 1, ,2,1 " gives {1, 2}. A non-numeric entry throws
        // NumberFormatException.
        if (trimStr.isEmpty()) {
            return Collections.emptySet();
        }

        Set<Integer> set = new HashSet<>();
        for (String iStr : trimStr.split(",")) {
            iStr = iStr.trim();
            if (!iStr.isEmpty()) {
                set.add(Integer.valueOf(iStr));
            }
        }
        return set;
    }

    /**
     * Filter sensitive info from str.
     *
     * @param str input string.
     * @return The String that removes sensitive information.
     */
    public static String filterSensitiveInfo(String str) {
        // Null or empty input returns "" without calling maskSql.
        if (str == null || str.isEmpty()) {
            return "";
        }
        return SqlConverter.maskSql(str);
    }

    /**
     * Filter authentication credentials from url.
     *
     * @param url url.
     * @return not sensitive authentication
     */
    public static String filterAuthenticationCredentials(String url) {
        String notSensitiveUrl = url;
        int paramStartIndex = notSensitiveUrl.indexOf('?');
        // Without '?' there are no parameters, so the URL is returned unchanged.
        if (paramStartIndex == -1) {
            return notSensitiveUrl;
        }

        // Values come back URL-decoded and a key without '=' comes back as "key=", so the output
        // need not match the input text. For a repeated key, the last value is kept at the first
        // key's position.
        LinkedHashMap<String, String> paramsMap = parseParam(notSensitiveUrl.substring(paramStartIndex + 1));
        StringBuilder stringBuilder = new StringBuilder(notSensitiveUrl.substring(0, paramStartIndex));

        stringBuilder.append('?');
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            boolean isKeyword = false;
            String key = entry.getKey();

            if (SENSITIVE_CHARACTERS.contains(key) || key.toLowerCase(Locale.ENGLISH).contains("password")) {
                isKeyword = true;
            }
            if (!isKeyword) {
                stringBuilder.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        notSensitiveUrl = stringBuilder.toString();
        // Removes the trailing '&', or the lone '?' when every parameter was dropped, e.g.
        // "...?user=a&password=b" gives "...?user=a".
        if (notSensitiveUrl.endsWith("?") || notSensitiveUrl.endsWith("&")) {
            notSensitiveUrl = notSensitiveUrl.substring(0, notSensitiveUrl.length() - 1);
        }
        return notSensitiveUrl;
    }

    /**
     * Parsing parameters.
     *
     * @param urlArgs String of urlArgs
     * @return returns a map of string and string
     */
    public static LinkedHashMap<String, String> parseParam(String urlArgs) {
        LinkedHashMap<String, String> paramsMap = new LinkedHashMap<>();
        // Empty tokens from "&&" are skipped. The split is at the first '=', so "a=b=c" gives key
        // "a" and value "b=c". Keys stay undecoded.
        String[] args = urlArgs.split("&");
        for (String token : args) {
            if (token.isEmpty()) {
                continue;
            }
            int leftPos = token.indexOf('=');
            if (leftPos == -1) {
                paramsMap.put(token, "");
            } else {
                paramsMap.put(token.substring(0, leftPos), URLCoder.decode(token.substring(leftPos + 1)));
            }
        }
        return paramsMap;
    }

    /**
     * Generate the string of the object array.
     *
     * @param objects the objects.
     * @return the string form object array.
     */
    public static String generateObjectArrayString(Object[] objects) {
        StringBuilder stringBuilder = new StringBuilder();
        // Null or empty gives "". Otherwise the trailing ", " is cut, e.g. {1, null} gives "1,
        // null".
        if (objects == null || objects.length == 0) {
            return stringBuilder.toString();
        }
        for (Object o : objects) {
            stringBuilder.append(o).append(", ");
        }
        stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());
        return stringBuilder.toString();
    }
}
