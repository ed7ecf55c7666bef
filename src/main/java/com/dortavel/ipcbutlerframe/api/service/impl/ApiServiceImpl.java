/*
 * Serves the external API: it reads and writes the endpoint monitoring strategy by delegating to
 * StrategyConfigService, and registers, looks up and removes third-party SDK clients through
 * ThirdClientService. Registration is keyed on host and port. A new pair gets a fresh client id
 * and a random secret, while a known pair only has its receive URIs refreshed and keeps its id and
 * secret. Unregistering looks the client up by id first and deletes it only if it is found.
 */
package com.dortavel.ipcbutlerframe.api.service.impl;

import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.IdUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitor;
import com.dortavel.ipcbutlercommon.common.entity.ThirdClient;
import com.dortavel.ipcbutlerframe.api.service.ApiService;
import com.dortavel.ipcbutlerframe.api.service.StrategyConfigService;
import com.dortavel.ipcbutlerframe.api.service.ThirdClientService;

import java.security.SecureRandom;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ApiServiceImpl implements ApiService {
    private static final Logger log = LoggerFactory.getLogger(ApiServiceImpl.class);
    /**
     * One shared SecureRandom serves all secret generation; SecureRandom instances are
     * thread-safe, so concurrent registrations can use it.
     */
    private static final SecureRandom SECRET_RANDOM = new SecureRandom();
    @Resource
    private StrategyConfigService strategyConfigServiceImpl;
    @Resource
    private ThirdClientService thirdClientService;

    @Override
    public List<EndpointMonitor> getStrategy(){
        return strategyConfigServiceImpl.getEndpointMonitor();
    }

    @Override
    public EndpointMonitor setStrategy(EndpointMonitor localConfig) throws Exception{
        return strategyConfigServiceImpl.configLocal(localConfig);
    }

    @Override
    public ThirdClient registerClient(ThirdClient client) {
        ThirdClient existClient = thirdClientService.selectByHostAndPort(client.getHost(), client.getPort());
        if(existClient == null){
            log.info("注册SDK客户端：{}",client);
            // Only a newly registered client receives an id and a secret, and both are set before
            // the insert so they are stored with the row and returned to the caller.
            client.setClientid(IdUtil.simpleUUID());
            client.setClientSecret(generateClientSecret());
            thirdClientService.insert(client);
            return client;
        }
        log.info("更新SDK客户端：{}",existClient);
        // Only the two receive URIs are copied from the request; any other fields the caller sends
        // are ignored for an existing client.
        existClient.setAttrReceiveUri(client.getAttrReceiveUri());
        existClient.setEventReceiveUri(client.getEventReceiveUri());
        thirdClientService.updateByPrimaryKeySelective(existClient);
        return existClient;
    }

    private static String generateClientSecret() {
        // Sixteen random bytes encode to a 32-character hex string.
        byte[] bytes = new byte[16];
        SECRET_RANDOM.nextBytes(bytes);
        return HexUtil.encodeHexStr(bytes);
    }

    @Override
    public ThirdClient checkClient(String clientId) {
        return thirdClientService.selectByPrimaryKey(clientId);
    }

    @Override
    public int unRegisterClient(ThirdClient dealClient) {
        ThirdClient thirdClient = checkClient(dealClient.getClientid());
        if(thirdClient != null){
            log.info("删除第三方客户端：{}",thirdClient.getClientid());
            return thirdClientService.deleteByPrimaryKey(thirdClient.getClientid());
        }
        // Zero signals that no client matched the given id, and nothing was deleted.
        return 0;
    }
}
