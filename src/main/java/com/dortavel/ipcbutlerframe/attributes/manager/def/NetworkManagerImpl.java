package com.dortavel.ipcbutlerframe.attributes.manager.def;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.net.Ipv4Util;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.oshi.OshiUtil;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDetail;
import com.dortavel.ipcbutlercommon.common.utils.CommandExecutionUtil;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import oshi.hardware.NetworkIF;
import oshi.util.FileUtil;

/**
 * Network adapters (OSHI's non-local interfaces) read through OSHI, the Linux sysfs and
 * /proc/net/route, iproute2 (DHCP), NetworkManager (Wi-Fi) and ModemManager (mobile signal).
 * Each getter gives one detail per interface, the interface name as record id; attrData joins the
 * values with "," except for the rates, which are summed. A value the machine cannot give is left
 * out; the Linux-only readings give null on Windows.
 */
@Component
public class NetworkManagerImpl extends NetworkManager {

    private static final String SYS_CLASS_NET = "/sys/class/net/";
    private static final String PROC_NET_ROUTE = "/proc/net/route";

    /**
     * Real-time rates are the byte counters' growth over this many milliseconds.
     */
    private static final long RATE_SAMPLE_MILLIS = 1000L;

    private static final long COMMAND_TIMEOUT_SECONDS = 3L;

    /**
     * iproute2 marks an address with a lease lifetime, which only a DHCP client sets, "dynamic".
     */
    private static final String IP_ADDR_COMMAND = "ip -4 -o addr show dev %s";
    private static final String WIFI_COMMAND = "nmcli -t -f ACTIVE,SSID,SIGNAL,DEVICE device wifi list --rescan no";
    private static final String MODEM_LIST_COMMAND = "mmcli -L -K";
    private static final String MODEM_INFO_COMMAND = "mmcli -m %s -K";

    /**
     * IANA ifType values, which OSHI reports on Windows (Linux reports the ARP hardware type).
     */
    private static final int IF_TYPE_IEEE80211 = 71;
    private static final List<Integer> IF_TYPE_WWAN = Arrays.asList(243, 244);

    private static final String ETHERNET = "ethernet";
    private static final String WIFI = "wifi";
    private static final String MOBILE = "mobile";

    @Override
    public FacilityAttrContent getNetworkModelName() {
        // OSHI gives the adapter's model (from udev on Linux), or the interface name when unknown.
        return perInterface(NetworkIF::getDisplayName);
    }

    @Override
    public FacilityAttrContent getNetworkClassification() {
        return perInterface(NetworkManagerImpl::classify);
    }

    @Override
    public FacilityAttrContent getNetworkMac() {
        return perInterface(NetworkIF::getMacaddr);
    }

    @Override
    public FacilityAttrContent getNetworkDriver() {
        // The kernel driver bound to the adapter, e.g. "e1000e" or "iwlwifi".
        if (ApplicationContext.isWindows()) {
            return null;
        }
        return perInterface(nif -> {
            try {
                return new File(SYS_CLASS_NET + nif.getName() + "/device/driver").toPath()
                        .toRealPath().getFileName().toString();
            } catch (IOException e) {
                // A virtual interface has no device and so no driver.
                return null;
            }
        });
    }

    @Override
    public FacilityAttrContent getNetworkSpeed() {
        // Link speed in Mbps (Long); 0 when the link reports none.
        return perInterface(nif -> nif.getSpeed() / 1_000_000L);
    }

    @Override
    public FacilityAttrContent getNetworkDhcpEnabled() {
        if (ApplicationContext.isWindows()) {
            return null;
        }
        return perInterface(nif -> CollectionUtil.emptyIfNull(CommandExecutionUtil.executeLinuxCommandWaitTimeout(
                        String.format(IP_ADDR_COMMAND, nif.getName()), COMMAND_TIMEOUT_SECONDS))
                .stream().anyMatch(line -> StrUtil.contains(line, " dynamic ")));
    }

    @Override
    public FacilityAttrContent getNetworkIpv4Address() {
        return perInterface(nif -> String.join(";", nif.getIPv4addr()));
    }

