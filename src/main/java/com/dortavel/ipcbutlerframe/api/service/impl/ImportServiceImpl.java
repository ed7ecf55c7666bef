/*
 * Imports a license file, verifies and decrypts it into a FacilityRegisterInfo, stores it as the
 * device's single registration record, and then announces the device over MQTT.
 * importAuthorizationData drives the flow. checkLicAndDecode yields the bean, and
 * checkRegisterInfoAndSave inserts or overwrites the stored record. checkNetworkStatus probes the
 * broker, calls sendRegister and adds the broker host to known_hosts, and initData clears tasks,
 * policies, monitoring data and incident records before restarting or dropping the MQTT client.
 * dealRegisterFail reuses initData with "cancelRegister" when an incoming register code differs
 * from the stored one. Shared state lives in the injected services; the class itself holds only
 * configuration values.
 */
package com.dortavel.ipcbutlerframe.api.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.Sign;
import cn.hutool.crypto.asymmetric.SignAlgorithm;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttStandardMessage;
import com.dortavel.ipcbutlercommon.common.enums.ResultCodeEnum;
import com.dortavel.ipcbutlercommon.common.utils.CommandExecutionUtil;
import com.dortavel.ipcbutlercommon.common.utils.SaltedSHA256Util;
import com.dortavel.ipcbutlercommon.common.utils.VerificationUtil;
import com.dortavel.ipcbutlercommon.common.vo.register.FacilityRegisterInfo;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlerframe.api.service.IFacilityAttrMonitorService;
import com.dortavel.ipcbutlerframe.api.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlerframe.api.service.IHardwareStrategyService;
import com.dortavel.ipcbutlerframe.api.service.IImportService;
import com.dortavel.ipcbutlerframe.api.service.IIncidentRecallService;
import com.dortavel.ipcbutlerframe.api.service.IOmTaskService;
import com.dortavel.ipcbutlerframe.api.service.IPortControlService;
import com.dortavel.ipcbutlerframe.api.service.ISoftwareInstallService;
import com.dortavel.ipcbutlerframe.api.service.ISoftwareTemplateService;
import com.dortavel.ipcbutlerframe.api.service.IStrategyService;
import com.dortavel.ipcbutlerframe.attributes.launcher.def.AttributesLauncher;
import com.dortavel.ipcbutlerframe.attributes.manager.IBoardManager;
import com.dortavel.ipcbutlerframe.attributes.manager.IDiskManager;
import com.dortavel.ipcbutlerframe.common.context.AttributeApplicationContext;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.worker.PahoMqttServiceLauncher;
import com.dortavel.ipcbutlerframe.serve.handle.stop.BlackWhiteListStopHandler;
import com.dortavel.ipcbutlerframe.serve.handle.stop.HardwareControlStopHandler;
import com.dortavel.ipcbutlerframe.serve.handle.stop.PortControlStopHandler;
import com.dortavel.ipcbutlerframe.serve.task.om.OmTaskHandler;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
@Transactional(rollbackFor = Exception.class)
public class ImportServiceImpl implements IImportService {
    private final static Logger log = LoggerFactory.getLogger(ImportServiceImpl.class);
    /**
     * String.format fills this with a shell-quoted host. -H writes hashed host names, >> appends
     * so earlier entries stay, and -- keeps a host that begins with '-' from being read as an
     * option. Each call that reaches this step appends another set of lines.
     */
    private final static String SSH_KEYSCAN = "ssh-keyscan -H -- %s >> ~/.ssh/known_hosts";

    /**
     * checkLicAndDecode uses this public key to verify the license signature with SHA512withRSA.
     * The RSA_PUB_KEY property overrides the inline default.
     */
    @Value("${RSA_PUB_KEY:MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCkdawcqsJsp8fxQ6Lf+z9mbzJyKYY47NpZO0FkbGqKq0duppC8FZDroKqcPfP2wB0z2AGyb6MYYhRH6sTsW5LmPiNi5it3d6oBUzh7AFGZhgm5bL9K5/+FYUQt3kzvwdUK+/PJladBAidLeQoG8YEqoo7sCr4bfj6B8DQwEuk3mwIDAQAB}")
    public String RSA_PUB_KEY;

    /**
     * Sent as clientVersion in the register payload. The placeholder gives no default value.
     */
    @Value("${apq.clientVersion}")
    private String clientVersion;

    @Resource
    private IFacilityRegisterInfoService facilityRegisterInfoService;

    @Resource
    private OmTaskHandler omTaskHandler;

    @Resource
    private ISoftwareInstallService softwareInstallService;

    @Resource
    private IOmTaskService omTaskService;

