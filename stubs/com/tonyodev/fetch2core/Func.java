// Stand-in for com.tonyodev.fetch2core.Func (Fetch2 download manager): a one-value callback.
package com.tonyodev.fetch2core;

public interface Func<R> {
    void call(R result);
}
