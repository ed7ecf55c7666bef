/*
 * Turns a JSON array of hardware policy conditions into HwPortControllerDto objects, then sets or
 * reads device permits through ApqHwController. adapterLocalConfigConditionToHwDtos splits
 * comma-joined keys so that each DTO names one device. handlingHardwareControlPoliciesNew then
 * sets permits for a whole list. doHwPortControllerNew handles one DTO: it reads the current
 * permits, may set them, writes the results into the caller's map and builds a result message.
 * Both permit methods call ApqHwController.initApqHwControl first and ignore its result, and both
 * catch any Throwable and log only its message.
 */
package com.dortavel.ipcbutlerframe.event.utils;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.HwPortControllerDto;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 硬件策略处理工具类
 */
public class HwPortControllerUtil {

    private static final Logger log = LoggerFactory.getLogger(HwPortControllerUtil.class);

    /**
     * 配置项的条件转换为硬件
     * 具体实现：由于配置的分组和阻止类型是，参数里面有多个值，需要拆分，每一个单独的值，单独处理
     * 例如：  画板，摄影机 参数里面就是 画板、摄影机
     */
    public static List<HwPortControllerDto> adapterLocalConfigConditionToHwDtos(JSONArray condition) {
        // 最终的硬件配置项数据
        List<HwPortControllerDto> finalHwPortControllerDtos = new ArrayList<>();
        // Each array element must be a JSONObject whose "key" is a String. A key with commas
        // yields one DTO per piece, each a copy of the element with only "key" replaced; for
        // example, key "A,B" with doType 1 becomes two DTOs with keys "A" and "B", both with
        // doType 1. Pieces are not trimmed, so "A, B" gives " B". Output follows input order, and
        // an empty array gives an empty list.
        condition.stream().forEach(item -> {
            JSONObject config = (JSONObject) item;
            String deviceNameStr = (String) config.get("key");
            if (deviceNameStr.contains(",")) {
                Arrays.stream(deviceNameStr.split(",")).forEach(deviceName -> {
                    // 生成为单独的硬件配置模型，设置参数名称
                    JSONObject newHwDto = new JSONObject();
                    // copyProperties fills a fresh JSONObject, so setting "key" on the copy leaves
                    // the original element's comma-joined key unchanged.
                    BeanUtil.copyProperties(item, newHwDto);
                    newHwDto.set("key", deviceName);
                    log.info("newHwDto:{}", newHwDto);
                    finalHwPortControllerDtos.add(JSONUtil.toBean(newHwDto, HwPortControllerDto.class));
                });
            } else {
                finalHwPortControllerDtos.add(JSONUtil.toBean(config, HwPortControllerDto.class));
            }
        });
        return finalHwPortControllerDtos;
    }
    /**
     * 新动态库方式添加硬件策略处理
     */
    public static void handlingHardwareControlPoliciesNew(List<HwPortControllerDto> hwPortControllerDtos) {
        // On non-Windows hosts this returns at once, before the native control is initialized.
        if(!ApplicationContext.isWindows()){
            return;
        }
        try {
            // The init result is only logged; permits are still set when it is false.
            boolean result = ApqHwController.initApqHwControl();
            log.info("APQ_HWPORT_Initialize ret:{}", result);
            for (HwPortControllerDto hwPortControllerDto : hwPortControllerDtos) {
                HwPortControllerDto.DeviceHardwareEnum deviceHardwareEnum = hwPortControllerDto.getKey();
                // DTOs with no device enum are skipped, and so are those whose enum id list is
                // exactly [0]; a list such as [0, 5] is still processed, id 0 included.
                if (Objects.isNull(deviceHardwareEnum)) {
                    continue;
                }
                if (deviceHardwareEnum.getNewHwDeviceIds().size() == 1 && deviceHardwareEnum.getNewHwDeviceIds().get(0) == 0) {
                    continue;
                }
                int doType = hwPortControllerDto.getDoType();
                int limitType = hwPortControllerDto.getLimitType();
                int value = hwPortControllerDto.getValue();
                log.info("设置 {} 权限 {}", deviceHardwareEnum.getName(), doType);
                List<Integer> hwDeviceIds = deviceHardwareEnum.getNewHwDeviceIds();
                String hwDeviceName = deviceHardwareEnum.getName();
                // Only the "Normal" and "NET" groups lead to a permit call here; entries of any
                // other group are passed over.
                if (Objects.equals(deviceHardwareEnum.getHwGroup(), "Normal")) {
                    // doType 1 sends permit 1 for every id of the device, and any other doType, 2
                    // included, sends 0; limitType and value are read only for the log.
                    for (Integer hwDeviceId : hwDeviceIds) {
                        // 按处理类型设置设备权限
                        int perm = (doType == 1) ? 1 : 0;
                        boolean permitSet = ApqHwController.setNormalDevicePermit(hwDeviceId, perm);
                        log.info("APQ_HWPORT_set_normal_device_permit doType:{}, limitType;{}，value:{}, hwDeviceId:{}, name;{}, perm:{}, ret:{}", doType, limitType, value, hwDeviceId, hwDeviceName, perm, permitSet);
                    }
                } else if (Objects.equals(deviceHardwareEnum.getHwGroup(), "NET")) {
                    for (Integer hwDeviceId : hwDeviceIds) {
                        // 按处理类型设置网络设备权限
                        int perm = (doType == 1) ? 1 : 0;
                        boolean permitSet = ApqHwController.setNetworkDevicePermit(hwDeviceId, perm);
                        log.info("APQ_HWPORT_SetNetworkPermit doType:{}, limitType;{}，value:{}, hwDeviceId:{}, name;{}, perm:{}, ret:{}", doType, limitType, value, hwDeviceId, hwDeviceName, perm, permitSet);
                    }
                }
            }
        } catch (Throwable e) {
            // A failure on one DTO ends the whole loop, so later DTOs get no permit call; only the
            // message is logged, not the stack trace.
            log.error("APQ_HWPORT ERROR: {}", e.getMessage());
        } finally {
            log.info("handle hardware control policy finally flag.");
        }
        // This line runs whether or not an error was caught, since the catch does not rethrow.
        log.info("handle hardware control policy completed.");
    }

