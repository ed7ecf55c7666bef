/*
 * Forwards the data values of each attribute batch over HTTP to every client held in the system
 * context. It flattens the batch to key and data pairs, serialises them once to JSON, and posts
 * that same body to each client in turn. Attribute details are not sent.
 */
package com.dortavel.ipcbutlerframe.attributes.processors;

import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.ThirdClient;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.http.HttpService;
import com.dortavel.ipcbutlercommon.http.ResponseResult;
import com.dortavel.ipcbutlerframe.attributes.AttrDataDeal;
import com.dortavel.ipcbutlerframe.common.context.SystemApplicationContext;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <p>
 * 处理设备在采集过程中产生的数据，使用API发送数据
 * </p>
 *
 */
@Component
public class AttrSDKSend implements AttrDataDeal {
    private static final Logger log = LoggerFactory.getLogger(AttrSDKSend.class);

    /**
     * 处理从数采程序获取到的数据，使用API发送至客户端
     *
     * @param category       属性类型
     * @param attributesData 属性数据
     * @param collectionTime 采集到数据的时间
     */
    @Override
    public void dealData(String category, Map<String, FacilityAttrContent> attributesData, long collectionTime) {
        // Null contents and null data both map to an empty string, because Collectors.toMap
        // rejects null values.
        Map<String, Object> attrsData = attributesData.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> {
                    if (Objects.isNull(entry.getValue())) {
                        return "";
                    }
                    if (Objects.isNull(entry.getValue().getAttrData())) {
                        return "";
                    }
                    return entry.getValue().getAttrData();
                }));
        log.debug("Sending attr via SDK: {}", attrsData);
        // 获取所有注册的客户端信息
        Set<ThirdClient> clientSet = SystemApplicationContext.getClientSet();
        // 使用api逐个发送至客户端
        clientSet.stream().forEach(c -> {
            final String attrUrl = "http://" + c.getHost() + ":" + c.getPort() + c.getAttrReceiveUri();
            // Each post has its own try, so a failing client is logged and the rest still receive
            // the batch. An empty client set sends nothing.
            try {
                ResponseResult result = HttpService.doHttpPost(attrUrl, null, JSONUtil.toJsonStr(attrsData));
                log.debug("Send attr via SDK: to {}, response: {}", attrUrl, result.getResult());
            } catch (Exception e) {
                log.error("Send attr via SDK: to {}, error: {}", attrUrl, e.getMessage());
            }
        });
    }
}
