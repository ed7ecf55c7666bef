/*
 * Decides whether the measured attribute values for one monitor config call for an event, and if
 * so formats a description and sends it through EventProcessor. decision uses one of two modes:
 * with no check conditions it compares every Double value in the map against a single threshold,
 * and with conditions it evaluates each through checkValue and requires all to pass. checkValue
 * turns the attribute and its threshold into doubles, resolving a "${code}" threshold from another
 * attribute, then applies the comparison operator.
 */
package com.dortavel.ipcbutlerframe.event.job.monitor;

import cn.hutool.core.util.BooleanUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.vo.event.CheckItemVo;
import com.dortavel.ipcbutlercommon.common.vo.event.CheckVo;
import com.dortavel.ipcbutlerframe.event.service.impl.EventProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AttrMonitorDecision {
    private static final Logger log =
            LoggerFactory.getLogger(AttrMonitorDecision.class);

    @Resource
    protected EventProcessor eventProcessor;


    /**
     * map goes from attribute code to measured value; excepDescTemplate holds {} placeholders that
     * are filled from the map's values.
     */
    public void decision(EndpointMonitorConfig config, Map<String, Object> map,
                                   String excepDescTemplate) {

        log.info("{} 进行决断，值map：{}", config.getReportIncidentName(), map);

        List<CheckVo> checkCondition = config.getCheckCondition();
        boolean flag = true; // 多个属性值是否均满足开关
        if (checkCondition == null || checkCondition.isEmpty()) {
            // 使用单一阈值对照所有数值属性
            Double thresholdValue = config.getThresholdValue();
            // Values that are not Double are ignored, and with no Double values allMatch is true,
            // so the event fires. The check is strict: threshold 80 with 85.0 and 90.0 passes, but
            // 85.0 and 80.0 fails.
            boolean match = map.values().stream()
                    .filter(v -> v instanceof Double)
                    .allMatch(v-> ((Double)v).compareTo(thresholdValue) > 0);
            flag &= match;

            log.info("ATTRMonitor-{} thresholdValue：{} checkValueMap：{} checkResult:{}",
                    config.getCode(), config.getThresholdValue(), map, flag);
        } else {
            // 取对照配置，进行遍历
            List<CheckItemVo> checkResult = new ArrayList<>();
            // Every condition is evaluated; a single false decision makes flag false, so all
            // conditions must hold.
            for (CheckVo checkVo : checkCondition) {
                CheckItemVo itemVo = checkValue(checkVo, map);
                checkResult.add(itemVo);
                flag &= itemVo.isDecision();
            }

            log.info("ATTRMonitor-{} muti-condition checkResult:{}", config.getCode(), flag);
        }

        if (flag) {
            // Placeholders are filled in the map's iteration order, for example "CPU {}%" with the
            // value 92.5 gives "CPU 92.5%".
            String outdesc = StrUtil.format(excepDescTemplate,
                    map.values().toArray());
            log.info("{} 满足决断，异常描述：{}, 发送事件",
                    config.getReportIncidentName(), outdesc);
            eventProcessor.sendEventMessage(config, outdesc);
        }
    }

    private CheckItemVo checkValue(CheckVo checkVo, Map<String, Object> checkValueMap) {

        String checkCode = checkVo.getCode();
        Object attrData = checkValueMap.get(checkCode);
        // A missing attribute fails this condition instead of throwing.
        if (attrData == null) {
            log.warn("checkValue-属性值 {} 不存在", checkCode);
            return CheckItemVo.builder().code(checkCode).decision(false).build();
        }

        Double value = 0.00D;
        // Booleans become 1.0 for true and 0.0 for false, so they can be compared with "=" against
        // a boolean threshold.
        if (attrData instanceof Boolean) {
            value = BooleanUtil.toDouble(
                    BooleanUtil.toBoolean(String.valueOf(attrData)));
        } else if (NumberUtil.isNumber(String.valueOf(attrData))) {
            // Numeric values are parsed from their text, so Integer 3 and "3" both give 3.0.
            value = Double.valueOf(String.valueOf(attrData));
        } else {
            log.warn("checkValue-属性值 {} is NaN：{}", checkCode, attrData);
            return CheckItemVo.builder().code(checkCode).decision(false).build();
        }

        Double threshold = 0D;
        // Any "$" marks a reference. For example, "${cpuLimit}" takes attribute cpuLimit as the
        // threshold. An absent or non-numeric attribute makes this condition fail.
        if (checkVo.getThreshold().contains("$")) {
            // ${code} 形式的阈值取另一属性的值
            String code = checkVo.getThreshold()
                    .replace("${", "")
                    .replace("}", "");
            if (!NumberUtil.isNumber(String.valueOf(checkValueMap.get(code)))) {
                return CheckItemVo.builder().code(checkCode).decision(false).build();
            }
            threshold = Double.valueOf(String.valueOf(checkValueMap.get(code)));
            log.debug(" {} 作为阈值值为：{}", code, threshold);
        } else {
            // A threshold that hutool reads as true gives 1.0, and "false" gives 0.0; anything
            // else goes through Double.valueOf, which throws NumberFormatException on non-numeric
            // text.
            if (BooleanUtil.toBoolean(checkVo.getThreshold())
                    || "false".equalsIgnoreCase(checkVo.getThreshold())) {
                threshold = BooleanUtil.toDouble(
                        BooleanUtil.toBoolean(checkVo.getThreshold()));
            } else {
                threshold = Double.valueOf(checkVo.getThreshold());
            }
        }

        boolean result = false;
        // An operator outside these five leaves result false. For example, value 95 with ">=" and
        // threshold 90 is true.
        switch (checkVo.getOp()) {
            case "=":
                // Exact double equality, so 0.1 + 0.2 does not equal 0.3.
                result = value.doubleValue() == threshold.doubleValue();
                break;
            case ">":
                result = value > threshold;
                break;
            case ">=":
                result = value >= threshold;
                break;
            case "<":
                result = value < threshold;
                break;
            case "<=":
                result = value <= threshold;
                break;
        }

        log.debug("检测 {}，value：{}， threshold：{} ", checkCode, value, threshold);

        return CheckItemVo.builder()
                .code(checkCode)
                .value(value)
                .threshold(threshold)
                .decision(result)
                .build();
    }
}
