/*
 * Base for the REST controllers, supplying request date binding and PageHelper paging. Subclasses
 * call startPage, which reads pageNum and pageSize from the current request, right before running
 * a query. They then pass the returned list to result, which reads the page data PageHelper
 * attached and wraps pageNum, total and rows in a Result.
 */
package com.dortavel.ipcbutlerframe.api.controller;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.entity.PageDomain;
import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.beans.PropertyEditorSupport;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * @name: BaseController
 * @package: com.dortavel.ipcbutlerframe.api.controller
 */
public class BaseController {

    private static final Logger log = LoggerFactory.getLogger(BaseController.class);


    //初始化日期转换
    @InitBinder
    public void initBinder(WebDataBinder binder) {
        // Non-blank text is parsed with Hutool's DateUtil.parse. Blank text sets no value, so the
        // bound Date stays null.
        binder.registerCustomEditor(Date.class, new PropertyEditorSupport() {
            @Override
            public void setAsText(String text) {
                if (StrUtil.isNotBlank(text)) {
                    setValue(DateUtil.parse(text));
                }
            }
        });
    }


    /**
     * 设置请求分页数据
     **/
    protected void startPage() {

        PageDomain pageDomain = buildPageRequest();
        Integer pageNum = pageDomain.getPageNum();
        Integer pageSize = pageDomain.getPageSize();
        // A zero page number or size, which is what a missing parameter parses to, falls back to
        // page 1 and 1000 rows. For example, a request with no paging parameters results in
        // PageHelper.startPage(1, 1000).
        if (pageNum == 0) {
            pageNum = 1;
        }
        if (pageSize == 0) {
            pageSize = 1000;
        }
        if (null != pageNum && null != pageSize) {
            PageHelper.startPage(pageNum, pageSize);
        }

    }


    protected Result result(List<?> list) {
        //封装数据
        Map<String, Object> m = new HashMap<>();

        try {
            // The cast lets PageInfo read the paged list PageHelper returned. If this fails, the
            // error is logged and an empty map is still returned as a success.
            PageInfo<Object> pageInfo = new PageInfo<>((List<Object>) list);
            m.put("pageNum", pageInfo.getPageNum());
            m.put("total", pageInfo.getTotal());
            m.put("rows", pageInfo.getList());
        } catch (Exception e) {
            log.error("获取分页数据失败", e);
        }

        return Result.ok(m);
    }


    public static PageDomain getPageDomain() {
        PageDomain pageDomain = new PageDomain();

        RequestAttributes ra = RequestContextHolder.getRequestAttributes();
        // Requires a servlet request bound to the current thread, so this works only while a web
        // request is being handled.
        HttpServletRequest request = ((ServletRequestAttributes) ra).getRequest();

        pageDomain.setPageNum(NumberUtil.parseInt(request.getParameter("pageNum")));
        pageDomain.setPageSize(NumberUtil.parseInt(request.getParameter("pageSize")));

        return pageDomain;
    }

    public static PageDomain buildPageRequest() {
        return getPageDomain();
    }
}