    /**
     * 新动态库方式：添加需查询硬件策略处理
     */
    public static String doHwPortControllerNew(HwPortControllerDto hwPortControllerDto,
                                               Map<String, Object> mapRequest,
                                               Integer action) {
        // The result depends on group and doType. For "Normal" or "Storage", every id is processed
        // and the messages are joined with no separator; for "NET", the method returns after the
        // first id. A doType other than 1 or 2 adds nothing. Any other group, a null key, a null
        // action with doType 1, or any error ends in "". mapRequest is keyed by the enum constant
        // name, so with several ids the last id's value wins.
        try {
            boolean result = ApqHwController.initApqHwControl();
            log.info("APQ_HWPORT_Initialize ret:{}", result);
            HwPortControllerDto.DeviceHardwareEnum deviceHardwareEnum = hwPortControllerDto.getKey();
            int doType = hwPortControllerDto.getDoType();
            int limitType = hwPortControllerDto.getLimitType();
            int value = hwPortControllerDto.getValue();
            List<Integer> hwDeviceIds = deviceHardwareEnum.getNewHwDeviceIds();
            String hwDeviceName = deviceHardwareEnum.getName();
            log.info("查询 {} 权限 {}", hwDeviceName, doType);
            String resultText = "";
            if (Objects.equals(deviceHardwareEnum.getHwGroup(), "Normal") ||
                    Objects.equals(deviceHardwareEnum.getHwGroup(), "Storage")) {
                for (Integer hwDeviceId : hwDeviceIds) {
                    // 阻止并记录
                    if (doType == 1) {
                        // 查询设备权限
                        int ret = ApqHwController.getNormalDevicePermit(hwDeviceId);
                        log.info("APQ_HWPORT_GetDevicePermit doType:{}, limitType;{}，value:{}, hwDeviceId:{}, name;{}, ret:{}", doType, limitType, value, hwDeviceId, hwDeviceName, ret);
                        String ret_value = "";
                        if (ret == 1) {
                            ret_value = "成功";
                        } else {
                            ret_value = "失败";
                        }
                        // With action 0 and a read permit of 0, the permit is set to 1 and the map
                        // gets the boolean result of that call; otherwise the map gets the int
                        // that was read. For example, ret 0, action 0 and a successful set give
                        // map value true and "处理结果：成功"; ret 0 with action 1 gives map value 0 and
                        // "处理结果：失败".
                        if (action == 0 && ret == 0) {
                            // 屏蔽
                            boolean permitSet = ApqHwController.setNormalDevicePermit(hwDeviceId, 1);
                            mapRequest.put(deviceHardwareEnum.name(), permitSet);
                            if (permitSet) {
                                resultText = resultText + hwDeviceName + "处理动作：阻止并记录" + " ，" + " 处理结果：成功";
                            } else {
                                // Here ret is 0, so a failed set reports "失败".
                                resultText = resultText + hwDeviceName + "处理动作：阻止并记录" + " ，" + " 处理结果：" + ret_value;
                            }
                        } else {
                            mapRequest.put(deviceHardwareEnum.name(), ret);
                            resultText = resultText + hwDeviceName + "处理动作：阻止并记录" + " ，" + " 处理结果：" + ret_value;
                        }
                    } else if (doType == 2) {
                        // 仅记录
                        int ret = ApqHwController.getNormalDevicePermit(hwDeviceId);
                        log.info("APQ_HWPORT_GetDevicePermit doType:{}, limitType;{}，value:{}, hwDeviceId:{}, name;{}, ret:{}", doType, limitType, value, hwDeviceId, hwDeviceName, ret);
                        // Record-only always reports "成功", whatever permit was read; the raw value
                        // goes into the map.
                        mapRequest.put(deviceHardwareEnum.name(), ret);
                        resultText = resultText + hwDeviceName + "处理动作：记录" + " ，" + " 处理结果：成功";
                    }
                }
                return resultText;
            } else if (Objects.equals(deviceHardwareEnum.getHwGroup(), "NET")) {
                // The checks match the branch above but use the network permit calls, and each
                // branch returns on the first id, so later ids are never read; an empty id list
                // falls through to "".
                for (Integer hwDeviceId : hwDeviceIds) {
                    // 阻止并记录
                    if (doType == 1) {
                        // 查询网络设备权限
                        int ret = ApqHwController.getNetworkDevicePermit(hwDeviceId);
                        log.info("APQ_HWPORT_GetDevicePermit doType:{}, limitType;{}，value:{}, hwDeviceId:{}, name;{}, ret:{}", doType, limitType, value, hwDeviceId, hwDeviceName, ret);
                        String ret_value = "";
                        if (ret == 1) {
                            ret_value = "成功";
                        } else {
                            ret_value = "失败";
                        }
                        if (action == 0 && ret == 0) {
                            boolean permitSet = ApqHwController.setNetworkDevicePermit(hwDeviceId, 1);
                            mapRequest.put(deviceHardwareEnum.name(), permitSet);
                            if (permitSet) {
                                return hwDeviceName + "处理动作：阻止并记录" + " ，" + " 处理结果：成功";
                            } else {
                                return hwDeviceName + "处理动作：阻止并记录" + " ，" + " 处理结果：" + ret_value;
                            }
                        } else {
                            mapRequest.put(deviceHardwareEnum.name(), ret);
                            return hwDeviceName + "处理动作：阻止并记录" + " ，" + " 处理结果：" + ret_value;
                        }
                    } else if (doType == 2) {
                        // 仅记录
                        int ret = ApqHwController.getNetworkDevicePermit(hwDeviceId);
                        log.info("APQ_HWPORT_GetDevicePermit doType:{}, limitType;{}，value:{}, hwDeviceId:{}, name;{}, ret:{}", doType, limitType, value, hwDeviceId, hwDeviceName, ret);
                        mapRequest.put(deviceHardwareEnum.name(), ret);
                        return hwDeviceName + "处理动作：记录" + " ，" + " 处理结果：成功";
                    }
                }
            }
        } catch (Throwable e) {
            log.error("APQ_HWPORT ERROR: {}", e.getMessage());
        } finally {
            log.info("do hwport controller finally flag.");
        }
        log.info("do hwport controller completed.");
        // This return is reached for unhandled groups, after a caught error, or when no branch
        // returned.
        return "";
    }
}
