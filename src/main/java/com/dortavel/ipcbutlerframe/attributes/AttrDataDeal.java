package com.dortavel.ipcbutlerframe.attributes;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;

import java.util.Map;

/**
 * Handles one attribute's content map for the given id.
 */
public interface AttrDataDeal {

    void dealData(String attrName, Map<String, FacilityAttrContent> data, long id);
}
