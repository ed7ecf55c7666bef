/*
 * Passes one attribute batch to every Spring bean that implements AttrDataDeal, calling each in
 * turn with the same arguments and the same map instance.
 */
package com.dortavel.ipcbutlerframe.attributes.processors;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlerframe.attributes.AttrDataDeal;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 处理属性数据，将属性数据交给所有 AttrDataDeal 实现处理
 * </p>
 *
 */
@Service
public class AttrProcessor {

    private static final Logger log = LoggerFactory.getLogger(AttrProcessor.class);

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * 处理属性数据，将属性数据交给所有 AttrDataDeal 实现处理
     *
     * @param category       属性类型
     * @param attributesData 属性数据
     * @param collectionTime 采集属性数据的时间
     */
    public void dealData(String category, Map<String, FacilityAttrContent> attributesData, long collectionTime) {
        // 获取所有实现 AttrDataDeal 的 Bean
        String[] attrDealBeans = applicationContext.getBeanNamesForType(AttrDataDeal.class);
        // Bean names are looked up on every call, so any handler registered in the context is
        // picked up without changes here. The list of names is logged at info level each time.
        log.info("attrDealBeans:{}", String.join(",", attrDealBeans));
        // 遍历所有实例
        for (String attrDealBean : attrDealBeans) {
            AttrDataDeal attrDealInstance = (AttrDataDeal) applicationContext.getBean(attrDealBean);
            // Calls run one after another on the caller's thread. An exception thrown by one
            // handler stops the loop, so the handlers after it skip this batch.
            attrDealInstance.dealData(category, attributesData, collectionTime);
        }
    }

}
