/*
 * A servlet filter lets a request through only when its clientId and clientSecret headers match a
 * stored ThirdClient record, and otherwise answers 401. doFilter reads both headers and calls
 * isValid, which gets the expected secret from getClientSecret. That method checks a timed
 * in-memory cache keyed by clientId before falling back to ThirdClientService.selectByPrimaryKey.
 * The cache belongs to the filter instance and is shared by every request it handles.
 */
package com.dortavel.ipcbutlerframe.api.filter;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;
import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.entity.ThirdClient;
import com.dortavel.ipcbutlerframe.api.service.ThirdClientService;

import java.io.IOException;

import javax.annotation.Resource;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SDKAuthenticationFilter implements Filter{

    private static final Logger log = LoggerFactory.getLogger(SDKAuthenticationFilter.class);

    @Resource
    private ThirdClientService thirdClientService;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        Filter.super.init(filterConfig);
        log.info("SDKAuthenticationFilter initialized, thirdClientService: {}", thirdClientService);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        String clientId = httpRequest.getHeader("clientId");
        String clientSecret = httpRequest.getHeader("clientSecret");

        /*============根据带的参数校验权限，非法请求全部拦截=============*/
        if (isValid(clientId, clientSecret)) {
            chain.doFilter(request, response);
        } else {
            // sendError commits the 401 response and the chain is not called, so no later filter
            // or controller sees the request.
            httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid clientId or clientSecret");
        }
    }

    @Override
    public void destroy() {}

    /**
     * Entries time out after 10 * 60 * 1000 = 600,000 ms, i.e. ten minutes; until an entry
     * expires, a changed secret in the store is not picked up for that clientId.
     */
    private TimedCache<String, String> timedCache = CacheUtil.newTimedCache(10 * 60 * 1000);


    private String getClientSecret(String clientId) {
        String secret = timedCache.get(clientId);
        // A blank cached value counts as a miss, so a client whose stored secret is blank is
        // looked up in the store on every request.
        if (StrUtil.isBlank(secret)) {
            ThirdClient thirdClient = thirdClientService.selectByPrimaryKey(clientId);
            if (thirdClient != null) {
                timedCache.put(clientId, thirdClient.getClientSecret());
                return thirdClient.getClientSecret();
            }else {
                // An unknown clientId yields "" and nothing is cached, so each request with that
                // id queries the store again.
                return "";
            }
        }else {
            return secret;
        }
    }

    private boolean isValid(String clientId, String clientSecret) {
        // Return true if clientId and clientSecret are valid, otherwise return false
        String secret = getClientSecret(clientId);
        // The expected secret must be non-blank, so an unknown client or a blank stored secret is
        // rejected even when the header secret is also blank; a missing header (null) never equals
        // a non-null secret.
        if (StrUtil.isNotBlank(secret) && secret.equals(clientSecret)) {
            return true;
        }else {
            return false;
        }
    }
}
