package com.valdador.plugin.framework.cluster;

import lombok.Value;

/**
 * Id of the cluster node the host runs on.
 */
@Value
public class NodeId {

    String id;

}