    @Resource
    private BlackWhiteListStopHandler blackWhiteListStopHandler;
    @Resource
    private PortControlStopHandler portControlStopHandler;
    @Resource
    private HardwareControlStopHandler hardwareControlStopHandler;
    @Resource
    private ISoftwareTemplateService softwareTemplateService;
    @Resource
    private IPortControlService portControlService;
    @Resource
    private IHardwareStrategyService hardwareStrategyService;
    @Resource
    private IStrategyService strategyService;
    @Resource
    private IIncidentRecallService incidentRecallService;
    @Resource
    private IFacilityAttrMonitorService facilityAttrMonitorService;

    @Autowired
    private IPahoMqttService pahoMqttService;
    @Resource
    private PahoMqttServiceLauncher pahoMqttServiceLauncher;

    @Resource
    private AttributesLauncher attrLauncher;

    @Resource
    private IDiskManager diskManager;
    @Resource
    private IBoardManager boardManager;

    /**
     * The whole upload is read as UTF-8 text outside the try, so I/O errors reach the caller. Any
     * failure while decoding or saving is logged and turned into one generic failure Result.
     */
    @Override
    public Result importAuthorizationData(MultipartFile file) throws Exception {
        String licenseCode = IoUtil.readUtf8(file.getInputStream());
        try{
            FacilityRegisterInfo facilityRegisterInfo = checkLicAndDecode(licenseCode);
            log.debug("import license,facilityRegisterInfo is {}", facilityRegisterInfo);
            return checkRegisterInfoAndSave(facilityRegisterInfo);
        }catch(Exception e){
            Result fail = Result.fail();
            log.error(e.getMessage(), e);
            fail.setMsg("授权文件错误，请检查授权文件是否正确！");
            return fail;
        }
    }

    /**
     *查询注册信息，如果注册信息存在，则更新注册信息，否则新增注册信息
     * @param facilityRegisterInfo 设备注册信息对象
     * @return 初始化结果
     */
    private Result checkRegisterInfoAndSave(FacilityRegisterInfo facilityRegisterInfo) {
        // The list comes from storage and the latest record from the service's cache. A missing
        // list, a missing cached record, or a cached record without a broker host each count as no
        // prior registration.
        List<FacilityRegisterInfo> registerInfoList = facilityRegisterInfoService.getFacilityRegisterInfoList();
        FacilityRegisterInfo latestRegisterInfo = facilityRegisterInfoService.getCachedFacilityRegisterInfo();
        log.debug("registerInfoList is {}, latestRegisterInfo is {}", registerInfoList, latestRegisterInfo);
        if (CollUtil.isEmpty(registerInfoList) || Objects.isNull(latestRegisterInfo) || StrUtil.isEmpty(latestRegisterInfo.getMqttAddrHost())) {
            // 1、之前无注册信息，则新增注册
            facilityRegisterInfo.setRegisterCode(201);
            // Leftover rows are cleared first, so the new record is the only one stored.
            facilityRegisterInfoService.deleteFacilityRegisterInfo();
            Integer integer = facilityRegisterInfoService.addFacilityRegisterInfo(facilityRegisterInfo);
            log.debug("no register info, add register info result is {}", integer);
            if (integer > 0) {
                Result result = checkNetworkStatus(facilityRegisterInfo);
                // Runs for every fresh import, even when checkNetworkStatus returned a failure,
                // because the result is only returned afterwards.
                initData("importRegister");
                return result;
            } else {
                return Result.fail("注册信息存储失败");
            }
        } else {
            // 2、之前有注册信息（无论注册成功或失败）具体处理：
            //检查配置参数是否有变动，有变动则重新初始化数据
            boolean isChange = false;

            // 此处仅保留一个注册信息，且为第一次注册的id（保留最小id的信息）
            int id = registerInfoList.stream().mapToInt(FacilityRegisterInfo::getId).min().getAsInt();
            // Reaching this branch means registerInfoList is non-empty, so min().getAsInt() and
            // this get() always find a value. The row with the smallest id is the one kept and
            // compared.
            FacilityRegisterInfo exitRegisterInfo = registerInfoList.stream().filter(r -> r.getId().equals(id)).findFirst().get();
            // Only host, port and secret key count as a change. For example, a new file with the
            // same broker and key but a different tenant leaves isChange false, so initData is
            // skipped below.
            if (!StrUtil.equals(exitRegisterInfo.getMqttAddrHost(), facilityRegisterInfo.getMqttAddrHost()) ||
                    !StrUtil.equals(exitRegisterInfo.getMqttAddrPort(), facilityRegisterInfo.getMqttAddrPort()) ||
                    !StrUtil.equals(exitRegisterInfo.getSecretKey(), facilityRegisterInfo.getSecretKey())) {
                isChange = true;
            }

            log.info("already has register, register min id: " + id);
            // The update is built from the imported values but carries the kept row's id, so it
            // overwrites that row instead of inserting one. Register code 201 and the cleared
            // message and expiration match what a fresh import stores.
            FacilityRegisterInfo registerInfo = BeanUtil.copyProperties(facilityRegisterInfo, FacilityRegisterInfo.class);
            registerInfo.setId(id);
            // 强制覆盖注册信息
            registerInfo.setRegisterCode(201);
            // 重新发送注册信息，清空旧版本内容
            registerInfo.setRegisterMsg(null);
            registerInfo.setRegisterExpirationTime(null);
            Integer integer = facilityRegisterInfoService.updateFacilityRegisterStatusInfo(registerInfo);
            log.debug("update register info {} result is {}", registerInfo, integer);

            // Extra rows are deleted before the network check, so only the min-id row remains even
            // if that check fails.
            if (registerInfoList.size() > 1) {
                // 如果有多条注册信息，则清理其他注册信息
                cleanRegisterInfo(id, registerInfoList);
            }

            // integer is the update count. Zero means the kept row was not updated, and then
            // neither the network check nor reinitialisation runs.
            if (integer > 0) {
                Result result = checkNetworkStatus(registerInfo);
                // 如果注册失败，则清理注册信息
                if (Objects.equals(ResultCodeEnum.FAIL.getCode(), result.getCode())) {
                    // 特殊清理操作
                    cleanRegisterInfo(998, registerInfoList);
                }
                if (isChange) {
                    initData("importRegister");
                }
                return result;
            } else {
                return Result.fail("注册信息更新失败");
            }
        }
    }

