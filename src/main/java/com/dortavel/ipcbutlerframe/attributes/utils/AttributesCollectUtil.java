package com.dortavel.ipcbutlerframe.attributes.utils;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 属性数据收集工具类
 * @Description
 * @funtion 统一管理属性数据的异常
 */
public class AttributesCollectUtil {

    private static final Logger log = LoggerFactory.getLogger(AttributesCollectUtil.class);

    /** 属性收集超时时间 单位：秒 */
    private static final long TIMEOUT = 5;

    /** 获取对应属性数据
     * @Description
     * @param cache     缓存对象
     * @param attrName 属性名称
     * @param supplier  属性获取方法
     */
    public static void putData(Map<String, FacilityAttrContent> cache, String attrName,
                               ExceptionSupplier<FacilityAttrContent> supplier) {
        FacilityAttrContent value = null;
        try {
            // Any Throwable from the supplier, including Errors, is logged and treated like null,
            // so one failing attribute never stops the others.
            value = supplier.get();
        } catch (Throwable e) {
            log.error("get PC data error, the error item: {}", attrName, e);
        }
        if (Objects.isNull(value)) {
            log.warn("get PC data is empty, the empty item: {}", attrName);
        } else {
            // Only non-null values are stored, so a failed or empty attribute leaves any earlier
            // entry under that name untouched.
            cache.put(attrName, value);
        }
    }

    /** 顺序获取 Future 的结果
     * @Description
     * @param futures 异步任务集合
     */
    public static void getResults(List<Future<?>> futures) {
        // 顺序获取 Future 的结果
        // 超时5s后仍没有响应，主动断开，即使该 Future 的数据缺失，也不影响整体数据发送
        for (Future<?> future : futures) {
            try {
                // Waits run one after another, up to 5 s each, so a list of 4 slow futures can
                // block for about 20 s. Futures that are already done return at once.
                future.get(TIMEOUT, TimeUnit.SECONDS);
            } catch (Exception e) {
                log.error("Asynchronous attr collect timeout.", e);
                // Timeout, interruption and task failure all end here. cancel(true) interrupts a
                // task that is still running and returns false if the task has already completed.
                // An interruption is kept on the thread, so the waits left end at once and the
                // caller sees it.
                boolean cancel = future.cancel(true);
                log.error("future cancel result: {}", cancel);
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** 自定义异常处理，供 lambda 表达式使用
     * @Description
     */
    @FunctionalInterface
    public interface ExceptionSupplier<T> {
        T get() throws Exception;
    }

    private AttributesCollectUtil() {
    }
}
