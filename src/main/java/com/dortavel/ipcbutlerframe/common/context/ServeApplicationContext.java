/*
 * Holds, from class load onward, one ssh command line that forwards a remote port 80 back to a
 * local port, as fixed text for its callers.
 */
package com.dortavel.ipcbutlerframe.common.context;

import com.dortavel.ipcbutlercommon.context.ApplicationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务缓存
 */
public class ServeApplicationContext {

    private static final Logger log = LoggerFactory.getLogger(ServeApplicationContext.class);

    private ServeApplicationContext() {
    }

    private static final ServeApplicationContext INSTANCE = new ServeApplicationContext();

    public static ServeApplicationContext getInstance() {
        return INSTANCE;
    }

    /**
     * The operating-system check runs once, at class load. On non-Windows, host-key checking is
     * turned off so ssh does not stop to ask about an unknown host.
     */
    private static String frpc = "ssh" + (ApplicationContext.isWindows() ? "" : " -o StrictHostKeyChecking=no") + " -R :80:127.0.0.1:localPort v0@frpsAddress -p frpsSshListenPort remoteType --remote_port realRemotePort --proxy_name proxyName --token frpToken";

    public static String getFrpc() {
        return frpc;
    }


}