    /**
     * 初始化数据
     *
     * @param method 方法
     */
    @Override
    public void initData(String method) {
        // 1、停止并删除运维任务信息
        try {
            // Each of the first four stages has its own try, so a failure is logged and the later
            // stages still run. Stage five is not wrapped, so its exceptions reach the caller.
            // method is compared only with "cancelRegister"; any other value, such as
            // "importRegister", takes the sync and restart paths.
            omTaskHandler.deleteAllOmTask();
            omTaskService.deleteAllOmTaskRelevanceTable();
        } catch (Exception e) {
            log.error("---------------停止并删除任务信息失败---------------", e);
        }

        // 2、取消注册时删除装机软件信息，否则同步装机软件信息
        try {
            if (StrUtil.equals(method, "cancelRegister")) {
                softwareInstallService.deleteSoftwareInstall();
            } else {
                softwareInstallService.syncSoftwareInstall();
            }
        } catch (Exception e) {
            log.error("---------------同步装机软件失败---------------", e);
        }

        // 3、停止网控策略（黑白名单、端口、硬件策略），删除相关记录

        try {
            // All stop calls run before any record is deleted. One exception skips every remaining
            // call in this block, including the incident deletion.
            blackWhiteListStopHandler.stopBlackList();
            blackWhiteListStopHandler.stopWhiteList();
            portControlStopHandler.stopPortControlList();
            hardwareControlStopHandler.stopHardwareList();

            softwareTemplateService.deleteAllSoftwareTemplate();
            portControlService.deleteAllPortControl();
            hardwareStrategyService.deleteAllHardwareStrategy();
            strategyService.deleteAllStrategy();

            // 删除事件管控相关数据
            incidentRecallService.deleteAllIncidentRecall();
        } catch (Exception e) {
            log.error("---------------停止策略管控并删除相关数据失败---------------", e);
        }

        // 4、删除设备属性工况、上报属性
        try {
            facilityAttrMonitorService.deleteAllfacilityAttrMonitor();
        } catch (Exception e) {
            log.error("---------------删除设备监测属性数据失败---------------", e);
        }

        // 5、（重启）mqtt客户端
        if (StrUtil.equals(method, "cancelRegister")) {
            // 5.1 取消注册逻辑
            // 删除注册信息，关闭并清除客户端
            facilityRegisterInfoService.deleteFacilityRegisterInfo();
            pahoMqttServiceLauncher.cleanTbClient();

        } else {
            // 5.2 导入注册逻辑
            // 使用已存在的注册信息，重新初始化mqtt客户端
            FacilityRegisterInfo registerInfo = facilityRegisterInfoService.getCachedFacilityRegisterInfo();
            // A restart needs the cached record; when it is null, the existing client is left as
            // it is.
            if (Objects.nonNull(registerInfo)) {
                // 重启客户端
                pahoMqttServiceLauncher.reInitMqttClient();
            }
        }
    }

