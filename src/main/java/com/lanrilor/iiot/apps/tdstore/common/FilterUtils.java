/*
 * Lists the fields a query filter puts conditions on.
 */
package com.lanrilor.iiot.apps.tdstore.common;

import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.List;

public class FilterUtils {

    /**
     * 条件中出现的全部字段名，去重并保持出现顺序
     */
    public static List<String> getAllConditionFields(Filter filter) {
        List<String> fields = new ArrayList<>();
        for (Object item : filter) {
            if (item instanceof Filter.FilterOp) {
                String field = ((Filter.FilterOp) item).getField();
                // Only condition items count, and a field met twice is kept once at its first
                // place, so a=1 and b=2 or a=3 gives [a, b].
                if (!fields.contains(field)) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
