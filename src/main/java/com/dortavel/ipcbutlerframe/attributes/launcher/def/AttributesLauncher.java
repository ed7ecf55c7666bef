/*
 * Sets up three recurring jobs and runs two of them itself: a twelve-hourly snapshot of fixed
 * hardware and OS details, and a thirty-second snapshot of live readings. The third job, run every
 * thirty minutes, is the health calculation in HealthEvaluateService. Each snapshot hands one task
 * per attribute to a shared thread pool, and each task asks one injected manager for a value and
 * writes it through AttributesCollectUtil.putData into a map keyed by the attribute's item name.
 * The scheduler thread waits on every future, then passes the map, a batch label and the start
 * timestamp to AttrProcessor.dealData. The usage path also stores its timestamp in the shared
 * AttributeApplicationContext before it collects anything.
 */
package com.dortavel.ipcbutlerframe.attributes.launcher.def;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttributes;
import com.dortavel.ipcbutlerframe.attributes.launcher.IAttributesLauncher;
import com.dortavel.ipcbutlerframe.attributes.manager.IBoardManager;
import com.dortavel.ipcbutlerframe.attributes.manager.ICameraManager;
import com.dortavel.ipcbutlerframe.attributes.manager.ICpuManager;
import com.dortavel.ipcbutlerframe.attributes.manager.IDiskManager;
import com.dortavel.ipcbutlerframe.attributes.manager.IGpuManager;
import com.dortavel.ipcbutlerframe.attributes.manager.IMemoryManager;
import com.dortavel.ipcbutlerframe.attributes.manager.INetworkManager;
import com.dortavel.ipcbutlerframe.attributes.manager.IOperatingSystemManager;
import com.dortavel.ipcbutlerframe.attributes.processors.AttrProcessor;
import com.dortavel.ipcbutlerframe.attributes.utils.AttributesCollectUtil;
import com.dortavel.ipcbutlerframe.common.context.AttributeApplicationContext;
import com.dortavel.ipcbutlerframe.health.service.HealthEvaluateService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class AttributesLauncher implements IAttributesLauncher {
    private static final Logger log = LoggerFactory.getLogger(AttributesLauncher.class);
    /**
     * 主板管理接口
     */
    @Resource
    private IBoardManager boardManager;
    /**
     * 相机管理接口
     */
    @Resource
    private ICameraManager cameraManager;
    /**
     * CPU管理接口
     */
    @Resource
    private ICpuManager cpuManager;
    /**
     * 磁盘管理接口
     */
    @Resource
    private IDiskManager diskManager;
    /**
     * GPU管理接口
     */
    @Resource
    private IGpuManager gpuManager;
    /**
     * 内存管理接口
     */
    @Resource
    private IMemoryManager memoryManager;
    /**
     * 网络管理接口
     */
    @Resource
    private INetworkManager networkManager;
    /**
     * 操作系统管理接口
     */
    @Resource
    private IOperatingSystemManager operatingSystemManager;
    /**
     * Only triggers the recurring runs; the per-attribute collection work is handed on to
     * appAttrCollectTasksExecutor. A collection round therefore occupies a scheduler thread mainly
     * while it waits on the futures.
     */
    @Resource
    private TaskScheduler appSystemTasksExecutor;
    /**
     * Receives every finished snapshot with a label, either "specifications" or "usage", and the
     * millisecond time at which that round started.
     */
    @Resource
    private AttrProcessor attrProcessor;
    /**
     * Pool shared by both collectors, which submit one task per attribute. Its sizing decides how
     * many manager calls run at the same time, and a specification round and a usage round that
     * overlap compete for the same threads.
     */
    @Resource
    private ThreadPoolTaskExecutor appAttrCollectTasksExecutor;
    /**
     * Used only as the target of the thirty-minute schedule in launch().
     */
    @Resource
    private HealthEvaluateService healthEvaluateService;

    /**
     * Each registration sits in its own try block, so if one fails the later ones are still
     * registered. The catch covers only the act of registering, not exceptions thrown later inside
     * a scheduled run. With these periods, every twelve hours the usage job runs 43200 / 30 = 1440
     * times and the health job runs 720 / 30 = 24 times for each single specification run.
     */
    @Override
    public void launch() {
        // No start time is given, so the first specification snapshot is taken as soon as possible
        // after launch rather than twelve hours later.
        try {
            // 启动发送属性采集项和采集属性规格数据任务
            appSystemTasksExecutor.scheduleAtFixedRate(this::collectAndSendAttributesSpecifications, Duration.ofHours(12));
        }catch (Exception e){
            log.error("start send attributes specifications task error.",e);
        }

        // A thirty-second period means a round whose manager calls take longer than thirty seconds
        // leaves no idle gap before the next one is due.
        try {
            // 启动发送属性采集项和采集属性使用率数据任务
            appSystemTasksExecutor.scheduleAtFixedRate(this::collectAndSendAttributesUsage, Duration.ofSeconds(30));
        }catch (Exception e){
            log.error("start send attributes usage task error.",e);
        }

        // The method reference is bound to the injected service when it is registered, so every
        // run calls that same bean.
        try {
            // 启动计算设备健康度任务
            appSystemTasksExecutor.scheduleAtFixedRate(healthEvaluateService::calculateHealth, Duration.ofMinutes(30));
        } catch (Exception e) {
            log.error("start calculate health error.", e);
        }
    }

    /**
     * 采集属性规格并发送
     */
    public void collectAndSendAttributesSpecifications(){
        // The timestamp is read before any collecting starts, so it marks the start of the round.
        // A slow manager call delays the send but does not move the stamp.
        long createTime = System.currentTimeMillis();
        // Blocks this scheduler thread until all 27 specification tasks have been waited on.
        Map<String,FacilityAttrContent> attributesData = collectAttributesSpecifications();
        // 处理属性数据
        attrProcessor.dealData("specifications",attributesData,createTime);
    }

    /**
     * 采集属性使用率并发送
     */
    private void collectAndSendAttributesUsage(){
        // Example: a round starting at time T stores T in the context, collects, and then sends
        // with the same T. The context value and the value sent with the batch therefore always
        // match for the same round.
        long createTime = System.currentTimeMillis();
        // Set before the collectors are submitted, so any code that reads the collection time
        // during this round sees this round's value rather than the previous round's.
        AttributeApplicationContext.getInstance().setCollectionTime(createTime);
        // Blocks until all 35 usage tasks have been waited on; the processor then labels the batch
        // "usage".
        Map<String,FacilityAttrContent> attributesData = collectAttributesUsage();
        // 处理属性数据
        attrProcessor.dealData("usage",attributesData,createTime);
    }

    /**
     * 采集属性规格
     * @return 返回采集的数据
     */
    private Map<String,FacilityAttrContent> collectAttributesSpecifications(){
        // One future per submitted task, kept so getResults can wait on every one of them before
        // the map is read.
        List<Future<?>> futures = new ArrayList<>();
        // Pool threads write into this map at the same time, which is why it is a
        // ConcurrentHashMap. A new map is made on each call, so a round never sees entries left
        // over from an earlier round.
        Map<String, FacilityAttrContent> collectData = new ConcurrentHashMap<>();
        // 操作系统 start
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.OPERATING_SYSTEM_INFO.getItemName(), operatingSystemManager::getOperatingSystemInfo)));
        // Every task has the same shape: an item name from FacilityAttributes as the key and a
        // manager method as the value source. Adding an attribute therefore means adding one more
        // submit line here, with no change to the waiting or sending code.
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.OPERATING_SYSTEM_VERSION.getItemName(), operatingSystemManager::getOperatingSystemVersion)));
        // 操作系统 end

        // CPU start
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.CPU_NAME.getItemName(), cpuManager::getCpuName)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.CPU_BASE_SPEED.getItemName(), cpuManager::getCpuBaseSpeed)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.CPU_DRIVER.getItemName(), cpuManager::getCpuDriver)));
        // CPU end

        // 主板 start
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.BOARD_TYPE.getItemName(), boardManager::getBoardType)));
        // Board version and driver info are read in separate tasks, so one slow call does not hold
        // up the other, although both still delay the end of the round.
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.BOARD_VERSION.getItemName(), boardManager::getBoardVersion)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.BOARD_DRIVER_INFO.getItemName(), boardManager::getBoardDriverInfo)));
        // 主板 end

        // 内存 start
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.MEMORY_CAP.getItemName(), memoryManager::getMemoryCap)));
        // 内存 end

        // 显卡 start
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.GPU_NAME.getItemName(), gpuManager::getGpuDeviceName)));
        // The seven GPU entries are separate tasks, so the same gpuManager may be called from
        // several pool threads at once during one round.
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.GPU_DRIVER_VERSION.getItemName(), gpuManager::getGpuDriverVersion)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.GPU_DRIVER_PROVIDER.getItemName(), gpuManager::getGpuDriverProviderName)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.GPU_DRIVER_DESC.getItemName(), gpuManager::getGpuDriverDescription)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.GPU_RAM_TOTAL.getItemName(), gpuManager::getGpuVideoRamMB)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.GPU_RAM_DEDICATED.getItemName(), gpuManager::getGpuDedicatedRamMB)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.GPU_RAM_SHARE.getItemName(), gpuManager::getGpuShareRamMB)));
        // 显卡 end

        // 网络 start
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.NETWORK_MODEL_NAME.getItemName(), networkManager::getNetworkModelName)));
        // The network entries in this method are descriptive details; the live link readings are
        // collected by the usage method.
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.NETWORK_CLASSIFICATION.getItemName(), networkManager::getNetworkClassification)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.NETWORK_MAC.getItemName(), networkManager::getNetworkMac)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.NETWORK_DRIVER.getItemName(), networkManager::getNetworkDriver)));
        // 网络 end

        // 摄像机 start
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.CAMERA_DRIVERS.getItemName(), cameraManager::getCameraDrivers)));
        // 摄像机 end

        // 磁盘 start
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.DISK_MODEL.getItemName(), diskManager::getDiskModel)));
        // The disk serial number is collected only in this twelve-hourly round, not in the
        // thirty-second one.
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.DISK_SN.getItemName(), diskManager::getDiskSN)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.DISK_CAP.getItemName(), diskManager::getDiskCap)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.DISK_TYPE.getItemName(), diskManager::getDiskType)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.DISK_PROTOCOL.getItemName(), diskManager::getDiskProtocol)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.DISK_PARTITIONS.getItemName(), diskManager::getDiskPartitions)));
        // 磁盘 end
        // 等待所有任务完成
        AttributesCollectUtil.getResults(futures);
        // Returned only after getResults, so the processor never receives a map that pool threads
        // are still filling.
        return collectData;
    }

    /**
     * 采集属性使用率
     * @return 返回采集的数据
     */
    private Map<String,FacilityAttrContent> collectAttributesUsage(){
        // Same fan-out as the specification collector, with its own futures list and map on each
        // call. A usage round that overlaps a specification round therefore never mixes entries
        // with it.
        List<Future<?>> futures = new ArrayList<>();
        // Filled by up to 35 pool threads at once, one per submitted attribute.
        Map<String, FacilityAttrContent> collectData = new ConcurrentHashMap<>();

        // CPU使用率 start
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.CPU_FREQUENCY.getItemName(), cpuManager::getCpuFrequency)));
        // CPU temperature and load are read in separate tasks, so at the same collection time they
        // can come from slightly different moments.
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.CPU_TEMP.getItemName(), cpuManager::getCpuTemp)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.CPU_LOAD.getItemName(), cpuManager::getCpuLoad)));
        // CPU使用率 end

        // 主板使用率 start
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.BOARD_FAN.getItemName(), boardManager::getBoardFan)));
        // Board fan and temperature follow the same pattern as the CPU readings: one manager call
        // per task, each keyed by its own item name.
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.BOARD_TEMP.getItemName(), boardManager::getBoardTemp)));
        // 主板使用率 end

        // 内存使用率 start
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.MEMORY_OCCUPY_RATE.getItemName(), memoryManager::getMemoryOccupyRate)));
        // Memory occupancy rate and available memory are read by two separate calls, so nothing
        // here keeps the two values consistent with each other.
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.MEMORY_AVAILABLE.getItemName(), memoryManager::getMemoryAvailable)));
        // 内存使用率 end

        // 显卡使用率 start
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.GPU_RUNNING_NAME.getItemName(), gpuManager::getGpuName)));
        // The GPU usage entries use item names separate from the specification round's GPU names,
        // so the two batches are keyed independently.
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.GPU_TEMPERATURE.getItemName(), gpuManager::getGpuTemperature)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.GPU_FREQUENCY.getItemName(), gpuManager::getGpuFrequency)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.GPU_RAM_TOTAL_USED.getItemName(), gpuManager::getGpuTotalRamMB)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.GPU_RAM_TOTAL_USED_RATE.getItemName(), gpuManager::getGpuTotalRamUsedRate)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.GPU_RAM_DEDICATED_USED.getItemName(), gpuManager::getGpuDedicatedRamMBUsed)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.GPU_RAM_DEDICATED_USED_RATE.getItemName(), gpuManager::getGpuDedicatedRamUsedRate)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.GPU_RAM_SHARE_USED.getItemName(), gpuManager::getGpuShareRamMBUsed)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.GPU_RAM_SHARE_USED_RATE.getItemName(), gpuManager::getGpuShareRamUsedRate)));

        // 显卡使用率 end

        // 显卡3D负载 start
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.GPU_RAM_LOAD.getItemName(), gpuManager::getGpuD3dJson)));
        // 显卡3D负载 end

        // 网络 start
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.NETWORK_SPEED.getItemName(), networkManager::getNetworkSpeed)));
        // Ten network readings are gathered each round, including addressing details such as DHCP
        // state, IPv4 address, mask and gateway, which are refreshed every thirty seconds.
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.NETWORK_DHCP_ENABLED.getItemName(), networkManager::getNetworkDhcpEnabled)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.NETWORK_IPV4_ADDRESS.getItemName(), networkManager::getNetworkIpv4Address)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.NETWORK_SUBNET_MASK.getItemName(), networkManager::getNetworkSubnetMask)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.NETWORK_GATEWAY.getItemName(), networkManager::getNetworkGateway)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.NETWORK_REAL_TIME_RATE_SEND.getItemName(), networkManager::getNetworkRealTimeRateSend)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.NETWORK_REAL_TIME_RATE_RECV.getItemName(), networkManager::getNetworkRealTimeRateRecv)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.NETWORK_LINK_STATUS.getItemName(), networkManager::getNetworkLinkStatus)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.NETWORK_WIFI_SIGNAL.getItemName(), networkManager::getNetworkWifiSignal)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.NETWORK_MOBILE_SIGNAL.getItemName(), networkManager::getNetworkMobileSignal)));
        // 网络 end

        // 磁盘 start
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.DISK_TOTAL_USAGE.getItemName(), diskManager::getDiskTotalUsage)));
        // The usage percentage and the absolute usage come from separate manager calls run
        // concurrently, so each one is read independently.
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.DISK_TOTAL_USAGE_PERCENTAGE.getItemName(), diskManager::getDiskTotalUsagePercentage)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.DISK_MOST_USED_PARTITION.getItemName(), diskManager::getDiskMostUsedPartition)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.DISK_PARTITION_DETAILS.getItemName(), diskManager::getDiskPartitionDetails)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.DISK_TOTAL_READ_BYTES.getItemName(), diskManager::getDiskTotalReadBytes)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.DISK_TOTAL_WRITE_BYTES.getItemName(), diskManager::getDiskTotalWriteBytes)));

        // SMART status and disk temperature sit in the same thirty-second round as the byte
        // counters above.
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.DISK_SMART_STATUS.getItemName(), diskManager::getDiskSmartStatus)));
        futures.add(appAttrCollectTasksExecutor.submit(()->
                AttributesCollectUtil.putData(collectData,FacilityAttributes.DISK_TEMP.getItemName(), diskManager::getDiskTemp)));

        // 磁盘 end

        AttributesCollectUtil.getResults(futures);
        // As with the specification round, the map is handed back only after every future has been
        // waited on.
        return collectData;
    }
}
