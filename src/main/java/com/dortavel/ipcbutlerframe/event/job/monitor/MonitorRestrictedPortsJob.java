package com.dortavel.ipcbutlerframe.event.job.monitor;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.oshi.OshiUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.enums.event.Event;
import com.dortavel.ipcbutlercommon.common.enums.event.Incident;
import com.dortavel.ipcbutlercommon.common.vo.event.CheckVo;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import oshi.software.os.InternetProtocolStats;

/**
 * 限制端口检查
 * Each checkCondition item names a port (code) and a rule on whether something listens on it (op
 * and threshold, "true"/"false"). A rule without op or threshold reads "= true", so the event fires
 * while the port is open. A port counts as open when a TCP socket listens on it or a UDP socket is
 * bound to it. Every item is decided on its own, one event per port.
 */
@Component
public class MonitorRestrictedPortsJob extends MonitorJob {

    private static final Logger log = LoggerFactory.getLogger(MonitorRestrictedPortsJob.class);

    private static final String DEFAULT_THRESHOLD = "true";

    /**
     * The dispatcher passes no task map to this job, so it keeps its own.
     */
    private final Map<Event, ApqEndpointMonitorJob.MonitorTask> restrictedPortsTasks = new ConcurrentHashMap<>();

    public void handleMonitorRestrictedPortsTask(List<EndpointMonitorConfig> configs,
                                                 ScheduledThreadPoolExecutor schedulerExecutor) {
        handleTask(configs, schedulerExecutor, restrictedPortsTasks,
                Incident.RESTRICTED_PORTS_RUN.getIdentifier());
    }

    @Override
    protected void startTask(EndpointMonitorConfig config) {
        if (config.getEnabled() == 0) {
            return;
        }

        executeMonitorAttrTask(config, () -> {
            try {
                List<CheckVo> checks = config.getCheckCondition();
                if (CollectionUtil.isEmpty(checks)) {
                    log.warn("限制端口检查未配置端口：{}", config);
                    return;
                }
                Set<Integer> openPorts = getOpenPorts();
                log.debug("open ports：{}", openPorts);
                for (CheckVo check : checks) {
                    String port = StrUtil.trim(check.getCode());
                    boolean open = NumberUtil.isInteger(port) && openPorts.contains(Integer.parseInt(port));
                    decideItem(config, check, open, "端口 " + port + " 开放：{}", DEFAULT_THRESHOLD);
                }
            } catch (Exception e) {
                log.error("MonitorRestrictedPorts error", e);
            }
        });
    }

    @Override
    public void startTask(List<EndpointMonitorConfig> configs) {

    }

    /**
     * Local ports with a listening TCP socket or a bound UDP socket, IPv4 and IPv6 (OSHI reads
     * /proc/net on Linux and the IP helper tables on Windows).
     */
    private static Set<Integer> getOpenPorts() {
        return OshiUtil.getOs().getInternetProtocolStats().getConnections().stream()
                .filter(connection -> connection.getState() == InternetProtocolStats.TcpState.LISTEN
                        || StrUtil.startWith(connection.getType(), "udp"))
                .map(InternetProtocolStats.IPConnection::getLocalPort)
                .collect(Collectors.toSet());
    }
}
