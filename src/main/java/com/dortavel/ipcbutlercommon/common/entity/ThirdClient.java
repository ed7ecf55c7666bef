package com.dortavel.ipcbutlercommon.common.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A local third-party (SDK) client registered through /api/client/register (table third_client).
 * Attributes and events are pushed to http://host:port + attrReceiveUri / eventReceiveUri.
 * <p>
 * Two clients are equal when their clientid is equal: the cached set of clients is updated with
 * objects loaded from the database, which must match the cached instance of the same client.
 *
 * @name: ThirdClient
 * @package: com.dortavel.ipcbutlercommon.common.entity
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class ThirdClient {

    /**
     * Client id, given on registration.
     */
    @EqualsAndHashCode.Include
    private String clientid;

    /**
     * Secret used to sign the client's requests.
     */
    private String clientSecret;

    private String host;

    private Integer port;

    private String attrReceiveUri;

    private String eventReceiveUri;
}