    @Override
    public FacilityAttrContent getNetworkSubnetMask() {
        // OSHI gives prefix lengths; 24 becomes "255.255.255.0".
        return perInterface(nif -> Arrays.stream(nif.getSubnetMasks())
                .map(prefix -> Ipv4Util.getMaskByMaskBit(prefix))
                .filter(Objects::nonNull)
                .collect(Collectors.joining(";")));
    }

    @Override
    public FacilityAttrContent getNetworkGateway() {
        // Linux: each interface's default routes in /proc/net/route. Elsewhere: the system's
        // default gateway from OSHI, without details.
        if (!new File(PROC_NET_ROUTE).isFile()) {
            return FacilityAttrContent.builder()
                    .attrData(OshiUtil.getOs().getNetworkParams().getIpv4DefaultGateway())
                    .build();
        }
        Map<String, List<String>> gateways = readDefaultGateways();
        return perInterface(nif -> String.join(";", gateways.getOrDefault(nif.getName(), new ArrayList<>())));
    }

    @Override
    public FacilityAttrContent getNetworkRealTimeRateSend() {
        return rate(NetworkIF::getBytesSent);
    }

    @Override
    public FacilityAttrContent getNetworkRealTimeRateRecv() {
        return rate(NetworkIF::getBytesRecv);
    }

    @Override
    public FacilityAttrContent getNetworkLinkStatus() {
        // OSHI's operational status, e.g. "UP" or "DOWN".
        return perInterface(nif -> nif.getIfOperStatus().name());
    }

    @Override
    public FacilityAttrContent getNetworkWifiSignal() {
        // Connected Wi-Fi networks as NetworkManager lists them: details "ssid:signal" per device,
        // signal in percent; attrData "ssid:signal,ssid2:signal".
        if (ApplicationContext.isWindows()) {
            return null;
        }
        List<FacilityAttrDetail> details = new ArrayList<>();
        for (String line : CollectionUtil.emptyIfNull(
                CommandExecutionUtil.executeLinuxCommandWaitTimeout(WIFI_COMMAND, COMMAND_TIMEOUT_SECONDS))) {
            // Terse output: ACTIVE:SSID:SIGNAL:DEVICE, with ':' and '\' in values escaped by '\'.
            List<String> fields = Arrays.stream(line.split("(?<!\\\\):"))
                    .map(field -> field.replace("\\:", ":").replace("\\\\", "\\"))
                    .collect(Collectors.toList());
            if (fields.size() == 4 && StrUtil.equals(fields.get(0), "yes")) {
                details.add(FacilityAttrDetail.builder()
                        .recordId(fields.get(3))
                        .value(fields.get(1) + ":" + fields.get(2))
                        .build());
            }
        }
        return joined(details);
    }

    @Override
    public FacilityAttrContent getNetworkMobileSignal() {
        // Modems as ModemManager lists them: details "name:quality%" per modem (its primary port
        // as record id), name being the operator or else the model; attrData joins them.
        if (ApplicationContext.isWindows()) {
            return null;
        }
        List<FacilityAttrDetail> details = new ArrayList<>();
        Map<String, String> modemList = readKeyValues(MODEM_LIST_COMMAND);
        modemList.forEach((key, modemPath) -> {
            if (!key.startsWith("modem-list.value")) {
                return;
            }
            Map<String, String> modem = readKeyValues(String.format(MODEM_INFO_COMMAND, modemPath));
            String quality = modem.get("modem.generic.signal-quality.value");
            if (!NumberUtil.isInteger(quality)) {
                return;
            }
            String name = StrUtil.blankToDefault(usable(modem.get("modem.3gpp.operator-name")),
                    StrUtil.blankToDefault(usable(modem.get("modem.generic.model")), modemPath));
            details.add(FacilityAttrDetail.builder()
                    .recordId(StrUtil.blankToDefault(usable(modem.get("modem.generic.primary-port")), modemPath))
                    .value(name + ":" + quality + "%")
                    .build());
        });
        return joined(details);
    }

    private static FacilityAttrContent perInterface(Function<NetworkIF, Object> reader) {
        List<FacilityAttrDetail> details = new ArrayList<>();
        for (NetworkIF nif : OshiUtil.getNetworkIFs()) {
            Object value = reader.apply(nif);
            if (value != null) {
                details.add(FacilityAttrDetail.builder().recordId(nif.getName()).value(value).build());
            }
        }
        return joined(details);
    }