    /**
     * 检查mqtt连接状态，及ssh-keyscan -H 添加信任列表
     *
     * @param registerInfo 注册信息
     * @return 检查结果
     */
    private Result checkNetworkStatus(FacilityRegisterInfo registerInfo) {
        // Success needs isValidMqttAddr and isValidSendRegister both to be true.
        boolean isValidMqttAddr = false;
        boolean isValidFacility = false;
        boolean isValidSendRegister = false;

        try {
            log.debug("check network status, mqttAddrHost is {}, mqttAddrPort is {}", registerInfo.getMqttAddrHost(), registerInfo.getMqttAddrPort());
            // A port that is not a number throws here and is caught below. That gives the generic
            // login failure instead of the connection message.
            isValidMqttAddr =
                    VerificationUtil.isConnNetworkNormal(registerInfo.getMqttAddrHost(),
                            Integer.parseInt(registerInfo.getMqttAddrPort()));
            if (!isValidMqttAddr) {
                return Result.fail("连接服务器失败，请检查网络后重试。");
            }

            // This flag is set before the ssh-keyscan step. An error while running that command is
            // caught and still leaves a success result when both flags are true.
            isValidSendRegister = sendRegister(registerInfo);

            // 非windows环境下，在~/.ssh/known_hosts中添加信任
            if (!ApplicationContext.isWindows()) {
                String host = registerInfo.getMqttAddrHost();
                // The host is quoted so it reaches ssh-keyscan as one argument. For example, host
                // a'b yields ssh-keyscan -H -- 'a'\''b' >> ~/.ssh/known_hosts.
                String addCmd = String.format(SSH_KEYSCAN, shellQuote(host));
                CommandExecutionUtil.executeLinuxCommand(addCmd);
                log.info("add host to ssh trust list, host is {}, cmd is {}", host, addCmd);
            }
        } catch (Exception e) {
            log.error("check network status error.", e);
        }

        if (isValidMqttAddr && isValidSendRegister) {
            return Result.ok(registerInfo).msg("以成功导入授权文件，正在等待管家激活验证");
        }

        return Result.fail("登录失败，请检查网络及文件，并重新导入。");
    }

    /**
     * 将参数包裹为单个shell参数
     *
     * @param value 参数值
     * @return 单引号包裹后的参数
     */
    private static String shellQuote(String value) {
        // For each embedded single quote, the result closes the quote, adds an escaped quote and
        // reopens it. A null value becomes '', so the command still receives one argument.
        return "'" + StrUtil.nullToEmpty(value).replace("'", "'\\''") + "'";
    }

    /**
     * 清理注册信息
     *
     * @param id 保留注册信息id
     * @param registerInfoList 注册信息列表
     */
    private void cleanRegisterInfo(int id, List<FacilityRegisterInfo> registerInfoList) {
        log.debug("clean register info, retain id is {}, delete registerInfoList is {}", id, registerInfoList);
        // Deletes, one row at a time through the service, every entry whose id differs from id.
        // The comparison uses equals on the boxed id.
        registerInfoList.stream().filter(i -> !i.getId().equals(id)).forEach(i -> facilityRegisterInfoService.deleteFacilityRegisterInfoById(i.getId()));
    }

    /**
     * 检查并解密文件，获取注册信息
     *
     * @param lic 注册数据
     * @return 设备注册授权信息（解密对象）
     * @throws RuntimeException 解密失败
     */
    public FacilityRegisterInfo checkLicAndDecode(String lic) throws RuntimeException {
        // Returns null for blank input or a failed signature. A parse, decode or decrypt error is
        // rethrown as a RuntimeException that carries only the message.
        FacilityRegisterInfo licenseBean = null;
        // 1、初始化校验工具和数据
        Sign signVerifyInstance =
                SecureUtil.sign(SignAlgorithm.SHA512withRSA, null, RSA_PUB_KEY);

        // 2、检查数据是否为空
        if (StrUtil.isBlank(lic)) {
            log.debug("lic is blank");
            return licenseBean;
        }

        // Layout: 16 characters of AES key, 3 hex digits giving the encrypted-data length, that
        // many characters of encrypted data, then a hex signature. For example, digits 0a0 give
        // 160, so the data is chars 19 to 178 and the signature starts at 179. Three digits cap
        // the data at 4095 characters, and a string too short throws
        // StringIndexOutOfBoundsException.
        try {
            //2、提取数据附属信息（aes秘钥、加密后数据、签名值）
            String aesKey = lic.substring(0, 16);
            int encDataLength = Integer.parseInt(lic.substring(16, 19), 16);
            String encData = lic.substring(19, 19 + encDataLength);
            String sign = lic.substring(19 + encDataLength);

            //3、校验签名
            if (!signVerifyInstance.verify(encData.getBytes(StandardCharsets.UTF_8),
                    HexUtil.decodeHex(sign))) {
                // The check covers the encrypted text's UTF-8 bytes, not the decrypted JSON, so
                // altered data is rejected before decryption.
                log.debug("verify is not pass");
                return licenseBean;
            }

            //4、文件解密
            String data = SecureUtil.aes(aesKey.getBytes(StandardCharsets.UTF_8))
                    .decryptStr(encData);
            // The key's UTF-8 bytes form the AES key, and decryptStr decodes the hex or Base64
            // text before decrypting it. The resulting JSON is mapped onto FacilityRegisterInfo
            // fields by name.
            licenseBean = JSONUtil.toBean(data, FacilityRegisterInfo.class);
            log.info("licenseBean is {}", licenseBean);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage());
        }

