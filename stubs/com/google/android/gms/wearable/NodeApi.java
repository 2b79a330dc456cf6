// Stand-in for Google Play services (a host program, not served): the nodes of the other
// connected clients of this process are the connected nodes.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NodeApi {
    public static class GetConnectedNodesResult implements Result {
        private final List<Node> nodes;

        GetConnectedNodesResult(List<Node> nodes) {
            this.nodes = nodes;
        }

        @Override
        public Status getStatus() {
            // The status is fixed at success here, whereas Play services can answer a node query
            // with a failing status.
            return Status.SUCCESS;
        }

        public List<Node> getNodes() {
            return nodes;
        }
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        Set<String> ids = new LinkedHashSet<>();
        for (GoogleApiClient other : Wearable.clients) {
            if (!other.getNodeId().equals(client.getNodeId())) {
                ids.add(other.getNodeId());
            }
        }
        List<Node> nodes = new ArrayList<>();
        for (String id : ids) {
            nodes.add(new Node(id));
        }
        return new PendingResult<>(new GetConnectedNodesResult(nodes));
    }
}
