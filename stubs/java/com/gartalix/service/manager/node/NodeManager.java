// Stand-in for the host platform (com.gartalix.service): the cluster node manager; a single-node host has nothing to manage.
package com.gartalix.service.manager.node;

public class NodeManager {
}
