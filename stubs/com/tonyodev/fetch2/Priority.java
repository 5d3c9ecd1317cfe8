// Stand-in for com.tonyodev.fetch2.Priority (Fetch2 download manager): queued downloads start in
// priority order.
package com.tonyodev.fetch2;

public enum Priority {
    LOW,
    NORMAL,
    HIGH
}