    private static FacilityAttrContent joined(List<FacilityAttrDetail> details) {
        return FacilityAttrContent.builder()
                .attrData(details.stream().map(detail -> String.valueOf(detail.getValue()))
                        .collect(Collectors.joining(",")))
                .attrDetails(details)
                .build();
    }

    /**
     * Rate in KB/s (Double, 2 decimals) per interface and summed in attrData: 2048 bytes more
     * after one second gives 2.0.
     */
    private static FacilityAttrContent rate(ToLongFunction<NetworkIF> counter) {
        List<NetworkIF> interfaces = OshiUtil.getNetworkIFs();
        long[] before = interfaces.stream().mapToLong(counter).toArray();
        long start = System.nanoTime();
        try {
            Thread.sleep(RATE_SAMPLE_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        double seconds = (System.nanoTime() - start) / 1_000_000_000D;
        List<FacilityAttrDetail> details = new ArrayList<>();
        double total = 0D;
        for (int index = 0; index < interfaces.size(); index++) {
            NetworkIF nif = interfaces.get(index);
            nif.updateAttributes();
            double kbPerSecond = Math.max(counter.applyAsLong(nif) - before[index], 0L) / 1024D / seconds;
            total += kbPerSecond;
            details.add(FacilityAttrDetail.builder()
                    .recordId(nif.getName())
                    .value(NumberUtil.round(kbPerSecond, 2).doubleValue())
                    .build());
        }
        return FacilityAttrContent.builder()
                .attrData(NumberUtil.round(total, 2).doubleValue())
                .attrDetails(details)
                .build();
    }

    private static String classify(NetworkIF nif) {
        String dir = SYS_CLASS_NET + nif.getName();
        if (new File(dir, "wireless").exists() || new File(dir, "phy80211").exists()
                || nif.getIfType() == IF_TYPE_IEEE80211) {
            return WIFI;
        }
        if (StrUtil.contains(FileUtil.getKeyValueMapFromFile(dir + "/uevent", "=").get("DEVTYPE"), "wwan")
                || IF_TYPE_WWAN.contains(nif.getIfType())) {
            return MOBILE;
        }
        return ETHERNET;
    }

    /**
     * /proc/net/route rows: Iface Destination Gateway Flags ..., addresses as little-endian hex.
     * Destination 00000000 is a default route; "010200C0" is 192.0.2.1.
     */
    private static Map<String, List<String>> readDefaultGateways() {
        Map<String, List<String>> gateways = new LinkedHashMap<>();
        for (String line : FileUtil.readFile(PROC_NET_ROUTE)) {
            String[] columns = StrUtil.splitToArray(StrUtil.trim(line), '\t');
            if (columns.length < 3 || !"00000000".equals(StrUtil.trim(columns[1]))) {
                continue;
            }
            long gateway = Long.parseLong(StrUtil.trim(columns[2]), 16);
            if (gateway == 0) {
                continue;
            }
            gateways.computeIfAbsent(StrUtil.trim(columns[0]), name -> new ArrayList<>())
                    .add((gateway & 0xFF) + "." + (gateway >> 8 & 0xFF) + "."
                            + (gateway >> 16 & 0xFF) + "." + (gateway >> 24 & 0xFF));
        }
        return gateways;
    }

    /**
     * "key : value" lines of mmcli's key-value output (-K), in their order.
     */
    private static Map<String, String> readKeyValues(String command) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String line : CollectionUtil.emptyIfNull(
                CommandExecutionUtil.executeLinuxCommandWaitTimeout(command, COMMAND_TIMEOUT_SECONDS))) {
            int separator = line.indexOf(':');
            if (separator > 0) {
                values.put(StrUtil.trim(line.substring(0, separator)), StrUtil.trim(line.substring(separator + 1)));
            }
        }
        return values;
    }

    /**
     * mmcli prints "--" for a value it does not have.
     */
    private static String usable(String value) {
        return StrUtil.equals(value, "--") ? null : value;
    }
}