        return licenseBean;
    }

    /**
     * 发送注册信息
     *
     * @param facilityRegisterInfo 设备注册信息
     * @return 是否发送成功
     */
    @Override
    public Boolean sendRegister(FacilityRegisterInfo facilityRegisterInfo) {
        // The device identifier goes into both the sign and the payload, and the timestamp goes
        // into both the sign and createTime. The message therefore carries the same values that
        // were signed.
        String deviceIdentifier = AttributeApplicationContext.getInstance().getDeviceIdentifier();
        long timestamp = System.currentTimeMillis();
        // 生成盐加密校验值

        String sign;
        try {
            sign = SaltedSHA256Util.generateSign(
                    Long.toString(facilityRegisterInfo.getProductId()),
                    facilityRegisterInfo.getFacilityCode(),
                    facilityRegisterInfo.getSecretKey(),
                    "salt",
                    deviceIdentifier,
                    timestamp);
        } catch (NoSuchAlgorithmException e) {
            log.error("生成盐加密校验值失败：", e);
            // Only a missing hash algorithm yields false; other exceptions propagate to the
            // caller.
            return false;
        }

        // 构建请求数据，其中包含设备信息、产品信息等
        Map<String, Object> data =
                MapUtil.<String, Object>builder(new HashMap<>())
                        .put("tenantId", facilityRegisterInfo.getTenantId())
                        .put("productId", facilityRegisterInfo.getProductId())
                        .put("deviceId", facilityRegisterInfo.getFacilityCode())
                        .put("secret", facilityRegisterInfo.getSecretKey())
                        .put("deviceIdentifier", deviceIdentifier)
                        .put("clientVersion", clientVersion)
                        .build();

        // 构建 MQTT 消息
        MqttStandardMessage mqttStandardMessage =
                MqttStandardMessage.builder()
                        .functionItem("register")
                        .subFunctionItem("")
                        .createTime(timestamp)
                        .sign(sign)
                        .ID(UUID.randomUUID().toString())
                        .data(data)
                        .build();

        // 发送消息到服务器
        pahoMqttService.upSystemMsg(mqttStandardMessage);

        // true only means the message was passed to upSystemMsg; no reply is checked here.
        return true;
    }

    /**
     * 发送属性规范
     */
    @Override
    public void sendAttributesSpecifications() {
        attrLauncher.collectAndSendAttributesSpecifications();
    }

    /**
     * Acts only when code differs from the stored register code. In that case
     * initData("cancelRegister") deletes the registration and drops the client, and then a new row
     * holding just code and msg is added. Because that row now stores code, a repeat call with the
     * same code does nothing. For example, stored 201 and incoming 201 also does nothing.
     */
    @Override
    public void dealRegisterFail(String msg, Integer code) {
        FacilityRegisterInfo facilityRegisterInfo = facilityRegisterInfoService.getFacilityRegisterInfo();
        if (Objects.isNull(facilityRegisterInfo)) {
            log.warn("facilityRegisterInfo is null");
            return;
        }

        // 当前的注册码改变，则走取消注册，初始化数据流程
        if (!facilityRegisterInfo.getRegisterCode().equals(code)) {
            log.info("facilityRegisterInfo changed curCode is {}, code is {}", facilityRegisterInfo.getRegisterCode(), code);
            initData("cancelRegister");

            FacilityRegisterInfo abnormalInfo = new FacilityRegisterInfo();
            abnormalInfo.setRegisterCode(code);
            abnormalInfo.setRegisterMsg(msg);
            facilityRegisterInfoService.addFacilityRegisterInfo(abnormalInfo);
        }
    }
}
