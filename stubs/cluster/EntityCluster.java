// Stand-in for an Engage SDK cluster (e.g. ContinuationCluster of com.google.android.engage), which
// the code names cluster.EntityCluster: the entities published together.
package cluster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import entity.ProgressEntity;

public final class EntityCluster {
    private final List<ProgressEntity> entities;

    private EntityCluster(List<ProgressEntity> entities) {
        this.entities = Collections.unmodifiableList(new ArrayList<>(entities));
    }

    public static final class Builder {
        private final List<ProgressEntity> entities = new ArrayList<>();

        public Builder addEntity(ProgressEntity entity) {
            entities.add(entity);
            return this;
        }

        public EntityCluster build() {
            return new EntityCluster(entities);
        }
    }
}
