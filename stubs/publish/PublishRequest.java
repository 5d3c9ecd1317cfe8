// Stand-in for an Engage SDK publish request (e.g. PublishContinuationClusterRequest of
// com.google.android.engage), which the code names publish.PublishRequest.
package publish;

import cluster.EntityCluster;

public final class PublishRequest {
    private final EntityCluster cluster;

    private PublishRequest(EntityCluster cluster) {
        this.cluster = cluster;
    }

    public static final class Builder {
        private EntityCluster cluster;

        public Builder setCluster(EntityCluster cluster) {
            this.cluster = cluster;
            return this;
        }

        public PublishRequest build() {
            if (cluster == null) throw new IllegalStateException("A cluster is required");
            return new PublishRequest(cluster);
        }
    }
}
