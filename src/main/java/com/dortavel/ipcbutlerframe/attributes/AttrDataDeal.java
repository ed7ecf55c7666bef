package com.dortavel.ipcbutlerframe.attributes;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;

import java.util.Map;

/**
 * Handles the attribute content map of one category, collected at the given time.
 */
public interface AttrDataDeal {

    void dealData(String category, Map<String, FacilityAttrContent> data, long collectionTime);
}
